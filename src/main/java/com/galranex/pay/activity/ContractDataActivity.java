/*
 * Collects merchant, brand and service-provider details plus a merchant logo, then submits them as
 * an invoice signing request. Tapping the logo opens a dialog that starts the camera or the
 * gallery, each with its own request code. onActivityResult turns the result into a local file
 * path and hands it to updataImg, which uploads it and stores the returned server path in
 * shlogo_imgStr. The handler's message 0 then shows that path in the logo view. The next button
 * runs updata, which needs every text field and the uploaded logo before it posts, and opens
 * WaltActivity when the server returns code "10000".
 */
package com.galranex.pay.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galranex.pay.R;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.NetUtil;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.photo.FileUtils;
import com.galranex.pay.photo.ImageTools;
import com.galranex.pay.photo.PhotoDialog;
import com.galranex.pay.photo.PhotoUtils;
import com.galranex.pay.util.CommonHelper;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.io.File;

import kr.co.namee.permissiongen.PermissionGen;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractDataActivity extends MyBassActivity implements View.OnClickListener {
    private IconTextview tvBack;
    private TextView tvTitle;
    private TextView tvNext;
    private EditText shsh_Tv;           // 商户税号
    private EditText shyx_Tv;           // 商户邮箱
    private EditText shdh_Tv;           // 商户电话
    private EditText shjc_Tv;           // 商户简称
    private EditText shqc_Tv;           // 商户全称
    private EditText ppjc_Tv;           // 品牌简称
    private EditText ppqc_Tv;           // 品牌全称
    private EditText fwsjc_Tv;          // 服务商简称
    private ImageView shlogo_img;       // 商户Logo
    /**
     * Server-relative path of the uploaded logo, or "" while none has been uploaded. updata
     * refuses to submit while it is empty, and the handler adds the image host to it before
     * display.
     */
    String shlogo_imgStr = "";

    /**
     * 暂存你拍照的文件地址
     */
    String photo_camera_name;
    /**
     * The two request codes let onActivityResult tell a camera capture from a gallery pick, so
     * they must stay distinct.
     */
    private static int YYZZ_CAMERA = 10001;
    private static int YYZZ_CheckPhoto = 10002;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_data);
        initView();
        initClick();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvNext = findViewById(R.id.tv_next);
        shsh_Tv = findViewById(R.id.shsh_Tv);
        shyx_Tv = findViewById(R.id.shyx_Tv);
        shdh_Tv = findViewById(R.id.shdh_Tv);
        shjc_Tv = findViewById(R.id.shjc_Tv);
        shqc_Tv = findViewById(R.id.shqc_Tv);
        ppjc_Tv = findViewById(R.id.ppjc_Tv);
        ppqc_Tv = findViewById(R.id.ppqc_Tv);
        fwsjc_Tv = findViewById(R.id.fwsjc_Tv);
        shlogo_img = findViewById(R.id.shlogo_img);

        tvTitle.setText("发票签约");

        // Runtime permissions exist only from API 23, so older devices skip the request. Camera
        // and storage access are needed to take, read and save the logo photo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 权限申请
            permissiongen();
        }
    }

    /**
     * Request code passed to PermissionGen to identify this permission request.
     */
    private int SUCCESSCODE = 1555;

    /**
     * 获取权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void permissiongen() {
        PermissionGen.with(this)
                .addRequestCode(SUCCESSCODE)
                .permissions(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        shlogo_img.setOnClickListener(this);
    }

    /**
     * Replaces null or "" with "", so setText is never passed null.
     */
    private void setTVtext(String tvstring, EditText editText) {
        if (tvstring == null || tvstring.equals("")) {
            tvstring = "";
        }
        editText.setText(tvstring);
    }

    /**
     * Fields are checked in a fixed order and the first empty one shows its toast and returns, so
     * each tap reports at most one missing field. The logo check comes last and passes only after
     * updataImg has stored a server path.
     */
    private void updata() {
        if (fwsjc_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写服务商简称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ppqc_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写品牌全称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ppjc_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写品牌简称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (shqc_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写商户全称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (shjc_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写商户简称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (shdh_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写商户电话", Toast.LENGTH_SHORT).show();
            return;
        }
        if (shyx_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写商户邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        if (shsh_Tv.getText().toString().equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填写商户税号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (shlogo_imgStr.equals("")) {
            Toast.makeText(ContractDataActivity.this, "请填加商户Logo", Toast.LENGTH_SHORT).show();
            return;
        }

        // uid and token come from shared preferences and default to "" when absent; "type" is
        // always "icv".
        RequestParameters parameters = new RequestParameters();
        parameters.put("uid", SharedUtils.getStringPrefs(this, "uid", ""));
        parameters.put("token", SharedUtils.getStringPrefs(this, "token", ""));
        parameters.put("type", "icv");
        parameters.put("isv_short_name", fwsjc_Tv.getText().toString());
        parameters.put("brand_full_name", ppqc_Tv.getText().toString());
        parameters.put("brand_short_name", ppjc_Tv.getText().toString());
        parameters.put("full_name", shqc_Tv.getText().toString());
        parameters.put("short_name", shjc_Tv.getText().toString());
        parameters.put("phone", shdh_Tv.getText().toString());
        parameters.put("email", shyx_Tv.getText().toString());
        parameters.put("tax_no", shsh_Tv.getText().toString());
        parameters.put("logo", shlogo_imgStr);
        HttpClient client = new HttpClient();
        client.post(NetUtil.URL_ROOT + NetUtil.HUABEIADD, parameters, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only code "10000" counts as success and leaves this screen. Any other code,
                    // or a body that is not JSON, leaves the user on this form with no message.
                    if (jsonObject.optString("code").equals("10000")) {
                        startActivity(new Intent(ContractDataActivity.this, WaltActivity.class));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 图片上传
     */
    private void updataImg(String filepath) {
        // The request also carries uid and token, but the upload is sent through OkGo with its own
        // params, not through requestParameters.
        String postUrl = "https://api.example/index.php/Uapi/index/index/do/Huabei/ac/upload";
        String uid = SharedUtils.getStringPrefs(ContractDataActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(ContractDataActivity.this, "token", "");

        RequestParameters requestParameters = new RequestParameters();
        requestParameters.put("uid", uid);
        requestParameters.put("token", token);
        // The progress dialog is shown before compression so that it also covers that work. Both
        // onSuccess and onError close it.
        CommonHelper.showProgress(this, "");
        // Compression runs on the same path that the File below points to, so it must finish
        // before the upload is built.
        ImageTools.ComPressImage(filepath);
        File file = new File(filepath);

        // Tagging with the activity lets OkGo cancel this request by tag. The file param makes the
        // request a multipart upload.
        OkGo.<String>post(postUrl)
                .tag(this)
                .params("uid", uid)
                .params("token", token)
                .params("file", file)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        CommonHelper.closeProgress();
                        try {
                            JSONObject rootobj = new JSONObject(response.body());
                            // getString throws JSONException when "code" is missing, and that
                            // lands in the catch block with the progress dialog already closed.
                            String code = rootobj.getString("code");
                            if (code.equals("10000")) {
                                JSONObject dataobj = rootobj.optJSONObject("data");
                                String imgurl = dataobj.optString("img");
                                // When a logo already exists, the old server file is deleted
                                // before the field is overwritten, so deletePic receives the
                                // previous path, not the new one. Both branches post message 0 so
                                // the view shows the new logo.
                                if (shlogo_imgStr.equals("")) {
                                    shlogo_imgStr = imgurl;
                                    handler.sendEmptyMessage(0);
                                } else {
                                    deletePic(shlogo_imgStr);
                                    shlogo_imgStr = imgurl;
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // The progress dialog is closed here as well, so a failed upload does not
                        // leave it on screen.
                        CommonHelper.closeProgress();
                    }
                });
    }

    /**
     * 删除图片
     */
    private void deletePic(final String imgpath) {
        // Asks the server to delete an uploaded file by its server path. On code "10000" it posts
        // message 0 again, which redraws whatever shlogo_imgStr holds by then, normally the new
        // logo.
        String postUrl = "https://api.example/index.php/Uapi/index/index/do/Huabei/ac/delFile";
        String uid = SharedUtils.getStringPrefs(ContractDataActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(ContractDataActivity.this, "token", "");

        RequestParameters requestParameters = new RequestParameters();
        requestParameters.put("uid", uid);
        requestParameters.put("token", token);
        requestParameters.put("file", imgpath);

        HttpClient httpClient = new HttpClient();
        httpClient.post(postUrl, requestParameters, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject rootobj = new JSONObject(response);
                    String code = rootobj.optString("code");
                    if (code.equals("10000")) {
                        handler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result shows the same toast for both request codes, and nothing is uploaded.
        if (resultCode == RESULT_CANCELED) {

            Toast.makeText(ContractDataActivity.this, "取消选择！", Toast.LENGTH_SHORT).show();
        } else {
            if (requestCode == YYZZ_CAMERA) {
                PhotoUtils photoUtils = new PhotoUtils(ContractDataActivity.this);
                // The photo is announced to the media store and then uploaded from
                // photo_camera_name. gotoLogo must have set that path before the camera was
                // started.
                photoUtils.toPhotoBroadcast(ContractDataActivity.this, photo_camera_name);
                updataImg(photo_camera_name);
            } else if (requestCode == YYZZ_CheckPhoto) {
                Uri originalUri = data.getData();
                String imgPath = "";
                // Build.VERSION.SDK is a numeric string. Above KitKat (API 19) the content URI is
                // queried for its "_data" column. If the cursor is null or the column is missing,
                // imgPath stays "" and updataImg still receives that empty path.
                if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT) {
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(originalUri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getColumnIndex("_data") >= 0) {
                            imgPath = cursor.getString(cursor.getColumnIndex("_data"));
                        }
                        // The cursor is closed whether or not a path was read.
                        cursor.close();
                    }

                } else {
                    // At API 19 and below, ImageTools resolves the URI to a file path instead.
                    imgPath = ImageTools.getImagePath(this, originalUri);
                }
                updataImg(imgPath);

            }
        }

    }

    /**
     * Position 0 of the dialog means camera; any other position opens the gallery.
     */
    void gotoLogo() {// 选择图片
        PhotoDialog photoDialog = new PhotoDialog(ContractDataActivity.this);
        photoDialog.setOnclick(new PhotoDialog.OnclickLinstener() {
            @Override
            public void Onclick(int position) {
                if (position == 0) {//去看相机
                    // The millisecond timestamp gives each capture a new file name under the
                    // Pay/PHOTO folder of the SD card path. The name is stored in the field so
                    // onActivityResult can find the file.
                    photo_camera_name = FileUtils.getSDCardPath() + "Pay/PHOTO/" + System.currentTimeMillis() + ".jpg";
                    PhotoUtils photoUtils = new PhotoUtils(ContractDataActivity.this);
                    photoUtils.photograph(ContractDataActivity.this, photo_camera_name, YYZZ_CAMERA);
                } else {//图库
                    PhotoUtils photoUtils = new PhotoUtils(ContractDataActivity.this);
                    photoUtils.CheckPhoto(ContractDataActivity.this, YYZZ_CheckPhoto);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;

            case R.id.tv_next:              // 下一步
                updata();
                break;

            case R.id.shlogo_img:           // 店铺logo
                gotoLogo();
                break;

            default:
                break;
        }
    }

    /**
     * The handler is created during activity construction on the main thread, so it runs on the
     * main looper and may touch views. It handles only message 0.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    String imgurl_yyzz = shlogo_imgStr;
                    // Only one leading slash is removed before the host prefix is added. For
                    // example, "/logo/a.png" becomes "logo/a.png", which is appended after the
                    // host's trailing slash, so the URL never gets a doubled slash.
                    if (imgurl_yyzz.startsWith("/")) {
                        imgurl_yyzz = imgurl_yyzz.substring(1);
                    }
                    imgurl_yyzz = "http://images.example/" + imgurl_yyzz;
                    // ImageLoader loads the image from the network asynchronously into the logo
                    // view.
                    ImageLoader.getInstance().displayImage(imgurl_yyzz, shlogo_img);
                    break;
            }
        }
    };
}
