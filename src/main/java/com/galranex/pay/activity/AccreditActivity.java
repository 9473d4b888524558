/*
 * Authorisation screen that builds a QR code from the stored "alipay" value joined to "&uid=" and
 * the user id. The user can save that code to the gallery or ask the server for the authorisation
 * status. Storage permissions are requested on Android 6.0 and later before the view is built.
 * When the server replies with code 10000 and a non-empty app_auth_token, a login flag is stored
 * and the main screen opens, and code 10002 is handed to Login.loginError. The back key closes the
 * screen only when pressed twice within two seconds.
 */
package com.galranex.pay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.galranex.pay.R;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import kr.co.namee.permissiongen.PermissionGen;

import org.json.JSONException;
import org.json.JSONObject;

public class AccreditActivity extends MyBassActivity implements View.OnClickListener {
    private IconTextview tvBack;//返回
    private TextView tvTitle;//标题
    private TextView tvKeep;//保存
    private TextView tvNext;//下一步
    private ImageView ivCode;//二维码
    private Bitmap bitmap;
    /**
     * Time of the last back press that showed the hint; it starts at 0, so the first press always
     * shows the hint.
     */
    private long mExitTime;
    /**
     * Endpoint that seeHttp posts the uid and token to.
     */
    private final String SEE_URL = "https://pay-api.example/index.php/Uapi/index/index/do/user/ac/_serch";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_accredit);
        // The permission request is asynchronous, so initView runs without waiting for the user's
        // answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissiongen();
        }
        initView();
        initClick();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvKeep = findViewById(R.id.tv_keep);
        tvNext = findViewById(R.id.tv_next);
        ivCode = findViewById(R.id.iv_code);

        tvTitle.setText("授权");
        String alipay = SharedUtils.getStringPrefs(AccreditActivity.this, "alipay", "");
        String uid = SharedUtils.getStringPrefs(AccreditActivity.this, "uid", "");
        // keepPhoto later writes this same bitmap field to disk.
        bitmap = encodeAsBitmap(alipay + "&uid=" + uid);
        ivCode.setImageBitmap(bitmap);
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvKeep.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back://返回
                finish();
                break;
            case R.id.tv_next://下一步查询
                seeHttp();
                break;
            case R.id.tv_keep://保存二维码
                keepPhoto();
                break;
            default:
                break;
        }
    }


    /**
     * Encodes str as a 400x400 QR BitMatrix and renders it to a Bitmap. A WriterException is
     * logged and yields null, and an IllegalArgumentException returns null directly.
     */
    private Bitmap encodeAsBitmap(String str) {
        Bitmap bitmap = null;
        BitMatrix result = null;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable hints = new Hashtable();
            // ZXing's QR encoder defaults to ISO-8859-1, so this hint is needed for characters
            // outside that set.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            result = multiFormatWriter.encode(str, BarcodeFormat.QR_CODE, 400, 400, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(result);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException iae) {
            return null;
        }
        return bitmap;
    }


    /**
     * Writes the current QR bitmap as a quality-100 JPEG into DCIM on external storage. The name
     * is "A", then a 14-digit yyyyMMddHHmmss stamp, then ".jpg".
     */
    private void keepPhoto() {
        // getSDCardPath ends with a separator, so appending "DCIM" gives the DCIM folder at the
        // storage root.
        String dir = getSDCardPath() + "DCIM";
        File file = new File(dir);
        if (!file.exists()) { //判断文件夹是否存在
            // The result of mkdirs is ignored; if the folder still cannot be used, the
            // FileOutputStream below fails and the method returns early.
            file.mkdirs();
        }
        // The stamp has one-second resolution, so two saves within the same second get the same
        // name and the second overwrites the first.
        CharSequence timeString = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA));//获取系统时间
        String filename = timeString + ".jpg";
        String picPath = dir + "/A" + filename;
        File outImage = new File(picPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Quality 100 is JPEG's maximum, and compress writes the whole image to out before
        // returning.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            // A failed close is only logged; the scanner broadcast and the toast still follow.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.e("  " + picPath);
        // Asks the media scanner to index the new file so that it shows up in the album the toast
        // points to.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outImage.getPath()))));
        // The toast tells the user to open Alipay after saving, choose scan and then album, and
        // pick the QR code to authorise.
        Toast.makeText(AccreditActivity.this, "保存后，打开\n支付宝 -> 扫一扫 -> 相册\n选中二维码即可扫码授权", Toast.LENGTH_LONG).show();
    }
    /**
     * 获得SD卡根目录路径
     */
    public static String getSDCardPath() {
        // The trailing separator lets callers append a folder name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    //权限管理
    private void permissiongen() {
        PermissionGen.with(this)
                .addRequestCode(1001)
                .permissions(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                )
                .request();
    }

    //上传数据
    private RequestParameters uploadData() {
        // Preferences that are absent are sent as empty strings.
        String uid = SharedUtils.getStringPrefs(AccreditActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(AccreditActivity.this, "token", "");
        RequestParameters params = new RequestParameters();
        params.put("uid", uid);
        params.put("token", token);
        return params;
    }

    private void seeHttp() {
        HttpClient httpClient = new HttpClient();
        httpClient.post("授权查询", SEE_URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                // A response equal to "Error" is dropped without any message, and malformed JSON
                // is only logged.
                if (!response.equals("Error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optInt returns 0 when "code" is missing, which matches neither branch,
                        // so nothing happens.
                        int code = jsonObject.optInt("code");
                        if (code == 10000) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // getString throws JSONException if the key is absent, and that is
                            // caught below and only logged.
                            String app_auth_token = data.getString("app_auth_token");
                            if (app_auth_token!=null&&app_auth_token.length()>0){
                                Toast.makeText(AccreditActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                                // The flag is stored before MyMainActivity starts; this activity
                                // is not finished, so it stays on the back stack.
                                SharedUtils.setStringPrefs(AccreditActivity.this, "login", "login");
                                Intent intent = new Intent(AccreditActivity.this, MyMainActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(AccreditActivity.this, "请用支付宝扫码授权", Toast.LENGTH_SHORT).show();
                            }
                        } else if (code == 10002) {
                            Login.loginError(AccreditActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 判断时间间隔
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(AccreditActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
                // Returning true consumes the back key, so the default handling never closes the
                // screen on the first press; other keys return false and keep their normal
                // behaviour.
                return true;
        }
        return false;
    }
}
