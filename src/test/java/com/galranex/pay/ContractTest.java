/*
 * Drives the merchant's contract, invoice, share, about and web screens against the backend seeded
 * by AppTest, then reads back what the backend stored. Most tests store loggedInOwner's session,
 * open MyMainActivity, wait for the user tab's status text and follow each started screen with
 * next. Helpers fill fields, feed photos through the photo dialog's gallery or camera choice, and
 * read the stored application over Uapi. Photos are real JPEG files written through the content
 * resolver, so uploads carry actual bytes and the image host can be asked whether the uploaded
 * path exists.
 */
package com.galranex.pay;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.content.FileProvider;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.galranex.pay.activity.AboutActivity;
import com.galranex.pay.activity.BillDetailActivity;
import com.galranex.pay.activity.ContractActivity;
import com.galranex.pay.activity.ContractDataActivity;
import com.galranex.pay.activity.GetBillActivity;
import com.galranex.pay.activity.GiveBillActivity;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.RecordActivity;
import com.galranex.pay.activity.ScanActivity;
import com.galranex.pay.activity.ShareActivity;
import com.galranex.pay.activity.WaltActivity;
import com.galranex.pay.activity.WebActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ContractTest extends AppTest {
    /**
     * Base of the image host; a stored image path is appended to it to check that the upload
     * arrived.
     */
    private static final String IMG = "http://img.example/";

    @Test
    public void huabeiContractUploadsPhotosAndGoesUnderReview() throws Exception {
        // fromUserTab also grants the permissions the screen asks for, so the photo picks below go
        // straight to the photo dialog.
        Activity contract = fromUserTab(R.id.ll_huaBei, R.id.tv_huaBei, ContractActivity.class);
        assertEquals("花呗签约", text(contract, R.id.tv_title));
        albumPhoto(contract, R.id.contract_yyzz_btn);
        albumPhoto(contract, R.id.contract_jymd_btn);
        // Fills the three text fields with v0, v1, v2 in HUABEI_FIELDS order so each stored value
        // can be matched to its field.
        for (int i = 0; i < 3; i++) type(contract, HUABEI_FIELDS[i], "v" + i);
        submit(contract, R.id.top_view_text, R.id.tv_huaBei);

        JsonObject a = application(0);
        // Product type hb comes first, then the three fields in form order; joining with spaces
        // checks all four in one assertion.
        assertEquals("hb v0 v1 v2", String.join(" ", s(a, "type"), s(a, "bus_category"), s(a, "license"), s(a, "license_et")));
        // A 200 from the image host shows the license photo is stored under the path the
        // application records.
        assertEquals(200, open(IMG + s(a, "license_img")).code);
        assertEquals(200, open(IMG + s(a, "store_img")).code);
    }

    @Test
    public void invoiceContractReplacesLogoAndGoesUnderReview() throws Exception {
        Activity contract = fromUserTab(R.id.ll_bill, R.id.tv_bill, ContractDataActivity.class);
        assertEquals("发票签约", text(contract, R.id.tv_title));
        // a gallery item that has no file path behind it (no _data column)
        contract.findViewById(R.id.shlogo_img).performClick();
        // This first gallery result is a FileProvider uri of a file that was never created;
        // answered then waits until the latest dialog is closed before the next pick.
        Intent pick = choose(contract, R.id.tv_album);
        File none = new File(contract.getCacheDir(), "none.jpg");
        Uri noPath = FileProvider.getUriForFile(contract, contract.getPackageName() + ".fileprovider", none);
        shadowOf(contract).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(noPath));
        answered();
        contract.findViewById(R.id.shlogo_img).performClick();
        // The camera choice supplies an EXTRA_OUTPUT uri; the JPEG is written there here and
        // RESULT_OK comes back with no data intent.
        Intent shot = choose(contract, R.id.tv_camera);
        write(contract, shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(contract).receiveResult(shot, Activity.RESULT_OK, null);
        shown(contract, R.id.shlogo_img);
        // A third pick replaces the logo again, so the application below must hold only the latest
        // upload.
        albumPhoto(contract, R.id.shlogo_img);
        assertEquals(404, open(IMG + "uploads/306.jpg").code);

        // Eight fields get v0 to v7 in INVOICE_FIELDS order, which the assertion below maps to
        // isv_short_name through tax_no.
        for (int i = 0; i < 8; i++) type(contract, INVOICE_FIELDS[i], "v" + i);
        submit(contract, R.id.tv_next, R.id.tv_bill);

        JsonObject a = application(1);
        assertEquals("icv v0 v1 v2 v3 v4 v5 v6 v7", String.join(" ", s(a, "type"), s(a, "isv_short_name"), s(a, "brand_full_name"),
                s(a, "brand_short_name"), s(a, "full_name"), s(a, "short_name"), s(a, "phone"), s(a, "email"), s(a, "tax_no")));
        // Only the final logo is checked: the image host must serve the path the application
        // stores.
        assertEquals(200, open(IMG + s(a, "logo")).code);
    }

    @Test
    public void huabeiFormIsCheckedInOrderAndNothingIsSentUntilComplete() throws Exception {
        Activity contract = fromUserTab(R.id.ll_huaBei, R.id.tv_huaBei, ContractActivity.class);
        // Toasts in the order the screen validates: each click stops at the first still-empty
        // field, which is then filled, so the fourth click reaches the missing license photo.
        String[] toasts = {"请先填入经营类目", "请先填入营业执照号", "请先填入营业期限", "请添加营业执照"};
        for (int i = 0; i < 4; i++) {
            contract.findViewById(R.id.top_view_text).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The fourth round fills nothing, since all three text fields already hold "x".
            if (i < 3) type(contract, HUABEI_FIELDS[i], "x");
        }
        albumPhoto(contract, R.id.contract_yyzz_btn);
        contract.findViewById(R.id.top_view_text).performClick();
        // With the license photo set, the store photo is the only check left.
        assertEquals("请添加经营门店", ShadowToast.getTextOfLatestToast());
        // A null application shows that none of the rejected clicks reached the backend.
        assertNull(application(0));
    }

    @Test
    public void invoiceFormIsCheckedInOrderAndNothingIsSentUntilComplete() throws Exception {
        Activity contract = fromUserTab(R.id.ll_bill, R.id.tv_bill, ContractDataActivity.class);
        String[] names = {"服务商简称", "品牌全称", "品牌简称", "商户全称", "商户简称", "商户电话", "商户邮箱", "商户税号"};
        // Each round clicks 下一步, expects the toast naming the first empty field, then fills it;
        // after eight rounds only the logo is missing.
        for (int i = 0; i < 8; i++) {
            contract.findViewById(R.id.tv_next).performClick();
            assertEquals("请填写" + names[i], ShadowToast.getTextOfLatestToast());
            type(contract, INVOICE_FIELDS[i], "x");
        }
        contract.findViewById(R.id.tv_next).performClick();
        assertEquals("请填加商户Logo", ShadowToast.getTextOfLatestToast());
        assertNull(application(1));
    }

    @Test
    public void waitingScreenClosesWhenOpenedFromUserTabAndOtherwiseGoesHome() throws Exception {
        // main(0, 0) gives the hb product is_auth 0, which the user tab shows as 审核中 and which
        // opens the waiting screen.
        MyMainActivity main = main(0, 0);
        userTab(main, R.id.tv_huaBei, "审核中");
        main.findViewById(R.id.ll_huaBei).performClick();
        WaltActivity walt = next(main, WaltActivity.class);
        // Opened from the user tab, the home button only finishes the waiting screen; nothing new
        // starts and the main screen stays alive.
        walt.findViewById(R.id.tv_home).performClick();
        assertTrue(walt.isFinishing());
        assertNull(shadowOf(walt).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // Built without the user tab's launch, as after a submission, its home button finishes
        // both screens and starts a fresh MyMainActivity.
        WaltActivity submitted = Robolectric.buildActivity(WaltActivity.class).setup().get();
        submitted.findViewById(R.id.tv_home).performClick();
        assertTrue(main.isFinishing() && submitted.isFinishing());
        next(submitted, MyMainActivity.class);
    }

    @Test
    public void invoiceHomeOpensScanIssueAndRecordScreens() throws Exception {
        // is_auth 1 on the icv product shows 已签约, so the row opens the invoice home instead of the
        // contract form.
        MyMainActivity main = main(1, 1);
        userTab(main, R.id.tv_bill, "已签约");
        main.findViewById(R.id.ll_bill).performClick();
        GetBillActivity bill = next(main, GetBillActivity.class);
        assertEquals("开具发票", text(bill, R.id.tv_title));
        bill.findViewById(R.id.ll_scan).performClick();
        // next consumes the started ScanActivity intent; later clicks still go to the invoice
        // home.
        next(bill, ScanActivity.class);

        bill.findViewById(R.id.ll_give_bill).performClick();
        GiveBillActivity give = next(bill, GiveBillActivity.class);
        assertEquals("开具发票", text(give, R.id.tv_title));
        assertTrue(give.findViewById(R.id.et_name).isShown() && give.findViewById(R.id.et_money).isShown());
        give.findViewById(R.id.tv_back).performClick();
        assertTrue(give.isFinishing());

        bill.findViewById(R.id.ll_record).performClick();
        RecordActivity record = next(bill, RecordActivity.class);
        assertEquals("申请记录", text(record, R.id.tv_title));
        // The record list shows three rows on its first load.
        assertEquals(3, ((RecyclerView) record.findViewById(R.id.recycler)).getChildCount());
        // Two pulls in a row: pullUp's translation check passes on the second only if the first
        // pull's loading is no longer pending.
        pullUp(record);
        pullUp(record);

        // BillDetailActivity is built directly with no extras, to check its title and back button
        // on their own.
        BillDetailActivity detail = Robolectric.buildActivity(BillDetailActivity.class).setup().get();
        assertEquals("发票详情", text(detail, R.id.tv_title));
        detail.findViewById(R.id.tv_back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void shareShowsLinkAsQrAndHandsItToWeChatAndQq() throws Exception {
        // The share link is taken from the seed, so the QR and QQ checks compare against exactly
        // what the backend was given.
        String link = loggedInOwner().get("share_link").getAsString();
        MyMainActivity main = main();
        tab(main);
        main.findViewById(R.id.ll_share).performClick();
        ShareActivity share = next(main, ShareActivity.class);
        assertEquals("分享APP", text(share, R.id.tv_title));
        // qr waits for a bitmap in the image and decodes it with ZXing.
        assertEquals(link, qr(share.findViewById(R.id.iv_photo)));

        share.findViewById(R.id.iv_wx).performClick();
        // Without a signed WeChat app the SDK logs a failed signature check; finding that log line
        // shows the share request reached the SDK.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(l -> l.msg.equals("sendReq failed for wechat app signature check failed")));

        share.findViewById(R.id.iv_qq).performClick();
        assertEquals("示例钱包", Tencent.lastShare.getString("title"));
        assertEquals(link + "#weixin.qq.com", Tencent.lastShare.getString("targetUrl"));
        // The QQ share passes its image as a local file path, and that file must hold bytes.
        assertTrue(new File(Tencent.lastShare.getString("imageUrl")).length() > 0);
    }

    @Test
    public void aboutClosesAndWebPageLoadsItsUrlAndShowsTitle() throws Exception {
        loggedInOwner();
        MyMainActivity main = main();
        tab(main);
        main.findViewById(R.id.ll_about).performClick();
        AboutActivity about = next(main, AboutActivity.class);
        about.findViewById(R.id.tv_back).performClick();
        assertTrue(about.isFinishing());

        String url = API + "help.html";
        WebActivity page = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = page.findViewById(R.id.web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The title reads 加载中... until onPageFinished runs; calling it directly makes the screen
        // copy the WebView's own title.
        assertEquals("加载中...", text(page, R.id.tv_title));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(web.getTitle(), text(page, R.id.tv_title));
        // False from shouldOverrideUrlLoading keeps a followed link inside this WebView.
        assertFalse("a link opens in the page", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (WebResourceRequest) null));

        // Without a url extra the screen loads its built-in default address.
        WebActivity plain = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals("http://www.baidu.com", shadowOf((WebView) plain.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /**
     * Kept in the form's validation order, which the check-order test relies on when it fills
     * field i after toast i.
     */
    private static final int[] HUABEI_FIELDS = {R.id.contract_jylm, R.id.contacct_yyzzh, R.id.contract_yyzzqx};
    /**
     * Same order as the names array in the invoice check-order test.
     */
    private static final int[] INVOICE_FIELDS = {R.id.fwsjc_Tv, R.id.ppqc_Tv, R.id.ppjc_Tv, R.id.shqc_Tv, R.id.shjc_Tv,
            R.id.shdh_Tv, R.id.shyx_Tv, R.id.shsh_Tv};

    /**
     * Throws if the key is missing, since get returns null for it.
     */
    private static String s(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    /** What the backend holds of the application for product i (0 hb, 1 icv). */
    private static JsonObject application(int i) throws Exception {
        // The product list holds hb at index 0 and icv at 1; token owner-token is the one
        // loggedInOwner gives the merchant, and a product with no application yields null.
        String m = open(UAPI + "Member/ac/index?uid=1&token=owner-token").body;
        return JsonParser.parseString(m).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("product").get(i)
                .getAsJsonObject().getAsJsonObject("application");
    }

    /** Pulls the rows up past the end; they follow the finger only while no loading is pending. */
    private static void pullUp(Activity a) {
        View layout = a.findViewById(R.id.refreshLayout), rows = a.findViewById(R.id.recycler);
        long t = SystemClock.uptimeMillis();
        // Every event uses time t; the finger goes down at y=300 and moves up to 250, then 100, a
        // 200-pixel pull past the list's end.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 100}};
        for (int[] m : moves) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        // A negative translation shows the rows followed the finger upward.
        assertTrue(rows.getTranslationY() < 0);
        // Lifting at the last move's position ends the gesture.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static MyMainActivity main() {
        return Robolectric.buildActivity(MyMainActivity.class).setup().get();
    }

    /** The owner's main screen; product i (0 hb, 1 icv) has the given is_auth. */
    private static MyMainActivity main(int i, int auth) throws Exception {
        // Reseeds after loggedInOwner, so the seed with the changed is_auth replaces the first one
        // before the screen loads; the token stays owner-token since the same object is reused.
        JsonObject seed = loggedInOwner();
        seed.getAsJsonArray("products").get(i).getAsJsonObject().addProperty("is_auth", auth);
        seed(seed);
        return main();
    }

    /**
     * Clicks the parent of the user tab's icon, the container that takes the tab's click.
     */
    private static void tab(MyMainActivity main) {
        ((View) main.findViewById(R.id.icon_user).getParent()).performClick();
    }

    private static void userTab(MyMainActivity main, int row, String status) {
        tab(main);
        // The status row is filled from the backend's answer after the tab opens, so the helper
        // runs the main looper until it shows the expected text.
        waitUntil("user tab " + status, () -> status.equals(text(main, row)));
    }

    /** The owner opens a contract screen from the user tab and grants what it asks for. */
    private static <T extends Activity> T fromUserTab(int row, int status, Class<T> cls) throws Exception {
        loggedInOwner();
        MyMainActivity main = main();
        // A fresh default seed shows the row as 未签约, so clicking it opens the contract form.
        userTab(main, status, "未签约");
        main.findViewById(row).performClick();
        T a = next(main, cls);
        // The screen's first started intent is its permission request; granting the permissions it
        // names lets the later photo choices go ahead without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                shadowOf(a).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        return a;
    }

    /** Taps 下一步, then the waiting screen's home button; the user tab shows the row under review. */
    private static void submit(Activity contract, int nextButton, int status) {
        contract.findViewById(nextButton).performClick();
        WaltActivity walt = next(contract, WaltActivity.class);
        walt.findViewById(R.id.tv_home).performClick();
        // The new main screen's user tab must then show 审核中 for the row, which the backend only
        // reports once it holds the submission.
        userTab(next(walt, MyMainActivity.class), status, "审核中");
    }

    /** Taps a choice of the photo dialog; returns what the app asks of the device. */
    private static Intent choose(Activity a, int choice) {
        // The photo dialog is the latest dialog shown after an image is clicked.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // getNextStartedActivity removes the intent from the queue, so each started intent is read
        // once.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Picks a photo of the phone's gallery for the image; waits until it is shown. */
    private static void albumPhoto(Activity a, int image) throws Exception {
        a.findViewById(image).performClick();
        Intent pick = choose(a, R.id.tv_album);
        // The gallery entry is a new MediaStore row; write fills it with a JPEG before the result
        // is delivered, so the app reads a real picture.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        Uri photo = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        write(a, photo);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        shown(a, image);
    }

    /** Waits until the image shows a new picture other than the placeholder. */
    private static void shown(Activity a, int id) {
        ImageView v = a.findViewById(id);
        Object before = v.getDrawable();
        // Shown means the drawable changed, is a bitmap, and was not decoded from the moren
        // mipmap.
        waitUntil("picture shown", () -> v.getDrawable() != before && v.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId() != R.mipmap.moren);
    }

    /** Stores a photo at the uri, as the camera or the gallery does. */
    private static void write(Activity a, Uri uri) throws Exception {
        try (OutputStream out = a.getContentResolver().openOutputStream(uri)) {
            // A blank 640×480 RGB JPEG; only its decoding matters, not its content.
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }
}
