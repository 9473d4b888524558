/*
 * Shows a bill summary built from two server blocks, a week entry and a month entry, each with its
 * order rows, for either the logged-in account or, when an "id" extra is passed, one staff member.
 * onCreate wires the views, builds the adapter over the shared list field, then fires the first
 * request, and later pulls raise page and call the same request. seeOrderHttp rebuilds both
 * entries on page 1, while later pages append only month rows to entry 1, so the list must already
 * hold two entries before any page above 1 is parsed. A result code of 3001 from the staff editor
 * is passed back to the caller and closes this screen.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.adapter.OrderCountAdapter;
import com.galranex.pay.bean.OrderCountDataBean;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCountActivity extends MyBassActivity implements View.OnClickListener {

    private IconTextview tvBack;
    private TextView tvTitle;
    RefreshLayout refreshLayout;
    private TextView tvNoData;
    private RecyclerView recycler;
    private IconTextview tvTime;
    private OrderCountAdapter adapter;
    /**
     * Shared between the adapter and the response handler: after a page-1 success it holds two
     * entries, index 0 for the week and index 1 for the month, and after a page-1 failure code it
     * holds one zero entry.
     */
    private List<OrderCountDataBean> list = new ArrayList<>();
    /**
     * Staff id from the launching intent; when non-empty it switches the title, shows the edit
     * button, adds "eid" to the request and selects the staff endpoint.
     */
    private String id;
    private String nickname;
    private String phone;
    private String username;
    /**
     * Page number sent to the server, starting at 1; it rises before each pull request and drops
     * back when a response does not load, so it reaches 0 after a first-page failure and the next
     * pull then asks for page 1 again.
     */
    private int page = 1;
    /**
     * Page size sent as "count"; inside the response handler a local String named count hides this
     * field.
     */
    private int count = 20;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 进行沉浸式设置
        NavigationSetUtil.setStatusBarMode(OrderCountActivity.this, true);
        setContentView(R.layout.activity_order_count);

        // 初始化
        initView();
        initAdapter();
        initClick();
        // uploadMore has to run before seeOrderHttp because the response handler calls
        // refreshLayout, which is only assigned in uploadMore.
        uploadMore();
        seeOrderHttp();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvNoData = findViewById(R.id.tv_no_data);
        recycler = findViewById(R.id.recycler);
        tvTime = findViewById(R.id.tv_time);

        tvTitle.setText("账单统计");
        recycler.setVisibility(View.VISIBLE);

        // 读取员工的信息
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        // The other extras are read only when an id is present, so nickname, username and phone
        // stay null for the account's own view and reach the adapter as null.
        if (id != null && id.length() > 0 ) {
            nickname = intent.getStringExtra("nickname");
            username = intent.getStringExtra("username");
            phone = intent.getStringExtra("phone");

            tvTitle.setText(nickname);
            tvTime.setText("编辑员工");
            tvTime.setTextColor(Color.parseColor("#378EEF"));
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setTextSize(13);
        }
    }

    private void initAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        adapter = new OrderCountAdapter(this, list);
        recycler.setAdapter(adapter);
        adapter.setData(id, nickname, phone, username);
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        tvTime.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_time:
                // Forwards the same staff extras to the editor and waits for a result under
                // request code 1; onActivityResult reacts only to result code 3001.
                Intent intent = new Intent(this, StaffEditActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("nickname", nickname);
                intent.putExtra("phone", phone);
                intent.putExtra("username", username);
                startActivityForResult(intent, 1);
                break;
        }
    }

    /**
     * 上拉加载更多
     * */
    private void uploadMore() {
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadMoreWhenContentNotFull(true);
        // Only pull-up loading is enabled; pull-down refresh is off, so the first page-1 request
        // comes from onCreate and not from a gesture.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableScrollContentWhenRefreshed(false);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The page is raised before the request and lowered again when the request fails,
                // so the next pull asks for the same page.
                page++;
                seeOrderHttp();
            }
        });
    }

    /**
     * Builds the form for both endpoints: a staff login sends its stored "eid" as uid and the
     * account uid as "upid", otherwise the stored uid goes as uid. Missing prefs fall back to
     * empty strings.
     */
    private RequestParameters uploadOrder(){
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");

        RequestParameters parameters = new RequestParameters();
        boolean staff = Login.isStaff(OrderCountActivity.this);
        if (staff) {
            String eid = SharedUtils.getStringPrefs(this, "eid", "");
            parameters.put("uid", eid);
            parameters.put("upid", uid);
        } else {
            parameters.put("uid", uid);
        }

        // 员工的id
        if (id != null && id.length() > 0 ) {
            parameters.put("eid", id);
        }

        parameters.put("token", token);
        parameters.put("page", page + "");
        parameters.put("count", count + "");
        return parameters;
    }

    /**
     * The endpoint depends only on whether a staff id was passed; both endpoints share the same
     * parameters and the same response handling. The loading dialog is created before the post and
     * closed first thing in the callback.
     */
    private void seeOrderHttp() {
        String SEE_ORDER_URL;
        if (id != null && id.length() > 0 )
            SEE_ORDER_URL = "https://shop.example/index.php/Uapi/index/index/do/Staff/ac/history_month_order";
        else
            SEE_ORDER_URL = "https://shop.example/index.php/Uapi/index/index/do/home/ac/history_bill_order";
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        httpClient.post("账单统计", SEE_ORDER_URL, uploadOrder(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                // 关闭弹框
                loading.closeDialog();
                // The loading footer is ended on every response, whether or not the page loads.
                refreshLayout.finishLoadMore();
                boolean loaded = false;
                // A result of exactly "Error" skips parsing and counts as not loaded.
                if(!result.equals("Error")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        // 10000 takes the parsing path, 10002 hands off to Login.loginError, and
                        // any other code resets the list only when page is 1.
                        if (code == 10000) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // Holds the month order total, which decides when paging stops; the
                            // week total is only read as text.
                            int countNum = 0;
                            if (page == 1) {
                                // Both entries are added to the list before their JSON is read, so
                                // if week parsing throws, the list keeps its partly filled
                                // entries until page 1 is asked for again.
                                list.clear();
                                // z selects the source block: 0 reads "week" with "total_week", 1
                                // reads "month" with "total_month", so list index and block always
                                // match.
                                for (int z = 0; z < 2; z++){
                                    OrderCountDataBean orderCountDataBean = new OrderCountDataBean();
                                    List<OrderCountDataBean.OrderData> goods = new ArrayList<>();
                                    orderCountDataBean.setGoods(goods);
                                    list.add(orderCountDataBean);
                                    JSONObject object;
                                    String money;
                                    if (z == 0) {
                                        object = dataObject.getJSONObject("week");
                                        money = object.getString("total_week");
                                    } else {
                                        object = dataObject.getJSONObject("month");
                                        money = object.getString("total_month");
                                    }

                                    JSONObject goodsObject = object.getJSONObject("goods");
                                    String count = goodsObject.getString("total");
                                    if (z == 1)
                                        countNum = goodsObject.getInt("total");

                                    JSONArray resultArray = goodsObject.getJSONArray("result");

                                    list.get(z).setMoney(money);
                                    list.get(z).setCount(count);

                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject myObject = resultArray.getJSONObject(i);
                                        String gid = myObject.getString("gid");
                                        // This local id is the order's id and hides the staff id
                                        // field inside this loop.
                                        String id = myObject.getString("id");
                                        String order_no = myObject.getString("order_no");
                                        String goods_name = myObject.getString("goods_name");
                                        String total_amount = myObject.getString("total_amount");
                                        String status = myObject.getString("status");
                                        String addtime = myObject.getString("addtime");
                                        String trade_no = myObject.getString("trade_no");
                                        String gid_cn = myObject.getString("gid_cn");

                                        OrderCountDataBean.OrderData orderData = new OrderCountDataBean().new OrderData();
                                        orderData.setGid(gid);
                                        orderData.setId(id);
                                        orderData.setOrder_no(order_no);
                                        orderData.setGoods_name(goods_name);
                                        orderData.setTotal_amount(total_amount);
                                        orderData.setStatus(status);
                                        orderData.setAddtime(addtime);
                                        orderData.setTrade_no(trade_no);
                                        orderData.setGid_cn(gid_cn);
                                        list.get(z).getGoods().add(orderData);
                                    }
                                }
                            } else {
                                // Later pages only overwrite the month totals and append month
                                // rows to entry 1; the week entry keeps its page-1 rows. Unlike
                                // page 1, each row here also needs a "mark" key, so a row without
                                // it throws and the page counts as not loaded.
                                JSONObject object = dataObject.getJSONObject("month");
                                String money = object.getString("total_month");

                                JSONObject goodsObject = object.getJSONObject("goods");
                                String count = goodsObject.getString("total");
                                countNum = goodsObject.getInt("total");


                                list.get(1).setMoney(money);
                                list.get(1).setCount(count);

                                JSONArray resultArray = goodsObject.getJSONArray("result");
                                for (int i = 0; i < resultArray.length(); i++) {
                                    JSONObject myObject = resultArray.getJSONObject(i);
                                    String gid = myObject.getString("gid");
                                    String id = myObject.getString("id");
                                    String order_no = myObject.getString("order_no");
                                    String goods_name = myObject.getString("goods_name");
                                    String total_amount = myObject.getString("total_amount");
                                    String status = myObject.getString("status");
                                    String addtime = myObject.getString("addtime");
                                    String trade_no = myObject.getString("trade_no");
                                    String mark = myObject.getString("mark");
                                    String gid_cn = myObject.getString("gid_cn");

                                    OrderCountDataBean.OrderData orderData = new OrderCountDataBean().new OrderData();
                                    orderData.setGid(gid);
                                    orderData.setId(id);
                                    orderData.setOrder_no(order_no);
                                    orderData.setGoods_name(goods_name);
                                    orderData.setTotal_amount(total_amount);
                                    orderData.setStatus(status);
                                    orderData.setAddtime(addtime);
                                    orderData.setTrade_no(trade_no);
                                    orderData.setMark(mark);
                                    orderData.setGid_cn(gid_cn);
                                    list.get(1).getGoods().add(orderData);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            // Paging stops once the month rows reach the server total: with count
                            // 20 and a total of 45, page 1 holds 20, page 2 holds 40, page 3 adds
                            // the last 5 for 45, and 45 >= 45 sets no more data.
                            if (list.get(1).getGoods().size() >= countNum) {
                                refreshLayout.setNoMoreData(true);
                            }
                            // Only this path keeps the raised page; code 10002, other codes and a
                            // JSONException all fall through to the decrement below.
                            loaded = true;
                        } else if (code == 10002){
                            Login.loginError(OrderCountActivity.this);
                        } else if (page == 1) {
                            // Any other code on the first page replaces everything with a single
                            // zero entry at index 0; on a later page the rows loaded so far stay.
                            list.clear();
                            OrderCountDataBean orderCountDataBean = new OrderCountDataBean();
                            List<OrderCountDataBean.OrderData> goods = new ArrayList<>();
                            orderCountDataBean.setGoods(goods);
                            list.add(orderCountDataBean);
                            list.get(0).setCount("0");
                            list.get(0).setMoney("0");
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A page that did not load is asked for again on the next pull (page 1 rebuilds
                // the list).
                if (!loaded) page--;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes result code 3001 up to this screen's caller and closes it, whatever the request
        // code.
        if (resultCode == 3001) {
            setResult(3001);
            finish();
        }
    }
}
