package com.galranex.pay.activity;

import android.app.Activity;
import android.os.Bundle;

import com.galranex.pay.MyAppLication;

/**
 * Base of every activity: registers it with MyAppLication so finish() can close them together.
 */
public class MyBassActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyAppLication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyAppLication.getInstance().removeActivity(this);
    }
}
