package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.etsy.alittle.android.entity.AbstractEntity;

/**
 * An adapter for a staggered grid; subclasses give the number of columns.
 */
public abstract class AbstractRecyclerStaggeredGridAdapter<T extends AbstractEntity> extends RecyclerEntityAdapter<T> {

    public AbstractRecyclerStaggeredGridAdapter(Activity activity, Fragment fragment) {
        super(activity, fragment);
    }
}
