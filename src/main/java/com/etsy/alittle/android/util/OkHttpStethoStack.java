package com.etsy.alittle.android.util;

/**
 * The HttpStack used while Stetho is activated: OkHttpStack then reports its network traffic to
 * Stetho.
 */
public class OkHttpStethoStack extends OkHttpStack {
}
