/*
 * Fills the whole view with one blue, then paints a lighter lens that hangs down from the top edge
 * near the right side.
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

public class GetBillView1 extends View{
    public GetBillView1(Context context) {
        super(context);
    }

    public GetBillView1(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GetBillView1(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#0093FF"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.parseColor("#1A9BFF"));

        Path path = new Path();

        path.moveTo(getWidth()-DensityUtil.dip2px(getContext(), 156), 0);
        // Only the dip2px value is divided by 4, in integer arithmetic. With width 1080 and
        // dip2px(156) = 468, the curve runs from x 612 via control x 963 to x 1197, past the right
        // edge, and its middle sits 234 px below the top.
        path.quadTo(getWidth()-DensityUtil.dip2px(getContext(), 156) / 4, DensityUtil.dip2px(getContext(), 156), getWidth()+DensityUtil.dip2px(getContext(), 156)/4, 0);

        // The FILL style closes the open contour with a straight line from the end back to the
        // start, along the top edge.
        canvas.drawPath(path, paint);

    }
}
