/*
 * Fills the view with blue and overlays two lighter quadratic lenses. One hangs from the top edge
 * and runs past the right side; the other rises from the bottom edge and starts left of the view.
 */
package com.galranex.pay.view.bn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.galranex.pay.util.DensityUtil;

public class GetBillView3 extends View {
    public GetBillView3(Context context) {
        super(context);
    }

    public GetBillView3(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GetBillView3(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#0093FF"));

        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.parseColor("#1A9BFF"));

        Path path = new Path();
        path.moveTo(getWidth() - dpToPx(161), 0);
        // The end at width+40 lies beyond the right edge, so only the part of the lens inside the
        // view's bounds shows.
        path.quadTo(getWidth()-dpToPx(161)*3/5, dpToPx(160), getWidth() + dpToPx(40), 0);

        canvas.drawPath(path, paint);

        // This adds a second contour to the same path, so the next drawPath repaints the first
        // lens too. Its peak, half the control offset, is 150 above the bottom at x 7.5, in dip2px
        // units.
        path.moveTo(-dpToPx(150), getHeight());
        path.quadTo(dpToPx(10), getHeight() - dpToPx(300), dpToPx(160), getHeight());

        canvas.drawPath(path, paint);
    }

    private int dpToPx(int d){
        return DensityUtil.dip2px(getContext(),d);
    }
}
