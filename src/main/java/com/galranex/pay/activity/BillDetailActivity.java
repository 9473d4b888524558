/*
 * Detail screen that sets its title, hides tvSee and lets tvBack close it; tvBill, tvUserName,
 * tvMoney and tvTime are only looked up, so their content is what the layout provides.
 */
package com.galranex.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.view.IconTextview;

public class BillDetailActivity extends MyBassActivity implements View.OnClickListener{
    private IconTextview tvBack;
    private TextView tvTitle, tvBill, tvUserName, tvMoney, tvTime, tvSee;
    private LinearLayout llKeep;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_billl_detail);
        initView();
        initClick();
    }

    /**
     * Lookups must follow setContentView in onCreate, or findViewById returns null; tvSee is
     * hidden whatever the layout says.
     */
    private void initView(){
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvBill = findViewById(R.id.tv_bill);
        tvUserName = findViewById(R.id.tv_user_name);
        tvMoney = findViewById(R.id.tv_money);
        tvTime = findViewById(R.id.tv_time);
        tvSee = findViewById(R.id.tv_see);
        llKeep = findViewById(R.id.llKeep);

        tvTitle.setText("发票详情");
        tvSee.setVisibility(View.GONE);
    }
    /**
     * Both views share onClick below, which dispatches on view id.
     */
    private void initClick(){
        tvBack.setOnClickListener(this);
        llKeep.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Only tv_back has a case, and it finishes the activity; any other id matches nothing and
        // the click has no effect.
        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
