/*
 * Acts as the hub for issuing invoices. It shows a title bar with a transparent background and
 * white text, and offers three entries: scan opens ScanActivity for a result, issue opens
 * GiveBillActivity, and records opens RecordActivity. The RecyclerView is only given a vertical
 * layout manager here. A returned scan result is logged by request code and not otherwise used.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.view.IconTextview;

public class GetBillActivity extends MyBassActivity implements View.OnClickListener {
    private IconTextview tvBack;
    private TextView tvTitle;
    private LinearLayout llTitle;
    private LinearLayout llScan;            // 扫一扫
    private LinearLayout llGiveBill;        // 开具发票
    private LinearLayout llRecord;          // 扫码记录
    private RecyclerView recycler;          // 数据

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_bill);
        initView();
        initAdapter();
        initClick();
    }

    private void initView() {
        llTitle = findViewById(R.id.ll_title);
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);

        // "#00000000" has zero alpha, so the title bar is fully transparent. White text on the
        // back icon and title keeps them visible over the layout behind.
        llTitle.setBackgroundColor(Color.parseColor("#00000000"));
        tvBack.setTextColor(Color.parseColor("#ffffff"));
        tvTitle.setTextColor(Color.parseColor("#ffffff"));

        tvTitle.setText("开具发票");

        llScan = findViewById(R.id.ll_scan);
        llGiveBill = findViewById(R.id.ll_give_bill);
        llRecord = findViewById(R.id.ll_record);
        recycler = findViewById(R.id.recycler);
    }

    /**
     * Only the vertical layout manager is attached; no adapter is set in this class.
     */
    private void initAdapter() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
    }

    private void initClick() {
        tvBack.setOnClickListener(this);

        llScan.setOnClickListener(this);            // 扫一扫
        llGiveBill.setOnClickListener(this);        // 开具发票
        llRecord.setOnClickListener(this);          // 扫码记录
    }

    private void getViewData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_scan:          // 扫一扫
                onClickScan();
                break;

            case R.id.ll_give_bill:          // 开具发票
                Intent i = new Intent(this,GiveBillActivity.class);
                startActivity(i);
                break;

            case R.id.ll_record:          // 记录
                Intent intent = new Intent(this,RecordActivity.class);
                startActivity(intent);
                break;
        }
    }

    //扫一扫
    private void onClickScan() {
        Intent intent = new Intent(this, ScanActivity.class);
        // Request code 1000 marks the scan result when it returns through onActivityResult.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is logged; resultCode and the returned intent are not read.
        Logger.e("  requestCode= " +requestCode);
    }
}
