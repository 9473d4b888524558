/*
 * Fills a goods ListView with one row per bean and reuses inflated rows through a holder stored in
 * the view tag. Each bind writes the name, the bracketed type and the price. It then chooses
 * between an image and a two-character text badge and hands the image load to Picasso. Tapping the
 * row's code icon starts OrderMoneyActivity with the goods price, id and name.
 */
package com.galranex.pay.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.activity.OrderMoneyActivity;
import com.galranex.pay.bean.GoodsDataBean;
import com.galranex.pay.view.IconTextview;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GoodsAdapter extends BaseAdapter {

    private Context context;
    private List<GoodsDataBean> list;

    public GoodsAdapter(Context context, List<GoodsDataBean> list){

        this.context=context;
        this.list=list;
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
        // The position doubles as the id, so ids change when items move in the list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Child views are looked up only when a row is first inflated; later binds read them from
        // the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_goods, null);
            ViewHolder holder = new ViewHolder();
            holder.ivPhoto = view.findViewById(R.id.iv_photo);
            holder.tvName = view.findViewById(R.id.tv_name);
            holder.tvClass =view.findViewById(R.id.tv_class);
            holder.tvPrice =view.findViewById(R.id.tv_price);
            holder.tvCode =view.findViewById(R.id.tv_code);
            holder.tvPhoto=view.findViewById(R.id.tv_photo);
            holder.item_layout_Btn = view.findViewById(R.id.item_layout_Btn);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
            // The bean is final so the click listener below can capture it. Each bind replaces
            // that listener, so a recycled row opens the goods it now shows.
            final GoodsDataBean bean=list.get(i);
            holder.tvName.setText(bean.getGoods_name());
            holder.tvClass.setText("["+bean.getGoods_type()+"]");
            holder.tvPrice.setText("价格：￥"+bean.getPrice());


            // The badge text is the first two characters of the name, so "Apple" gives "Ap".
            // getGoods_name must not be null.
            if(bean.getGoods_name().length()>2){
                holder.tvPhoto.setText(bean.getGoods_name().substring(0,2));
            }else{
                holder.tvPhoto.setText(bean.getGoods_name());
            }
            // Both visibilities are reset on each bind because a recycled row may carry the other
            // state.
            holder.tvPhoto.setVisibility(View.GONE);
            holder.ivPhoto.setVisibility(View.VISIBLE);
            //图片设置
            String imgUrl=list.get(i).getImages();
            // A null value, an empty value and the literal text "null" all count as no image.
            if (imgUrl == null || imgUrl.equals("null") || imgUrl.length() == 0) {
                holder.tvPhoto.setVisibility(View.VISIBLE);
                holder.ivPhoto.setVisibility(View.GONE);
            }
            // The load runs even when the image view is hidden. The URL is the bean's base URL
            // joined with its image path.
            Picasso.with(context)
                    .load(list.get(i).getUrl()+list.get(i).getImages())
                    .placeholder(R.mipmap.moren)
                    .into(holder.ivPhoto);

           holder.tvCode.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   Intent intent=new Intent(context, OrderMoneyActivity.class);
                   intent.putExtra("price",bean.getPrice());
                   intent.putExtra("goods_id",bean.getId());
                   intent.putExtra("name",bean.getGoods_name());
                   context.startActivity(intent);
               }
           });

        return view;
    }

    public class ViewHolder {
        public ImageView ivPhoto;
        public TextView tvName, tvClass, tvPrice,tvPhoto;
        public IconTextview tvCode;
        LinearLayout item_layout_Btn;
    }
}
