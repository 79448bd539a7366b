// Stand-in for MPAndroidChart's ComponentBase: a part of a chart that can be hidden.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class ComponentBase {

    private boolean enabled = true;
    private Typeface typeface;
    /** Offset in dp. */
    private float yOffset;
}
