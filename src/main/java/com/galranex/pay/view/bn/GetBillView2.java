/*
 * Draws a blue card with corners rounded by dpToPx(5) and two lighter lenses, one hanging from the
 * top edge at the right and one rising from the bottom edge at the left. Each lens is a quadratic
 * curve whose two ends lie on the same edge, so the fill closes it along that edge.
 */
package com.galranex.pay.view.bn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.galranex.pay.util.DensityUtil;

public class GetBillView2 extends View{
    public GetBillView2(Context context) {
        super(context);
    }

    public GetBillView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GetBillView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#0093FF"));

        RectF rec = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rec, dpToPx(5), dpToPx(5), paint);

        paint.setColor(Color.parseColor("#1A9BFF"));
        Path path = new Path();
        path.moveTo(getWidth() - dpToPx(186), 0);
        // dpToPx(186)*3/5 multiplies before the integer division, placing the control point left
        // of the right edge by 3/5 of that span. A control y of getHeight() makes the lens dip to
        // half the view's height.
        path.quadTo(getWidth()-dpToPx(186)*3/5, getHeight(), getWidth() -dpToPx(3), 0);
        canvas.drawPath(path, paint);

        // The path is not reset, so the next drawPath paints this new contour and also the first
        // one again.
        path.moveTo(dpToPx(30), getHeight());
        path.quadTo(dpToPx(120), 0, dpToPx(220), getHeight());
        canvas.drawPath(path, paint);
    }

    private int dpToPx(int d){
        return DensityUtil.dip2px(getContext(),d);
    }
}
