/*
 * Shows a payment QR code for the amount passed in the intent, then waits for that order to be
 * paid. On creation, getQRData posts the goods id, price and stored credentials. From the reply it
 * keeps the trade number and starts polling. When the inner code is also 10000, it hands the QR
 * text to the main-thread handler, which draws it with createQRImage. Each seePayHttp call posts
 * the trade number, and pollHandler schedules the next check 1000 ms later while the order is
 * unpaid. The isLunXun flag is cleared by the back paths, the finish button and onDestroy, and
 * pollHandler reads it before each new check.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galranex.pay.R;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.DensityUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMoneyActivity extends MyBassActivity implements View.OnClickListener {

    private IconTextview tvBack;
    private TextView tvTitle;
    private TextView tvMoney;
    private TextView tvFinish;
    private LinearLayout llTitle;
    ImageView money_barcodeimg;
    /**
     * Both are filled in getQRData from the intent: id is passed on to OrderMoneyActivity by the
     * finish button, and money is passed to PayOkActivity once payment is seen.
     */
    private String id, money;//商品id
    /**
     * Set only when the create reply arrives; uploadData sends it as order_no, so a poll must not
     * run before this has a value.
     */
    private String out_trade_no;//支付宝单号
    private String name;
    /**
     * Created without an explicit Looper on the thread that builds the activity, so message 0
     * decodes the QR text and sets the ImageView on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://生成二维码
                    String qr_code = (String) msg.obj;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) money_barcodeimg.getLayoutParams();
                    // Both sides use the same 200 dp converted to pixels, so the bitmap is square
                    // and sized for the screen density.
                    int w = DensityUtil.dip2px(GetMoneyActivity.this, 200);
                    int h = DensityUtil.dip2px(GetMoneyActivity.this, 200);
                    // createQRImage returns null for empty text or an encoding failure, and that
                    // null is passed to the ImageView as is.
                    Bitmap bitmap = createQRImage(qr_code, w, h);
                    money_barcodeimg.setImageBitmap(bitmap);
                    break;
            }
        }
    };
    /**
     * Cleared when the screen is left or destroyed, so that a pending 1001 message in pollHandler does
     * not start another poll.
     */
    private boolean isLunXun = true;//轮询开关
    private final String SEE_PAY_URL = "https://api.example/index.php/Uapi/index/index/do/Order/ac/pol_order";//查看是否付款
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_money);
        initView();
        initClick();
    }
    private void initView() {
        llTitle = findViewById(R.id.ll_title);
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvMoney = findViewById(R.id.tv_money);
        tvFinish = findViewById(R.id.tv_finish);
        money_barcodeimg = findViewById(R.id.money_barcodeimg);

        llTitle.setBackgroundColor(Color.parseColor("#00000000"));
        tvBack.setTextColor(Color.parseColor("#ffffff"));
        tvTitle.setTextColor(Color.parseColor("#ffffff"));
        tvTitle.setText("收款");
        getQRData();
    }

    /**
     * Reads goods_id, price and name from the intent and uid/token from shared preferences, shows
     * the price, and requests a new QR order for that amount.
     */
    private void getQRData() {
        final String url = "https://api.example/index.php/Uapi/index/index/do/Goods/ac/qrcode";//请求二维码地址
        id = getIntent().getStringExtra("goods_id");
        final String total = getIntent().getStringExtra("price");
        name = getIntent().getStringExtra("name");
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");
        money = total;
        tvMoney.setText("￥" + total);
        // The dialog is closed first thing in onResponse, whatever the reply turns out to be.
        final HttpLoading loading = new HttpLoading(this);
        RequestParameters parameters = new RequestParameters();
        parameters.put("id", id);
        parameters.put("total", total);
        // For a staff login the account's own id (eid) is sent as uid and the stored uid as upid;
        // otherwise only the stored uid is sent as uid.
        final boolean staff = Login.isStaff(this);
        if (staff) {
            String eid = SharedUtils.getStringPrefs(this, "eid", "");
            parameters.put("uid", eid);
            parameters.put("upid", uid);
        } else {
            parameters.put("uid", uid);
        }
        parameters.put("token", token);
        HttpClient client = new HttpClient();
        client.post("请求生成二维码", url, parameters, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                loading.closeDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.optString("code");
                    // Only 10000 and 10002 are handled; any other code, or a reply that fails to
                    // parse, leaves the screen open with no QR code and no poll started.
                    if (code.equals("10000")) {
                        JSONObject joData = jsonObject.optJSONObject("data");
                        JSONObject response = joData.optJSONObject("alipay_trade_precreate_response");
                        out_trade_no = response.getString("out_trade_no");
                        // Polling starts as soon as the trade number is known, before the inner
                        // code is checked.
                        seePayHttp();
                        String code_res = response.optString("code");
                        if (code_res.equals("10000")) {
                            String qr_code = response.optString("qr_code");
                            // The QR text goes through handler as message 0, so the bitmap is
                            // built in handleMessage rather than inside the response callback.
                            Message message = new Message();
                            message.what = 0;
                            message.obj = qr_code;
                            handler.sendMessage(message);
                        } else {
                            Toast.makeText(GetMoneyActivity.this, "订单生成错误", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else if (code.equals("10002")) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(GetMoneyActivity.this, msg, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 生成二维码
     */
    public static Bitmap createQRImage(String url, final int widthPix, final int heightPix) {
        try {
            // Null or empty text returns null without calling the encoder.
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            // Tells the encoder to turn the text into UTF-8 bytes, so non-ASCII characters in the
            // text are encoded as UTF-8.
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            // One colour per pixel in row-major order: with width 600, pixel (x=10, y=2) is at
            // index 2*600+10 = 1210.
            int[] pixels = new int[widthPix * heightPix];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * widthPix + x] = Color.BLACK;
                    } else {
                        pixels[y * widthPix + x] = Color.WHITE;
                    }
                }
            }
            //生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            // The stride equals widthPix because each row in pixels is exactly widthPix entries
            // long.
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
    private void initClick() {
        tvBack.setOnClickListener(this);
        tvFinish.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Back clears the poll flag before closing, so any 1001 message still queued starts no
            // further check.
            case R.id.tv_back:
                isLunXun = false;
                finish();
                break;
            // Opens the order screen with the same goods id and name, then stops polling and
            // closes this screen.
            case R.id.tv_finish:
                intent = new Intent(GetMoneyActivity.this, OrderMoneyActivity.class);
                intent.putExtra("goods_id", id);//传id到支付界面
                intent.putExtra("name", name);
                startActivity(intent);
                isLunXun = false;
                finish();
                break;
        }
    }
    //轮询
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    if (isLunXun) {
                        seePayHttp();
                    }
                    break;
            }
        }
    };
    /**
     * Builds the poll body with the same staff/non-staff uid rule as getQRData. It re-reads
     * preferences on every call, so each poll uses the values stored at that moment.
     */
    private RequestParameters uploadData() {
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");
        RequestParameters parameter = new RequestParameters();
        parameter.put("order_no", out_trade_no);
        final boolean staff = Login.isStaff(this);
        if (staff) {
            String eid = SharedUtils.getStringPrefs(this, "eid", "");
            parameter.put("uid", eid);
            parameter.put("upid", uid);
        } else {
            parameter.put("uid", uid);
        }
        parameter.put("token", token);
        return parameter;
    }
    private void seePayHttp() {
        HttpClient httpClient = new HttpClient();
        httpClient.post("轮询查看订单是否支付", SEE_PAY_URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                // An "Error" result or a parse failure is polled again; any code other than
                // 10000/10001 schedules nothing, so polling stops there.
                if (!result.equals("Error")) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.optInt("code");
                        // Paid: opens the success screen with the amount. Nothing further is
                        // scheduled, and this screen is not finished here.
                        if (code == 10000) {
                            Intent intent = new Intent(GetMoneyActivity.this, PayOkActivity.class);
                            intent.putExtra("money", money);
                            startActivity(intent);
                        } else if (code == 10001) {
                            Logger.e("  ssedsfegfewgegfrewfge");
                            // Unpaid means another poll about 1000 ms later, through pollHandler.
                            pollHandler.sendEmptyMessageDelayed(1001, 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pollHandler.sendEmptyMessageDelayed(1001, 1000);
                    }
                } else {
                    pollHandler.sendEmptyMessageDelayed(1001, 1000);
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        isLunXun = false;
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Clears the poll flag and finishes, and the key event is still passed on to the
        // superclass.
        if (keyCode == event.KEYCODE_BACK) {
            isLunXun = false;
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
