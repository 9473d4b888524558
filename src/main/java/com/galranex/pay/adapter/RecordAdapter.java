/*
 * Shows a list of records in a RecyclerView, one row inflated from item_record per element; rows
 * stay exactly as the layout defines them, because nothing is bound per position.
 */
package com.galranex.pay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galranex.pay.R;
import com.galranex.pay.bean.RecordDataBean;

import java.util.List;

/**
 * 申请记录：每条记录一行，行内文字取自布局
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private Context context;
    /**
     * Kept by reference, not copied, so changes to the caller's list change what the adapter
     * reports, and the caller must then notify it; it must not be null.
     */
    private List<RecordDataBean> list;

    public RecordAdapter(Context context, List<RecordDataBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row take layout params from the
        // RecyclerView while leaving the adding to it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        // RecordDataBean has no fields, so there is nothing to bind.
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {

        public RecordViewHolder(View itemView) {
            super(itemView);
        }
    }
}
