// Stand-in for SmartRefreshLayout's RefreshLayout interface: the members the app calls.
package com.scwang.smartrefresh.layout.api;

import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    /**
     * These return void here, unlike the library, where they return the RefreshLayout for
     * chaining.
     */
    void setEnableRefresh(boolean enabled);

    void setEnableLoadMore(boolean enabled);

    void setEnableLoadMoreWhenContentNotFull(boolean enabled);

    void setEnableAutoLoadMore(boolean enabled);

    void setEnableScrollContentWhenRefreshed(boolean enabled);

    void setOnRefreshListener(OnRefreshListener listener);

    void setOnLoadMoreListener(OnLoadMoreListener listener);

    void finishRefresh();

    void finishLoadMore();

    void setNoMoreData(boolean noMoreData);

    ViewGroup getLayout();
}
