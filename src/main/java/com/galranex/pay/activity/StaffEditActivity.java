/*
 * Lets a user edit an existing staff account. The account, name and phone arrive as intent extras
 * and prefill the form, and saving sends them with an optional new password to the edit endpoint.
 * onCreate builds the views and click listeners. The save click runs the field checks in isAdd,
 * and only if they pass does editStaffHttp post the parameters built by uploadEditStaff. Every
 * request carries the uid and token stored in shared preferences. The activity itself is the
 * single TextWatcher shared by the password, name and phone fields, and it toggles each field's
 * clear icon.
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
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffEditActivity extends MyBassActivity implements View.OnClickListener, TextWatcher{
    private IconTextview tvBack;
    private TextView tvTitle, etAccount;
    private TextView tvKeep;
    private final String ACCOUNT_URL="https://api.example/index.php/Uapi/index/index/do/Staff/ac/add";
    private final String EDIT_URL="https://api.example/index.php/Uapi/index/index/do/Staff/ac/edit";
    private EditText etPassword, etName, etPhone;
    private LinearLayout llLayout;
    private TextView tvOk, tvNo;
    private ImageView ivDeleteInput, ivDeletePassword, ivDeleteName, ivDeletePhone;
    /**
     * Staff id from the "id" extra, sent as eid. It is null when the extra is absent.
     */
    private String id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window instead of resizing it, so the focused field stays visible
        // above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_edit_staff);
        initView();
        initClick();
    }

    private void initView() {
        tvBack = findViewById(R.id.iv_sign);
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
        tvTitle.setText("员工信息");

        // The result row and the account clear icon start hidden. afterTextChanged only manages
        // the other three icons, so the account icon stays hidden.
        llLayout.setVisibility(View.GONE);
        ivDeleteInput.setVisibility(View.GONE);
        // The masked hint shows that a password exists without loading it. The field itself starts
        // empty.
        etPassword.setHint("******");

        // Listeners are added before the fields are filled below, so those setText calls fire
        // afterTextChanged and show clear icons for a prefilled name and phone.
        etPassword.addTextChangedListener(this);
        etName.addTextChangedListener(this);
        etPhone.addTextChangedListener(this);
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        String phone = intent.getStringExtra("phone");
        String nickname = intent.getStringExtra("nickname");
        String username = intent.getStringExtra("username");
        // A missing extra gives null, which setText shows as an empty field.
        etAccount.setText(username);
        etPhone.setText(phone);
        etName.setText(nickname);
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
            case R.id.iv_sign:
                finish();
                break;
            case R.id.tv_keep:
                // Validation runs first and shows its own toast on failure, so bad input never
                // reaches the network.
                if (isAdd()) {
                    editStaffHttp();
                }
                break;
            case R.id.iv_delete_input:
                etAccount.setText("");
                break;
            case R.id.iv_delete_password:
                // Clearing through setText also fires afterTextChanged, which hides the icon that
                // was just tapped.
                etPassword.setText("");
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
     * Builds the lookup request. pid repeats the logged-in uid, username is the current account
     * text and type is the fixed value "s". Missing prefs become empty strings.
     */
    private RequestParameters uploadData() {
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");
        final RequestParameters  mParams = new RequestParameters();
        mParams.put("uid", uid);
        mParams.put("token", token);
        mParams.put("pid", uid);
        mParams.put("username", etAccount.getText().toString());
        mParams.put("type", "s");
        return mParams;
    }

    /**
     * Posts the lookup and shows the result row. Code 10005 shows tvOk, while 10000 and any other
     * code show tvNo. An "Error" response or unparsable JSON leaves the row as it was.
     */
    private void accountOkHttp() {
        final HttpClient httpClient = new HttpClient();
        httpClient.post("查看账号是否存在", ACCOUNT_URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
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

    private RequestParameters uploadEditStaff() {
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");
        final RequestParameters  mParams = new RequestParameters();
        mParams.put("uid", uid);
        mParams.put("token", token);
        mParams.put("pid", uid);
        // eid ties the edit to the staff record passed in through the intent.
        mParams.put("eid", id);
        mParams.put("username", etAccount.getText().toString());
        // An empty password keeps the current one
        if (etPassword.getText().toString().length()>0){
            mParams.put("password", etPassword.getText().toString());
        }
        mParams.put("nickname", etName.getText().toString());
        mParams.put("phone", etPhone.getText().toString());
        return mParams;
    }

    /**
     * The loading dialog is closed first in the callback, whatever the response. Only code 10000
     * counts as success: it opens AddStaffOkActivity with a message, sets result code 3001 for the
     * caller and finishes. Other codes, an "Error" response or bad JSON leave the form open with
     * no message.
     */
    private void editStaffHttp() {
        final  HttpLoading loading = new HttpLoading(this);
        final HttpClient httpClient = new HttpClient();
        httpClient.post("编辑员工", EDIT_URL, uploadEditStaff(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                loading.closeDialog();
                if (!response.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
                        if (code ==10000 ){
                            Intent intent = new Intent(StaffEditActivity.this, AddStaffOkActivity.class);
                            intent.putExtra("data", "员工账号修改成功！");
                            startActivity(intent);
                            setResult(3001);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Checks fields in order and stops at the first failure with a toast. The account needs at
     * least 6 characters, the password must be empty or at least 6, and phone and name must not be
     * empty. For example, the 3-character password "abc" is rejected, while an empty password
     * passes and is then left out of the request.
     */
    private boolean isAdd() {
        if (etAccount.getText().toString().length() <6) {
            Toast.makeText(this, "员工账号至少为6位", Toast.LENGTH_SHORT).show();
            return false;
        } else if (etPassword.getText().toString().length() < 6 && etPassword.getText().toString().length() != 0) {
            Toast.makeText(this, "员工密码至少为6位", Toast.LENGTH_SHORT).show();
            return false;
        } else if (etPhone.getText().toString().length() == 0) {
            Toast.makeText(this, "联系方式不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (etName.getText().toString().length() == 0) {
            Toast.makeText(this, "员工名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        // This runs for any of the three watched fields, so it recomputes all three icons rather
        // than only the one that changed. Each icon shows exactly when its field has text.
        if (etPassword.getText().toString().length()>0){
            ivDeletePassword.setVisibility(View.VISIBLE);
        } else {
            ivDeletePassword.setVisibility(View.GONE);
        }

        if (etName.getText().toString().length()>0){
            ivDeleteName.setVisibility(View.VISIBLE);
        } else {
            ivDeleteName.setVisibility(View.GONE);
        }

        if (etPhone.getText().toString().length()>0){
            ivDeletePhone.setVisibility(View.VISIBLE);
        } else {
            ivDeletePhone.setVisibility(View.GONE);
        }

    }
}
