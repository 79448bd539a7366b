// Stand-in for MPAndroidChart's DataSet: entries drawn in one colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public abstract class DataSet<E extends Entry> {

    @Getter
    private final List<E> entries;
    @Getter
    @Setter
    private int color = Color.BLUE;
    @Setter
    private boolean drawValues = true;

    public DataSet(List<E> entries, String label) {
        this.entries = entries;
    }
}
