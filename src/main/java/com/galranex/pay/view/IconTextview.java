/*
 * A TextView subclass with no behaviour of its own; its three constructors hand context,
 * attributes and default style straight to TextView, so it can be built from code or layout XML.
 */
package com.galranex.pay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 图标文字，图标为普通字符
 */
public class IconTextview extends TextView {

    public IconTextview(Context context) {
        super(context);
    }

    public IconTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTextview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
