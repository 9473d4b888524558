/*
 * Shows a full-screen dialog where the user types a category name and posts it to the add-category
 * endpoint. The constructor builds and shows the dialog right away. The confirm view runs isAdd as
 * a non-empty check, then addClassHttp, which takes its form from uploadClassData and keeps an
 * HttpLoading spinner up until the reply arrives. Response codes reach the caller through the
 * ClassTypeDialogLinstener given to setLinstener, so set it right after construction, before the
 * user can submit.
 */
package com.galranex.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.pay.R;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加分类
 */
public class AddClassDialog {
    /**
     * Endpoint that receives the form fields built in uploadClassData.
     */
    private final String ADD_CLASS_URL="https://api.example/index.php/Uapi/index/index/do/GoodsType/ac/add";//添加分类

    private Dialog dialog;
    private Context context;
    private View view;
    private EditText etClass;//分类输入
    private TextView tvSure;//确定
    private LinearLayout layout;
    /**
     * Construction also shows the dialog, so callers need no separate show call.
     */
    public AddClassDialog(Context context){
        this.context=context;
        initDialog();
    }

    private void initDialog(){
        dialog=new Dialog(context,R.style.testDialog);
        Window dialogWindow=dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        view= LayoutInflater.from(context).inflate(R.layout.dialog_add_class,null);
        initView();
        initClick();
        dialog.setContentView(view);
        dialog.show();
        // Window params are changed after show(); MATCH_PARENT in both directions makes the dialog
        // window fill the screen.
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        lp.height=WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    private void initView(){
        etClass= view.findViewById(R.id.et_class);
        tvSure=view.findViewById(R.id.tv_sure);
        layout= view.findViewById(R.id.layout);
    }

    private void initClick(){

        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isAdd()) {
                    addClassHttp();
                }
            }
        });

        // Tapping the root layout view closes the dialog without submitting anything.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
    }

    /**
     * Returns false and shows a toast when the trimmed text is empty: "   " trims to "" and is
     * rejected, while " Food " passes.
     */
    private boolean isAdd(){
        boolean add=true;
        String trim=etClass.getText().toString().trim();
        // The markers around the value make any leftover whitespace visible in the log.
        Logger.e("   trim="+trim+"*****");
        if(trim.length()==0){
            Toast.makeText(context,"请填写分类后再提交",Toast.LENGTH_SHORT).show();
            add=false;
        }
        return add;
    }

    /**
     * 提交数据到后台
     * @return
     */
    private RequestParameters uploadClassData(){
        // Missing preferences default to "". For staff sessions the stored eid is sent as uid and
        // the user's own uid as upid; other sessions send uid alone.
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
        par.put("pid","-1");//新增
        // The name is trimmed again here, matching the text that isAdd checked.
        par.put("name",etClass.getText().toString().trim());

        return par;
    }

    /**
     * 调用添加分类接口
     */
    private void addClassHttp(){
        // The spinner's constructor shows it before the request starts, and it is closed first
        // thing in onResponse, whatever the outcome.
        final HttpLoading loading=new HttpLoading(context);
        HttpClient client=new HttpClient();
        client.post("添加分类",ADD_CLASS_URL, uploadClassData(),
                new HttpClient.OnResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        loading.closeDialog();

                        // A response equal to "Error" leaves the dialog open and tells no
                        // listener.
                        if(response.equals("Error")){

                        }else{
                            try{
                                JSONObject json=new JSONObject(response);
                                int code=json.optInt("code");
                                // getString throws when "msg" is absent; the catch below then
                                // skips every code branch, even for 10000.
                                String msg=json.getString("msg");
                                // 10000 toasts, closes and reports. 10002 runs the login-error
                                // handler and reports, but keeps the dialog open. 10003 closes and
                                // shows the server message without reporting. Any other code,
                                // including 0 from optInt on a missing field, is only reported.
                                if(code==10000){
                                    Toast.makeText(context,"添加成功",Toast.LENGTH_SHORT).show();
                                    dismissDialog();
                                    if(Mylinstener!=null){
                                        Mylinstener.dialogrefresh(10000);
                                    }
                                }else if(code==10002){
                                    Login.loginError(context);
                                    if(Mylinstener!=null){
                                        Mylinstener.dialogrefresh(10002);
                                    }
                                }else if(code==10003){
                                    dismissDialog();
                                    Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
                                }else{
                                    if(Mylinstener!=null){
                                        Mylinstener.dialogrefresh(code);
                                    }
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
        });
    }

    /**
     * While null, results are simply not reported.
     */
    ClassTypeDialogLinstener Mylinstener;
    public void setLinstener(ClassTypeDialogLinstener linstener){
        this.Mylinstener=linstener;
    }

    public void dismissDialog(){
        dialog.dismiss();
    }

    //分类 主页刷新
    public interface ClassTypeDialogLinstener{
        /**
         * Receives the server's response code, such as 10000 on success.
         */
        void dialogrefresh(int code);
    }
}
