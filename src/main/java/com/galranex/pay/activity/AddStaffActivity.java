/*
 * Screen for creating a staff account, with four inputs (account, password, name, phone), each
 * paired with a clear icon. When the account field loses focus holding at least six characters,
 * accountOkHttp posts the account with the stored uid and token, then reveals llLayout showing
 * either tvOk or tvNo depending on the returned code. Tapping tvKeep runs isAdd, and only if every
 * rule passes does addStaffHttp post all four values. A 10000 reply opens AddStaffOkActivity with
 * a message and closes this screen. Both requests read uid and token from shared preferences at
 * the moment they are built.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.pay.R;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single click listener and the single TextWatcher for all its views, so
 * onClick dispatches on view id and afterTextChanged refreshes every clear icon whichever field
 * changed.
 */
public class AddStaffActivity extends MyBassActivity implements View.OnClickListener, TextWatcher {
    private IconTextview tvBack;
    private TextView tvTitle, tvKeep, tvOk, tvNo;
    private EditText etAccount, etPassword, etName, etPhone;
    private ImageView ivDeleteInput, ivDeletePassword, ivDeleteName, ivDeletePhone;
    private LinearLayout llLayout;
    /**
     * One endpoint serves both the account check and the add request; they differ only in the
     * parameters sent (type for the check; password, nickname and phone for the add).
     */
    private final String ACCOUNT_URL = "https://pay.example/index.php/Uapi/index/index/do/Staff/ac/add";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode shifts the window so the focused field stays visible above the keyboard instead
        // of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        NavigationSetUtil.setStatusBarMode(AddStaffActivity.this, true);
        setContentView(R.layout.activity_add_staff);
        // initView must run before initClick, because initClick attaches listeners to the views
        // that initView looks up.
        initView();
        initClick();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvKeep = findViewById(R.id.tv_keep);
        etAccount = findViewById(R.id.et_staff_account);
        etPassword = findViewById(R.id.et_password);
        etName = findViewById(R.id.et_name);
        etPhone = findViewById(R.id.et_phone);
        llLayout = findViewById(R.id.ll_layout);
        tvOk = findViewById(R.id.tv_ok);
        tvNo = findViewById(R.id.tv_no);
        ivDeleteInput = findViewById(R.id.iv_delete_input);
        ivDeletePassword = findViewById(R.id.iv_delete_password);
        ivDeleteName = findViewById(R.id.iv_delete_name);
        ivDeletePhone = findViewById(R.id.iv_delete_phone);

