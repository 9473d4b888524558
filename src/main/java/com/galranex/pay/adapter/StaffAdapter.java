/*
 * Feeds a list widget with one row per staff member, showing nickname, username and phone from
 * item_staff. getView inflates a row only when no recycled view is offered and caches its three
 * TextViews in a ViewHolder stored as the view's tag, so recycled rows skip the lookups.
 */
package com.galranex.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.bean.StaffDataBean;

import java.util.List;

/**
 * 员工列表：昵称、账号、电话
 */
public class StaffAdapter extends BaseAdapter {

    private Context context;
    private List<StaffDataBean> list;

    public StaffAdapter(Context context, List<StaffDataBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_staff, null);
            ViewHolder holder = new ViewHolder();
            holder.tvName = view.findViewById(R.id.tv_name);
            holder.tvAccount = view.findViewById(R.id.tv_account);
            holder.tvPhone = view.findViewById(R.id.tv_phone);
            view.setTag(holder);
        }
        // Reached for new and recycled views alike; every row is rebound, so a recycled view never
        // keeps the previous person's text.
        ViewHolder holder = (ViewHolder) view.getTag();
        StaffDataBean bean = list.get(i);
        holder.tvName.setText(bean.getNickname());
        holder.tvAccount.setText(bean.getUsername());
        holder.tvPhone.setText(bean.getPhone());
        return view;
    }

    public class ViewHolder {
        public TextView tvName, tvAccount, tvPhone;
    }
}
