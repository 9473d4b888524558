/*
 * Shows an invoice form with a name and an amount field under the title "开具发票". Views and
 * listeners are wired in onCreate, and the back control closes the screen.
 */
package com.galranex.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.view.IconTextview;

public class GiveBillActivity extends MyBassActivity implements View.OnClickListener {

    private IconTextview tvBack;
    private TextView tvTitle;
    private EditText etName;
    private EditText etMoney;
    private TextView tvNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar mode is applied before the layout is set.
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_give_bill);
        initView();
        initClick();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        etName = findViewById(R.id.et_name);
        etMoney = findViewById(R.id.et_money);
        tvNext = findViewById(R.id.tv_next);
        tvTitle = findViewById(R.id.tv_title);
        // The title text is set here because the layout's title view is shared by several screens.
        tvTitle.setText("开具发票");
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
