/*
 * Shows the list of applications in a RecyclerView inside a SmartRefreshLayout. The list gets
 * three default-constructed RecordDataBean rows before the adapter is attached, and no other code
 * adds to it. Pull-to-refresh is turned off, and the load-more gesture ends at once without
 * loading anything.
 */
package com.galranex.pay.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.adapter.RecordAdapter;
import com.galranex.pay.bean.RecordDataBean;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.view.IconTextview;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class RecordActivity extends MyBassActivity implements View.OnClickListener {
    private IconTextview tvBack;
    private TextView tvTitle;
    private RecyclerView recycler;
    private RecordAdapter adapter;
    /**
     * Rows handed to RecordAdapter; after a change, the adapter has to be notified before the
     * RecyclerView shows it.
     */
    private List<RecordDataBean> list = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this,true);
        setContentView(R.layout.activity_record);
        initView();
        initAdapter();
        initClick();
        // Must follow setContentView, because uploadMore looks up the refresh layout in the
        // inflated view.
        uploadMore();
    }

    private void initView() {
        tvBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        recycler = findViewById(R.id.recycler);
        tvTitle.setText("申请记录");
    }

    private void initAdapter() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
        // Three beans built with the default constructor, so the screen opens with three rows.
        list.add(new RecordDataBean());
        list.add(new RecordDataBean());
        list.add(new RecordDataBean());
        adapter = new RecordAdapter(this, list);
        recycler.setAdapter(adapter);
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
        }
    }

    RefreshLayout refreshLayout;

    private void uploadMore() {
        refreshLayout = findViewById(R.id.refreshLayout);
        // Load-more is allowed even when the rows do not fill the screen, so the gesture works
        // with only three rows.
        refreshLayout.setEnableLoadMoreWhenContentNotFull(true);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableScrollContentWhenRefreshed(false);
        //加载更多事件
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Ends the loading indicator at once; no rows are added, so each load-more gesture
                // leaves the list unchanged.
                refreshLayout.finishLoadMore();
            }
        });
    }
}
