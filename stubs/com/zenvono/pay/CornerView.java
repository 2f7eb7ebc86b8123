/*
 * Stand-in for the payment SDK's view (not served by any registry): a container that clips its child
 * to rounded corners.
 */
package com.zenvono.pay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

public class CornerView extends FrameLayout {

    private final Path path = new Path();
    private float cornerPx;

    public CornerView(Context context) {
        super(context);
    }

    /** Corner radius in dp. */
    public void setCorner(int corner) {
        cornerPx = corner * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerPx, cornerPx, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
