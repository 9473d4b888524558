/*
 * Shows the account page: a header with name and ID, rows for orders, staff, sharing and about,
 * and two contract products whose rows and status labels come from the server. On creation the
 * fragment binds its views and attaches one click handler. It then fills the header from cached
 * preferences for a staff login, or posts a member-info request otherwise. The response callback
 * caches profile fields in preferences and stores each product's review state in hb and icv, which
 * onClick reads to choose the screen to open. Refresh, and a return from request 3011, repeat the
 * request.
 */
package com.galranex.pay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.pay.R;
import com.galranex.pay.activity.AboutActivity;
import com.galranex.pay.activity.ContractActivity;
import com.galranex.pay.activity.ContractDataActivity;
import com.galranex.pay.activity.EditActivity;
import com.galranex.pay.activity.GetBillActivity;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.OrderCountActivity;
import com.galranex.pay.activity.ShareActivity;
import com.galranex.pay.activity.StaffActivity;
import com.galranex.pay.activity.WaltActivity;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.HttpUrls;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the looked-up views and the two product states, shared by the response callback and the
 * click handler.
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    /**
     * llHuaBei and ll_huaBei are both looked up from R.id.ll_huaBei, so they hold the same row;
     * clicks and visibility changes go through ll_huaBei.
     */
    private LinearLayout llUser, llOrder, llHuaBei, llBill, llAbout, llStaff, llShare,ll_huaBei;
    private TextView tvName, tvId, tvHuaBei, tvBill;
    private View vBill, vHuaBei, vStaff;
    /**
     * Review state of the hb product as read from is_auth. It stays -1 until a response sets it,
     * so a tap before the reply opens ContractActivity.
     */
    private int hb = -1;
    /**
     * Same state scheme as hb, for the icv product; it drives the ll_bill click.
     */
    private int icv = -1;
    private IconTextview tvIcon;
    public UserFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //加载fragment_user布局
        view = inflater.inflate(R.layout.fragment_user, null);
        // initView must run first, because initClick and the staff branch below use the fields it
        // assigns.
        initView();
        initClick();
        boolean staff = Login.isStaff(getActivity());
        // Staff logins make no network call here. The hb, bill and staff rows and their dividers
        // are hidden, and the header comes from values cached in preferences, each defaulting to
        // empty.
        if(staff){
            ll_huaBei.setVisibility(View.GONE);
            vHuaBei.setVisibility(View.GONE);
            llBill.setVisibility(View.GONE);
            vBill.setVisibility(View.GONE);
            llStaff.setVisibility(View.GONE);
            vStaff.setVisibility(View.GONE);
            String nick_name = SharedUtils.getStringPrefs(getActivity(), "nick_name", "");
            String username = SharedUtils.getStringPrefs(getActivity(), "username", "");
            String s = SharedUtils.getStringPrefs(getActivity(), "status", "");
            tvName.setText(nick_name);
            // Only status "1" and "0" set the ID text; any other cached value, including the empty
            // default, leaves the layout's text. Example: username "u7" with status "0" shows "ID
            // : u7(审核中)".
            if(s.equals("1")){
                tvId.setText("ID : "+username);
            }else if(s.equals("0")){
                tvId.setText("ID : "+username+"(审核中)");
            }
        }else{
            getUserHttp();
        }

        return view;
    }
    private void initView() {
        llUser = view.findViewById(R.id.ll_user);
        llOrder = view.findViewById(R.id.ll_order);
        llBill = view.findViewById(R.id.ll_bill);
        llAbout = view.findViewById(R.id.ll_about);
        ll_huaBei = view.findViewById(R.id.ll_huaBei);
        tvName = view.findViewById(R.id.tv_name);
        tvId = view.findViewById(R.id.tv_id);
        llStaff = view.findViewById(R.id.ll_staff);
        llShare = view.findViewById(R.id.ll_share);
        llHuaBei = view.findViewById(R.id.ll_huaBei);
        tvHuaBei = view.findViewById(R.id.tv_huaBei);
        tvBill = view.findViewById(R.id.tv_bill);
        tvIcon = view.findViewById(R.id.tv_icon);
        vBill = view.findViewById(R.id.v_bill);
        vHuaBei = view.findViewById(R.id.v_huaBei);
        vStaff = view.findViewById(R.id.v_staff);
    }

    private void initClick() {
        llUser.setOnClickListener(this);
        llOrder.setOnClickListener(this);
        llBill.setOnClickListener(this);
        llAbout.setOnClickListener(this);
        ll_huaBei.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llStaff.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One handler serves every row; each case compares the clicked view's id.
        switch (v.getId()) {
            case R.id.ll_user:
                Intent user = new Intent(getActivity(), EditActivity.class);
                // The new name is shown on return only when the editor finishes with result code
                // 3004, which is what onActivityResult checks.
                startActivityForResult(user, 3004);
                break;
            case R.id.ll_huaBei:
                // Branches on hb as set by the last response; status 1 opens nothing.
                if (hb == -1) {//未签约
                    Intent huabei = new Intent(getActivity(), ContractActivity.class);
                    startActivity(huabei);
                } else if (hb == 0) {//审核中
                    Intent huaBei = new Intent(getActivity(), WaltActivity.class);
                    huaBei.putExtra("data", "1");
                    // Request code 3011 makes onActivityResult reload the member info when this
                    // screen returns.
                    startActivityForResult(huaBei, 3011);
                } else if (hb == 1) {//已签约
                }
                break;
            case R.id.ll_order:
                Intent order = new Intent(getActivity(), OrderCountActivity.class);
                startActivity(order);
                break;
            case R.id.ll_bill:
                // icv -1 opens the data submission screen, 0 only shows a toast, and 1 opens the
                // bill screen.
                if (icv == -1) {
                    Intent bill = new Intent(getActivity(), ContractDataActivity.class);
                    startActivity(bill);
                } else if (icv == 0) {
                    Toast.makeText(getActivity(), "审核中", Toast.LENGTH_SHORT).show();
                } else if (icv == 1) {
                    //已签约
                    Intent bill = new Intent(getActivity(), GetBillActivity.class);
                    startActivity(bill);
                }
                break;
            case R.id.ll_staff:
                Intent staff = new Intent(getActivity(), StaffActivity.class);
                startActivity(staff);
                break;

            case R.id.ll_about:
                Intent about = new Intent(getActivity(), AboutActivity.class);
                startActivity(about);
                break;
            case R.id.ll_share:
                Intent share = new Intent(getActivity(), ShareActivity.class);
                startActivity(share);
                break;
            default:
                break;
        }
    }

    /**
     * 获取个人信息
     */
    private final String USER_URL = HttpUrls.HTTP_URL + "do/Member/ac/index";

    /**
     * Builds the USER_URL body from the cached uid and token, each empty if absent. For staff, the
     * cached eid is sent as uid and the login's own uid as upid. Refresh can reach this branch
     * even though onCreateView does not.
     */
    private RequestParameters uploadUser() {
        String uid = SharedUtils.getStringPrefs(getActivity(), "uid", "");
        String token = SharedUtils.getStringPrefs(getActivity(), "token", "");
        RequestParameters parameters = new RequestParameters();
        boolean staff = Login.isStaff(getActivity());
        if (staff) {
            String eid = SharedUtils.getStringPrefs(getActivity(), "eid", "");
            parameters.put("uid", eid);
            parameters.put("upid", uid);
        } else {
            parameters.put("uid", uid);
        }
        parameters.put("token", token);
        return parameters;
    }

    private void getUserHttp() {
        HttpClient httpClient = new HttpClient();
        // The request is asynchronous, and everything below runs in the listener. A body of
        // "Error" is ignored and the UI is left unchanged.
        httpClient.post("获取个人信息", USER_URL, uploadUser(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                if (result.equals("Error")) {

                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt yields 0 when code is missing, so such a reply matches neither
                        // branch. 10000 is success, and 10002 passes to the activity's token
                        // handling, which needs the host to be a MyMainActivity.
                        int code = jsonObject.optInt("code");
                        if (code == 10000) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // getString throws JSONException for any missing key. That jumps to
                            // the outer catch and skips the remaining updates, including the
                            // product loop.
                            String id = data.getString("id");
                            String username = data.getString("username");
                            String user_id = data.getString("user_id");
                            String face = data.getString("face");
                            String phone = data.getString("phone");
                            String email = data.getString("email");
                            String nick_name = data.getString("nick_name");
                            String s = data.getString("status");
                            SharedUtils.setStringPrefs(getActivity(), "status", s);
                            // The ID is set first and the review suffix appended afterwards;
                            // user_id "42" with status "0" shows "ID : 42(审核中)". The status is
                            // cached under the same key the staff path reads.
                            tvId.setText("ID : " + user_id);
                            if(s.equals("1")){
                            }else if(s.equals("0")){
                                tvId.setText(tvId.getText().toString()+"(审核中)");
                            }
                            // org.json's getString returns the text "null" for a JSON null, so
                            // these fields are blanked before caching.
                            if (phone.equals("null")) {
                                phone = "";
                            }
                            if (email.equals("null")) {
                                email = "";
                            }
                            if (nick_name.equals("null")) {
                                nick_name = "";
                            }
                            SharedUtils.setStringPrefs(getActivity(), "id", id);
                            SharedUtils.setStringPrefs(getActivity(), "username", username);
                            SharedUtils.setStringPrefs(getActivity(), "user_id", user_id);
                            SharedUtils.setStringPrefs(getActivity(), "face", face);
                            SharedUtils.setStringPrefs(getActivity(), "phone", phone);
                            SharedUtils.setStringPrefs(getActivity(), "email", email);
                            SharedUtils.setStringPrefs(getActivity(), "nick_name", nick_name);
                            // Falls back to the username when the nickname is empty. For example,
                            // a JSON null nick_name becomes "" and the header shows the username.
                            if (nick_name != null && nick_name.length() > 0) {
                                tvName.setText(nick_name);
                            } else {
                                tvName.setText(username);
                            }

                            // Each product entry is matched by product_name_en. Names other than
                            // icv and hb are skipped, and a later entry with the same name
                            // overwrites the earlier one's state.
                            JSONArray array = data.getJSONArray("product");
                            for(int i=0;i<array.length();i++){
                                JSONObject object = array.getJSONObject(i);
                                String type = object.getString("product_name_en");
                                int is_open = object.getInt("is_open");
                                // Defaults to -1 when is_auth is absent or not an integer. The
                                // inner catch lets the loop go on instead of aborting the whole
                                // response.
                                int status = -1;
                                try{
                                    status = object.getInt("is_auth");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                if(type.equals("icv")){
                                    // is_open 0 hides the row and its divider, and 1 shows them;
                                    // other values leave visibility as it was.
                                    if(is_open==0){
                                        llBill.setVisibility(View.GONE);
                                        vBill.setVisibility(View.GONE);
                                    }else if(is_open==1){
                                        llBill.setVisibility(View.VISIBLE);
                                        vBill.setVisibility(View.VISIBLE);
                                    }
                                    icv = status;
                                    setStatus(tvBill,status);
                                }else if(type.equals("hb")){
                                    if(is_open==0){
                                        ll_huaBei.setVisibility(View.GONE);
                                        vHuaBei.setVisibility(View.GONE);
                                    }else if(is_open==1){
                                        vHuaBei.setVisibility(View.VISIBLE);
                                        ll_huaBei.setVisibility(View.VISIBLE);
                                    }
                                    hb = status;
                                    setStatus(tvHuaBei,status);
                                    // Hides tvIcon once hb is signed; a later response with
                                    // another status does not show it again.
                                    if(status==1){
                                        tvIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else if (code == 10002) {
                            ((MyMainActivity)getActivity()).tokenError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps -1, 0 and 1 to the not-signed, in-review and signed labels; any other value leaves the
     * text unchanged.
     */
    private void setStatus(TextView tv,int status){
        if(status==-1){
            tv.setText("未签约");
        }else if(status==0){
            tv.setText("审核中");
        }else if(status==1){
            tv.setText("已签约");
        }
    }
    @Override
    public void Refresh() {
        super.Refresh();
        // Sends the member request again; for a staff login it uses the eid/upid parameters from
        // uploadUser.
        getUserHttp();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because of the else-if, request 3011 reloads only when the result code is not 3004. The
        // 3004 branch expects a "data" string extra holding the edited name.
        if (resultCode == 3004) {//个人信息修改,返回值显示到主界面
            String name = data.getStringExtra("data");
            tvName.setText(name);
        } else if (requestCode == 3011) {//提交审核返回
            getUserHttp();
        }
    }
}
