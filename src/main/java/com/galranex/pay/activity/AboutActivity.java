/*
 * Shows the about screen, whose back icon simply finishes the activity.
 */
package com.galranex.pay.activity;

import android.os.Bundle;
import android.view.View;

import com.galranex.pay.R;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.view.IconTextview;

public class AboutActivity extends MyBassActivity {
    private IconTextview tvBack;//返回
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_about);
        initView();
    }
    private void initView() {
        tvBack = findViewById(R.id.tv_back);

        // The back icon only closes this screen and returns no result to the caller.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
}
