// Stand-in for MPAndroidChart's AxisBase.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AxisBase extends ComponentBase {

    private int gridColor = Color.LTGRAY;
}
