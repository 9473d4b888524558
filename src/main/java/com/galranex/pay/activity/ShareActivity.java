/*
 * Builds a share screen for the app: onCreate sets up the QQ SDK instance, the views and the click
 * handlers, then posts the user's credentials to fetch a share link. On a success code the link is
 * drawn as an 800x800 QR image and, with a fixed fragment appended, kept in url as the share
 * target. Tapping the WeChat icon registers with the WeChat SDK and sends url as a webpage message
 * to a chat; tapping the QQ icon writes the logo to a file and shares url through the Tencent
 * instance. Both share paths read url, which stays null until the request succeeds.
 */
package com.galranex.pay.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.galranex.pay.R;
import com.galranex.pay.dialog.HttpLoading;
import com.galranex.pay.http.HttpClient;
import com.galranex.pay.http.RequestParameters;
import com.galranex.pay.logger.Logger;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.util.PhotoUtils;
import com.galranex.pay.util.SharedUtils;
import com.galranex.pay.view.IconTextview;
import com.galranex.pay.wxapi.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 描述：APP分享
* */
public class ShareActivity extends MyBassActivity implements View.OnClickListener,IWXAPIEventHandler {
    /**
     * Endpoint that getUrlHttp posts to in order to receive the share link.
     */
    private final String URL = "https://api.example/index.php/Uapi/index/index/do/home/ac/share_link";

    private IconTextview tvBack;
    private TextView tvTitle;
    private ImageView ivPhoto;
    /**
     * Share target used by both the WeChat and QQ paths: the fetched link plus a fixed fragment,
     * null until getUrlHttp gets code 10000.
     */
    private String url;

    private ImageView ivWx;
    private final String APP_ID = "YOUR_WX_APP_ID";


    /**
     * Created anew on each WeChat tap in regToWx; wx() relies on it having been set there.
     */
    private IWXAPI api;

    private ImageView ivQQ;
    /**
     * Created once in onCreate and used by onClickAppShare for the QQ share.
     */
    private Tencent tencent;

    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        savedState = savedInstanceState;

        NavigationSetUtil.setStatusBarMode(this,true);
        setContentView(R.layout.activity_share);
        initView();
        initClick();
        getUrlHttp();
    }

    private void initView(){
        ivPhoto = findViewById(R.id.iv_photo);
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);

        ivWx = findViewById(R.id.iv_wx);
        ivQQ = findViewById(R.id.iv_qq);

        tvTitle.setText("分享APP");
    }

    /**
     * Missing prefs become empty strings. For a staff login the "uid" field carries the stored
     * "eid" and the account's own "uid" moves to "upid"; otherwise "uid" is sent as stored. The
     * token is sent in both cases.
     */
    private RequestParameters uploadData(){
        String uid = SharedUtils.getStringPrefs(ShareActivity.this, "uid", "");
        String token = SharedUtils.getStringPrefs(ShareActivity.this, "token", "");

        RequestParameters requestParameters = new RequestParameters();
        boolean isStaff = Login.isStaff(this);
        if (isStaff) {
            String eid = SharedUtils.getStringPrefs(ShareActivity.this, "eid", "");
            requestParameters.put("uid", eid);
            requestParameters.put("upid",uid);
        }else {
            requestParameters.put("uid",uid);
        }
        requestParameters.put("token",token);
        return requestParameters;
    }

    private void getUrlHttp(){
        final HttpLoading loading = new HttpLoading(this);
        HttpClient httpClient = new HttpClient();
        // The loading dialog is closed first on every response. Only code 10000 fills url and the
        // QR image, 10002 goes to Login.loginError, other codes change nothing, and JSON errors
        // are only printed.
        httpClient.post("获取分享网址", URL, uploadData(), new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(String msg) {
                loading.closeDialog();
                if (msg.equals("Error")){

                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        int code = jsonObject.optInt("code");
                        if (code == 10000){
                            JSONObject data = jsonObject.getJSONObject("data");
                            String link = data.getString("link");
                            // The QR encodes the bare link while url gets the fragment appended,
                            // so the scanned code and the shared link differ by that suffix.
                            url = link + "#weixin.qq.com";
                            Bitmap bitmap = encodeAsBitmap(link);
                            ivPhoto.setImageBitmap(bitmap);
                        }else if (code == 10002){
                            Login.loginError(ShareActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Encodes msg as an 800x800 QR code with a UTF-8 character set hint, then turns the bit matrix
     * into a Bitmap. On WriterException (printed) or IllegalArgumentException (ignored) it returns
     * null, and setImageBitmap then receives null.
     */
    private Bitmap encodeAsBitmap(String msg) {
        Bitmap bitmap = null;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix encode = multiFormatWriter.encode(msg, BarcodeFormat.QR_CODE, 800, 800, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(encode);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {

        }
        return bitmap;
    }

    private void initClick(){
        tvBack.setOnClickListener(this);

        ivWx.setOnClickListener(this);
        ivQQ.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_wx:
                regToWx();
                break;
            case R.id.iv_qq:
                onClickAppShare();
                break;
            default:
                break;
        }
    }

    private void regToWx(){
        // On every tap the API object is created and registered, and the activity's intent is
        // passed through with this activity as the event handler, before wx() sends the request.
        api = WXAPIFactory.createWXAPI(this, APP_ID,true);
        api.registerApp(APP_ID);

        api.handleIntent(getIntent(),this);

        wx();
    }

    private void wx(){
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = "示例钱包";
        wxMediaMessage.description = "";

        // The app logo becomes the message thumbnail, turned into bytes by Util.bmpToByteArray.
        wxMediaMessage.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(),R.mipmap.logo),true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type followed by the current time in milliseconds; for
        // example, "webpage" at 12345 ms gives "webpage12345".
        req.transaction = buildTransaction("webpage");
        req.message = wxMediaMessage;
        // WXSceneSession sends the message to a single chat.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    /**
     * A null type gives only the millisecond count, with no prefix.
     */
    private String buildTransaction(final String type){
        return (type == null)?String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

    }



    /**
     * Listener handed to shareToQQ. Each callback has an empty body, so the completion, error or
     * cancellation of a QQ share causes no visible response here.
     */
    private class BaseUiListener implements IUiListener{

        protected void doComplete(JSONObject jsonObject){

        }

        @Override
        public void onComplete(Object o) {

        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }


    /**
     * The QQ share takes an image location rather than a bitmap, so PhotoUtils.bitmapToFile first
     * writes the logo to a file, and the returned path is logged and passed as imageUrl.
     */
    private void onClickAppShare(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        String image = PhotoUtils.bitmapToFile(this, bitmap);
        Logger.e("  " + image);

        // These keys carry the target link, title, image, summary and app name that the QQ share
        // call reads.
        final Bundle params = new Bundle();
        params.putString("targetUrl", url);
        params.putString("title", "示例钱包");
        params.putString("imageUrl", image);
        params.putString("summary",  "示例钱包");
        params.putString("appName",  "??示例钱包");

        tencent.shareToQQ(this, params, new BaseUiListener());

    }


}
