/*
 * Bottom sheet for choosing how to take a payment. The llHuaBei row hands off to
 * OrderMoneyActivity.gotoIntent, while the RecyclerView lists installment rates fetched from the
 * rate endpoint when the dialog opens. Picking a rate row records its FenQiDataBean for
 * getDataBean and launches the ZXing scanner in ScanActivity. The fee-payer toggle is copied into
 * every bean and read through isChooseUser. The context is cast to Activity for the scanner and to
 * OrderMoneyActivity for the llHuaBei row, so any other context throws ClassCastException there.
 */
package com.galranex.pay.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.galranex.pay.R;
import com.galranex.pay.activity.OrderMoneyActivity;
import com.galranex.pay.activity.ScanActivity;
import com.galranex.pay.adapter.FeiQiDialogAdapter;
import com.galranex.pay.bean.FenQiDataBean;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择显示哪种支付方式
 */
public class ChoosePayDialog implements  View.OnClickListener{
    /**
     * Returns an array of rate entries, each with num and optionally user and merchant.
     */
    private final String DATA_URL="https://api.example/index.php/Uapi/index/index/do/Goods/ac/get_rate";//获取费率

    /**
     * Null when the one-argument constructor is used; it is copied into each bean built from the
     * response.
     */
    private  String money;
    private Dialog dialog;
    private Context context;
    private View view;
    private IconTextview tvBack;//返回
    private ImageView ivChoose;//标记是否勾选弹出框
    private LinearLayout llHuaBei;//选择分期方式布局
    private RecyclerView recycler;//选择分期种类
    private ImageView ivChooseUser;//商户承担手续费
    private TextView tvUser;//承担手续标题文字
    private FeiQiDialogAdapter adapter;
    /**
     * The same list instance is shared with the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<FenQiDataBean> list=new ArrayList<>();
    private boolean isChooseUser;

    public ChoosePayDialog(Context context){
        this.context=context;
        isChooseUser=true;//true用户承担，false商户承担
        initDialog();
    }
    /**
     * Stays null until a rate row is picked; tapping llHuaBei later does not clear it.
     */
    private FenQiDataBean dataBean;

    public FenQiDataBean getDataBean() {
        return dataBean;
    }

    public ChoosePayDialog(Context context,String money){
        this.context=context;
        this.money=money;
        isChooseUser=true;//true用户承担，false商户承担
        Logger.e("m="+money);
        initDialog();

    }

    /**
     * The dialog shows before the rates are requested, so the list starts empty and fills when
     * getFeiHttp's reply arrives.
     */
    private void initDialog(){
        dialog=new Dialog(context,R.style.dialog);
        Window dialogWindow=dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        view= LayoutInflater.from(context).inflate(R.layout.dialog_choose_pay,null);
        initView();
        initAdapter();
        initClick();
        dialog.setContentView(view);
        dialog.show();
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        // WRAP_CONTENT height lets the sheet grow as rate rows are added.
        lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        getFeiHttp();
    }

    private void initView(){
        tvBack=view.findViewById(R.id.tv_back);
        ivChoose=view.findViewById(R.id.iv_choose);
        llHuaBei=view.findViewById(R.id.ll_huaBei);
        recycler=view.findViewById(R.id.recycler);
        ivChooseUser=view.findViewById(R.id.iv_choose_user);
        tvUser=view.findViewById(R.id.tv_user);
    }

    private void initAdapter(){
        LinearLayoutManager manager=new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
        adapter=new FeiQiDialogAdapter(context,list);
        recycler.setAdapter(adapter);
        adapter.setListener(new FeiQiDialogAdapter.Listener() {
            @Override
            public void listener(int pos) {
                // The llHuaBei row's mark is switched to its unchecked drawable so only the list
                // pick looks selected.
                ivChoose.setBackgroundResource(R.drawable.layer_choose_x);
                dataBean=list.get(pos);
                // The scan starts from the host Activity, so its result goes to that Activity's
                // onActivityResult, not to this dialog.
                IntentIntegrator integrator = new IntentIntegrator((Activity) context);
                integrator.setOrientationLocked(false)//扫描的方向
                        .setCaptureActivity(ScanActivity.class)//扫描页面
                        .addExtra("name", "扫码收款")//用于标记 调用的页面
                        .initiateScan();//执行设置
             }
        });
    }

