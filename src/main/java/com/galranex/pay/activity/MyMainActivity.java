/*
 * A main screen with three tabs, home, goods and user, where each index ties together an icon, a
 * label, a clickable row and a fragment. onCreate registers the activity with MainSerVice, fills
 * the arrays, adds all three fragments to R.id.fragment, selects tab 0 and asks the server for its
 * latest version. When the server's version is newer, an ApkDialog appears, and its listener binds
 * DownloadService and starts the download through that service's binder. Other code can refresh
 * the fragments, report a token error or get the home fragment.
 */
package com.galranex.pay.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galranex.pay.R;
import com.galranex.pay.dialog.ApkDialog;
import com.galranex.pay.fragment.BaseFragment;
import com.galranex.pay.fragment.GoodsFragment;
import com.galranex.pay.fragment.HomeFragment;
import com.galranex.pay.fragment.UserFragment;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.service.MainSerVice;
import com.galranex.pay.text.Login;
import com.galranex.pay.upgrade.DownloadService;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.view.IconFontTextview;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 主界面
 */

public class MyMainActivity extends MyBassActivity implements View.OnClickListener{
    /**
     * The three arrays and fragments share indexes, where 0 is home, 1 is goods and 2 is user;
     * onClick and onClickItem rely on that order.
     */
    private IconFontTextview[] icon = new IconFontTextview[3];
    private IconFontTextview[] textViews = new IconFontTextview[3];
    private LinearLayout[] layouts = new LinearLayout[3];
    private List<BaseFragment> fragments = new ArrayList<>();

