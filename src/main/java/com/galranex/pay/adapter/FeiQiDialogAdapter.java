/*
 * Shows installment plans as selectable rows in a dialog list and reports which row was tapped.
 * Binding parses each bean's money, period count and fee rate from strings, then writes the amount
 * per period and the fee per period. A row whose numbers fail to parse is hidden. The beans'
 * choose flags hold the selection: a tap clears them all, calls the listener, marks the tapped
 * bean, and rebinds every row so only that row shows the chosen drawable.
 */
package com.galranex.pay.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.bean.FenQiDataBean;
import com.galranex.pay.logger.Logger;

import java.text.DecimalFormat;
import java.util.List;

public class FeiQiDialogAdapter extends RecyclerView.Adapter<FeiQiDialogAdapter.FeiQiViewHolder> {

    private Context context;
    private List<FenQiDataBean> list;

    public FeiQiDialogAdapter(Context context, List<FenQiDataBean> list){
        this.context=context;
        this.list=list;
    }

    @NonNull
    @Override
    public FeiQiDialogAdapter.FeiQiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_feiqi, parent, false);
        return new FeiQiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeiQiDialogAdapter.FeiQiViewHolder holder, int position) {
        //显示
        FenQiDataBean bean = list.get(position);
        // For a null or empty money string this block is skipped, so the row keeps whatever text
        // and visibility its view last had.
        if(bean.getMoney()!=null&&bean.getMoney().length()>0){
            try{
                // Visibility is reset here because a recycled row may have been hidden by an
                // earlier failed bind.
                holder.itemView.setVisibility(View.VISIBLE);
                Double money=Double.valueOf(bean.getMoney());
                int count=Integer.valueOf(bean.getNum());

                Double f;
                // f is a percentage, taken from the user rate or the merchant rate depending on
                // isUser.
                if(bean.isUser()){
                    f=Double.valueOf(bean.getUser());
                }else{
                    f=Double.valueOf(bean.getMerchant());
                }

                Logger.e(" f= " + f);

                // Example: money "1200", num "12" and rate 0.6 give "￥100.00 × 12期" and a fee of
                // 1200 × 0.6 / 100 / 12 = 0.60 per period.
                holder.tvName.setText("￥"+formatMoney(money/count)+" × "+bean.getNum()+"期");
                holder.tvPrice.setText("手续费 ￥ "+formatMoney((money*f)/100 /count)+"/期");
            }catch (RuntimeException e){
                e.printStackTrace();

                // Catching RuntimeException covers a NumberFormatException from any of the parses,
                // and the row is hidden instead of showing partial text.
                holder.itemView.setVisibility(View.GONE);
            }
        }

        if(list.get(position).isChoose()){
            holder.ivChoose.setBackgroundResource(R.drawable.layer_choose);
        }else{
            holder.ivChoose.setBackgroundResource(R.drawable.layer_choose_x);
        }
        holder.llLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(int i=0;i<list.size();i++){
                    list.get(i).setChoose(false);
                }
                 // The listener runs while every flag is still false; the tapped bean is marked
                 // only afterwards.
                 if (listener!=null){
                     listener.listener(position);
                 }
                list.get(position).setChoose(true);
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Formats with at least one integer digit and exactly two decimals, so 0.6 becomes "0.60".
     * DecimalFormat rounds half-even, so 0.125 becomes "0.12".
     */
    private String formatMoney(double money){
        DecimalFormat df = new DecimalFormat("######0.00");
        return df.format(money);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class FeiQiViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvPrice;
        private ImageView ivChoose;
        private LinearLayout llLayout;

        public FeiQiViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPrice = itemView.findViewById(R.id.tv_price);
            ivChoose = itemView.findViewById(R.id.iv_choose);
            llLayout=itemView.findViewById(R.id.ll_layout);
        }
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void listener(int position);
    }

}
