/*
 * Lists the account's staff in a swipe-menu list and lets the user delete or open each entry.
 * onCreate builds the views, puts the adapter over the shared list, wires the clicks and fetches
 * the staff; the fetch response appends parsed StaffDataBean objects to list and notifies the
 * adapter. Swiping an item shows one delete action, which stores the item's id and position in
 * fields and then posts a delete request whose response removes that position. Both the add button
 * and the header icon open AddStaffActivity with request code 1001, and returning from it, or from
 * any screen that finishes with result 3001, clears the list and fetches again.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galranex.pay.R;
import com.galranex.pay.adapter.StaffAdapter;
import com.galranex.pay.bean.StaffDataBean;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.DensityUtil;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 描述：员工管理
public class StaffActivity extends MyBassActivity implements View.OnClickListener{

    private IconTextview tvBack;
    private TextView tvTitle;
    /**
     * Header icon, made visible in initView and set to the add glyph; its clicks open
     * AddStaffActivity just as tvAddStaff does.
     */
    private IconTextview tvTime;
    private TextView tvAddStaff;
    private SwipeMenuListView smlvStaff;
    private StaffAdapter adapter;

    /**
     * Backing data shared by the adapter, the click handlers and both HTTP responses. It is
     * changed in place, so the adapter picks up changes after notifyDataSetChanged, and a reload
     * must clear it first because the fetch only appends.
     */
    private List<StaffDataBean> list = new ArrayList<>();

    private final String STAFF_URL = "https://api.example/index.php/Uapi/index/index/do/Staff/ac/index";
    private final String DELETE_URL = "https://api.example/index.php/Uapi/index/index/do/Staff/ac/del";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this,true);
        setContentView(R.layout.activity_staff);
        initView();
        initAdapter();
        initClick();
        staffHttp();
    }

    private void initView(){
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTime = findViewById(R.id.tv_time);
        tvAddStaff = findViewById(R.id.tv_add_staff);
        smlvStaff = findViewById(R.id.smlv_staff);

        tvTitle.setText("员工管理");

        tvTime.setVisibility(View.VISIBLE);
        tvTime.setTextColor(Color.parseColor("#333333"));
        tvTime.setText(R.string.icon_add);
        tvTime.setTextSize(15);
    }

    private void initAdapter(){
        adapter = new StaffAdapter(this,list);
        smlvStaff.setAdapter(adapter);

        // Every row gets the same single menu item, a delete button 102 dp wide converted to
        // pixels, so menu index 0 is the only one and always means delete.
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu swipeMenu) {
                SwipeMenuItem staffDelete = new SwipeMenuItem(StaffActivity.this);
                staffDelete.setBackground(R.drawable.layer_staff_delete);
                staffDelete.setWidth(DensityUtil.dip2px(StaffActivity.this,102));
                staffDelete.setIcon(R.mipmap.goods_delete);
                swipeMenu.addMenuItem(staffDelete);
            }
        };
        smlvStaff.setMenuCreator(swipeMenuCreator);
        smlvStaff.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index){
                    case 0:
                        // eid and deletePosition are stored before the request because
                        // uploadDelete reads eid to build the body and the response handler later
                        // removes deletePosition from list.
                        eid = list.get(position).getId();
                        deletePosition = position;
                        delStaffHttp();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        smlvStaff.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens OrderCountActivity for the tapped member with its id, nickname, phone and
                // username as extras, using request code 1; onActivityResult reloads after that
                // screen only if it returns 3001.
                Intent intent = new Intent(StaffActivity.this,OrderCountActivity.class);
                intent.putExtra("id",list.get(position).getId());
                intent.putExtra("nickname",list.get(position).getNickname());
                intent.putExtra("phone",list.get(position).getPhone());
                intent.putExtra("username",list.get(position).getUsername());
                startActivityForResult(intent,1);
            }
        });

    }

    private void initClick(){
        tvBack.setOnClickListener(this);
        tvAddStaff.setOnClickListener(this);
        tvTime.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_back:
                finish();
                break;
            // The text button and the header icon launch the same screen with request code 1001,
            // which onActivityResult treats as a reload trigger whatever the result code.
            case R.id.tv_add_staff:
                Intent intent = new Intent(StaffActivity.this,AddStaffActivity.class);
                startActivityForResult(intent,1001);
                break;
            case R.id.tv_time:
                Intent intent2 = new Intent(StaffActivity.this,AddStaffActivity.class);
                startActivityForResult(intent2,1001);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the stored uid and token, with empty strings if either is absent; the list request
     * sends only these two fields.
     */
    private RequestParameters uploadStaff(){
        String uid = SharedUtils.getStringPrefs(StaffActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(StaffActivity.this, "token", "");
        RequestParameters requestParameters = new RequestParameters();
        requestParameters.put("uid",uid);
        requestParameters.put("token",token);

        return requestParameters;
    }

    private void staffHttp(){
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        // Appends one bean per element of data, copying six string fields. getString throws
        // JSONException when a field is missing, which ends the loop with the earlier entries
        // already in list and the adapter not notified.
        httpClient.post("获取员工列表", STAFF_URL, uploadStaff(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String msg) {
                loading.closeDialog();
                if (msg.equals("Error")){

                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        int code = jsonObject.optInt("code");
                        // Code 10000 fills the list, 10003 hides the list view, 10002 hands off to
                        // Login.loginError, and any other code leaves the screen unchanged.
                        if (code == 10000){
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i=0;i < jsonArray.length();i++){
                                JSONObject data = jsonArray.getJSONObject(i);
                                String id = data.getString("id");
                                String upid = data.getString("upid");
                                String username = data.getString("username");
                                String nickname = data.getString("nickname");
                                String phone = data.getString("phone");
                                String email = data.getString("email");

                                StaffDataBean staffDataBean = new StaffDataBean();
                                staffDataBean.setId(id);
                                staffDataBean.setUpid(upid);
                                staffDataBean.setUsername(username);
                                staffDataBean.setNickname(nickname);
                                staffDataBean.setPhone(phone);
                                staffDataBean.setEmail(email);

                                list.add(staffDataBean);
                            }
                            adapter.notifyDataSetChanged();
                            // In this branch the list view is only shown, never hidden; an empty
                            // data array leaves its visibility as it was.
                            if (list.size() > 0){
                                smlvStaff.setVisibility(View.VISIBLE);
                            }
                        }else if (code == 10003){
                            smlvStaff.setVisibility(View.GONE);
                        }else if (code == 10002){
                            Login.loginError(StaffActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Id of the member being deleted, set by the swipe-menu handler and read by uploadDelete.
     */
    private String eid;
    /**
     * List index of that member, which the delete response removes on success.
     */
    private int deletePosition;
    /**
     * Sends the same credentials as the list request plus eid, so eid must be set by the menu
     * handler before this is called.
     */
    private RequestParameters uploadDelete(){
        String uid = SharedUtils.getStringPrefs(StaffActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(StaffActivity.this, "token", "");
        RequestParameters requestParameters = new RequestParameters();
        requestParameters.put("uid", uid);
        requestParameters.put("token", token);
        requestParameters.put("eid", eid);
        return requestParameters;
    }

    private void delStaffHttp(){
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        httpClient.post("删除员工", DELETE_URL, uploadDelete(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String msg) {
                loading.closeDialog();
                if (msg.equals("Error")){

                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        int code = jsonObject.optInt("code");
                        // On code 10000 the row at deletePosition is removed, and the list view is
                        // hidden if it was the last one; for example, removing index 0 from a
                        // one-item list leaves size 0 and GONE. Any other code shows the server's
                        // msg as a toast, and a missing msg throws JSONException, which is
                        // printed.
                        if (code == 10000){
                            Toast.makeText(StaffActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            list.remove(deletePosition);
                            adapter.notifyDataSetChanged();
                            if (list.size() > 0){
                                smlvStaff.setVisibility(View.VISIBLE);
                            }else {
                                smlvStaff.setVisibility(View.GONE);
                            }
                        }else {
                            String m = jsonObject.getString("msg");
                            Toast.makeText(StaffActivity.this, m, Toast.LENGTH_SHORT).show();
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
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 from the add-staff screen reloads on any result, while result 3001 reloads
        // whatever the request was, which covers the detail screen opened with request 1.
        if (requestCode == 1001){
            // The list is cleared before staffHttp because the fetch appends; without the clear,
            // every entry would appear twice.
            list.clear();
            staffHttp();
        }

        if (resultCode == 3001){
            list.clear();
            staffHttp();
        }
    }




}
