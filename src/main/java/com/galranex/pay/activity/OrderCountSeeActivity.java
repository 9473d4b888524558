/*
 * Lets the user pick a start and an end date, then queries order rows and totals for that range,
 * for the account or for a staff member passed by "id". Date picks go through startTime and
 * setTime, which store epoch millis in st and et and reset paging; isHttp must accept the range
 * before the query button or a pull sends a request. Every page appends rows to one list entry at
 * index 0, whose count and money are overwritten with the latest totals. The public time() formats
 * the chosen range as text.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.galranex.pay.R;
import com.galranex.pay.adapter.OrderCountAdapter;
import com.galranex.pay.bean.OrderCountDataBean;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.util.TimeUtil;
import com.galranex.pay.view.IconTextview;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCountSeeActivity extends MyBassActivity implements View.OnClickListener {

    private IconTextview tvBack;
    private TextView tvTitle;
    RefreshLayout refreshLayout;
    private TextView tvNoData;
    private RecyclerView recycler;
    private OrderCountAdapter adapter;
    /**
     * Holds at most one entry, created by the first successful response after the list was
     * emptied; the adapter is built over this same instance with an extra argument of 2.
     */
    private List<OrderCountDataBean> list = new ArrayList<>();
    private String id;
    private TimePickerView timePickerView;
    private TextView tvStartTime, tvEndTime, tvSee;
    private LinearLayout llStartTime;
    private LinearLayout llEndTime;
    /**
     * Picked dates as epoch millis; 0 means unset, and isHttp treats any value below 100 as unset.
     */
    private long st, et;
    /**
     * Page number for the query: the query button sets it to 1, a pull raises it, a response that
     * does not load lowers it, and a date change sets it to 0 so the next pull asks for page 1.
     */
    private int page = 1;
    private int count = 20;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 进行沉浸式设置
        NavigationSetUtil.setStatusBarMode(OrderCountSeeActivity.this, true);
        setContentView(R.layout.activity_order_count_set);
        // 初始化
        initView();
        initAdapter();
        initClick();
        // No request is sent at start; the first one waits for a valid range.
        uploadMore();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvNoData = findViewById(R.id.tv_no_data);
        recycler = findViewById(R.id.recycler);
        llStartTime = findViewById(R.id.ll_start_time);
        llEndTime = findViewById(R.id.ll_end_time);
        tvStartTime = findViewById(R.id.tv_start_time);
        tvEndTime = findViewById(R.id.tv_end_time);
        tvSee = findViewById(R.id.tv_see);

        tvTitle.setText("自定义查询");
        recycler.setVisibility(View.VISIBLE);

        // 读取员工的信息
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        if (id != null && id.length() > 0 ) {
            String nickname = intent.getStringExtra("nickname");
            tvTitle.setText(nickname);
        }
    }

    private void initAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        adapter = new OrderCountAdapter(this, list, 2);
        recycler.setAdapter(adapter);
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        llStartTime.setOnClickListener(this);
        llEndTime.setOnClickListener(this);
        tvSee.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_see:
                // Starting a new query resets to page 1, empties the list and re-enables loading
                // before the request; an invalid range only shows a toast.
                if (isHttp()) {
                    page = 1;
                    list.clear();
                    refreshLayout.setNoMoreData(false);
                    seeOrderHttp();
                }
                break;
            case R.id.ll_start_time:
                startTime(true);
                break;
            case R.id.ll_end_time:
                startTime(false);
                break;
        }
    }

    /**
     * 上拉加载更多
     * */
    private void uploadMore() {
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadMoreWhenContentNotFull(true);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableScrollContentWhenRefreshed(false);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // A pull with an invalid range ends the loading footer without changing page.
                boolean http = isHttp();
                if (http) {
                    page++;
                    seeOrderHttp();
                } else {
                    refreshLayout.finishLoadMore();
                }
            }
        });
    }

    private void startTime(final boolean isStart) {
        // A new picker is built for each tap, and its callback captures which end of the range is
        // being set.
        timePickerView = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        timePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                long selectTime = date.getTime();
                final String strTime = TimeUtil.getStrTime(selectTime + "", "yyyy-MM-dd");
                if (isStart) {
                    // A date string equal to the one already shown is ignored, so picking the same
                    // day again keeps the current page and rows.
                    if (!tvStartTime.getText().toString().equals(strTime))
                        setTime(selectTime, strTime, tvStartTime, isStart);
                } else {
                    if (!tvEndTime.getText().toString().equals(strTime))
                        setTime(selectTime, strTime, tvEndTime, isStart);
                }


                Logger.e("   " + selectTime);
                Logger.e("   " + strTime);
            }
        });
        timePickerView.show();
    }

    private void setTime(long selectTime, String strTime, TextView tvTime, boolean isStart) {
        // A changed date resets paging so the next query, or the next pull, starts from page 1. The
        // adapter is not told, so rows already shown stay until the next update.
        page = 0;
        list.clear();

        if (isStart)
            st = selectTime;
        else
            et = selectTime;

        tvTime.setText(strTime);
    }

    private boolean isHttp() {
        boolean isHttp = false;

        // Checks run in order and only the first failure is shown; equal start and end values are
        // rejected, so the end must be later than the start.
        if (st < 100) {
            Toast.makeText(this, "请设置开始时间", Toast.LENGTH_SHORT).show();
        } else if (et < 100) {
            Toast.makeText(this, "请设置结束时间", Toast.LENGTH_SHORT).show();
        } else if (st >= et) {
            Toast.makeText(this, "结束时间必须大于开始时间", Toast.LENGTH_SHORT).show();
        } else {
            isHttp = true;
        }
        return isHttp;
    }

    // 账单请求参数拼接
    private RequestParameters uploadSeeOrder(){
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");

        RequestParameters parameters = new RequestParameters();
        boolean staff = Login.isStaff(OrderCountSeeActivity.this);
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
        // The dates are sent as the yyyy-MM-dd text shown on screen, not as the st and et millis.
        parameters.put("begintime", tvStartTime.getText().toString());
        parameters.put("endtime", tvEndTime.getText().toString());
        parameters.put("page", page + "");
        parameters.put("count", count + "");
        return parameters;
    }

    private void seeOrderHttp() {
        String SEE_ORDER_URL;
        if (id != null && id.length() > 0 )
            SEE_ORDER_URL = "https://shop.example/index.php/Uapi/index/index/do/Staff/ac/profit_serch";
        else
            SEE_ORDER_URL = "https://shop.example/index.php/Uapi/index/index/do/home/ac/profit_serch";
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        httpClient.post("自定义订单查询", SEE_ORDER_URL, uploadSeeOrder(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                // 关闭弹框
                loading.closeDialog();
                refreshLayout.finishLoadMore();
                boolean loaded = false;
                if(!result.equals("Error")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 10000) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // The single entry is created only when the list is empty, so later
                            // pages append to the same goods list.
                            if (list.size() == 0) {
                                OrderCountDataBean orderCountDataBean = new OrderCountDataBean();
                                List<OrderCountDataBean.OrderData> goods = new ArrayList<>();
                                orderCountDataBean.setGoods(goods);
                                list.add(orderCountDataBean);
                            }

                            JSONArray resultArray = dataObject.getJSONArray("goods");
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
                                list.get(0).getGoods().add(orderData);
                            }

                            // The server "total" and "custom_total" replace the entry's values on
                            // every page instead of adding up.
                            int count = dataObject.getInt("total");
                            String money = dataObject.getString("custom_total");

                            list.get(0).setCount(count+"");
                            list.get(0).setMoney(money);

                            // With count 20 and a total of 25, page 1 holds 20 rows, page 2
                            // appends 5 to reach 25, and 25 >= 25 stops further pulls.
                            if (list.get(0).getGoods().size() >= count) {
                                refreshLayout.setNoMoreData(true);
                            }

                            adapter.notifyDataSetChanged();
                            if (list.size() > 0) {
                                tvNoData.setVisibility(View.GONE);
                                recycler.setVisibility(View.VISIBLE);
                            } else
                                tvNoData.setVisibility(View.VISIBLE);
                            loaded = true;
                        } else if (code == 10002){
                            Login.loginError(OrderCountSeeActivity.this);
                        } else {
                            // Any code other than 10000 and 10002 hides the list and shows the
                            // empty-state text, while the page counter is lowered below.
                            tvNoData.setVisibility(View.VISIBLE);
                            recycler.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A page that did not load is asked for again on the next pull.
                if (!loaded) page--;
            }
        });
    }

    /**
     * Returns "start ~ end" from the shown date texts when both dates are set, otherwise an empty
     * string.
     */
    public String time() {
        String s = "";
        if (st > 100 && et > 100) {
            String strStartTime = tvStartTime.getText().toString();
            String strEndTime = tvEndTime.getText().toString();
            s = strStartTime + " ~ " + strEndTime;
        }
        return s;
    }
}
