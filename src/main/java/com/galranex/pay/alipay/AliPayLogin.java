/*
 * Runs the Alipay authorization flow. authV2 checks the configuration, builds and signs an
 * authorization string with OrderInfoUtil2_0, then calls AuthTask.authV2 on a new thread. The raw
 * result map is posted to mHandler, which on success extracts auth_code and passes it to the
 * Listener. For SDK_PAY_FLAG messages the handler reads a payment result and shows a success or
 * failure toast instead. Credentials come from the four-argument constructor or from writing the
 * public fields before authV2 is called.
 */
package com.galranex.pay.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;

import java.util.Map;

/**
 * 支付宝授权登录，需要配置PARTNER |APP_ID| RSA_PRIVATE| TARGET_ID
 */
public class AliPayLogin {
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    public String APPID = "";

    public String PID = "";

    public String RSA2_PRIVATE = "";
    public String RSA_PRIVATE = "";

    public static final String TARGET_ID = "YOUR_TARGET_ID";

    private Context context;
    private Listener listener;

    public AliPayLogin(Context context) {
        this.context = context;
    }

    public AliPayLogin(String APPID, String PID, String RSA2_PRIVATE, Context context) {
        this.APPID = APPID;
        this.PID = PID;
        this.RSA2_PRIVATE = RSA2_PRIVATE;
        this.context = context;

    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(),
                            "200")) {
                        // 从结果中解析auth_code并回调
                        String[] split = authResult.getResult().split("&");

                        for (int i = 0; i < split.length; i++) {
                            String[] split1 = split[i].split("=");
                            if (split1[0].equals("auth_code")){
                                if (listener != null) {
                                    listener.listener(split1[1]);
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void authV2() {
        // Any missing required value shows a warning dialog whose button only closes it, and
        // nothing else runs. At least one of the two key fields must be filled.
        if (TextUtils.isEmpty(PID) || TextUtils.isEmpty(APPID)
                || (TextUtils.isEmpty(RSA2_PRIVATE) && TextUtils.isEmpty(RSA_PRIVATE))
                || TextUtils.isEmpty(TARGET_ID)) {
            new AlertDialog.Builder(context).setTitle("警告").setMessage("需要配置PARTNER |APP_ID| RSA_PRIVATE| TARGET_ID")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                }
                            }).show();
            return;
        }

        // RSA2 is chosen whenever RSA2_PRIVATE is non-empty. If only RSA_PRIVATE is set, rsa2 is
        // false and that key signs instead.
        boolean rsa2 = (RSA2_PRIVATE.length() > 0);
        Map<String, String> authInfoMap = OrderInfoUtil2_0.buildAuthInfoMap(PID, APPID, TARGET_ID, rsa2);
        String info = OrderInfoUtil2_0.buildOrderParam(authInfoMap);

        String privateKey = rsa2 ? RSA2_PRIVATE : RSA_PRIVATE;
        String sign = OrderInfoUtil2_0.getSign(authInfoMap, privateKey, rsa2);
        final String authInfo = info + "&" + sign;
        // context must be an Activity, or the cast throws inside run on the worker thread and no
        // result is posted.
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask( (Activity) context);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);

                // Sending through mHandler moves the result back to the handler's thread before
                // any toast or listener call.
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用授权接口
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void listener(String authCode);
    }
}
