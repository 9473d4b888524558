/*
 * Collects three text fields and two images for a signing form, uploads each image as soon as it
 * is chosen, then submits everything in one request. Each image button opens PhotoDialog, and the
 * camera or gallery result comes back through onActivityResult. There it is written to a local
 * file and sent by updataImg, whose response stores a server path in contract_yyzz_path or
 * contract_jymd_path. uploadPhoto refuses to submit until all five values are non-empty, and on
 * success opens WaltActivity and closes this screen. openCamera and onActivityResult share
 * imageUri, so a camera result is read from the Uri set by the latest openCamera call.
 */
package com.galranex.pay.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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
import com.galranex.pay.bean.ConTractBean;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.photo.PhotoDialog;
import com.galranex.pay.photo.PhotoUtils;
import com.galranex.pay.service.ContactService;
import com.galranex.pay.util.CommonHelper;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;

import java.io.File;
import java.io.IOException;

import kr.co.namee.permissiongen.PermissionGen;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractActivity extends MyBassActivity implements View.OnClickListener {

    private IconTextview tvBack;
    private TextView tvTitle;
    /**
     * Text view in the top bar that acts as the submit control; its click runs uploadPhoto.
     */
    private TextView tvNext;

    EditText contract_jylm, contacct_yyzzh, contract_yyzzqx;
    ImageView contract_yyzz_btn, contract_jymd_btn;

    /**
     * Server-side path of the yyzz image, taken from the img field of the upload response and
     * submitted as license_img. Empty means no upload has succeeded yet, which uploadPhoto treats
     * as missing; the handler also uses it as the relative part of the display URL.
     */
    String contract_yyzz_path = "";


    /**
     * Same role as contract_yyzz_path, for the jymd image, submitted as store_img.
     */
    String contract_jymd_path = "";



    /**
     * Path of the file openCamera prepared for the next capture.
     */
    private String imagePath;
    /**
     * Uri the camera app writes to; set by openCamera and read back in onActivityResult, so it
     * always refers to the most recent capture request.
     */
    private Uri imageUri;
    /**
     * Local path of the down-sampled camera image built in onActivityResult and passed to
     * updataImg.
     */
    String photo_camera_name;

    /**
     * Distinct request codes let onActivityResult tell which image slot and which source, camera
     * or gallery, a result belongs to.
     */
    private static int YYZZ_CAMERA = 10001;
    private static int YYZZ_CheckPhoto = 10002;
    private static int JYMD_CAMERA = 10003;
    private static int JYMD_CheckPhoto = 10004;

    Bitmap contract_yyzz_bitmap, contract_jymd_bitmap;

    /**
     * Redraws one image slot from its server path: message 0 is the yyzz slot and 1 the jymd slot,
     * the same position values that updataImg and deletePic use. It is constructed without an
     * explicit Looper, so it handles messages on the thread that creates the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    String imgurl_yyzz = contract_yyzz_path;
                    // Drops one leading slash so that joining with the base, which ends in a
                    // slash, gives a single separator; for example "/up/a.jpg" becomes "up/a.jpg"
                    // before the prefix is added.
                    if (imgurl_yyzz.startsWith("/")) {
                        imgurl_yyzz = imgurl_yyzz.substring(1);
                    }
                    imgurl_yyzz = "http://img.payapp.example/" + imgurl_yyzz;
                    ImageLoader.getInstance().displayImage(imgurl_yyzz, contract_yyzz_btn);
                    break;
                case 1:
                    String imgurl_jymd= contract_jymd_path;
                    if (imgurl_jymd.startsWith("/")) {
                        imgurl_jymd = imgurl_jymd.substring(1);
                    }
                    imgurl_jymd = "http://img.payapp.example/" + imgurl_jymd;
                    ImageLoader.getInstance().displayImage(imgurl_jymd, contract_jymd_btn);
                    break;

            }
        }
    };
    /**
     * Request code handed to PermissionGen for the startup permission request.
     */
    private int SUCCESSCODE = 1555;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationSetUtil.setStatusBarMode(ContractActivity.this, true);
        setContentView(R.layout.activity_contract);
        // Installs a fresh ConTractBean on ContactService each time this screen is created,
        // replacing whatever was stored there before.
        ConTractBean bean =  new ConTractBean();
        ContactService.setConTractBean(bean);

        // Views must be bound before initClick attaches listeners to them.
        initView();

        initClick();
    }


    private void initView() {
        tvBack = findViewById(R.id.top_view_back);
        tvTitle = findViewById(R.id.tv_title);
        tvNext = findViewById(R.id.top_view_text);
        contract_jylm = findViewById(R.id.contract_jylm);
        contacct_yyzzh = findViewById(R.id.contacct_yyzzh);
        contract_yyzzqx = findViewById(R.id.contract_yyzzqx);
        contract_yyzz_btn = findViewById(R.id.contract_yyzz_btn);
        contract_jymd_btn = findViewById(R.id.contract_jymd_btn);



        // Fixed screen title, overwriting whatever text the layout gives this view.
        tvTitle.setText("花呗签约");
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        contract_yyzz_btn.setOnClickListener(this);

        contract_jymd_btn.setOnClickListener(this);
        // Runtime permissions exist only from Android M, so older devices skip the request; the
        // grant is asked for up front, before any image button is tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissiongen();
        }
    }


    /**
     * Asks in one batch for camera access and external storage read and write access, tagged with
     * SUCCESSCODE.
     */
    private void permissiongen() {
        PermissionGen.with(this)
                .addRequestCode(SUCCESSCODE)
                .permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();
    }

    void onPermissionSuccess() {


    }

    void onPermissionFail() {
    }

    /**
     * Validates and submits the form. Checks run in a fixed order, the three text fields and then
     * the two uploaded image paths, and the first empty one shows a prompt and stops. The images
     * themselves are not sent here, only the server paths stored by earlier updataImg calls.
     */
    private void uploadPhoto() {
        // uid and token come from shared preferences and fall back to empty strings when absent;
        // they are sent without any check.
        String uid = SharedUtils.getStringPrefs(this, "uid", "");
        String token = SharedUtils.getStringPrefs(this, "token", "");
        String jylm = contract_jylm.getText().toString();
        String yyzzh = contacct_yyzzh.getText().toString();
        String yyqx = contract_yyzzqx.getText().toString();

        if (jylm == null || jylm.equals("")) {
            Toast.makeText(ContractActivity.this, "请先填入经营类目", Toast.LENGTH_SHORT).show();
            return;
        }
        if (yyzzh == null || yyzzh.equals("")) {
            Toast.makeText(ContractActivity.this, "请先填入营业执照号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (yyqx == null || yyqx.equals("")) {
            Toast.makeText(ContractActivity.this, "请先填入营业期限", Toast.LENGTH_SHORT).show();
            return;
        }
        if (contract_yyzz_path == null || contract_yyzz_path.equals("")) {
            Toast.makeText(ContractActivity.this, "请添加营业执照", Toast.LENGTH_SHORT).show();
            return;
        }
        if (contract_jymd_path == null || contract_jymd_path.equals("")) {
            Toast.makeText(ContractActivity.this, "请添加经营门店", Toast.LENGTH_SHORT).show();
            return;
        }

        HttpClient client = new HttpClient();
        RequestParameters parameters = new RequestParameters();
        parameters.put("uid", uid);
        parameters.put("token", token);
        // pid and type carry the same fixed values on every submission.
        parameters.put("pid", "2");
        parameters.put("type", "hb");
        parameters.put("bus_category", jylm);
        parameters.put("license", yyzzh);
        parameters.put("license_et", yyqx);
        parameters.put("license_img", contract_yyzz_path);
        parameters.put("store_img", contract_jymd_path);
        String postUrl = "https://api.payapp.example/index.php/Uapi/index/index/do/Huabei/ac/add";
        client.post(postUrl, parameters, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optString gives an empty string when code is absent, so any reply other than
                    // code 10000 leaves the screen open without a message; unparsable JSON is only
                    // printed.
                    String code = jsonObject.optString("code");
                    if (code.equals("10000")) {
                        // On success the next screen is opened and this one finished, so going
                        // back does not return to the form.
                        Intent intent = new Intent(ContractActivity.this, WaltActivity.class);
                        startActivity(intent);
                        finish();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Lets the user choose the source of the yyzz image through PhotoDialog: choice 0 takes a
     * photo and any other value picks from the gallery. Both paths require CAMERA permission. When
     * it is missing, the permission is requested with code 3100 and nothing else happens, so the
     * user must tap again after granting it.
     */
    void gotoYyzz() {
        PhotoDialog pop = new PhotoDialog(ContractActivity.this);
        pop.setOnclick(new PhotoDialog.OnclickLinstener() {
            @Override
            public void Onclick(int i) {
                if (i == 0) {
                    if (ContextCompat.checkSelfPermission(ContractActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        openCamera(YYZZ_CAMERA);
                    } else {
                        ActivityCompat.requestPermissions(ContractActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 3100);
                    }


                } else {

                    if (ContextCompat.checkSelfPermission(ContractActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        PhotoUtils photoUtils = new PhotoUtils(ContractActivity.this);
                        photoUtils.CheckPhoto(ContractActivity.this, YYZZ_CheckPhoto);

                    } else {
                        ActivityCompat.requestPermissions(ContractActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 3100);
                    }

                }
            }
        });
    }

    /**
     * Prepares a capture target and launches the camera app with the given request code. The
     * target is a new file in the public DCIM directory, named from System.currentTimeMillis()
     * plus ".jpg", and its path is kept in imagePath.
     */
    public void openCamera(int cameraCode) {

        File outputImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
        imagePath = outputImage.getPath();
        //实例化intent，指向摄像头
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, the method returns without any message.
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    // Any existing file with that name is replaced by an empty one; a failure to
                    // create it is only printed, and the launch still goes ahead.
                    if (outputImage.exists()) {
                        outputImage.delete();
                    }
                    outputImage.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(ContractActivity.this,
                            getPackageName() + ".fileprovider", outputImage);
                } else {
                    imageUri = Uri.fromFile(outputImage);
                }
                // The Uri given to the camera comes from inserting a MediaStore image row whose
                // DATA column points at the prepared file. It replaces the Uri computed just
                // above, and it is what onActivityResult reads back.
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, outputImage.getAbsolutePath());
                imageUri = getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Grants the receiving camera app read access to the output Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, cameraCode);
            } else {
                Toast.makeText(this, "存储卡不可用，请从相册选取", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as gotoYyzz for the jymd image, using JYMD_CAMERA and JYMD_CheckPhoto so that
     * results land in slot 1.
     */
    void gotoJYMD() {
        PhotoDialog pop = new PhotoDialog(ContractActivity.this);
        pop.setOnclick(new PhotoDialog.OnclickLinstener() {
            @Override
            public void Onclick(int i) {
                if (i == 0) {
                    if (ContextCompat.checkSelfPermission(ContractActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        openCamera(JYMD_CAMERA);
                    } else {
                        ActivityCompat.requestPermissions(ContractActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 3100);
                    }


                } else {

                    if (ContextCompat.checkSelfPermission(ContractActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        PhotoUtils photoUtils = new PhotoUtils(ContractActivity.this);
                        photoUtils.CheckPhoto(ContractActivity.this, JYMD_CheckPhoto);
                    } else {
                        ActivityCompat.requestPermissions(ContractActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 3100);
                    }

                }
            }
        });
    }

    /**
     * Uploads the local file at path, with uid and token, through OkGo, and shows a progress
     * indicator until a reply or an error arrives. position picks the slot: 0 stores the server's
     * img value in contract_yyzz_path and 1 stores it in contract_jymd_path.
     */
    private void updataImg(final int position, final String path) {
        String postUrl = "https://api.payapp.example/index.php/Uapi/index/index/do/Huabei/ac/upload";
        String uid = SharedUtils.getStringPrefs(ContractActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(ContractActivity.this, "token", "");
        RequestParameters parameters = new RequestParameters();
        parameters.put("uid", uid);
        parameters.put("token", token);

        File file = new File(path);
        CommonHelper.showProgress(ContractActivity.this, "");
        // Tagging the request with the activity lets OkGo cancel requests by this tag.
        OkGo.<String>post(postUrl)
                .tag(this)
                .params("uid", uid)
                .params("token", token)
                .params("file", file)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        CommonHelper.closeProgress();
                        Logger.e(" 花呗签约图片上传返回值  " + response.body());
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // getString throws when code is missing; that lands in the catch and
                            // leaves the slot unchanged.
                            String code = jsonObject.getString("code");
                            if (code.equals("10000")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                data.optString("url");
                                String imgurl = data.optString("img");

                                if (position == 0) {
                                    if (contract_yyzz_path.equals("")) {
                                        contract_yyzz_path = imgurl;
                                    } else {
                                        contract_yyzz_path = imgurl;
                                    }
                                    // The thumbnail is decoded from the local file at a 256 by 256
                                    // target, so it shows without fetching the uploaded image from
                                    // the server.
                                    contract_yyzz_btn.setImageBitmap(com.galranex.pay.util.PhotoUtils.getFitSampleBitmap(path, 256, 256));
                                } else if (position == 1) {
                                    if (contract_jymd_path.equals("")) {
                                        contract_jymd_path = imgurl;
                                    } else {
                                        contract_jymd_path = imgurl;
                                    }
                                    contract_jymd_btn.setImageBitmap(com.galranex.pay.util.PhotoUtils.getFitSampleBitmap(path, 256, 256));
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        CommonHelper.closeProgress();
                    }
                });
    }

    /**
     * Asks the server to delete imgpath, and on code 10000 posts message position to the handler,
     * which reloads that slot from its stored server path. position must be 0 or 1 to match a
     * handler case.
     */
    private void deletePic(String imgpath, final int position) {
        String postUrl = "https://api.payapp.example/index.php/Uapi/index/index/do/Huabei/ac/delFile";
        String uid = SharedUtils.getStringPrefs(ContractActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(ContractActivity.this, "token", "");
        RequestParameters parameters = new RequestParameters();
        parameters.put("uid", uid);
        parameters.put("token", token);
        parameters.put("file", imgpath);
        HttpClient client = new HttpClient();
        client.post(postUrl, parameters, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.optString("code");
                    if (code.equals("10000")) {
                        handler.sendEmptyMessage(position);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Routes a camera or gallery result to its slot by request code. A cancelled result of any
     * kind only shows a prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(ContractActivity.this, "取消选择！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The camera branch reads the photo through imageUri rather than from data, because
            // the capture was written to the EXTRA_OUTPUT target.
            if (requestCode == YYZZ_CAMERA) {
                Bitmap photoBmp = null;
                //是否选择，没选择就不会继续
                if (imageUri != null) {
                    try {
                        //这里就是根据路径获取图片了
                        photoBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // Writes the full-size photo to a file, decodes that file down-sampled toward 256
                // by 256, then writes the smaller bitmap to a new file, and that new file is the
                // one uploaded.
                photo_camera_name = com.galranex.pay.util.PhotoUtils.bitmapToFile(ContractActivity.this, photoBmp);
                photoBmp = com.galranex.pay.util.PhotoUtils.getFitSampleBitmap(photo_camera_name, 256, 256);
                photo_camera_name = com.galranex.pay.util.PhotoUtils.bitmapToFile(ContractActivity.this, photoBmp);
                updataImg(0, photo_camera_name);

            } else if (requestCode == YYZZ_CheckPhoto) {
                Uri originalUri = data.getData();   //获得图片的uri
                Bitmap photoBmp = null;
                try {
                    //这里就是根据路径获取图片了
                    photoBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Gallery images are written to a file at full size, without the down-sampling
                // that the camera branch applies.
                String path = com.galranex.pay.util.PhotoUtils.bitmapToFile(ContractActivity.this, photoBmp);
                updataImg(0, path);
            } else if (requestCode == JYMD_CAMERA) {
                Bitmap photoBmp = null;
                //是否选择，没选择就不会继续
                if (imageUri != null) {
                    try {
                        //这里就是根据路径获取图片了
                        photoBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


                // Same shrink-and-rewrite sequence as the yyzz camera branch, uploaded to slot 1.
                photo_camera_name = com.galranex.pay.util.PhotoUtils.bitmapToFile(ContractActivity.this, photoBmp);
                photoBmp = com.galranex.pay.util.PhotoUtils.getFitSampleBitmap(photo_camera_name, 256, 256);
                photo_camera_name = com.galranex.pay.util.PhotoUtils.bitmapToFile(ContractActivity.this, photoBmp);
                updataImg(1, photo_camera_name);

            } else if (requestCode == JYMD_CheckPhoto) {
                Uri originalUri = data.getData();   //获得图片的uri
                Bitmap photoBmp = null;
                try {
                    //这里就是根据路径获取图片了
                    photoBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Gallery image for slot 1, uploaded at full size like the yyzz gallery branch.
                String path = com.galranex.pay.util.PhotoUtils.bitmapToFile(ContractActivity.this, photoBmp);
                updataImg(1, path);
            }

        }


    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: back closes the screen, the top-bar text submits, and each image
        // view opens its source chooser.
        switch (v.getId()) {
            case R.id.top_view_back:
                finish();
                break;
            case R.id.top_view_text:

                uploadPhoto();
                break;
            case R.id.contract_yyzz_btn:
                gotoYyzz();
                break;

            case R.id.contract_jymd_btn:
                gotoJYMD();
                break;

        }
    }
}
