// Stand-in for MPAndroidChart's Entry: a value at an x index, with an object attached.
package com.github.mikephil.charting.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Entry {

    private final float val;
    private final int xIndex;
    private final Object data;
}
