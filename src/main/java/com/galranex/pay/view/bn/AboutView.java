/*
 * On each draw, paints a thick open arc in one colour and then a filled circle in another, both
 * sized from the current width and height. The arc's bounding oval hangs past the top and right
 * edges. The circle is centred on the bottom-left corner, so only a quarter of it shows.
 */
package com.galranex.pay.view.bn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.galranex.pay.util.DensityUtil;

public class AboutView extends View{
    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#5D5CEE"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtil.dip2px(getContext(), 60));
        // In dip2px units the oval's centre is at (width+20, 15) with radii 220 and 255, so the
        // arc reaches furthest left, at 180 degrees, at width-200.
        RectF mRecF = new RectF(getWidth() - DensityUtil.dip2px(getContext(), 200), -DensityUtil.dip2px(getContext(), 240), getWidth()+DensityUtil.dip2px(getContext(), 240), DensityUtil.dip2px(getContext(),270));
        // Angles run clockwise from three o'clock, so the stroke sweeps from 80 to 220 degrees,
        // from near the bottom round the left side; false keeps the ends unjoined to the centre.
        canvas.drawArc(mRecF, 80, 140, false, paint);
        paint.setStrokeWidth(DensityUtil.dip2px(getContext(), 1));
        paint.setColor(Color.parseColor("#5CEEBC"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0, getHeight(), DensityUtil.dip2px(getContext(), 160), paint);
    }
}
