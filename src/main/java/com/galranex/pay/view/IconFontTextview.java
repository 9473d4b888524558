/*
 * A text view whose setChange marks it selected and, for true only, sets its text to a fixed blue;
 * the three constructors just pass through to TextView.
 */
package com.galranex.pay.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 底部导航文字，setChange标记选中
 */
public class IconFontTextview extends TextView {

    public IconFontTextview(Context context) {
        super(context);
    }

    public IconFontTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconFontTextview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChange(boolean change) {
        setSelected(change);
        // False only clears the selected state; no text color is set on this path.
        if (change) {
            setTextColor(Color.parseColor("#378EEF"));
        }
    }
}
