// Stand-in for makeramen's DragSortShadowBuilder: the item view as shadow, held at the touch point.
package com.makeramen.dragsortadapter;

import android.graphics.Point;
import android.view.View;

public class DragSortShadowBuilder extends View.DragShadowBuilder {

    private final Point mTouchPoint;

    public DragSortShadowBuilder(View view, Point touchPoint) {
        super(view);
        mTouchPoint = touchPoint;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(getView().getWidth(), getView().getHeight());
        outShadowTouchPoint.set(mTouchPoint.x, mTouchPoint.y);
    }
}
