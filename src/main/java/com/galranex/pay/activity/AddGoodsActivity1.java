/*
 * Screen for adding a goods item. It loads the user's goods categories from the server into a
 * horizontal list, and the last entry of that list is always a "+ 添加分类" (add category) item.
 * Tapping a category makes it the only selected one and records its id in gid. Tapping the last
 * item opens AddClassDialog, and a dialog result of 10000 rebuilds the list and reloads the
 * categories. The back button finishes the screen.
 */
package com.galranex.pay.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.adapter.HomeClassAdapter;
import com.galranex.pay.bean.HomeClassDataBean;
import com.galranex.pay.dialog.AddClassDialog;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGoodsActivity1 extends MyBassActivity implements View.OnClickListener {

    /**
     * 商品分类查询地址
     */
    private final String GOODS_CLASS_URL = "https://pay-api.example/index.php/Uapi/index/index/do/home/ac/get_goods_type";

    private IconTextview tvBack;//返回
    private TextView tvTitle;//标题
    private TextView tvNext;//下一步
    private EditText etName;//商品名称
    private EditText etPrice;//商品价格
    private ImageView ivPhoto;//商品图片
    private LinearLayout llPhoto;//点击图片
    private RecyclerView recycler;//分类

    /**
     * Id of the selected category; it stays null until the user taps one.
     */
    private String gid;

    /**
     * The add-category placeholder must stay at the last index, because server items are inserted
     * before it and the tap listener treats the last position as that item.
     */
    private List<HomeClassDataBean> list = new ArrayList<>();
    private HomeClassAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_goods);
        initView();
        initAdapter();
        initClick();
        goodsClassHttp();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvNext = findViewById(R.id.tv_next);
        etName = findViewById(R.id.et_name);
        etPrice = findViewById(R.id.et_price);
        ivPhoto = findViewById(R.id.iv_photo);
        llPhoto = findViewById(R.id.ll_photo);
        recycler = findViewById(R.id.recycler);
    }

    private void initAdapter(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(linearLayoutManager);

        HomeClassDataBean homeClassDataBean = new HomeClassDataBean();
        homeClassDataBean.setName("+ 添加分类");
        // The placeholder is added before any request, so categories from the server can be
        // inserted ahead of it.
        list.add(homeClassDataBean);

        adapter = new HomeClassAdapter(this,list);
        recycler.setAdapter(adapter);
        adapter.setListener(new HomeClassAdapter.Listener() {
            @Override
            public void lister(int position) {
                // Example: with categories A and B plus the placeholder, size is 3, so positions 0
                // and 1 select a category and position 2 opens the dialog.
                if (position != list.size() - 1) {
                    // Clearing every flag first keeps exactly one category selected.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setC(false);
                    }
                    list.get(position).setC(true);
                    adapter.notifyDataSetChanged();

                    gid = list.get(position).getId();

                } else {
                    // The placeholder is never left in the selected state.
                    list.get(position).setC(false);
                    adapter.notifyDataSetChanged();
                    AddClassDialog typeDialog = new AddClassDialog(AddGoodsActivity1.this);
                    typeDialog.setLinstener(new AddClassDialog.ClassTypeDialogLinstener() {
                        @Override
                        public void dialogrefresh(int msg) {
                            // Only 10000 triggers the reload; any other value is ignored.
                            if (msg == 10000) {
                                addClass();
                            }

                        }
                    });
                }
            }
        });

    }

    //初始化点击
    private void initClick() {
        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back://返回
                finish();
                break;
        }
    }

    //请求数据
    private RequestParameters uploadData() {
        String uid = SharedUtils.getStringPrefs(AddGoodsActivity1.this, "uid", "");
        String token = SharedUtils.getStringPrefs(AddGoodsActivity1.this, "token", "");
        RequestParameters params = new RequestParameters();
        params.put("uid", uid);
        params.put("token", token);
        return params;
    }

    //商品分类查询
    private void goodsClassHttp() {
        HttpClient httpClient = new HttpClient();
        httpClient.post("商品分类", GOODS_CLASS_URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
                        if (code == 10000) {
                            // Each field is read with getString, so a missing key throws
                            // JSONException and stops the loop; items inserted before that point
                            // stay in the list.
                            JSONArray dataJSONArray = jsonObject.getJSONArray("data");
                            for (int x = 0; x < dataJSONArray.length(); x++) {
                                JSONObject item = dataJSONArray.getJSONObject(x);
                                String id = item.getString("id");
                                String uid = item.getString("uid");
                                String name = item.getString("name");
                                String status = item.getString("status");
                                String pid = item.getString("pid");
                                String name_en = item.getString("name_en");
                                String addtime = item.getString("addtime");
                                String updatetime = item.getString("updatetime");
                                String note = item.getString("note");
                                String icon = item.getString("icon");

                                HomeClassDataBean homeClassDataBean = new HomeClassDataBean(id, uid, status, pid, name, name_en, addtime, updatetime, note, icon);
                                // Inserting at size()-1 keeps the placeholder last: a list [A, +]
                                // receives the next item at index 1 and becomes [A, B, +].
                                list.add(list.size()-1, homeClassDataBean);
                                adapter.notifyDataSetChanged();
                            }
                        } else if (code == 10002) {
                            Login.loginError(AddGoodsActivity1.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //刷新添加分类
    public void addClass() {
        // Clearing first stops the reload from duplicating categories already shown; gid is not
        // reset, so it can still hold the earlier selection.
        list.clear();
        HomeClassDataBean homeClassDataBean = new HomeClassDataBean();
        homeClassDataBean.setName("+ 添加分类");
        list.add(homeClassDataBean);
        adapter.notifyDataSetChanged();
        // The request is asynchronous, so only the placeholder is shown until the server replies.
        goodsClassHttp();

    }
}
