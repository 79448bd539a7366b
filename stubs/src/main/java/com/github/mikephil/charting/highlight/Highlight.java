// Stand-in for MPAndroidChart's Highlight: which value of which data set is selected.
package com.github.mikephil.charting.highlight;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Highlight {

    private final int xIndex;
    private final int dataSetIndex;
}
