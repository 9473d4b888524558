/*
 * Runs a home screen that shows a horizontal strip of categories, summary totals, and a paged
 * vertical list of orders for the chosen category. onCreateView binds the views, builds both
 * adapters and wires pull-to-refresh and load-more, then sends three POST requests: categories,
 * order counts, and month income with a page of orders. The two lists are shared state: homeClass
 * always starts with an add placeholder at index 0, and homeOrder grows with each page that comes
 * back. The page and gid fields feed uploadMonthData. A refresh resets page, gid and both lists, a
 * category tap resets page and the orders, and load-more moves to the next page.
 */
package com.galranex.pay.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.OrderCountActivity;
import com.galranex.pay.adapter.HomeClassAdapter;
import com.galranex.pay.adapter.HomeOrderAdapter;
import com.galranex.pay.bean.HomeClassDataBean;
import com.galranex.pay.bean.HomeOrderDataBean;
import com.galranex.pay.dialog.AddClassDialog;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.DensityUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;
import com.galranex.pay.view.MyHomeTitleView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as click listener only for the time label; every list and request callback is
 * an anonymous inner class that reads and writes the fields below.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private MyHomeTitleView titleView;
    private RecyclerView recycler;
    private RecyclerView recycler1;
    private List<HomeClassDataBean> homeClass = new ArrayList<>();
    private HomeClassAdapter classAdapter;
    private IconTextview tvTime;
    private List<HomeOrderDataBean> homeOrder = new ArrayList<>();
    private HomeOrderAdapter orderAdapter;
    private final String GOODS_CLASS_URL = "https://api.example/index.php/Uapi/index/index/do/home/ac/get_goods_type";
    private TextView tvAllMoney;
    private TextView tvOrderNum;
    private TextView tvUserNum;
    private final String ORDER_NUM_URL = "https://api.example/index.php/Uapi/index/index/do/home/ac/history_by_order";
    private LinearLayout llNothing;
    /**
     * One-based page of orders to request; load-more raises it, a failed response lowers it back,
     * and a refresh or category tap sets it to 1.
     */
    private int page = 1;
    /**
     * Rows asked for per page, sent as the count parameter.
     */
    private int count = 20;
    /**
     * Selected category id; while null, uploadMonthData leaves out the gid parameter, so orders
     * are not filtered.
     */
    private String gid = null;
    private final String MONTH_MONEY_URL = "https://api.example/index.php/Uapi/index/index/do/home/ac/history_month_order";
    private TextView tvMonthMoney;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, null);
        initView();
        initAdapter();
        initClick();
        // uploadMore assigns refreshLayout, which the month-income callback and the category
        // listener both use, so it has to run before monthMoneyHttp is sent and before any tap.
        uploadMore();
        goodsClassHttp();
        orderNumHttp();
        monthMoneyHttp();
        return view;
    }

    /**
     * Package-private, with no initial value until uploadMore finds it in the inflated layout.
     */
    RefreshLayout refreshLayout;

    private void initView() {
        tvTime = view.findViewById(R.id.tv_time);
        tvAllMoney = view.findViewById(R.id.tv_all_money);
        tvOrderNum = view.findViewById(R.id.tv_order_num);
        tvUserNum = view.findViewById(R.id.tv_user_num);
        tvMonthMoney = view.findViewById(R.id.tv_month_money);

        recycler = view.findViewById(R.id.recycler);
        recycler1 = view.findViewById(R.id.recycler1);
        titleView = view.findViewById(R.id.title_view);
        llNothing = view.findViewById(R.id.ll_nothing);
    }

    private void initAdapter() {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        // The category strip scrolls sideways, and the order list below scrolls down.
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(manager);

        LinearLayoutManager orderManager = new LinearLayoutManager(getActivity());
        orderManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler1.setLayoutManager(orderManager);
        // Placeholder entry at index 0; the click listener treats position 0 as the add action,
        // not as a category.
        HomeClassDataBean classDataBean = new HomeClassDataBean();
        classDataBean.setName("+ 添加分类");
        homeClass.add(classDataBean);
        classAdapter = new HomeClassAdapter(getActivity(), homeClass);
        recycler.setAdapter(classAdapter);
        classAdapter.setListener(new HomeClassAdapter.Listener() {
            @Override
            public void lister(int position) {
                // A real category: every selection flag is cleared and the tapped one is set. Its
                // id becomes gid, and the orders restart from page 1 in an empty list. Tapping
                // position 2, for example, sends page=1 with gid set to homeClass.get(2).getId().
                if (position != 0) {
                    for (int j = 0; j < homeClass.size(); j++) {
                        homeClass.get(j).setC(false);
                    }
                    homeClass.get(position).setC(true);
                    gid = homeClass.get(position).getId();
                    page = 1;
                    homeOrder.clear();
                    // Load-more is switched back on because an unrecognised response code in
                    // monthMoneyHttp turns it off.
                    refreshLayout.setEnableLoadMore(true);
                    monthMoneyHttp();
                } else {
                    // The placeholder never stays marked as selected.
                    homeClass.get(position).setC(false);

                    // When the dialog's listener reports type 10000, addClass reloads the category
                    // list from the server.
                    AddClassDialog dialog = new AddClassDialog(getActivity());
                    dialog.setLinstener(new AddClassDialog.ClassTypeDialogLinstener() {
                        @Override
                        public void dialogrefresh(int type) {
                            switch (type) {
                                case 10000:
                                    addClass();
                                    break;
                            }
                        }
                    });
                }
                // Redraws the strip so the changed selection flags show.
                classAdapter.notifyDataSetChanged();
            }
        });

        orderAdapter = new HomeOrderAdapter(getActivity(), homeOrder);
        recycler1.setAdapter(orderAdapter);
        // homeOrder is still empty here, so the order list starts with height 0.
        setOrderH();
    }

    private void initClick() {
        tvTime.setOnClickListener(this);
    }

    private void setOrderH() {
        // Each order row is given the pixel height DensityUtil.dip2px returns for 100. If that is
        // 200, five orders make the list 1000 pixels tall.
        int h = DensityUtil.dip2px(getActivity(), 100);
        // The cast needs recycler1 to sit inside a RelativeLayout; any other parent would throw
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recycler1.getLayoutParams();
        params.height = homeOrder.size() * h;
        recycler1.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Only tv_time is registered, so it is the only case handled.
        switch (v.getId()) {
            case R.id.tv_time:
                Intent intent = new Intent(getActivity(), OrderCountActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }

    //加载更多
    private void uploadMore() {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadMoreWhenContentNotFull(true);//是否在列表不满一页时候开启上拉加载功能
        refreshLayout.setEnableRefresh(true);//是否启用下拉刷新功能
        refreshLayout.setEnableScrollContentWhenRefreshed(false);//内容跟随偏移
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A full reset to the same state as the first load. The placeholder is put back
                // before goodsClassHttp appends real categories behind it.
                page = 1;
                gid = null;
                homeClass.clear();
                homeOrder.clear();
                HomeClassDataBean classDataBean = new HomeClassDataBean();
                classDataBean.setName("+ 添加分类");
                homeClass.add(classDataBean);
                refreshLayout.setEnableLoadMore(true);
                orderNumHttp();
                goodsClassHttp();
                monthMoneyHttp();
                // Ends the refresh animation as soon as the requests are sent, not when they
                // return.
                refreshLayout.finishRefresh();
            }
        });
        //上拉加载
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Moves to the next page before the request; the callback lowers page again if
                // that page fails.
                page++;
                monthMoneyHttp();
            }
        });
    }


    /**
     * Builds the common request parameters. A staff login sends the stored eid as uid and its own
     * uid as upid, and any other login sends only uid. Missing preferences become empty strings.
     */
    private RequestParameters uploadData() {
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

    private void goodsClassHttp() {
        HttpClient httpClient = new HttpClient();
        // The first argument is a label for the request, and the listener gets the body or the
        // string "Error".
        httpClient.post("商品分类", GOODS_CLASS_URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                // HttpClient signals failure with "Error", and in that case the strip is left as
                // it is.
                if (!result.equals("Error")) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.optInt("code");
                        // Code 10000 is handled as success, and each category is added after the
                        // placeholder. getString throws on a missing key, which stops the loop,
                        // but items already added stay in the list.
                        if (code == 10000) {
                            JSONArray array = object.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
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
                                HomeClassDataBean bean = new HomeClassDataBean(id, uid, status, pid, name, name_en, addtime, updatetime, note, icon);
                                homeClass.add(bean);
                                // The adapter is told after every single item, not once after the
                                // loop.
                                classAdapter.notifyDataSetChanged();
                            }
                        } else if (code == 10002) {
                            ((MyMainActivity) getActivity()).tokenError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Public so the dialog listener and Refresh can call it. It rebuilds the list down to the
     * placeholder before asking for the categories again, so entries are not doubled.
     */
    public void addClass() {
        homeClass.clear();
        HomeClassDataBean classDataBean = new HomeClassDataBean();
        classDataBean.setName("+ 添加分类");
        homeClass.add(classDataBean);
        goodsClassHttp();
    }


    /**
     * Fills the three summary labels with the overall total, the order count and today's customer
     * count.
     */
    private void orderNumHttp() {
        HttpClient httpClient = new HttpClient();
        httpClient.post("订单数量", ORDER_NUM_URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                if (!result.equals("Error")) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.optInt("code");
                        if (code == 10000) {
                            JSONObject data = object.getJSONObject("data");
                            String count_distory = data.getString("count_distory");
                            String count_today = data.getString("count_today");
                            String total = data.getString("total");
                            tvAllMoney.setText(total);
                            // All three values are shown as the server sends them, without any
                            // parsing.
                            tvOrderNum.setText("订单数：" + count_distory + " 笔");
                            tvUserNum.setText("今日顾客数：" + count_today);
                        } else if (code == 10002) {
                            ((MyMainActivity) getActivity()).tokenError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same identity and token fields as uploadData, plus paging. For example, a non-staff user on
     * page 2 with gid 7 sends uid, token, page=2, count=20 and gid=7.
     */
    private RequestParameters uploadMonthData() {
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
        parameters.put("page", page + "");
        parameters.put("count", count + "");
        if (gid != null) {
            parameters.put("gid", gid);
        }
        return parameters;
    }

    private void monthMoneyHttp() {
        // The loading dialog is closed only in the callback, once the fragment is still attached.
        final HttpLoading loading = new HttpLoading(getActivity());
        HttpClient httpClient = new HttpClient();
        httpClient.post("本月收入", MONTH_MONEY_URL, uploadMonthData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                // The fragment may have left its screen while the request ran.
                if (getActivity() == null) return;
                // Ends the load-more animation whatever the response turns out to be.
                refreshLayout.finishLoadMore();
                loading.closeDialog();
                if (!result.equals("Error")) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.optInt("code");
                        if (code == 10000) {
                            JSONObject data = object.getJSONObject("data");
                            String total_month = data.getString("total_month");
                            tvMonthMoney.setText("收入  ￥" + total_month);
                            JSONObject goods = data.getJSONObject("goods");
                            // Total number of matching orders on the server, compared below with
                            // how many are loaded.
                            int total = goods.getInt("total");
                            JSONArray array = goods.getJSONArray("result");
                            // Rows are added to homeOrder, so pages build up and are not replaced.
                            // Only url is read with optString, so a missing url gives an empty
                            // string while every other key is required.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject row = array.getJSONObject(i);
                                // This local gid hides the field, so the selected category does
                                // not change here.
                                String gid = row.getString("gid");
                                String id = row.getString("id");
                                String order_no = row.getString("order_no");
                                String goods_name = row.getString("goods_name");
                                String total_amount = row.getString("total_amount");
                                String status = row.getString("status");
                                String addtime = row.getString("addtime");
                                String images = row.getString("images");
                                String url = row.optString("url");
                                String trade_no = row.getString("trade_no");
                                String gid_cn = row.getString("gid_cn");
                                HomeOrderDataBean bean = new HomeOrderDataBean();
                                bean.setGid(gid);
                                bean.setId(id);
                                bean.setOrder_no(order_no);
                                bean.setGoods_name(goods_name);
                                bean.setTotal_amount(total_amount);
                                bean.setStatus(status);
                                bean.setAddtime(addtime);
                                bean.setImages(images);
                                bean.setUrl(url);
                                bean.setTrade_no(trade_no);
                                bean.setGid_cn(gid_cn);
                                homeOrder.add(bean);
                            }
                            orderAdapter.notifyDataSetChanged();
                            // Recomputes the list height in the same way as setOrderH, now for the
                            // larger list.
                            int h = DensityUtil.dip2px(getActivity(), 100);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recycler1.getLayoutParams();
                            params.height = homeOrder.size() * h;
                            recycler1.setLayoutParams(params);
                            // An empty list shows the empty-state layout, and any rows hide it
                            // again and make the list visible.
                            if (homeOrder.size() == 0) {
                                llNothing.setVisibility(View.VISIBLE);
                            } else {
                                llNothing.setVisibility(View.GONE);
                                recycler1.setVisibility(View.VISIBLE);
                            }
                            // With total 45 and count 20, pages 1 and 2 leave 20 and then 40
                            // loaded, which is less than 45, so more can load. Page 3 brings 45,
                            // and no-more-data is set.
                            if (total <= homeOrder.size()) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                        } else if (code == 10002) {
                            ((MyMainActivity) getActivity()).tokenError();
                            // Stops further loading once tokenError has been called.
                            refreshLayout.setNoMoreData(true);
                        } else {
                            // Any other code shows the empty state and turns load-more off. page
                            // stays 0 until a refresh or a category tap sets it to 1 and turns
                            // load-more back on.
                            page = 0;
                            llNothing.setVisibility(View.VISIBLE);
                            recycler1.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure steps page back so the same page is asked for next time.
                        // Rows parsed before the exception stay in homeOrder.
                        page--;
                    }
                } else {
                    // A failed page is asked for again on the next pull.
                    page--;
                }
            }
        });
    }

    @Override
    public void Refresh() {
        super.Refresh();
        addClass();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
