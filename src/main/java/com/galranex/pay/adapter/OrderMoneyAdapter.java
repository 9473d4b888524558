/*
 * Renders an array of strings as tappable keys, where the entry "-" shows a delete icon instead of
 * text. Each key's click passes only its position to an optional listener, which must map it back
 * to items[position] itself.
 */
package com.galranex.pay.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galranex.pay.R;

public class OrderMoneyAdapter extends RecyclerView.Adapter {
    String[] items;
    Context context;


    public OrderMoneyAdapter(String items[],Context context){
        this.context = context;
        this.items = items;
    }

    /**
     * Null until setOnitemListener is called, and key presses are ignored while it is null. It is
     * read at click time, so setting it after binding still works.
     */
    OnOrderItemLinstener linstener;

    public void setOnitemListener(OnOrderItemLinstener listener){
        this.linstener = listener;
    }

    public interface OnOrderItemLinstener{
        void click(int position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_order_money,null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        MyViewHolder keyHolder = (MyViewHolder) holder;

        // "-" 表示删除键
        String itemStr = items[position];
        if (itemStr.equals("-")){
            // INVISIBLE keeps the text's space in the layout, while the icon is set to GONE in the
            // other branch. Both views are reset in each branch because holders are reused across
            // keys.
            keyHolder.tv_num1.setVisibility(View.INVISIBLE);
            keyHolder.tv_num_delete.setVisibility(View.VISIBLE);
        }else {
            keyHolder.tv_num1.setVisibility(View.VISIBLE);
            keyHolder.tv_num1.setText(itemStr);
            keyHolder.tv_num_delete.setVisibility(View.GONE);
        }
        keyHolder.item_layout_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linstener != null){
                    linstener.click(position);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        // One key per array entry; items must be non-null.
        return items.length;
    }

    class MyViewHolder extends  RecyclerView.ViewHolder{
        TextView tv_num1;
        RelativeLayout item_layout_Btn;
        ImageView tv_num_delete;

        @SuppressLint("WrongViewCast")
        public MyViewHolder(View itemView) {
            super(itemView);

            item_layout_Btn = itemView.findViewById(R.id.item_layout);
            tv_num1 = itemView.findViewById(R.id.tv_num1);
            tv_num_delete = itemView.findViewById(R.id.tv_num_delete);

        }
    }
}