    private void initClick(){
        tvBack.setOnClickListener(this);
        llHuaBei.setOnClickListener(this);
        ivChooseUser.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // One listener serves three views and dispatches on the view id.
        switch (view.getId()){
            case R.id.tv_back:
                dialog.dismiss();
                break;
            case R.id.ll_huaBei:
                onClickHuaBei();
                break;
            case R.id.iv_choose_user:
                onClickUser();
                break;
            default:
                break;

        }
    }

    private void onClickHuaBei(){
        // The llHuaBei row is marked and every bean's choose flag is cleared so no rate row stays
        // highlighted, then the host activity takes over.
        ivChoose.setBackgroundResource(R.drawable.layer_choose);
        if(list!=null){
            for(int i=0;i<list.size();i++){
                FenQiDataBean bean=list.get(i);
                bean.setChoose(false);
                list.set(i,bean);
            }
            adapter.notifyDataSetChanged();
        }
        ((OrderMoneyActivity)context).gotoIntent();
    }

    private void onClickUser(){
        // Starting from true, the first tap sets false: the merchant pays, with the choose_user_x
        // image and the merchant label.
        isChooseUser=!isChooseUser;
        if(isChooseUser){
            ivChooseUser.setImageResource(R.mipmap.choose_user);
            tvUser.setText("用户承担手续费");
        }else{
            ivChooseUser.setImageResource(R.mipmap.choose_user_x);
            tvUser.setText("商户承担手续费");
        }
        // Each bean gets the new flag so the adapter can show fees for the chosen payer on its
        // next redraw.
        for(int i=0;i<list.size();i++){
            FenQiDataBean bean=list.get(i);
            bean.setUser(isChooseUser);
            list.set(i,bean);
        }
        adapter.notifyDataSetChanged();
    }
    public boolean isChooseUser(){
        return isChooseUser;
    }
    public void dismissDialog(){
        dialog.dismiss();
    }

    /**
     * 分期 请求分期类型数据
     */
    private RequestParameters uploadData(){
        // Staff sessions send eid as uid and their own uid as upid. No amount is sent, so the
        // returned rates do not depend on money.
        String uid= SharedUtils.getStringPrefs(context,"uid","");
        String token= SharedUtils.getStringPrefs(context,"token","");
        RequestParameters par =new RequestParameters();
        boolean isStaff= Login.isStaff(context);
        if(isStaff){
            String eid=SharedUtils.getStringPrefs(context,"eid","");
            par.put("uid",eid);
            par.put("upid",uid);

        }else{
            par.put("uid",uid);
        }
        par.put("token",token);
        return par;
    }

    /*
    获取分期类型
     */
    private void getFeiHttp(){
        final HttpLoading loading=new HttpLoading(context);
        HttpClient client=new HttpClient();
        client.post("获取费率",DATA_URL, uploadData(),new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                // The spinner is closed before the response is parsed, so a parse failure still
                // removes it.
                loading.closeDialog();
                if(response.equals("Error")){

                }else{
                    try{
                        JSONObject json=new JSONObject(response);
                        int code=json.optInt("code");
                        // On 10000 each element becomes a bean. For example {"num":"3"} yields num
                        // "3" with user and merchant null, because their inner catches leave null.
                        if(code==10000){
                            JSONArray data=json.getJSONArray("data");
                            for(int i=0;i<data.length();i++){
                                JSONObject object=data.getJSONObject(i);
                                // A missing num throws to the outer catch and stops the loop:
                                // beans already added stay in the list, but notifyDataSetChanged
                                // is skipped.
                                String num=object.getString("num");
                                String user=null;
                                try{
                                    user=object.getString("user");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                String merchant=null;
                                try{
                                    merchant=object.getString("merchant");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                FenQiDataBean bean=new FenQiDataBean();
                                bean.setNum(num);
                                bean.setUser(user);
                                bean.setMerchant(merchant);
                                bean.setMoney(money);
                                list.add(bean);
                            }
                            adapter.notifyDataSetChanged();
                        }else if(code==10002){
                            Login.loginError(context);
                        }else{

                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
