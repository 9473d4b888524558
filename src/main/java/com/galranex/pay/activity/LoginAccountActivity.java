/*
 * Logs in with an account name and password. The inputs are checked for length and posted to
 * LOGIN_URL. On success, the returned user fields and fixed login/staff markers go into shared
 * preferences, and MyMainActivity is opened. A shared TextWatcher shows each field's clear icon
 * only while that field has text.
 */
package com.galranex.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.pay.MyAppLication;
import com.galranex.pay.R;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccountActivity extends MyBassActivity implements View.OnClickListener {
    private IconTextview tvBack;
    private TextView tvTitle;
    private TextView tvLogin;
    private TextView tvFinish;
    private EditText etAccount;
    private EditText etPassword;
    private ImageView ivDeleteAccount;
    private ImageView ivDeletePassword;
    /**
     * Set to this activity in onCreate; the response callback uses it for preferences, toasts and
     * the next intent.
     */
    private Context context;//上下文对象，用于存入sharedPreferences
    private final String LOGIN_URL = "https://api.example/index.php/Uapi/index/index/do/user/ac/login";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_account_login);
        context = this;
        initView();
        initClick();
    }
    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvLogin = findViewById(R.id.tv_login);
        tvFinish = findViewById(R.id.tv_finish);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        ivDeleteAccount = findViewById(R.id.iv_delete_account);
        ivDeletePassword = findViewById(R.id.iv_delete_password);
        tvTitle.setVisibility(View.INVISIBLE);
        // One watcher serves both fields; it re-reads both on any change, so it never needs to
        // know which field changed.
        etAccount.addTextChangedListener(watcher);
        etPassword.addTextChangedListener(watcher);
    }
    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
        // A clear icon is visible exactly when its field is non-empty. Clearing a field with
        // setText("") fires this watcher again and hides its icon.
        public void afterTextChanged(Editable s) {
            String tempAccount = etAccount.getText().toString();
            String tempPwd = etPassword.getText().toString();
            if (tempAccount.length() > 0) {
                ivDeleteAccount.setVisibility(View.VISIBLE);
            } else {
                ivDeleteAccount.setVisibility(View.GONE);
            }
            if (tempPwd.length() > 0) {
                ivDeletePassword.setVisibility(View.VISIBLE);
            } else {
                ivDeletePassword.setVisibility(View.GONE);
            }
        }
    };
    private void initClick() {
        tvBack.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvFinish.setOnClickListener(this);
        ivDeleteAccount.setOnClickListener(this);
        ivDeletePassword.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_login:
                // The request is sent only when both inputs pass the length check.
                if (isLogin()) {
                    loginHttp();
                }
                break;
            case R.id.tv_finish:
                finish();
                break;
            case R.id.iv_delete_account:
                etAccount.setText("");
                break;
            case R.id.iv_delete_password:
                etPassword.setText("");
                break;
        }
    }
    /**
     * The account is checked first. For example, a 5-character account shows the account toast and
     * the password is not checked. Both fields at 6 or more characters return true. Only length is
     * checked, so spaces count.
     */
    private boolean isLogin() {
        boolean isUp = false;
        if (etAccount.getText().toString().length() < 6) {
            Toast.makeText(this, "账号至少为6位", Toast.LENGTH_SHORT).show();
        } else if (etPassword.getText().toString().length() < 6) {
            Toast.makeText(this, "密码至少为6位", Toast.LENGTH_SHORT).show();
        } else {
            isUp = true;
        }
        return isUp;
    }
    /**
     * Sends the raw field text as typed, with no trimming.
     */
    private RequestParameters uploadLogin() {
        RequestParameters parameter = new RequestParameters();
        parameter.put("username", etAccount.getText().toString());
        parameter.put("password", etPassword.getText().toString());
        return parameter;
    }
    private void loginHttp() {//账号登录
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        httpClient.post("账号登录", LOGIN_URL, uploadLogin(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                loading.closeDialog();
                // An "Error" result closes the dialog and shows nothing.
                if (!result.equals("Error")) {
                    //json解析
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 10000) {
                            // getJSONObject and getString throw if a key is missing; the catch
                            // below only prints it, so nothing is stored and the screen stays
                            // open.
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            String eid = jsonData.getString("id");
                            // The data's id is stored as eid and its upid as uid, which is the
                            // pair GetMoneyActivity sends as uid and upid for staff.
                            String uid = jsonData.getString("upid");
                            String token = jsonData.getString("token");
                            String phone = jsonData.getString("phone");
                            String username = jsonData.getString("username");
                            String nick_name = jsonData.getString("nickname");
                            String email = jsonData.getString("email");
                            String status = jsonData.getString("status");//认证状态
                            // A JSON null comes back from getString as the text "null", so email
                            // and phone are stored empty instead.
                            if (email.equals("null")) {
                                email = "";
                            }
                            if (phone.equals("null")) {
                                phone = "";
                            }
                            //本地存储
                            SharedUtils.setStringPrefs(context, "uid", uid);//用户上级ID
                            SharedUtils.setStringPrefs(context, "token", token);//唯一标识
                            SharedUtils.setStringPrefs(context, "eid", eid);//用户ID
                            SharedUtils.setStringPrefs(context, "phone", phone);//手机号
                            SharedUtils.setStringPrefs(context, "username", username);//用户名
                            SharedUtils.setStringPrefs(context, "nick_name", nick_name);//昵称
                            SharedUtils.setStringPrefs(context, "status", status);//认证状态
                            SharedUtils.setStringPrefs(context, "email", email);//邮箱
                            SharedUtils.setStringPrefs(context, "login", "login");
                            SharedUtils.setStringPrefs(context, "staff", "staff");
                            MyAppLication.getInstance().finish();
                            Intent intent = new Intent(context, MyMainActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
