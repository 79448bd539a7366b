// Stand-in for makeramen's NoForegroundShadowBuilder: the drag shadow is drawn without the view's
// foreground.
package com.makeramen.dragsortadapter;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

public class NoForegroundShadowBuilder extends DragSortShadowBuilder {

    public NoForegroundShadowBuilder(View view, Point touchPoint) {
        super(view, touchPoint);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        View view = getView();
        Drawable foreground = view.getForeground();
        view.setForeground(null);
        view.draw(canvas);
        view.setForeground(foreground);
    }
}
