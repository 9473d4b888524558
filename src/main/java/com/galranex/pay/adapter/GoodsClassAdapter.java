/*
 * Lists goods categories as checkboxes, each backed by a map read through the keys "ischecked" and
 * "name". Binding sets the checked state from the map. Clicks and long presses are forwarded by
 * position to two listeners that are set separately. Any change to the maps, and any refresh, is
 * left to those listeners.
 */
package com.galranex.pay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.galranex.pay.R;

import java.util.List;
import java.util.Map;

public class GoodsClassAdapter extends RecyclerView.Adapter<GoodsClassAdapter.ClassViewHolder> {

    private Context context;
    private List<Map<String, String>> list;

    public GoodsClassAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ClassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_goods_class, parent, false);
        return new ClassViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClassViewHolder holder, final int position) {
        // Only the exact string "1" means checked. Every map must hold "ischecked", because a
        // missing key makes equals throw NullPointerException.
        if(list.get(position).get("ischecked").equals("1")){
            holder.cbClass.setChecked(true);
        }else{
            holder.cbClass.setChecked(false);
        }
        holder.cbClass.setText(list.get(position).get("name"));
        // A tap also toggles the checkbox on screen, but the map is not changed here. The next
        // bind restores the map's state unless the click listener updates it.
        holder.cbClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemOnclilinstener !=null){
                    itemOnclilinstener.click(position);
                }
            }
        });

        holder.cbClass.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongOnclilinstener != null) {
                    itemLongOnclilinstener.longclick(position);
                }
                // A handled long press is consumed, so no plain click follows it; without a
                // long-press listener the click still fires.
                return itemLongOnclilinstener != null;
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size() ;
    }

    public class ClassViewHolder extends RecyclerView.ViewHolder  {
        private CheckBox cbClass;

        public ClassViewHolder(View itemView) {
            super(itemView);
            cbClass = itemView.findViewById(R.id.cb_class);
        }
    }

    /**
     * Both listener fields are null until they are set. With neither set, rows still toggle on
     * screen but report nothing.
     */
    OnGoodsClassItemOnclilinstener itemOnclilinstener;


    public void setOnGoodClassClick(OnGoodsClassItemOnclilinstener itemOnclilinstener ){
        this.itemOnclilinstener = itemOnclilinstener;
    }

    public interface OnGoodsClassItemOnclilinstener {
        void click(int position);
    }

    OnGoodsClassLongItemOnclilinstener  itemLongOnclilinstener ;

    public void setOnGoodClassLongClick(OnGoodsClassLongItemOnclilinstener  itemLongOnclilinstener ){
        this.itemLongOnclilinstener  = itemLongOnclilinstener ;
    }

    public interface  OnGoodsClassLongItemOnclilinstener {
        void longclick(int position);
    }
}
