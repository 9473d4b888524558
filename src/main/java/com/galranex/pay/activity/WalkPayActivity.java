/*
 * Waits on a payment. It reads the order number and amount from the intent and polls the order
 * status endpoint, sending each new query a second after the previous answer. seePayHttp posts the
 * query. Its callback either opens PayOkActivity with the amount on code 10000 or schedules
 * message 1001 on pollHandler, which sends the next query only while isLunXun is true. The back
 * button, the back key and onDestroy all clear isLunXun, which ends the loop at its next scheduled
 * step.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkPayActivity extends MyBassActivity  implements View.OnClickListener{

    private ImageView ivLoading;
    private TextView tvTitle;
    private IconTextview tvBack;
    private String out_trade_no, price;
    /**
     * Polling flag. The handler checks it before each new request, so clearing it stops the loop
     * even with a message still queued.
     */
    private boolean isLunXun = true;

    private final String SEE_PAY_URL="https://api.example/index.php/Uapi/index/index/do/Order/ac/pol_order";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_pay);

        initView();
        initIntent();
        initClick();

        // The first query is sent at once; later ones come from pollHandler.
        seePayHttp();
    }

    private void initView() {
        tvBack = findViewById(R.id.iv_sign);
        tvTitle = findViewById(R.id.tv_title);
        ivLoading = findViewById(R.id.iv_loading);

        tvTitle.setVisibility(View.GONE);

        // The linear interpolator makes the loading animation run at a constant rate instead of
        // easing in and out.
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.walk_pay_laoding);
        operatingAnim.setInterpolator(new LinearInterpolator());
        ivLoading.setAnimation(operatingAnim);
    }

    private void initIntent() {
        Intent intent = getIntent();
        out_trade_no = intent.getStringExtra("out_trade_no");
        price = intent.getStringExtra("price");
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_sign:
                isLunXun = false;
                finish();
                break;
        }
    }


    /**
     * For a staff login, the staff eid is sent as uid and the owner's uid as upid; otherwise uid
     * is the stored uid. Missing prefs become empty strings.
     */
    private RequestParameters uploadData() {
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");
        final RequestParameters mParams = new RequestParameters();
        mParams.put("order_no", out_trade_no);
        boolean isStaff = Login.isStaff(this);
        if (isStaff) {
            String eid = SharedUtils.getStringPrefs(this, "eid", "");
            mParams.put("uid", eid);
            mParams.put("upid", uid);
        } else {
            mParams.put("uid", uid);
        }
        mParams.put("token", token);
        return mParams;
    }


    private void seePayHttp() {
        final HttpClient httpClient = new HttpClient();
        httpClient.post("轮询查看订单是否支付", SEE_PAY_URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {

                if (!response.equals("Error")) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
                        // Paid: the result screen opens and no further poll is scheduled.
                        if (code == 10000) {
                            Intent intent = new Intent(WalkPayActivity.this,PayOkActivity.class);
                            intent.putExtra("money", price);
                            startActivity(intent);

                        } else if (code == 10001) {
                            Logger.e("  ssedsfegfewgegfrewfge");
                            pollHandler.sendEmptyMessageDelayed(1001, 1000);
                        }



                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparsable response is retried the same way as 10001.
                        pollHandler.sendEmptyMessageDelayed(1001, 1000);
                    }
                } else {
                    // A failed poll is tried again.
                    pollHandler.sendEmptyMessageDelayed(1001, 1000);
                }

            }
        });
    }

    // Repeats the payment status query while polling is enabled
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    if (isLunXun){
                        seePayHttp();
                    }
                    break;

            }
        }
    };


    @Override
    protected void onDestroy() {
        isLunXun = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Clears the flag before finishing. The key event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isLunXun = false;
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