    private HomeFragment homeFragment = new HomeFragment();
    private GoodsFragment goodsFragment = new GoodsFragment();
    private UserFragment userFragment = new UserFragment();
    /**
     * Ensures Login.loginError runs at most once for this activity, however many token errors are
     * reported.
     */
    private boolean isTokenError = false;
    private final String APK_URL = "https://api.example/index.php/Uapi/index/index/do/index/ac/version";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_main);

        MainSerVice.setActivity(this);
        // initView must run first because initFragment, onClickItem and initClick all read the
        // arrays and the list that it fills.
        initView();
        initFragment();
        onClickItem(0);
        initClick();

        apkHttp();
    }

    public void initView() {
        icon[0] = findViewById(R.id.icon_home);
        icon[1] = findViewById(R.id.icon_goods);
        icon[2] = findViewById(R.id.icon_user);

        textViews[0] = findViewById(R.id.tv_home);
        textViews[1] = findViewById(R.id.tv_goods);
        textViews[2] = findViewById(R.id.tv_user);

        layouts[0] = findViewById(R.id.ll_home);
        layouts[1] = findViewById(R.id.ll_goods);
        layouts[2] = findViewById(R.id.ll_user);

        // Fake bold is applied to the labels only, not to the icons.
        for (int i = 0; i < textViews.length; i++) {
            TextPaint tp = textViews[i].getPaint();
            tp.setFakeBoldText(true);
        }

        fragments.add(homeFragment);
        fragments.add(goodsFragment);
        fragments.add(userFragment);
    }

    private void initFragment() {
        if (fragments != null){
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                // Every fragment is added once to the same container; after that, tabs only hide
                // and show them.
                beginTransaction.add(R.id.fragment, fragments.get(i));
            }
            beginTransaction.show(homeFragment).commit();
            showFragment(0);
        }
    }

    /**
     * Hides every fragment, each in its own transaction, then shows the one at position; a
     * position outside 0 to 2 throws IndexOutOfBoundsException.
     */
    private void showFragment(int position) {
        for (int i = 0; i < fragments.size(); i++) {
            getFragmentManager().beginTransaction().hide(fragments.get(i)).commit();
        }
        getFragmentManager().beginTransaction().show(fragments.get(position)).commit();
    }

    private void initClick() {
        for (int i = 0; i < layouts.length; i++) {
            layouts[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_home:
                onClickItem(0);
                break;
            case R.id.ll_goods:
                onClickItem(1);
                break;
            case R.id.ll_user:
                onClickItem(2);
                break;
        }
    }

    /**
     * Resets every tab to grey with its plain glyph and unselected state, then marks the chosen
     * tab and shows its fragment.
     */
    private void onClickItem(int position) {
        for (int i = 0; i < layouts.length; i++) {
            textViews[i].setTextColor(Color.parseColor("#6F6F6F"));
            icon[i].setTextColor(Color.parseColor("#6F6F6F"));
            icon[i].setChange(false);
            textViews[i].setChange(false);
        }
        icon[0].setText(R.string.icon_home);
        icon[1].setText(R.string.icon_goods);
        icon[2].setText(R.string.icon_user);

        // Home uses status-bar mode false and the other two tabs use true; for example, position 1
        // gets icon_goods_x and mode true.
        if(position==0){
            NavigationSetUtil.setStatusBarMode(this,false);
            icon[position].setText(R.string.icon_home_x);
        }else if(position==1){
            NavigationSetUtil.setStatusBarMode(this,true);
            icon[position].setText(R.string.icon_goods_x);
        }else if(position==2){
            NavigationSetUtil.setStatusBarMode(this,true);
            icon[position].setText(R.string.icon_user_x);
        }
        Logger.e(" position= "+position);
        icon[position].setChange(true);
        textViews[position].setChange(true);

        showFragment(position);
    }

    public void addrefresh(){
        // Refreshes the fragment at index 1, the GoodsFragment.
        fragments.get(1).Refresh();
    }

    public void homeaddclass(){
        // Refreshes the fragment at index 2, the UserFragment.
        fragments.get(2).Refresh();
    }

    public HomeFragment getHomeFragment(){
        return homeFragment;
    }

    public  void  tokenError(){
        if(!isTokenError){
            isTokenError = true;
            Login.loginError(this);
        }
    }

    //apk升级
    private void apkHttp(){
        HttpClient httpClient = new HttpClient();

        httpClient.post("版本更新", APK_URL, null, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                // A reply of exactly "Error" is skipped before any JSON parsing.
                if(result.equals("Error")) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if(code==10000){
                        JSONObject data = jsonObject.getJSONObject("data");
                        final String version = data.getString("version");
                        // The dot is escaped because split takes a regex, and an unescaped "."
                        // matches any character.
                        String[] service = version.split("\\.");
                        String app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        String[] local = app_version.split("\\.");
                        final String download = data.getString("download");

                        // Only as many parts as the shorter version has are compared, so "1.2"
                        // against a local "1.2.3" compares two parts, finds them equal and shows
                        // no dialog.
                        int length = 0;
                        if(service.length<local.length){
                            length = service.length;
                        }else{
                            length = local.length;
                        }

                        // The first differing part decides. For example, server "1.2.5" against
                        // local "1.2.3" matches at i=0 and i=1, and 5 > 3 at i=2 opens the dialog
                        // with third argument false; server "2.0" against local "1.9.9" opens it
                        // at i=0 with third argument true.
                        for (int i = 0; i < length; i++) {
                            int ser = Integer.valueOf(service[i]);
                            int app = Integer.valueOf(local[i]);
                            if(ser>app){
                                boolean isDownForce = false;
                                if(i==2)isDownForce = true;
                                ApkDialog apkDialog = new ApkDialog(MyMainActivity.this,download,!isDownForce,version);
                                apkDialog.setListener(new ApkDialog.Listener() {
                                    @Override
                                    public void listener() {
                                        down(download);
                                    }
                                });
                                return;
                            }else if(ser<app){
                                // A local part that is higher means the installed version is
                                // newer, so the check stops without a dialog.
                                return;
                            }
                        }
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set when the service connects and then used by the delayed task in down.
     */
    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Holds the result of bindService, so onDestroy unbinds only after a successful bind.
     */
    private boolean bound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            downloadBinder = (DownloadService.DownloadBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Starts the service as well as binding to it, then waits 1000 ms for onServiceConnected to
     * set the binder; if the binder is still null by then, the download is not started.
     */
    private void down(final String URL){
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent); // 启动服务
        bound = bindService(intent, serviceConnection, BIND_AUTO_CREATE); // 绑定服务
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (downloadBinder == null) {
                    return;
                }
                downloadBinder.startDownload(URL);
            }
        },1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unbinds only when bindService returned true; otherwise no unbind happens.
        if (bound) {
            unbindService(serviceConnection); // 取消绑定服务
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2001 makes the goods fragment call newClass, whatever the result code.
        if(requestCode==2001){
            goodsFragment.newClass();
        }
    }

    /**
     * Starts at 0, so the first back press always shows the toast, and a second press within 2000
     * ms finishes the activity.
     */
    private long mExitTime;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
                return true;
        }
        return false;
    }
}
