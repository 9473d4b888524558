/*
 * Lists the orders from an order-count result and opens the shared order detail screen for the one
 * tapped. Rows show only the name and amount, with refunded orders styled differently. A tap
 * copies the order into the bean type the detail screen reads and starts that screen for a result
 * with request code 1012.
 */
package com.galranex.pay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.activity.OrderDetailActivity;
import com.galranex.pay.bean.HomeOrderDataBean;
import com.galranex.pay.bean.OrderCountDataBean;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    private List<OrderCountDataBean.OrderData> data;
    private Context context;
    /**
     * Unlike the other adapters, this constructor takes the list before the context.
     */
    public OrderAdapter(List<OrderCountDataBean.OrderData> data, Context context){
        this.data=data;
        this.context=context;
    }
    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_item_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, final int position) {
        // Status "-4" means refunded: the amount is red with a "￥ -" prefix and the name is
        // followed by "(已退款)". Otherwise the amount is dark grey "#ff333333" and shown plain. A
        // null status throws NullPointerException.
        if(data.get(position).getStatus().equals("-4")){
            holder.tvMoney.setTextColor(Color.parseColor("#ff0000"));
            holder.tvMoney.setText("￥ -"+data.get(position).getTotal_amount());
            holder.tvName.setText(data.get(position).getGoods_name()+" (已退款)");
        }else{
            holder.tvMoney.setTextColor(Color.parseColor("#ff333333"));
            holder.tvMoney.setText("￥ "+data.get(position).getTotal_amount());
            holder.tvName.setText(data.get(position).getGoods_name());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OrderDetailActivity receives a HomeOrderDataBean under "data", so the seven
                // fields read here are copied across. Every other field of the new bean keeps its
                // default.
                HomeOrderDataBean bean = new HomeOrderDataBean();
                OrderCountDataBean.OrderData orderData = data.get(position);

                bean.setStatus(orderData.getStatus());
                bean.setGid_cn(orderData.getGid_cn());
                bean.setGoods_name(orderData.getGoods_name());
                bean.setTrade_no(orderData.getTrade_no());
                bean.setTotal_amount(orderData.getTotal_amount());
                bean.setOrder_no(orderData.getOrder_no());
                bean.setAddtime(orderData.getAddtime());

                // The context must be an Activity for startActivityForResult. The request code
                // 1012 differs from the 1011 that HomeOrderAdapter uses.
                Intent intent = new Intent(context, OrderDetailActivity.class);
                intent.putExtra("data", bean);
                ((Activity)context).startActivityForResult(intent,1012);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName,tvMoney;

        public OrderViewHolder(View itemView) {
            super(itemView);
            tvName=itemView.findViewById(R.id.tv_name);
            tvMoney=itemView.findViewById(R.id.tv_money);
        }
    }
}
