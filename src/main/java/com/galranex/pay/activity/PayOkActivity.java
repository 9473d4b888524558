/*
 * Confirms a finished payment by showing the amount from the "money" extra and returns to
 * MyMainActivity from either the home button or the back key. Both paths call MyAppLication's
 * finish() first and then start MyMainActivity.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galranex.pay.MyAppLication;
import com.galranex.pay.R;

public class PayOkActivity extends MyBassActivity {

    private TextView tvHome;

    private TextView tvMoney;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ok);
        initView();
    }

    private void initView() {
        tvHome = findViewById(R.id.tv_home);
        tvMoney = findViewById(R.id.tv_money);
        String money = getIntent().getStringExtra("money");
        // If the extra is absent, string concatenation shows the text "null" after the currency
        // sign.
        tvMoney.setText("支付宝到账 ￥" + money);
        tvHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyAppLication.getInstance().finish();
                Intent intent = new Intent(PayOkActivity.this, MyMainActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyAppLication.getInstance().finish();
            Intent intent = new Intent(this, MyMainActivity.class);
            startActivity(intent);
        }
        // Returning super's result keeps the default back handling, so this screen is also closed
        // after MyMainActivity has been started.
        return super.onKeyDown(keyCode, event);
    }
}
