/*
 * Injection happens inside this constructor, so subclass holder fields must not have initializers:
 * those run after this constructor returns and would overwrite the injected views.
 */
package com.etsy.alittle.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

import roboguice.inject.InjectView;

/**
 * Base holder of the Recycler*Adapter classes: fills the @InjectView fields of the holder class
 * (and its holder superclasses) from the item view, since RoboGuice only injects views into
 * activities, fragments and views.
 */
public class RecyclerBaseViewHolder extends RecyclerView.ViewHolder {

    public RecyclerBaseViewHolder(View itemView) {
        super(itemView);

        // Each class level is visited because getDeclaredFields skips inherited fields; stopping
        // at RecyclerBaseViewHolder means an instance of this class itself injects nothing.
        for (Class<?> c = getClass(); c != RecyclerBaseViewHolder.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                InjectView injectView = field.getAnnotation(InjectView.class);
                if (injectView == null) continue;
                field.setAccessible(true);
                try {
                    // findViewById returns null for an id absent from the layout, so such a field
                    // is left null instead of failing here.
                    field.set(this, itemView.findViewById(injectView.value()));
                } catch (IllegalAccessException e) {
                    // setAccessible above makes this exception unexpected, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
