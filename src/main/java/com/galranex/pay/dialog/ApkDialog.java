/*
 * Shows an app-update prompt whose subtitle comes from the constructor. The cancelable flag
 * decides both whether the back key can dismiss it and whether the skip button is shown. The
 * update button only calls the Listener given to setListener, so the caller decides what updating
 * means. down() closes the dialog, starts and binds DownloadService, then a second later asks the
 * bound binder to fetch url.
 */
package com.galranex.pay.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.upgrade.DownloadService;
import com.galranex.pay.util.DensityUtil;

/**
 * apk更新弹出框
 */
public class ApkDialog {
    private Dialog dialog;
    private Context context;
    private View view;
    private TextView tvTitle;
    private TextView tvMinTitle;
    private TextView tvContext;
    private TextView tvHome;//立即更新
    private TextView tvNoDown;//不用升级
    /**
     * When false, the dialog cannot be cancelled and the skip button is hidden.
     */
    private boolean cancelable;//升级状态
    private String url;//下载路径
    private String title;//副标题

    public ApkDialog(Context context,String url,boolean cancelable,String title){
        this.context=context;
        this.url=url;
        this.cancelable=cancelable;
        this.title=title;
        initDialog();
    }

    private void initDialog(){
        dialog=new Dialog(context,R.style.download_style);
        view= LayoutInflater.from(context).inflate(R.layout.dialog_apk,null);
        initView();
        initClick();
         // With false, neither the back key nor an outside tap can close the dialog.
         dialog.setCancelable(cancelable);
        dialog.setTitle(null);
        dialog.setContentView(view);
        dialog.show();
        Window dialogWindow=dialog.getWindow();
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.width=WindowManager.LayoutParams.WRAP_CONTENT;
        // Height is fixed at 400 dp, converted to pixels for the device density, while the width
        // wraps its content.
        lp.height= DensityUtil.dip2px(context,400 );
        dialogWindow.setAttributes(lp);
    }

    private void initView(){
        tvTitle=view.findViewById(R.id.tv_title);
        tvMinTitle=view.findViewById(R.id.tv_min_title);
        tvContext=view.findViewById(R.id.tv_context);
        tvHome=view.findViewById(R.id.tv_home);
        tvNoDown=view.findViewById(R.id.tv_no_down);
        tvMinTitle.setText(title);
        if(!cancelable){
            // GONE removes the button from the layout so it takes no space.
            tvNoDown.setVisibility(View.GONE);
        }
    }

    private void initClick(){
        tvHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tap does not close the dialog; with no listener set it does nothing.
                if(listener!=null){
                    listener.listener();
                }
            }
        });

        tvNoDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping closes the dialog without telling the listener.
                dialog.dismiss();
            }
        });
    }
    private Listener listener;

    public void setListener(Listener listener){
            this.listener=listener;
    }
    public interface Listener{
        void listener();
    }

    private DownloadService.DownloadBinder downloadBinder;
    /**
     * The binder is stored once binding completes; until then downloadBinder stays null.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            downloadBinder=(DownloadService.DownloadBinder)iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private void down(){
        dialog.dismiss();
        Intent intent=new Intent(context,DownloadService.class);
        context.startService(intent);
        context.bindService(intent,serviceConnection, Context.BIND_AUTO_CREATE);
        // The 1000 ms delay gives the bind time to connect; if it has not by then, downloadBinder
        // is still null and no download starts. new Handler() needs a thread with a Looper, such
        // as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(downloadBinder!=null){
                    downloadBinder.startDownload(url);
                }
            }
        },1000);
    }
}
