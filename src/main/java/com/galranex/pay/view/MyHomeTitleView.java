/*
 * A header background that fills, in one blue anti-aliased paint, a rectangle over the top part of
 * the view and a wide oval over its full height, so the lower edge curves.
 */
package com.galranex.pay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 首页头部背景：矩形加底部弧形
 */
public class MyHomeTitleView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyHomeTitleView(Context context) {
        super(context);
        paint.setColor(Color.parseColor("#378EEF"));
    }

    public MyHomeTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#378EEF"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h * 0.6f, paint);
        // The oval runs a quarter width past each side, e.g. w=1000 gives -250 to 1250, so only
        // its flatter middle arc shows below the rectangle's 60% of the height.
        canvas.drawOval(-w * 0.25f, 0, w * 1.25f, h, paint);
    }
}
