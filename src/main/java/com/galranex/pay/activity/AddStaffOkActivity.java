/*
 * Confirmation screen that shows the text passed in the data extra, keeps the layout's own text
 * when the extra is missing or empty, and closes when tvHome is tapped.
 */
package com.galranex.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.util.NavigationSetUtil;

/**
 * 创建成功！
 */
public class AddStaffOkActivity extends MyBassActivity{
    private TextView tvContent,tvHome;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_add_staff_ok);
        initView();
    }
    private void initView(){
        tvContent = findViewById(R.id.tv_context);
        tvHome = findViewById(R.id.tv_home);
        String data = getIntent().getStringExtra("data");
        if (data != null && data.length() > 0){
            tvContent.setText(data);
        }
        tvHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When launched from AddStaffActivity, which finishes itself first, closing here
                // returns past the staff form.
                finish();
            }
        });
    }
}
