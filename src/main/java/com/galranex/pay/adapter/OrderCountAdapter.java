/*
 * Binds a list of OrderCountDataBean rows into a RecyclerView. Each row shows a period label, a
 * count, a money total and a nested vertical list of its goods built with OrderAdapter. Binding
 * runs initView for the texts and the time-picker link, then initAdapter for the nested list and
 * its height. The mode chosen at construction, and the id and nickname stored by setData, are
 * shared by every row. The link's click handler reads id and nickname only when clicked, so
 * setData still takes effect for later clicks on rows that are already bound.
 */
package com.galranex.pay.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.activity.OrderCountSeeActivity;
import com.galranex.pay.bean.OrderCountDataBean;
import com.galranex.pay.util.DensityUtil;

import java.util.List;

public class OrderCountAdapter extends RecyclerView.Adapter<OrderCountAdapter.CountViewHolder> {
    private Context context;
    private List<OrderCountDataBean> list;
    /**
     * Zero unless the three-argument constructor sets it; only the value 2 changes behavior,
     * taking the row-0 label from OrderCountSeeActivity.time().
     */
    private int mode = 0;
    private String username;
    private String id;
    private String phone;
    private String nickname;

    public OrderCountAdapter(Context context, List<OrderCountDataBean> list) {
        this.context = context;
        this.list = list;
    }

    public OrderCountAdapter(Context context, List<OrderCountDataBean> list, int mode) {
        this.context = context;
        this.list = list;
        this.mode = mode;
    }

    @Override
    public CountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_count, null);
        return new CountViewHolder(view);

    }

    @Override
    public void onBindViewHolder(CountViewHolder holder, int position) {
        initView(holder, position);
        initAdapter(holder, position);
    }

    private void initView(CountViewHolder holder, int position) {
        // The time-picker link is shown only on row 0 (other rows hide it again, as a recycled
        // holder may have shown it), and mode 2 hides it too. In mode 2,
        // context must be an OrderCountSeeActivity, or the cast below throws.
        if (position == 0) {
            holder.llSeeTime.setVisibility(View.VISIBLE);
            if (mode == 2) {
                holder.llSeeTime.setVisibility(View.GONE);
                holder.tvToday.setText(((OrderCountSeeActivity) context).time());
            } else {
                holder.tvToday.setText("最近7天");
            }

        } else {
            holder.llSeeTime.setVisibility(View.GONE);
            holder.tvToday.setText("本月");
        }
        holder.tvMoneyCount.setText(list.get(position).getCount());
        holder.tvMoney.setText("￥ " + list.get(position).getMoney());

        // The listener is reattached on every bind. id and nickname are added to the Intent only
        // when id is non-empty; otherwise the activity opens with no extras.
        holder.llSeeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderCountSeeActivity.class);
                if (id != null && id.length() > 0) {
                    intent.putExtra("id", id);
                    intent.putExtra("nickname", nickname);
                }
                context.startActivity(intent);
            }
        });

    }

    /**
     * Stores the values the time-picker link reads when clicked, so no rebind is needed for them
     * to apply.
     */
    public void setData(String id, String nickname, String phone, String username) {
        this.id = id;
        this.nickname = nickname;
        this.phone = phone;
        this.username = username;
    }

    private void initAdapter(CountViewHolder holder, int position) {
        // A fresh layout manager and OrderAdapter are built on each bind, so the nested list shows
        // the goods of the current position rather than those of a recycled row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        holder.goodsList.setLayoutManager(linearLayoutManager);
        final OrderAdapter adapter = new OrderAdapter(list.get(position).getGoods(), context);
        holder.goodsList.setAdapter(adapter);

        // 按商品数量设置列表高度，每项75dp
        if (list.get(position).getGoods() != null) {
            // The cast requires goodsList's parent to be a RelativeLayout. For 3 goods on a screen
            // where 75dp converts to 150 px, the height becomes 3 * 150 = 450 px. With null goods
            // the height is left at whatever value the holder last had.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.goodsList.getLayoutParams();
            int dip2px = DensityUtil.dip2px(context, 75);
            params.height = list.get(position).getGoods().size() * dip2px;
        }
    }

    @Override
    public int getItemCount() {
        // The list passed in must be non-null; its size is the row count.
        return list.size();
    }


    public class CountViewHolder extends RecyclerView.ViewHolder {
        private TextView tvMoneyCount, tvMoney, tvToday;
        private RecyclerView goodsList;
        private LinearLayout llSeeTime;

        public CountViewHolder(View itemView) {
            super(itemView);
            tvToday = itemView.findViewById(R.id.tv_today);
            tvMoneyCount = itemView.findViewById(R.id.tv_money_count);
            tvMoney = itemView.findViewById(R.id.tv_money);
            goodsList = itemView.findViewById(R.id.r);
            llSeeTime = itemView.findViewById(R.id.ll_see_time);
            llSeeTime.setVisibility(View.GONE);
        }
    }
}