        tvTitle.setText("添加员工");
        // The result row and the account clear icon start hidden; llLayout appears only once a
        // check response arrives, and the clear icon only after the first edit.
        llLayout.setVisibility(View.GONE);
        ivDeleteInput.setVisibility(View.GONE);
        etAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.e("  " + hasFocus);
                // The check fires on focus loss, not per keystroke, and never for accounts shorter
                // than the six characters isAdd also demands; for example, leaving the field with
                // abc12 sends nothing, while abc123 sends a request.
                if (hasFocus == false && etAccount.getText().toString().length() >= 6) {
                    accountOkHttp();
                }
            }
        });
        // One watcher is shared by all four fields, and it does not look at which Editable
        // changed.
        etAccount.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        etName.addTextChangedListener(this);
        etPhone.addTextChangedListener(this);
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        tvKeep.setOnClickListener(this);
        ivDeleteInput.setOnClickListener(this);
        ivDeletePassword.setOnClickListener(this);
        ivDeleteName.setOnClickListener(this);
        ivDeletePhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_keep://提交数据到服务器
                // isAdd toasts the first failing rule and returns false, so invalid input never
                // reaches the network.
                if (isAdd()) {
                    addStaffHttp();
                }
                break;
            case R.id.iv_delete_input:
                // Setting empty text fires afterTextChanged, which then hides this same icon; the
                // other clear buttons below behave the same way.
                etAccount.setText("");
                break;
            case R.id.iv_delete_password:
                etPassword.setText("");
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_delete_name:
                etName.setText("");
                break;
            case R.id.iv_delete_phone:
                etPhone.setText("");
                break;
        }
    }

    /**
     * Builds the check request: the stored uid is sent both as uid and as pid, along with the
     * typed account and type s; both preferences are read with an empty-string default.
     */
    private RequestParameters uploadData() {
        String uid = SharedUtils.getStringPrefs(AddStaffActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(AddStaffActivity.this, "token", "");
        RequestParameters params = new RequestParameters();
        params.put("uid", uid);
        params.put("token", token);
        params.put("pid", uid);
        params.put("username", etAccount.getText().toString());
        params.put("type", "s");
        return params;
    }

    /**
     * 查询账号是否存在
     */
    private void accountOkHttp() {
        final HttpClient httpClient = new HttpClient();
        // The first argument is a label handed to HttpClient; the listener gets the response as a
        // string.
        httpClient.post("查看账号是否存在", ACCOUNT_URL, this.uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String results) {
                // A response equal to the literal Error is skipped, leaving the result row as it
                // was.
                if (!results.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(results);
                        // optInt gives 0 when code is missing, which falls into the final else
                        // branch.
                        int code = jsonObject.optInt("code");
                        // Code 10000 and any unlisted code both show tvNo; only 10005 shows tvOk,
                        // and every branch shows llLayout and hides the other marker, so repeated
                        // checks always leave exactly one marker showing.
                        if (code == 10000) {
                            llLayout.setVisibility(View.VISIBLE);
                            tvOk.setVisibility(View.GONE);
                            tvNo.setVisibility(View.VISIBLE);
                        } else if (code == 10005) {
                            llLayout.setVisibility(View.VISIBLE);
                            tvOk.setVisibility(View.VISIBLE);
                            tvNo.setVisibility(View.GONE);
                        } else {
                            llLayout.setVisibility(View.VISIBLE);
                            tvOk.setVisibility(View.GONE);
                            tvNo.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uses the same uid/pid pairing as uploadData, adding password, nickname and phone but no
     * type; the values are read after isAdd has validated them.
     */
    private RequestParameters uploadAddStaff() {
        String uid = SharedUtils.getStringPrefs(AddStaffActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(AddStaffActivity.this, "token", "");
        RequestParameters params = new RequestParameters();
        params.put("uid", uid);//id
        params.put("token", token);
        params.put("pid", uid);
        params.put("username", etAccount.getText().toString());//用户名
        params.put("password", etPassword.getText().toString());//密码
        params.put("nickname", etName.getText().toString());//昵称
        params.put("phone", etPhone.getText().toString());//手机
        return params;
    }

    /**
     * 添加员工
     */
    private void addStaffHttp() {
        final HttpLoading loading = new HttpLoading(AddStaffActivity.this);
        final HttpClient httpClient = new HttpClient();
        httpClient.post("添加员工", ACCOUNT_URL, this.uploadAddStaff(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String results) {
                // Closing the dialog first means it goes away on every outcome, including Error,
                // unknown codes and unparsable replies.
                loading.closeDialog();
                if (!results.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(results);
                        int code = jsonObject.optInt("code");
                        // The success screen is started and this activity finished, so leaving the
                        // success screen does not return to the filled form.
                        if (code == 10000) {
                            Intent intent = new Intent(AddStaffActivity.this, AddStaffOkActivity.class);
                            intent.putExtra("data", "员工账号创建成功！");
                            startActivity(intent);
                            finish();
                        } else if (code == 10002) {
                            // getString throws when msg is absent, which the catch below prints;
                            // codes other than 10000 and 10002 only close the dialog.
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(AddStaffActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rules are checked in a fixed order and only the first failure is reported: account and
     * password need at least six characters, then phone and then name must be non-empty; for
     * example, account abc with an empty phone shows only the account toast. Length counts spaces,
     * so six blanks pass.
     */
    private boolean isAdd() {
        boolean istrue = false;
        if (etAccount.getText().toString().length() < 6) {
            Toast.makeText(AddStaffActivity.this, "员工账号至少为6位", Toast.LENGTH_SHORT).show();
        } else if (etPassword.getText().toString().length() < 6) {
            Toast.makeText(AddStaffActivity.this, "员工密码至少为6位", Toast.LENGTH_SHORT).show();
        } else if (etPhone.getText().toString().length() == 0) {
            Toast.makeText(AddStaffActivity.this, "联系方式不能为空", Toast.LENGTH_SHORT).show();
        } else if (etName.getText().toString().length() == 0) {
            Toast.makeText(AddStaffActivity.this, "员工名不能为空", Toast.LENGTH_SHORT).show();
        } else {
            istrue = true;
        }
        return istrue;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each icon is visible only while its field holds at least one character, and all four are
        // re-evaluated on any edit.
        if (etAccount.getText().toString().length() > 0) {
            ivDeleteInput.setVisibility(View.VISIBLE);
        } else {
            ivDeleteInput.setVisibility(View.GONE);
        }
        if (etPassword.getText().toString().length() > 0) {
            ivDeletePassword.setVisibility(View.VISIBLE);
        } else {
            ivDeletePassword.setVisibility(View.GONE);
        }
        if (etName.getText().toString().length() > 0) {
            ivDeleteName.setVisibility(View.VISIBLE);
        } else {
            ivDeleteName.setVisibility(View.GONE);
        }
        if (etPhone.getText().toString().length() > 0) {
            ivDeletePhone.setVisibility(View.VISIBLE);
        } else {
            ivDeletePhone.setVisibility(View.GONE);
        }
    }
}
