/*
 * Shows a completion screen whose single home button either just closes it or returns to the main
 * screen. When the "data" extra equals "1", the button finishes this activity. Otherwise it calls
 * finish() on the MyAppLication instance and then starts MyMainActivity.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galranex.pay.MyAppLication;
import com.galranex.pay.R;
import com.galranex.pay.util.NavigationSetUtil;

public class WaltActivity extends MyBassActivity implements View.OnClickListener {
    private TextView tvHome;
    private String data;
    private boolean isH = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_walt);
        initView();
    }

    private void initView() {
        tvHome = findViewById(R.id.tv_home);
        tvHome.setOnClickListener(this);
        data = getIntent().getStringExtra("data");
        // The null check comes first because a missing extra returns null.
        if (data!=null && data.equals("1")){
            isH = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_home:
                if (isH){
                    finish();
                } else {
                    MyAppLication.getInstance().finish();
                    Intent intent = new Intent(WaltActivity.this, MyMainActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }
}
