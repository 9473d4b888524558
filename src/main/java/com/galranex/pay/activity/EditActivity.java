/*
 * Shows the user's name, phone and email from shared preferences and lets them be edited and saved
 * to the server. The rename button toggles between view and edit mode. Entering edit mode makes
 * the three fields editable and raises the keyboard. Leaving it locks the fields again and, when
 * isSet finds a difference from the stored values, calls revise. revise posts to a staff or member
 * endpoint, and on code "10000" returns the new name to the caller, saves all three values and
 * closes.
 */
package com.galranex.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.pay.R;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.CommonHelper;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends MyBassActivity  implements View.OnClickListener{
    private IconTextview tvBack;
    private TextView tvTitle,tvHome;
    EditText ET_name,ET_phone,ET_email;
    TextView icon_rename;
    RelativeLayout rename_layoutBtn;
    /**
     * false means view mode, and the button label offers the opposite action. Each tap on the
     * rename button flips it.
     */
    boolean isrename = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_eidt);
        initView();
        initClick();
    }
    private void initView() {
        rename_layoutBtn = findViewById(R.id.rename_layoutBtn);
        icon_rename = findViewById(R.id.icon_rename);
        tvBack =  findViewById(R.id.tv_back);
        tvTitle =  findViewById(R.id.tv_title);
        ET_name = findViewById(R.id.ET_name);
        ET_phone = findViewById(R.id.ET_phone);
        ET_email = findViewById(R.id.ET_email);
        tvHome = findViewById(R.id.tv_home);

        tvTitle.setText("编辑");

        String nick_name = SharedUtils.getStringPrefs(EditActivity.this, "nick_name", "");
        // An empty nick_name falls back to the login username, so the name field is never blank
        // just because no nickname has been set.
        if (nick_name.length()>0){
            ET_name.setText(nick_name);
        }else {
            ET_name.setText(SharedUtils.getStringPrefs(EditActivity.this, "username", ""));
        }
        ET_phone.setText(SharedUtils.getStringPrefs(EditActivity.this, "phone", ""));
        ET_email.setText(SharedUtils.getStringPrefs(EditActivity.this,"email",""));

    }
    private void initClick(){
        tvBack.setOnClickListener(this);
        tvHome.setOnClickListener(this);
        rename_layoutBtn.setOnClickListener(this);
    }
    private void revise(){
       String postUrl = "https://api.example/index.php/Uapi/index/index/do/Member/ac/edit";//修改信息
        String uid = SharedUtils.getStringPrefs(EditActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(EditActivity.this, "token", "");
        String nick_name = ET_name.getText().toString();
        String phone = ET_phone.getText().toString();
        String email = ET_email.getText().toString();

        HttpClient httpClient = new HttpClient();
        RequestParameters requestParameters = new RequestParameters();
        // Staff accounts post to a separate endpoint. There the staff id "eid" goes in "uid", the
        // account uid goes in "upid", and the name key is "nickname" rather than "nick_name".
        boolean isStaff = Login.isStaff(EditActivity.this);
        if (isStaff){
            postUrl = "https://api.example/index.php/Uapi/index/index/do/Staff/ac/edit";
            String eid = SharedUtils.getStringPrefs(EditActivity.this, "eid", "");
            requestParameters.put("uid",eid);
            requestParameters.put("upid",uid);
            requestParameters.put("nickname",nick_name);
        }else {
            requestParameters.put("uid",uid);
            requestParameters.put("nick_name",nick_name);
        }
        requestParameters.put("token", token);
        requestParameters.put("phone",phone);
        requestParameters.put("email",email);
        CommonHelper.showProgress(this, "");
        httpClient.post(postUrl, requestParameters, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                // The progress dialog closes on any response before parsing, so a failed parse
                // does not leave it showing.
                CommonHelper.closeProgress();
                try {
                    JSONObject rootobj = new JSONObject(response);
                    String code = rootobj.optString("code");
                    if (code.equals("10000")) {
                        Intent intent = new Intent();
                        intent.putExtra("data", ET_name.getText().toString());
                        // Result code 3004 with extra "data" hands the new name back to the
                        // calling activity. finish() only schedules the close, so the preference
                        // writes and the toast below still run.
                        setResult(3004,intent);
                        finish();
                        SharedUtils.setStringPrefs(EditActivity.this, "nick_name",ET_name.getText().toString());
                        SharedUtils.setStringPrefs(EditActivity.this, "phone",ET_phone.getText().toString());
                        SharedUtils.setStringPrefs(EditActivity.this, "email",ET_email.getText().toString());
                        Toast.makeText(EditActivity.this,"修改成功",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Returns true when any of the three fields differs from its stored preference. If no nickname
     * was stored, the name field shows the username, so "" is compared with that username and the
     * result is true even when nothing was edited.
     */
    private boolean isSet() {

        String nick_name = SharedUtils.getStringPrefs(EditActivity.this, "nick_name", "");
        if (nick_name.equals(ET_name.getText().toString())){
            String phone = SharedUtils.getStringPrefs(EditActivity.this, "phone", "");
            if (phone.equals(ET_phone.getText().toString())){
                String email = SharedUtils.getStringPrefs(EditActivity.this, "email", "");
                if (email.equals(ET_email.getText().toString())){
                    return false;
                }
            }
        }



        return true;


    }

    /**
     * handleMessage only calls super, so any message sent to this handler does nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_home:
                Login.logout(this);
                break;
            case R.id.rename_layoutBtn:
                // Leaving edit mode locks all three fields first, then saves only when isSet
                // reports a change.
                if (isrename==true){
                    icon_rename.setText("编辑");
                    isrename=false;
                    ET_name.setFocusable(false);
                    ET_email.setFocusable(false);
                    ET_phone.setFocusable(false);
                    if (isSet()) {
                        revise();
                    }
                }else {
                    icon_rename.setText("完成");
                    isrename=true;
                    // Each field is made focusable in touch mode and requests focus in turn.
                    // Because the name field goes last, it ends up holding focus.
                    ET_email.setFocusable(true);
                    ET_email.setFocusableInTouchMode(true);
                    ET_email.requestFocus();

                    ET_phone.setFocusable(true);
                    ET_phone.setFocusableInTouchMode(true);
                    ET_phone.requestFocus();

                    ET_name.setFocusable(true);
                    ET_name.setFocusableInTouchMode(true);
                    ET_name.requestFocus();

                    // showSoftInput targets the name field, and toggleSoftInput with SHOW_FORCED
                    // then forces the keyboard up.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(ET_name,InputMethodManager.RESULT_SHOWN);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                break;
        }
    }


}
