// Stand-in for MPAndroidChart's DataSet: entries drawn in one colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public abstract class DataSet<E extends Entry> {

    private final List<E> entries;
    private final String label;
    @Setter
    private int color = Color.BLUE;
    @Setter
    private boolean drawValues = true;

    public DataSet(List<E> entries, String label) {
        this.entries = entries;
        this.label = label;
    }
}
