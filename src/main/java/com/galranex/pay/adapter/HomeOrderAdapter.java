/*
 * Lists recent orders on the home screen and opens the order detail screen for the one tapped.
 * Each bind writes the bracketed goods type, the add time as month-day and hour-minute, and the
 * name and amount, styled by refund status. The avatar shows the product image through Picasso, or
 * a two-character text badge when there is no image. The detail screen is started for a result
 * with request code 1011.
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
import com.galranex.pay.util.TimeUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class HomeOrderAdapter extends RecyclerView.Adapter<HomeOrderAdapter.HomeViewHolder> {

    private Context context;
    private List<HomeOrderDataBean> list;

    public HomeOrderAdapter(Context context, List<HomeOrderDataBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_order, parent, false);
        return new HomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeViewHolder holder, final int position) {
        HomeOrderDataBean bean = list.get(position);

        holder.tvClass.setText("[" + bean.getGid_cn() + "]");
        holder.tvTime.setText(TimeUtil.getStrTime(bean.getAddtime(), "MM-dd  HH:mm"));

        // Status "-4" marks a refunded order: the amount is red with a minus sign and the name
        // gets the suffix "(已退款)". Any other status gets opaque black and the plain values.
        // getStatus must not be null.
        if(list.get(position).getStatus().equals("-4")){
            holder.tvMoney.setTextColor(Color.parseColor("#ff0000"));
            holder.tvName.setText(bean.getGoods_name()+" (已退款)");
            holder.tvMoney.setText("-"+bean.getTotal_amount());
        }else{
            // Both branches set color and text, so a recycled row never keeps the refund styling.
            holder.tvMoney.setTextColor(Color.parseColor("#ff000000"));
            holder.tvName.setText(bean.getGoods_name());
            holder.tvMoney.setText(bean.getTotal_amount());
        }

        // "Tea", for example, gives the badge "Te"; a name of two characters or fewer is used
        // whole.
        if (bean.getGoods_name().length() > 2) {
            holder.tvPhoto.setText(bean.getGoods_name().substring(0, 2));
        } else {
            holder.tvPhoto.setText(bean.getGoods_name());
        }
        holder.tvPhoto.setVisibility(View.GONE);
        holder.civPhoto.setVisibility(View.VISIBLE);
        //图片设置
        String imgUrl = list.get(position).getImages();
        // A null, empty or literal "null" image string switches to the text badge. Picasso still
        // loads the base URL plus image path into the hidden view.
        if (imgUrl == null || imgUrl.equals("null") || imgUrl.length() == 0) {
            holder.tvPhoto.setVisibility(View.VISIBLE);
            holder.civPhoto.setVisibility(View.GONE);
        }
        Picasso.with(context)
                .load(list.get(position).getUrl() + list.get(position).getImages())
                .placeholder(R.mipmap.moren)
                .into(holder.civPhoto);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderDetailActivity.class);
                // The bean is passed under "data". The cast requires the adapter's context to be
                // an Activity; otherwise the tap throws ClassCastException.
                intent.putExtra("data", list.get(position));
                ((Activity)context).startActivityForResult(intent,1011);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class HomeViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView civPhoto;
        private TextView tvName, tvClass, tvTime, tvMoney,tvPhoto;

        public HomeViewHolder(View itemView) {
            super(itemView);
            civPhoto = itemView.findViewById(R.id.civ_photo);
            tvName = itemView.findViewById(R.id.tv_name);
            tvClass = itemView.findViewById(R.id.tv_class);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvMoney = itemView.findViewById(R.id.tv_money);
            tvPhoto=itemView.findViewById(R.id.tv_photo);
        }
    }
}
