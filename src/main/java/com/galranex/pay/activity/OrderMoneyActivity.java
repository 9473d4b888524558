/*
 * Lets the user type an amount on a three-column keypad and then collect an instalment payment for
 * one goods item by scanning the payer's code. Keypad taps go through handler, which edits
 * showtext in setClick and redraws it through keep2; keep2 also sets isOk, which decides whether
 * tv_code may open ChoosePayDialog. A scan result reaching onActivityResult is posted by gotoPay
 * with the amount plus the dialog's instalment count and fee side, and the nested Alipay code in
 * the reply chooses PayOkActivity, WalkPayActivity or an error toast. showtext is the one source
 * of the amount for the display, the request and every extra passed on.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galranex.pay.R;
import com.galranex.pay.adapter.OrderMoneyAdapter;
import com.galranex.pay.dialog.ChoosePayDialog;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMoneyActivity extends MyBassActivity implements View.OnClickListener {
    private IconTextview tvBack;
    private TextView tvTitle;
    private TextView tvCode;
    private LinearLayout llTitle;
    private TextView tvName;

    private RecyclerView recyclerView;
    OrderMoneyAdapter adapter;
    /**
     * Positions 0 to 8 are the digits 1 to 9, 9 is the dot, 10 is zero and 11 deletes; setClick
     * finds the last three as keys.length-1, -2 and -3, so reordering the array changes which key
     * deletes, adds a dot or enters zero.
     */
    private String[] keys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "-"};
    private int[] i = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0};
    private double mon = 0;

    /**
     * Amount text exactly as typed, seeded from the "price" extra when present; setClick keeps it
     * to at most six characters before a dot and two after it.
     */
    String showtext = "";

    String goods_id = "";

    String name;
    String price;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_order_money);

        Intent intent = getIntent();
        goods_id = intent.getStringExtra("goods_id");
        name = intent.getStringExtra("name");
        price = intent.getStringExtra("price");
        if (price != null) {
            showtext = price;
        }
        initView();
        initClick();

        // keep2 also sets isOk here, so a preset price of at least 0.01 can go straight to the pay
        // dialog without any key tap.
        String s = keep2(showtext);
        order_money_ET.setText("￥ " + s);
    }


    TextView order_money_ET;
    /**
     * Created on the thread that builds the activity, so handleMessage runs on that thread's
     * looper; only what 0, a keypad tap whose position is in arg1, is handled, by editing showtext
     * and then redrawing the amount.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    setClick(msg.arg1);
                    String s = keep2(showtext);
                    order_money_ET.setText("￥ " + s);
                    break;
            }
        }
    };

    private void initView() {
        tvBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvCode = findViewById(R.id.tv_code);
        llTitle = findViewById(R.id.ll_title);
        tvName = findViewById(R.id.tv_name);
        tvName.setText(name);
        tvTitle.setText("设置金额");
        order_money_ET = findViewById(R.id.order_money_ET);


        recyclerView = findViewById(R.id.order_money_recyclerview);
        RecyclerView.LayoutManager manager = new StaggeredGridLayoutManager(3
                , StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new OrderMoneyAdapter(keys, this);
        recyclerView.setAdapter(adapter);
        adapter.setOnitemListener(new OrderMoneyAdapter.OnOrderItemLinstener() {
            @Override
            public void click(int position) {

                // The tapped key's position travels in arg1 to handleMessage.
                Message message = new Message();
                message.what = 0;
                message.arg1 = position;
                handler.sendMessage(message);


            }
        });


    }

    private void setPrice() {

    }

    private void setClick(int position) {

        if (position == keys.length - 1) {
            deletBtn();
        } else if (position == keys.length - 3) {
            setDian();
        } else {
            // 首位不能是 0
            if (showtext.equals("")) {
                if (position == keys.length - 2) {
                    return;
                }
                if (showtext.length() < 6) {
                    showtext = showtext + keys[position];
                }
            } else {

                // Once a dot exists, a third decimal is refused with a toast: "12.3" plus 4 gives
                // "12.34", then "12.34" plus 5 is rejected.
                int dotIndex = showtext.indexOf(".");
                if (dotIndex != -1) {
                    if (dotIndex == showtext.length() - 3) {
                        Toast.makeText(this, "小数点后面只能有2位数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Without a dot the integer part is capped at six digits: "123456" plus 7 stays
                // "123456".
                if (dotIndex == -1) {
                    if (showtext.length() < 6) {
                        showtext = showtext + keys[position];
                    }
                } else {
                    showtext = showtext + keys[position];
                }

            }
            setPrice();

        }
    }

    /**
     * Only the first dot is added and later dot taps do nothing; on empty text this gives ".",
     * which keep2 treats as 0.
     */
    private void setDian() {
        int dotIndex = showtext.indexOf(".");
        if (dotIndex == -1) {
            showtext = showtext + ".";
            setPrice();
        }
    }

    /**
     * Removes the last character; a single character leaves empty text, and empty text stays
     * empty.
     */
    private void deletBtn() {
        if (showtext.length() > 1) {
            showtext = showtext.substring(0, showtext.length() - 1);
        } else {
            showtext = "";
        }
        setPrice();

    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        tvCode.setOnClickListener(this);
    }

    /**
     * Written by every keep2 call: true when the parsed amount is at least 0.01; onClick reads it
     * to allow or refuse the pay dialog.
     */
    private boolean isOk = false;

    /**
     * 保留2位小数
     */
    private String keep2(String d) {
        double aDouble = 0;
        // Text that will not parse, such as "" or ".", throws NumberFormatException, caught here
        // as RuntimeException and treated as 0, which makes isOk false.
        try {
            aDouble = Double.valueOf(d);
        } catch (RuntimeException e) {
            aDouble = 0;
        }

        if (aDouble >= 0.01) {
            isOk = true;
        } else {
            isOk = false;
        }

        // The pattern follows showtext, not d, so the output keeps the decimals the user typed:
        // "12.5" gives "12.5", "12.50" gives "12.50", "12." gives "12" and "7" gives "7".
        int dotIndex = showtext.indexOf(".");


        DecimalFormat df = null;
        if (dotIndex == -1) {
            df = new DecimalFormat("######");
            // 没有小数点
        } else {
            if (dotIndex == showtext.length() - 3) { //有小数点并且 2位数 s 0

                df = new DecimalFormat("######0.00");
            } else if (dotIndex == showtext.length() - 2) { //有小数点并且 1位数 s 1
                df = new DecimalFormat("######0.0");
            } else {
                //有小数点但是 一位数都没输入
                df = new DecimalFormat("######");
            }
        }

        // The amount goes to the server, so it is written with a dot whatever the device's locale.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(aDouble);
    }

    /**
     * Created by dialogShow; uploadFen reads its chosen instalment count and fee side, so a scan
     * must arrive after the dialog exists or building the request fails on null.
     */
    private ChoosePayDialog dialog;

    private void dialogShow() {
        // The dialog receives the amount already formatted by keep2.
        dialog = new ChoosePayDialog(this, keep2(showtext));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
            case R.id.tv_code: {
                // tv_code opens the pay dialog only after keep2 found an amount of at least 0.01;
                // otherwise a toast asks for a valid amount.
                if (isOk) {
                    dialogShow();
                } else {
                    Toast.makeText(this, "请设置正确金额", Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }


    /**
     * Hands the formatted amount, goods id and name to GetMoneyActivity and finishes this screen,
     * so going back does not return to the keypad.
     */
    public void gotoIntent() {

        Intent intent = new Intent(this, GetMoneyActivity.class);
        intent.putExtra("price", keep2(showtext));
        intent.putExtra("goods_id", goods_id);
        intent.putExtra("name", name);
        startActivity(intent);
        finish();

    }


    /**
     * Instalment payment endpoint, posted by gotoPay with the scanned code.
     */
    private final String FEN_QI_URL = "https://pay.example/index.php/Uapi/index/index/do/Goods/ac/barcode";

    private RequestParameters uploadFen(String code) {
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");
        RequestParameters parameters = new RequestParameters();
        boolean staff = Login.isStaff(this);
        // Staff logins send the stored "eid" as uid and the own uid as upid; other logins send
        // only the own uid.
        if (staff) {
            String eid = SharedUtils.getStringPrefs(this, "eid", "");
            parameters.put("uid", eid);
            parameters.put("upid", uid);
        } else {
            parameters.put("uid", uid);
        }
        parameters.put("token", token);
        parameters.put("auth_code", code);//授权码
        parameters.put("total", keep2(showtext));//金额
        parameters.put("hb_fq_num", dialog.getDataBean().getNum());//分期期数
        parameters.put("id", goods_id);//商品ID
        parameters.put("scene", "bar_code");
        // hb_fq_seller_percent is "0" when isChooseUser() is true and "100" otherwise.
        if (dialog.isChooseUser()) {
            parameters.put("hb_fq_seller_percent", "0");//承担费用
        } else {
            parameters.put("hb_fq_seller_percent", "100");//承担费用
        }
        return parameters;
    }

    private void gotoPay(String code) {
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        httpClient.post("确认分期订单", FEN_QI_URL, uploadFen(code), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                loading.closeDialog();

                if (!result.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        // Two levels of codes: the outer code 10000 leads to the inner
                        // alipay_trade_pay_response code, where 10000 opens PayOkActivity with the
                        // amount and keeps this screen, 10003 opens WalkPayActivity with
                        // out_trade_no and the same extras and finishes this screen, and anything
                        // else shows a failure toast. A missing key under 10000 throws
                        // JSONException, which is only logged.
                        if (code == 10000) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject alipay_trade_pay_response = data.getJSONObject("alipay_trade_pay_response");
                            int aCode = alipay_trade_pay_response.getInt("code");
                            if (aCode == 10000) {
                                Intent intent = new Intent(OrderMoneyActivity.this, PayOkActivity.class);
                                intent.putExtra("money", keep2(showtext));
                                startActivity(intent);
                            } else if (aCode == 10003) {
                                String out_trade_no = alipay_trade_pay_response.getString("out_trade_no");
                                Intent intent = new Intent(OrderMoneyActivity.this, WalkPayActivity.class);
                                intent.putExtra("out_trade_no", out_trade_no);
                                intent.putExtra("price", keep2(showtext));
                                intent.putExtra("goods_id", goods_id);
                                intent.putExtra("name", name);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(OrderMoneyActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                            }
                        } else if (code == 10002) {
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(OrderMoneyActivity.this, msg, Toast.LENGTH_SHORT).show();
                            dialog.dismissDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.e(" requestCode= " + requestCode + "   resultCode=" + resultCode);
        // parseActivityResult returns null for results that are not from an IntentIntegrator scan,
        // and those go to super; a scan with no contents, as when it is cancelled, is ignored.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {

            if (intentResult.getContents() != null) {
                String scanResult = intentResult.getContents();
                gotoPay(scanResult);
                Logger.e("  " +scanResult );
            }


        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
