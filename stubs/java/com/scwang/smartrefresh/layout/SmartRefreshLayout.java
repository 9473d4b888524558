// Stand-in for SmartRefreshLayout: a pull down at the top refreshes, a pull up at the end loads more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final int touchSlop;
    private final float threshold;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private boolean loadMoreWhenContentNotFull = true;
    private boolean noMoreData;
    private boolean refreshing;
    private boolean loading;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private float downY;
    // 1 while pulling down to refresh, -1 while pulling up to load more, 0 otherwise
    private int pull;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The release distance is a fixed 60dp, and there is no header or footer view: a pull only
        // shifts the content by half its distance, where the library shows and animates a header
        // or footer.
        threshold = 60 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    @Override
    public void setEnableLoadMoreWhenContentNotFull(boolean enabled) {
        loadMoreWhenContentNotFull = enabled;
    }

    @Override
    public void setEnableAutoLoadMore(boolean enabled) {
        // Loading more always waits for a pull here, as the only caller asks (false).
    }

    @Override
    public void setEnableScrollContentWhenRefreshed(boolean enabled) {
        // The content is never scrolled after a refresh here, as every caller asks (false).
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Only clears the flag so that a new pull can start; the library also animates its header away
     * here.
     */
    @Override
    public void finishRefresh() {
        refreshing = false;
    }

    @Override
    public void finishLoadMore() {
        loading = false;
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        // Only blocks later pulls up; the library also shows its footer's no-more-data state.
        this.noMoreData = noMoreData;
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            pull = pullDirection(ev.getY() - downY);
        }
        return pull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pull == 0) {
                    pull = pullDirection(dy);
                }
                if (pull != 0 && getChildCount() > 0) {
                    getChildAt(0).setTranslationY((pull > 0 ? Math.max(dy, 0) : Math.min(dy, 0)) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getChildCount() > 0) {
                    getChildAt(0).setTranslationY(0);
                }
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (released && pull > 0 && dy >= threshold) {
                    refreshing = true;
                    refreshListener.onRefresh(this);
                } else if (released && pull < 0 && -dy >= threshold) {
                    loading = true;
                    loadMoreListener.onLoadMore(this);
                }
                pull = 0;
                break;
        }
        return true;
    }

    private int pullDirection(float dy) {
        View content = getChildAt(0);
        if (content == null) {
            return 0;
        }
        if (dy > touchSlop && enableRefresh && refreshListener != null && !refreshing
                && !canScroll(content, -1)) {
            return 1;
        }
        if (dy < -touchSlop && enableLoadMore && loadMoreListener != null && !loading && !noMoreData
                && !canScroll(content, 1) && (loadMoreWhenContentNotFull || canScroll(content, -1))) {
            return -1;
        }
        return 0;
    }

    // The content may hold its scrolling view deeper down (a list inside a layout); only containers count,
    // not a text view's own text.
    private static boolean canScroll(View view, int direction) {
        if (view instanceof ViewGroup && view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && canScroll(child, direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
