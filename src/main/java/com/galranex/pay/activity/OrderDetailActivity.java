/*
 * Shows the details of one order handed in through the starting intent and lets the user request a
 * refund of it. initView fills the text fields from the HomeOrderDataBean and hides the refund
 * entry for status "-4"; getData then asks the server for its current time and shows that entry
 * only when the order was added within the last day and is not in that status. Tapping the entry
 * opens a RecordDialog whose listener posts the refund, and a reply code of 10000 leads back to
 * MyMainActivity.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.pay.MyAppLication;
import com.galranex.pay.R;
import com.galranex.pay.bean.HomeOrderDataBean;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.dialog.RecordDialog;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.service.MainSerVice;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.util.TimeUtil;
import com.galranex.pay.view.IconTextview;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends MyBassActivity implements View.OnClickListener {

    private IconTextview tvBack;
    private TextView tvTitle;
    private TextView tvStatus;
    private TextView tvName;
    private TextView tvMoney;
    private TextView tvClass;
    private TextView tvTime;
    private TextView tvOrder;
    private TextView tvRecord;
    private TextView tvDelete;
    /**
     * Order read from the "data" extra in initView; the display, the time check and the refund
     * parameters all read it, so it must be set before getData's reply arrives.
     */
    private HomeOrderDataBean data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this,true);
        setContentView(R.layout.activity_order_detail);
        // initView must run first because it reads the order that getData's callback and the
        // refund request rely on, and it looks up tvRecord, which that callback shows or hides.
        initView();
        initClick();
        getData();
    }

    private void initView() {
        tvBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvName = findViewById(R.id.tv_name);
        tvMoney = findViewById(R.id.tv_money);
        tvClass = findViewById(R.id.tv_class);
        tvTime = findViewById(R.id.tv_t);
        tvOrder = findViewById(R.id.tv_order);
        tvRecord = findViewById(R.id.tv_record);
        tvDelete = findViewById(R.id.tv_delete);
        tvStatus = findViewById(R.id.tv_status);
        tvTitle.setText("账单详情");
        // Precondition: the intent must carry a HomeOrderDataBean under "data"; without it data is
        // null and the next line throws.
        data = (HomeOrderDataBean) getIntent().getSerializableExtra("data");
        tvMoney.setText(data.getTotal_amount());
        tvName.setText(data.getGoods_name());
        tvClass.setText(data.getGid_cn());
        tvTime.setText(TimeUtil.getStrTime(data.getAddtime(),"yyyy-MM-dd HH:mm"));
        tvOrder.setText(data.getTrade_no());
        // Status "-4" gets the refund-done text and the refund entry is hidden; every other status
        // gets the trade-done text, though getData may still hide the entry.
        if (data.getStatus().equals("-4")){
            tvStatus.setText("退款成功");
            tvRecord.setVisibility(View.GONE);
        }else{
            tvStatus.setText("交易成功");
        }
    }


    private void initClick() {
        tvBack.setOnClickListener(this);
        tvRecord.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The back button finishes this screen; the record entry opens the refund confirmation.
        switch (view.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
            case R.id.tv_record: {
                onClickRefund();
                break;
            }
        }
    }

    private void onClickRefund(){
        RecordDialog dialog = new RecordDialog(this);
        // refundHttp runs only when the dialog calls this listener, so nothing is sent until the
        // user confirms there.
        dialog.setListener(new RecordDialog.Listener() {
            @Override
            public void listener() {
             refundHttp();
            }
        });
    }


    /**
     * Refund endpoint, posted by refundHttp with the parameters built in uploadRefund.
     */
    private final String REFUND_URL = "https://pay.example/index.php/Uapi/index/index/do/Order/ac/refund";

    private RequestParameters uploadRefund() {
        String uid = SharedUtils.getStringPrefs(MainSerVice.getActivity(), "uid", "");
        String token = SharedUtils.getStringPrefs(MainSerVice.getActivity(), "token", "");
        RequestParameters parameters = new RequestParameters();
        boolean staff = Login.isStaff(this);
        // For staff logins the stored "eid" goes out as uid and the own uid as upid; otherwise
        // only the own uid is sent.
        if (staff) {
            String eid = SharedUtils.getStringPrefs(this, "eid", "");
            parameters.put("uid", eid);
            parameters.put("upid", uid);
        } else {
            parameters.put("uid", uid);
        }
        parameters.put("token", token);
        parameters.put("trade_no",data.getTrade_no());//支付宝交易凭证号
        parameters.put("out_trade_no",data.getOrder_no());//订单号
        // The whole total_amount is requested, so this is always a full refund of the order.
        parameters.put("refund_amount",data.getTotal_amount());//需要退款的金额
        return parameters;
    }

    private void refundHttp() {
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        httpClient.post("订单退款", REFUND_URL, uploadRefund(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                loading.closeDialog();
                // A reply equal to "Error" is skipped, and unparsable JSON is only logged; in both
                // cases the user sees nothing beyond the loading dialog closing.
                if (!result.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        // Only code 10000 counts as success: a toast, the application's finish(),
                        // then MyMainActivity; any other code shows the failure toast.
                        if (code == 10000) {
                            Toast.makeText(OrderDetailActivity.this,"退款成功",Toast.LENGTH_SHORT).show();
                            MyAppLication.getInstance().finish();
                            Intent intent = new Intent(OrderDetailActivity.this,MyMainActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(OrderDetailActivity.this,"退款失败",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Endpoint whose reply carries the server's current time under "data", read as a long.
     */
    private static final String URL = "https://pay.example/index.php/Uapi/index/index/do/index/ac/get_time";
    private void getData(){
        HttpClient httpClient = new HttpClient();
        // Sent with null parameters, since only the server time is needed.
        httpClient.post("获取时间", URL, null, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                if (!result.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        long serviceTime = jsonObject.getLong("data");
                        long time = Long.valueOf(data.getAddtime());
                        // The refund entry is shown when addtime lies in the 24*60*60 = 86400
                        // window before the server time and the status is not "-4". Example:
                        // server 1000000, addtime 950000 gives 950000 > 913600 and < 1000000, so
                        // shown; addtime 900000, or one at or after the server time, hides it.
                        if (serviceTime > time && (time > (serviceTime - (24 * 60 * 60)) && !data.getStatus().equals("-4"))) {
                            tvRecord.setVisibility(View.VISIBLE);
                        }else{
                            tvRecord.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
