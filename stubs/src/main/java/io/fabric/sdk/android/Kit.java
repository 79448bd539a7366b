// Stand-in for Fabric's Kit: a service set up by Fabric.with.
package io.fabric.sdk.android;

/**
 * Empty, unlike Fabric's Kit, which declares abstract methods.
 */
public abstract class Kit {
}
