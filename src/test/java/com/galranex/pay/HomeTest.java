/*
 * Exercises the home tab of the main screen: tab switching, order totals, paging and reloads of
 * the order list, category chips, the order detail screen with its refund, and the version check
 * that offers an update. Tests seed orders or versions and start MyMainActivity through main(),
 * which waits for the month income text. They then wait on the rendered rows or on the Logger
 * entries counted by answers(). rows(), chips() and chip() read only the children the
 * RecyclerViews have laid out, so count assertions follow the drawn rows.
 */
package com.galranex.pay;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.OrderDetailActivity;
import com.galranex.pay.bean.HomeOrderDataBean;
import com.galranex.pay.upgrade.DownloadService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void mainScreenShowsHomeFirstAndSwitchesTabs() throws Exception {
        loggedInOwner();
        MyMainActivity main = main();
        int[] icons = {R.id.icon_home, R.id.icon_goods, R.id.icon_user};
        int[] labels = {R.id.tv_home, R.id.tv_goods, R.id.tv_user};
        // Tab 0 is shown on start, so only tabs 1 and 2 are clicked, through the parent of their
        // icon; each pass checks that exactly one fragment, label and icon is shown or selected.
        for (int shown = 0; shown < 3; shown++) {
            int tab = shown;
            if (tab > 0) ((View) main.findViewById(icons[tab]).getParent()).performClick();
            waitUntil("tab " + tab, () -> main.getFragmentManager().getFragments().get(tab).getView().isShown());
            for (int i = 0; i < 3; i++) {
                assertEquals(i == tab, main.getFragmentManager().getFragments().get(i).getView().isShown());
                assertEquals(i == tab, main.findViewById(labels[i]).isSelected());
                assertEquals(i == tab, main.findViewById(icons[i]).isSelected());
            }
        }
    }

    @Test
    public void homeShowsTotalsPagesReloadsAndFiltersByCategory() throws Exception {
        // Times are epoch seconds, the unit of addtime.
        long now = System.currentTimeMillis() / 1000;
        JsonObject seed = loggedInOwner();
        JsonArray orders = new JsonArray();
        // 401 is refunded (status -4) from 60 s ago; twenty 8.50 orders of goods 203 follow, one
        // second apart from 120 s ago; 450 is paid long ago; and 460 is unpaid (status 0) from 30
        // s ago.
        orders.add(order("401", "201", "18.00", "-4", now - 60));
        for (int i = 0; i < 20; i++) orders.add(order("" + (410 + i), "203", "8.50", "1", now - 120 - i));
        orders.add(order("450", "202", "12.00", "1", -3456000));
        orders.add(order("460", "202", "12.00", "0", now - 30));
        seed.add("orders", orders);
        seed(seed);
        MyMainActivity main = main();
        View home = main.getHomeFragment().getView();
        waitUntil("first page", () -> rows(home).size() == 20);
        // Worked totals: the 22 orders are 401, the twenty and 450, without unpaid 460; 21
        // customers today leave out the old 450; income is 20 × 8.50 + 12.00 = 182.00, without
        // refunded 401; the month's 170.00 also leaves out 450.
        assertEquals("订单数：22 笔", text(home, R.id.tv_order_num));
        assertEquals("今日顾客数：21", text(home, R.id.tv_user_num));
        assertEquals("182.00", text(home, R.id.tv_all_money));
        List<String> header = texts(home);
        // The all-time label sits two texts before its amount in the home view's text order.
        assertEquals("累计收入（元）", header.get(header.indexOf("182.00") - 2));
        assertEquals("收入  ￥170.00", text(home, R.id.tv_month_money));
        String time = new SimpleDateFormat("MM-dd  HH:mm").format(new Date((now - 60) * 1000));
        // The refunded order shows its status after the name and a negative amount in red.
        assertEquals("拿铁咖啡 (已退款)|[饮品]|" + time + "|-18.00", rows(home).get(0));
        TextView money = ((RecyclerView) home.findViewById(R.id.recycler1)).getChildAt(0).findViewById(R.id.tv_money);
        assertEquals(Color.RED, money.getCurrentTextColor());
        assertTrue(rows(home).get(1).startsWith("鸡蛋饼|[小吃]|"));
        assertEquals(List.of("+ 添加分类", "饮品", "小吃", "其他"), chips(home));

        ScrollView scroll = (ScrollView) ((ViewGroup) home).getChildAt(0);
        // Scrolled to the bottom, an upward drag asks for the next page; the first request fails,
        // and only the repeated drag brings the 21st row.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        failNext("home/history_month_order", 500);
        drag(home, 100, 400, 100, 200);
        answered();
        drag(home, 100, 400, 100, 200);
        waitUntil("second page", () -> rows(home).size() == 21);

        // Paying 460 through the server adds it to the totals: 23 orders and 170.00 + 12.00 =
        // 182.00 this month; after a pull-down reload at the top, 柠檬茶 is the newest row.
        assertEquals(200, open(API + "__pay?order=NO460").code);
        scroll.scrollTo(0, 0);
        drag(home, 100, 100, 100, 300);
        waitUntil("reload", () -> rows(home).size() == 20 && rows(home).get(0).startsWith("柠檬茶"));
        waitUntil("totals", () -> text(home, R.id.tv_order_num).equals("订单数：23 笔"));
        assertEquals("收入  ￥182.00", text(home, R.id.tv_month_money));
        assertEquals(4, chips(home).size());

        // Tapping the chip keeps only 饮品 orders, two rows here; 其他 has none and shows the
        // ll_nothing view instead of rows.
        chip(home, "饮品").performClick();
        waitUntil("饮品 orders", () -> rows(home).size() == 2);
        for (String row : rows(home)) assertTrue(row, row.contains("|[饮品]|"));
        assertFalse(home.findViewById(R.id.ll_nothing).isShown());
        chip(home, "其他").performClick();
        waitUntil("nothing", () -> home.findViewById(R.id.ll_nothing).isShown());
        assertEquals(0, rows(home).size());

        // a reload the server refuses once, then one that works: paging works again
        failNext("home/history_month_order", 10005);
        drag(home, 100, 100, 100, 300);
        answered();
        drag(home, 100, 100, 100, 300);
        // After the reload that works, the list is back to 20 rows, no chip is checked, and the
        // next page can still be loaded.
        waitUntil("all orders again", () -> rows(home).size() == 20 && chips(home).size() == 4);
        assertEquals("收入  ￥182.00", text(home, R.id.tv_month_money));
        for (String name : chips(home)) assertFalse(name, ((Checkable) chip(home, name)).isChecked());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        drag(home, 100, 400, 100, 200);
        waitUntil("more after the reload", () -> rows(home).size() > 20);
    }


    @Test
    public void categoriesAreAddedAndDeletedFromTheHomeChips() throws Exception {
        loggedInOwner();
        View home = main().getHomeFragment().getView();
        // An empty name is refused with a toast; a new name closes the dialog and appends a chip
        // after the existing ones.
        chip(home, "+ 添加分类").performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.tv_sure).performClick();
        assertEquals("请填写分类后再提交", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_class)).setText("水果");
        add.findViewById(R.id.tv_sure).performClick();
        waitForToast("添加成功");
        assertFalse(add.isShowing());
        waitUntil("new chip", () -> chips(home).equals(List.of("+ 添加分类", "饮品", "小吃", "其他", "水果")));

        chip(home, "+ 添加分类").performClick();
        add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_class)).setText("饮品");
        // A name that already exists is refused.
        add.findViewById(R.id.tv_sure).performClick();
        waitForToast("该分类已存在");

        // A long press asks first, and the negative button confirms the deletion.
        chip(home, "其他").performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否删除该分类", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("删除成功");
        waitUntil("chip gone", () -> chips(home).equals(List.of("+ 添加分类", "饮品", "小吃", "水果")));
        // The server's own list is read back to check that 水果 was kept and 其他 removed there too.
        String held = request("POST", UAPI + "home/ac/get_goods_type?uid=1&token=owner-token", "").body;
        assertTrue(held.contains("水果") && !held.contains("其他"));

        // 小吃 still has goods, so its deletion fails and the four chips stay.
        chip(home, "小吃").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("删除失败，该分类下存在商品");
        assertEquals(4, chips(home).size());
    }

    @Test
    public void orderDetailRefundsAPaidOrderAndHomeShowsItRefunded() throws Exception {
        // Sixty seconds ago keeps the order inside the refund window.
        long time = System.currentTimeMillis() / 1000 - 60;
        JsonObject seed = loggedInOwner();
        seed.getAsJsonArray("orders").get(0).getAsJsonObject().addProperty("addtime", time);
        seed(seed);
        MyMainActivity main = main();
        View home = main.getHomeFragment().getView();
        waitUntil("orders", () -> rows(home).size() > 0);
        ((RecyclerView) home.findViewById(R.id.recycler1)).getChildAt(0).performClick();
        // The detail screen shows the order's name, amount, category, its time as yyyy-MM-dd
        // HH:mm, the order number and the status.
        OrderDetailActivity detail = next(main, OrderDetailActivity.class);
        assertEquals("拿铁咖啡", text(detail, R.id.tv_name));
        assertEquals("18.00", text(detail, R.id.tv_money));
        assertEquals("饮品", text(detail, R.id.tv_class));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time * 1000)), text(detail, R.id.tv_t));
        assertEquals("TN301", text(detail, R.id.tv_order));
        assertEquals("交易成功", text(detail, R.id.tv_status));
        // Waits for the first logged answer to the time request before checking the refund button,
        // whose visibility follows that answer.
        answers("获取时间", 1);
        assertTrue(detail.findViewById(R.id.tv_record).isShown());

        detail.findViewById(R.id.tv_record).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        waitForToast("退款成功");
        // A successful refund finishes both the detail screen and the old main screen and opens a
        // new main screen, whose first row shows the order as refunded.
        View home2 = next(detail, MyMainActivity.class).getHomeFragment().getView();
        assertTrue(detail.isFinishing() && main.isFinishing());
        waitUntil("refunded row", () -> rows(home2).size() > 0);
        assertTrue(rows(home2).get(0).matches("拿铁咖啡 \\(已退款\\)\\|\\[饮品]\\|.+\\|-18.00"));
    }

    @Test
    public void refundButtonOnlyWithin24HoursOfAPaidOrder() {
        long now = System.currentTimeMillis() / 1000;
        // Paid two minutes inside 24 h shows the button; two minutes past 24 h, refunded (-4), or
        // an hour in the future do not; the status reads 退款成功 only for -4.
        Object[][] cases = {{now - 86400 + 120, "1", true}, {now - 86400 - 120, "1", false},
                {now - 60, "-4", false}, {now + 3600, "1", false}};
        for (int i = 0; i < cases.length; i++) {
            HomeOrderDataBean bean = new HomeOrderDataBean();
            bean.setAddtime("" + cases[i][0]);
            bean.setStatus((String) cases[i][1]);
            bean.setGoods_name("拿铁咖啡");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("data", bean);
            OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
            // Log entries pile up across the loop, so case i waits for i + 1 time answers.
            answers("获取时间", i + 1);
            assertEquals("case " + i, cases[i][2], detail.findViewById(R.id.tv_record).isShown());
            assertEquals(cases[i][1].equals("-4") ? "退款成功" : "交易成功", text(detail, R.id.tv_status));
        }
    }

    @Test
    public void newerVersionOffersAForcedUpdateThatDownloadsAndInstallsTheApk() throws Exception {
        JsonObject seed = loggedInOwner();
        // 1.1.2 is newer than the installed version and differs in the third part, so the offer is
        // forced and tv_no_down stays hidden.
        seed.addProperty("version", "1.1.2");
        seed(seed);
        Application app = RuntimeEnvironment.getApplication();
        // Binding to DownloadService is routed to a service set up here, so the download runs
        // inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        main();
        answers("版本更新", 1);
        Dialog apk = apkDialog();
        assertEquals("1.1.2", text(apk.findViewById(R.id.tv_min_title), 0));
        assertFalse(apk.findViewById(R.id.tv_no_down).isShown());

        // tv_home starts the download service; the installer is then opened with the APK mime
        // type, and its content is read back through the content resolver.
        apk.findViewById(R.id.tv_home).performClick();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent[] install = new Intent[1];
        waitUntil("installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        try (InputStream in = app.getContentResolver().openInputStream(install[0].getData())) {
            assertEquals("APK stand-in, version 1.1.2", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void versionCheckOffersOnlyANewerVersionAndForcesOnlyAThirdPartUpdate() throws Exception {
        JsonObject seed = loggedInOwner();
        String[][] cases = {{"1.1.1", null}, {"1.0.9", null}, {"0.9.9", null}, {"1.1.1.9", null},
                {"2.0.0", "optional"}, {"1.2", "optional"}, {"1.1.10", "forced"}};
        for (int i = 0; i < cases.length; i++) {
            seed.addProperty("version", cases[i][0]);
            seed(seed);
            main();
            // The log keeps earlier entries, so case i waits for i + 1 version answers.
            answers("版本更新", i + 1);
            Dialog apk = apkDialog();
            if (cases[i][1] == null) {
                assertNull(cases[i][0], apk);
                continue;
            }
            assertEquals(cases[i][0], text(apk.findViewById(R.id.tv_min_title), 0));
            assertEquals(cases[i][0], cases[i][1].equals("optional"), apk.findViewById(R.id.tv_no_down).isShown());
            // The optional dialog is declined through tv_no_down; the forced one does not show
            // that button, so it is dismissed directly.
            if (cases[i][1].equals("optional")) apk.findViewById(R.id.tv_no_down).performClick();
            else apk.dismiss();
        }
    }

    private static MyMainActivity main() {
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        View home = main.getHomeFragment().getView();
        // Waits until tv_month_money has text, a sign that the home data has arrived.
        waitUntil("home", () -> text(home, R.id.tv_month_money).length() > 0);
        return main;
    }

    // n answers to requests tagged so have arrived (HttpClient logs each)
    private static void answers(String tag, int n) {
        // Counts Logger entries whose message starts with the tag and a space; the count includes
        // entries from earlier screens in the same test.
        waitUntil(tag, () -> ShadowLog.getLogsForTag("Logger").stream().filter(l -> l.msg.startsWith(tag + " ")).count() >= n);
    }

    private static Dialog apkDialog() {
        // The update dialog is the showing dialog that has a tv_no_down view; the result is null
        // when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.tv_no_down) != null) return d;
        }
        return null;
    }

    private static List<String> rows(View home) {
        RecyclerView r = home.findViewById(R.id.recycler1);
        List<String> l = new ArrayList<>();
        // One string per laid-out row, with name, category, time and amount joined by '|', so a
        // single assertion can match all four.
        for (int i = 0; i < r.getChildCount(); i++) {
            View v = r.getChildAt(i);
            l.add(text(v, R.id.tv_name) + "|" + text(v, R.id.tv_class) + "|" + text(v, R.id.tv_time) + "|" + text(v, R.id.tv_money));
        }
        return l;
    }

    private static List<String> chips(View home) {
        RecyclerView r = home.findViewById(R.id.recycler);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) l.add(text(r.getChildAt(i), 0));
        return l;
    }

    private static View chip(View home, String name) {
        RecyclerView r = home.findViewById(R.id.recycler);
        // An unknown name gives index -1, and getChildAt then returns null.
        return r.getChildAt(chips(home).indexOf(name));
    }
}
