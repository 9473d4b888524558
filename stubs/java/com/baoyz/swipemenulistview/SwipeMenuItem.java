// Stand-in for SwipeMenuListView's SwipeMenuItem: one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SwipeMenuItem {
    private final Context context;
    private int background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(int resId) {
        background = resId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        icon = resId;
    }

    /**
     * Shows only the icon; the library's item view also shows a title set through setTitle.
     */
    ImageView createView() {
        ImageView view = new ImageView(context);
        view.setBackgroundResource(background);
        view.setImageResource(icon);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
