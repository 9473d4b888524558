/*
 * Follows a payment from the goods tab through the amount keypad, the payment choice with its
 * instalment rows, QR collection, the barcode scanner and the polling screens, to the paid screen
 * and back home. keypad() opens the amount screen for 拿铁咖啡, keys() taps pad keys by their position
 * in KEYS, and choosePay() types an amount and waits for the choice dialog. scan() feeds a scanned
 * code, and opening the QR url makes the payment. Polling screens advance through the looper clock
 * in polled() and idleSeconds, and next() takes the screen that opens after.
 */
package com.galranex.pay;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galranex.pay.activity.GetMoneyActivity;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.OrderMoneyActivity;
import com.galranex.pay.activity.PayOkActivity;
import com.galranex.pay.activity.ScanActivity;
import com.galranex.pay.activity.WalkPayActivity;
import com.galranex.pay.util.SharedUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTest {
    /**
     * Keys in adapter order: positions 0 to 8 hold '1' to '9', then '.' and '0', and '-' at 11 is
     * the delete key.
     */
    private static final String KEYS = "123456789.0-";

    @Test
    public void amountFromAGoodsRowOpensThePaymentChoice() throws Exception {
        loggedInOwner();
        // From a row tap the amount starts empty, so 收款 is refused until an amount is typed.
        OrderMoneyActivity om = keypad(false);
        assertEquals("拿铁咖啡", text(om, R.id.tv_name));
        om.findViewById(R.id.tv_code).performClick();
        assertEquals("请设置正确金额", ShadowToast.getTextOfLatestToast());
        Dialog d = choosePay(om, "12.5");
        assertEquals("￥ 12.5", text(om, R.id.order_money_ET));
        assertTrue(d.isShowing());
        // 12.5 over 3 instalments is 4.1666…, shown rounded as 4.17.
        assertEquals("￥4.17 × 3期", text(row(d, 0), R.id.tv_name));
    }

    @Test
    public void keypadRules() throws Exception {
        loggedInOwner();
        OrderMoneyActivity om = keypad(true);
        // From the code icon the amount starts at the goods price, 18.00.
        assertEquals("￥ 18.00", text(om, R.id.order_money_ET));
        ImageView delete = (ImageView) view(key(om, '-'), R.id.tv_num_delete);
        assertTrue(delete.isShown());
        assertEquals(om.getResources().getColor(R.color.text), delete.getImageTintList().getDefaultColor());
        // With two decimals already typed, another digit is refused with a toast and the amount
        // stays the same.
        keys(om, "5");
        assertEquals("小数点后面只能有2位数", ShadowToast.getTextOfLatestToast());
        assertEquals("￥ 18.00", text(om, R.id.order_money_ET));
        // '-' deletes the last character: 18.00 becomes 18.0, four more deletes empty it, and 0
        // then goes into the empty field.
        keys(om, "-");
        assertEquals("￥ 18.0", text(om, R.id.order_money_ET));
        keys(om, "----0");
        assertEquals("￥ 0", text(om, R.id.order_money_ET));
        // A leading 0 is replaced by the next digit and the whole part stops at six digits, so
        // 1234567 gives 123456; of two points only the first is taken.
        keys(om, "1234567");
        assertEquals("￥ 123456", text(om, R.id.order_money_ET));
        keys(om, "..50");
        assertEquals("￥ 123456.50", text(om, R.id.order_money_ET));
        ShadowToast.reset();
        keys(om, "9");
        assertEquals("小数点后面只能有2位数", ShadowToast.getTextOfLatestToast());
        // Ten deletes clear the nine characters of 123456.50 with one to spare, and a point typed
        // first becomes 0., giving 0.00, which 收款 refuses.
        keys(om, "----------.00");
        assertEquals("￥ 0.00", text(om, R.id.order_money_ET));
        ShadowToast.reset();
        om.findViewById(R.id.tv_code).performClick();
        assertEquals("请设置正确金额", ShadowToast.getTextOfLatestToast());
        // From 0.00 one delete leaves 0.0, and 1 makes it 0.01.
        Dialog d = choosePay(om, "-1");
        assertEquals("￥ 0.01", text(om, R.id.order_money_ET));
        assertTrue(d.isShowing());
    }

    @Test
    public void paymentChoiceShowsInstalmentsAndOpensQrCollection() throws Exception {
        loggedInOwner();
        OrderMoneyActivity om = keypad(false);
        Dialog d = choosePay(om, "1200");
        assertEquals("用户承担手续费", text(d, R.id.tv_user));
        // 1200 in 3 instalments is 400.00 each; the customer-paid fee of 9.20 per period is 1200 ×
        // 2.30 % / 3, and the merchant-paid 7.20 is 1200 × 1.80 % / 3.
        assertEquals("￥400.00 × 3期", text(row(d, 0), R.id.tv_name));
        assertEquals("手续费 ￥ 9.20/期", text(row(d, 0), R.id.tv_price));
        d.findViewById(R.id.iv_choose_user).performClick();
        assertEquals("商户承担手续费", text(d, R.id.tv_user));
        assertEquals("手续费 ￥ 7.20/期", text(row(d, 0), R.id.tv_price));
        // ll_huaBei opens QR collection with the amount as typed, without decimals added.
        d.findViewById(R.id.ll_huaBei).performClick();
        GetMoneyActivity gm = next(om, GetMoneyActivity.class);
        assertEquals("￥1200", text(gm, R.id.tv_money));
    }

    @Test
    public void feeForEitherPayer() throws Exception {
        JsonObject seed = loggedInOwner();
        // Each rate is a percent of the whole amount for that instalment count, one for the
        // customer and one for the merchant.
        seed.add("rates", JsonParser.parseString("[{num:'3',user:'2.30',merchant:'1.80'},{num:'6',user:'4.50',merchant:'3.00'},"
                + "{num:'12',user:'7.50',merchant:'6.00'}]"));
        seed(seed);
        Dialog d = choosePay(keypad(false), "1000");
        // Worked: 1000 × 2.30 % = 23.00 over 3 is 7.67, 45.00 over 6 is 7.50, and 75.00 over 12 is
        // 6.25; for the merchant 18.00, 30.00 and 60.00 give 6.00, 5.00 and 5.00; the principal
        // 1000 / 3 rounds to 333.33 and 1000 / 6 to 166.67.
        String[] user = {"￥333.33 × 3期 手续费 ￥ 7.67/期", "￥166.67 × 6期 手续费 ￥ 7.50/期", "￥83.33 × 12期 手续费 ￥ 6.25/期"};
        String[] merchant = {"￥333.33 × 3期 手续费 ￥ 6.00/期", "￥166.67 × 6期 手续费 ￥ 5.00/期", "￥83.33 × 12期 手续费 ￥ 5.00/期"};
        // The payer toggle is tapped after each pass, so the third pass checks that a second tap
        // brings back the customer-paid figures.
        for (String[] expected : new String[][]{user, merchant, user}) {
            for (int i = 0; i < 3; i++) {
                assertEquals(expected[i], text(row(d, i), R.id.tv_name) + " " + text(row(d, i), R.id.tv_price));
            }
            d.findViewById(R.id.iv_choose_user).performClick();
        }
    }

    @Test
    public void qrCollectionIsPaidByTheCustomer() throws Exception {
        loggedInOwner();
        OrderMoneyActivity om = keypad(false);
        choosePay(om, "12.50").findViewById(R.id.ll_huaBei).performClick();
        GetMoneyActivity gm = next(om, GetMoneyActivity.class);
        assertEquals("￥12.50", text(gm, R.id.tv_money));
        // The QR image decodes to the server's pay url for this order; opening it pays, and the
        // screen's polls then open the paid screen.
        String url = qr(gm.findViewById(R.id.money_barcodeimg));
        assertTrue(url, url.startsWith(API + "__pay?order="));
        assertEquals(200, open(url).code);
        PayOkActivity ok = polled(gm, PayOkActivity.class);
        assertEquals("支付宝到账 ￥12.50", text(ok, R.id.tv_money));
        ok.findViewById(R.id.tv_home).performClick();
        // tv_home on the paid screen opens a main screen whose first order row is the payment just
        // made.
        RecyclerView orders = next(ok, MyMainActivity.class).findViewById(R.id.recycler1);
        waitUntil("the order on the home tab", () -> orders.findViewHolderForAdapterPosition(0) != null);
        assertEquals("拿铁咖啡 12.50", text(orders.findViewHolderForAdapterPosition(0).itemView, R.id.tv_name) + " "
                + text(orders.findViewHolderForAdapterPosition(0).itemView, R.id.tv_money));

        // A collection screen for 柠檬茶 at 12.00 is left in three ways: the back key, the
        // application finishing every screen, and tv_finish, which returns to the amount screen.
        Intent collect = new Intent(RuntimeEnvironment.getApplication(), GetMoneyActivity.class)
                .putExtra("goods_id", "202").putExtra("price", "12.00").putExtra("name", "柠檬茶");
        paidAfterLeaving(collect, PaymentTest::back);
        // the app closing all its screens at once (a finished payment, a rejected session)
        paidAfterLeaving(collect, left -> MyAppLication.getInstance().finish());
        paidAfterLeaving(collect, changed -> {
            changed.findViewById(R.id.tv_finish).performClick();
            assertEquals(OrderMoneyActivity.class.getName(), shadowOf(changed).getNextStartedActivity().getComponent().getClassName());
        });

        // With a token the server does not accept, the collection screen shows the expired-login
        // toast and finishes.
        SharedUtils.setStringPrefs(RuntimeEnvironment.getApplication(), "token", "stale");
        GetMoneyActivity rejected = Robolectric.buildActivity(GetMoneyActivity.class, collect).setup().get();
        waitForToast("登录已失效，请重新登录");
        assertTrue(rejected.isFinishing());
    }

    @Test
    public void scannedInstalmentPaymentWaitsForTheCustomer() throws Exception {
        loggedInOwner();
        OrderMoneyActivity om = keypad(false);
        // Instalment row 1 with a scanned code opens WalkPayActivity and closes the amount screen;
        // until the customer pays, its polls open nothing.
        scan(om, choosePay(om, "600"), 1, "250000000000000001");
        WalkPayActivity walk = next(om, WalkPayActivity.class);
        assertTrue(om.isFinishing());
        idleSeconds(2);
        assertNull(shadowOf(walk).peekNextStartedActivity());
        // a poll that fails is tried again
        failNext("order/pol_order", 500);
        idleSeconds(2);
        // The order number comes from the out_trade_no extra that WalkPayActivity was started
        // with.
        assertEquals(200, open(API + "__pay?order=" + walk.getIntent().getStringExtra("out_trade_no")).code);
        assertEquals("支付宝到账 ￥600", text(polled(walk, PayOkActivity.class), R.id.tv_money));
    }

    @Test
    public void barcodeOutcomes() throws Exception {
        loggedInOwner();
        OrderMoneyActivity om = keypad(false);
        Dialog d = choosePay(om, "30");
        // Two codes are refused on row 2, each with its own failure toast, and the reset lets the
        // wait see a new one; after the payer toggle, another code on row 0 is accepted.
        for (String refused : new String[]{"130000000000000001", "2800000000000001"}) {
            ShadowToast.reset();
            scan(om, d, 2, refused);
            waitForToast("支付失败");
        }
        d.findViewById(R.id.iv_choose_user).performClick();
        scan(om, d, 0, "280000000000000001");
        assertEquals("支付宝到账 ￥30", text(next(om, PayOkActivity.class), R.id.tv_money));
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        // A fresh main screen counts the accepted payment among its orders.
        waitUntil("order count", () -> "订单数：6 笔".equals(text(main, R.id.tv_order_num)));
    }

    @Test
    public void scannerScreen() throws Exception {
        loggedInOwner();
        OrderMoneyActivity om = keypad(false);
        row(choosePay(om, "1"), 0).performClick();
        ScanActivity scan = next(om, ScanActivity.class);
        assertEquals("扫码收款", text(scan, R.id.tv_title));
        assertTrue(scan.findViewById(R.id.dbv_scan) instanceof DecoratedBarcodeView);
        assertTrue(scan.findViewById(R.id.dbv_scan).isShown());
        // The scanner asks for the camera permission when it starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // The listener records torch changes: the first tap turns the torch on and labels the
        // button 关灯, and the second turns it off and labels it 开灯.
        List<Boolean> torch = new ArrayList<>();
        ((DecoratedBarcodeView) scan.findViewById(R.id.dbv_scan)).setTorchListener(new DecoratedBarcodeView.TorchListener() {
            public void onTorchOn() { torch.add(true); }
            public void onTorchOff() { torch.add(false); }
        });
        scan.findViewById(R.id.ll_off).performClick();
        assertEquals("关灯", text(scan, R.id.tv_off));
        scan.findViewById(R.id.ll_off).performClick();
        assertEquals("开灯", text(scan, R.id.tv_off));
        assertEquals(List.of(true, false), torch);
        scan.findViewById(R.id.tv_back).performClick();
        assertTrue(scan.isFinishing());
        // Without a name extra the scanner shows its other title.
        ScanActivity plain = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals("扫码开票", text(plain, R.id.tv_title));
        back(plain);
        assertTrue(plain.isFinishing());
    }

    @Test
    public void paymentDoneClosesTheScreensAndOpensHome() throws Exception {
        loggedInOwner();
        OrderMoneyActivity om = keypad(false);
        scan(om, choosePay(om, "8"), 0, "280000000000000002");
        PayOkActivity ok = next(om, PayOkActivity.class);
        // 完成 finishes the amount and paid screens and opens the main screen; the back key on a
        // paid screen does the same.
        assertEquals("完成", text(ok, R.id.tv_home));
        ok.findViewById(R.id.tv_home).performClick();
        assertTrue(om.isFinishing() && ok.isFinishing());
        next(ok, MyMainActivity.class);
        PayOkActivity again = Robolectric.buildActivity(PayOkActivity.class, ok.getIntent()).setup().get();
        back(again);
        assertTrue(again.isFinishing());
        next(again, MyMainActivity.class);
    }

    /** The owner opens the goods tab and taps the row of 拿铁咖啡 (listed last), or its code icon. */
    private static OrderMoneyActivity keypad(boolean codeIcon) {
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.ll_goods).performClick();
        ListView goods = main.findViewById(R.id.smlv);
        waitUntil("goods", () -> goods.getCount() == 3);
        // Row 2 of the three seeded goods is the one opened; the code-icon path builds that row
        // through the adapter and clicks its tv_code, while the other path calls performItemClick
        // with no view.
        if (codeIcon) {
            goods.getAdapter().getView(2, null, goods).findViewById(R.id.tv_code).performClick();
        } else {
            goods.performItemClick(null, 2, 2);
        }
        return next(main, OrderMoneyActivity.class);
    }

    private static View key(Activity om, char c) {
        RecyclerView pad = om.findViewById(R.id.order_money_recyclerview);
        // findViewHolderForAdapterPosition needs the pad laid out; the position is the key's index
        // in KEYS.
        return pad.findViewHolderForAdapterPosition(KEYS.indexOf(c)).itemView;
    }

    private static void keys(Activity om, String keys) {
        for (char c : keys.toCharArray()) {
            key(om, c).performClick();
            // Idling after each tap lets toasts and text updates land before the next key.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types the amount, taps 收款 and waits for the payment choice with its instalment rows. */
    private static Dialog choosePay(Activity om, String amount) {
        keys(om, amount);
        om.findViewById(R.id.tv_code).performClick();
        // Among all dialogs shown so far, the last one with ll_huaBei is the current choice; get()
        // throws if none has been shown.
        Dialog d = ShadowDialog.getShownDialogs().stream().filter(x -> x.findViewById(R.id.ll_huaBei) != null)
                .reduce((a, b) -> b).get();
        RecyclerView rows = d.findViewById(R.id.recycler);
        waitUntil("instalment rows", () -> rows.getChildCount() == 3);
        return d;
    }

    /** An instalment row of the dialog, once it is laid out again. */
    private static View row(Dialog d, int i) {
        // 100 ms of looper time lets the rows rebind after a payer toggle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((RecyclerView) d.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Taps an instalment row and hands back the customer's payment code as the scanner would. */
    private static void scan(Activity om, Dialog d, int row, String code) {
        row(d, row).performClick();
        Intent scan = shadowOf(om).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("扫码收款", scan.getStringExtra("name"));
        // CaptureManager.resultIntent builds the result intent the scanner library returns, here a
        // CODE_128 result carrying the given text.
        shadowOf(om).receiveResult(scan, Activity.RESULT_OK, CaptureManager.resultIntent(
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null), null));
    }

    /** Lets the screen's one-second polls run until it opens the next screen. */
    private static <T extends Activity> T polled(Activity from, Class<T> cls) {
        waitUntil("a poll to see the payment", () -> {
            // Each check first advances the clock by one second, so one poll can run between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        return next(from, cls);
    }

    /** Opens QR collection and leaves it the given way; the customer then pays, and no screen may open. */
    private static void paidAfterLeaving(Intent collect, Consumer<GetMoneyActivity> leave) throws Exception {
        ActivityController<GetMoneyActivity> screen = Robolectric.buildActivity(GetMoneyActivity.class, collect).setup();
        GetMoneyActivity gm = screen.get();
        // The url is read before leaving, while the QR view still holds it.
        String url = qr(gm.findViewById(R.id.money_barcodeimg));
        leave.accept(gm);
        assertTrue(gm.isFinishing());
        // The lifecycle is driven to destroy; paying and then waiting three more seconds shows
        // that no poll outlives the screen.
        screen.pause().stop().destroy();
        idleSeconds(2);
        assertEquals(200, open(url).code);
        idleSeconds(3);
        assertNull(shadowOf(gm).peekNextStartedActivity());
    }

    private static void back(Activity a) {
        // Both down and up are sent, since an activity acts on back when the key is released after
        // a down it tracked.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
