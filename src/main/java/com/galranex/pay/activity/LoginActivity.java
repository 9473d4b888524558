/*
 * A login screen that signs in through two network calls. A click on the login row posts to
 * LOGIN_DATA_URL, saves the "alipay" value and builds an AliPayLogin from the returned config. The
 * auth code that AliPayLogin hands back is posted to LOGIN_URL, and that reply saves uid, user_id
 * and token to shared prefs before this screen moves on to AccreditActivity or MyMainActivity and
 * closes. The staff row opens LoginAccountActivity instead.
 */
package com.galranex.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galranex.pay.R;
import com.galranex.pay.alipay.AliPayLogin;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.util.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 登录
 */

public class LoginActivity extends MyBassActivity {

    private LinearLayout llLogin,llStaffLogin;
    /**
     * Set in initView so the login reply callback can use it for prefs, intents and toasts.
     */
    private Context context;

    /**
     * Replaced with a new instance each time a data reply with code 10000 arrives.
     */
    private AliPayLogin login;
    private final String LOGIN_DATA_URL = "https://api.example/index.php/Uapi/index/index/do/user/ac/ali_auth_login";
    private final String LOGIN_URL = "https://api.example/index.php/Uapi/index/index/do/user/ac/get_ali_auth_token";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initView();
    }

    private void initView() {
        context = this;

        llLogin = this.findViewById(R.id.ll_login);
        llStaffLogin = findViewById(R.id.ll_staff_login);
        // Each click starts a fresh data request, so repeated clicks can start several
        // authorizations.
        llLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDataHttp();
            }
        });//登录点击

        llStaffLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginAccountActivity.class);
                startActivity(intent);
            }
        });//员工登录点击
    }

    //登录数据获取
    private void loginDataHttp(){
        HttpClient httpClient = new HttpClient();

        httpClient.post("登录数据获取", LOGIN_DATA_URL, null, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    // Only code 10000 goes on; other codes are dropped here, and a missing key in
                    // data throws JSONException, which is only printed.
                    if(code==10000){
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONObject config = data.getJSONObject("config");
                        String alipay = data.getString("alipay");
                        SharedUtils.setStringPrefs(LoginActivity.this,"alipay",alipay);
                        String appid = config.getString("appid");
                        String merchant = config.getString("merchant");
                        String rsaprivatekey = config.getString("rsaprivatekey");

                        login = new AliPayLogin(appid,merchant,rsaprivatekey,LoginActivity.this);
                        login.authV2();

                        // The auth code from AliPayLogin is the only input to the second request.
                        login.setListener(new AliPayLogin.Listener() {
                            @Override
                            public void listener(String auth_code) {
                                loginHttp(auth_code);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the second request's body with the auth code as its only parameter, "auth_code".
     */
    private RequestParameters uploadLogin(String authCode){
        RequestParameters params = new RequestParameters();
        params.put("auth_code",authCode);
        return params;
    }

    //登录
    private void loginHttp(String authCode){
        HttpClient httpClient = new HttpClient();

        httpClient.post("登录", LOGIN_URL, uploadLogin(authCode), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    // 10000 means success and 10001 shows the server's msg text; any other code
                    // does nothing.
                    if(code==10000){
                        JSONObject data = jsonObject.getJSONObject("data");
                        String user_id = data.getString("user_id");
                        String uid = data.getString("uid");
                        String token = data.getString("token");
                        String app_auth_token = data.getString("app_auth_token");
                        SharedUtils.setStringPrefs(context,"uid",uid);
                        SharedUtils.setStringPrefs(context,"user_id",user_id);
                        SharedUtils.setStringPrefs(context,"token",token);
                        // The app_auth_token pref is written as an empty string in both branches;
                        // the reply's value is used only to choose the next screen.
                        SharedUtils.setStringPrefs(context,"app_auth_token","");
                        // The token counts as missing when it is null, empty or the literal text
                        // "null", and then the user is sent to AccreditActivity instead of the
                        // main screen.
                        if(app_auth_token==null||app_auth_token.length()==0||app_auth_token.equals("null")){
                            Intent intent = new Intent(context,AccreditActivity.class);
                            startActivity(intent);
                        }else{
                            Toast.makeText(LoginActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
                            // The "login" flag is set only on this branch, where an app_auth_token
                            // was returned.
                            SharedUtils.setStringPrefs(context,"login","login");
                            Intent intent = new Intent(context, MyMainActivity.class);
                            startActivity(intent);
                        }
                        // Runs after either branch, so pressing back on the next screen does not
                        // return here.
                        finish();
                    }else if(code==10001){
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loginOk() {

    }

    private void keepData() {
    }

    /**
     * Starts at 0, so the first back press always shows the toast, since the current time minus 0
     * is far more than 2000.
     */
    private long mExitTime;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // For example, a press at time t shows the toast, and a second press at t+1500
                // finishes the screen; a second press at t+2500 shows the toast again and restarts
                // the two-second window.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
                // Returning true consumes back so the default handling does not run; other keys
                // return false and are left to the system.
                return true;
        }
        return false;
    }
}
