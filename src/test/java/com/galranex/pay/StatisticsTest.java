/*
 * Robolectric tests of the bill statistics screens: the week and month totals for the owner and
 * for one staff member, opening an order or the custom query from them, checking the custom
 * query's dates, and paging the month list with failed requests. Orders are seeded with addtime
 * values; small negative ones place orders just before now, as the expected totals show, while at
 * builds absolute epoch seconds for fixed days. Screens are read through the inherited texts and
 * text helpers, and new screens are followed with next. Dates are picked through the real
 * DatePickerDialog, and queries are triggered by clicks or by pullUp.
 */
package com.galranex.pay;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galranex.pay.activity.AddStaffOkActivity;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.OrderCountActivity;
import com.galranex.pay.activity.OrderCountSeeActivity;
import com.galranex.pay.activity.OrderDetailActivity;
import com.galranex.pay.activity.StaffActivity;
import com.galranex.pay.activity.StaffEditActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsTest extends AppTest {

    @Test
    public void ownerSeesBillStatisticsAndOpensOrdersAndTheQuery() throws Exception {
        JsonObject seed = loggedInOwner();
        JsonArray orders = seed.getAsJsonArray("orders");
        // Orders 0 to 3 get addtime -60, -120, -180 and -240, so all four fall in both the last 7
        // days and this month.
        for (int i = 0; i < 4; i++) orders.get(i).getAsJsonObject().addProperty("addtime", -60 * (i + 1));
        seed(seed);
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.tv_time).performClick();
        OrderCountActivity count = next(main, OrderCountActivity.class);
        waitUntil("statistics", () -> texts(count).contains("本月"));
        List<String> t = texts(count);
        // The slice starts at 最近7天, so whatever the screen shows above the statistics does not
        // affect the comparison.
        int week = t.indexOf("最近7天");
        assertEquals("账单统计", text(count, R.id.tv_title));
        // each of 最近7天 and 本月: the 4 orders of the last minutes, 48.00 paid (the refund not counted)
        assertEquals(List.of("最近7天", "自定义查询 >", "订单数：", "4", "￥ 48.00", "拿铁咖啡", "￥ 18.00", "柠檬茶", "￥ 12.00",
                "鸡蛋饼 (已退款)", "￥ -8.50", "拿铁咖啡", "￥ 18.00", "本月", "订单数：", "4", "￥ 48.00"), t.subList(week, week + 17));
        // The refunded order's negative amount is drawn in red.
        assertEquals(Color.RED, find(count, "￥ -8.50").getCurrentTextColor());

        ((View) find(count, "柠檬茶").getParent()).performClick();
        OrderDetailActivity detail = next(count, OrderDetailActivity.class);
        assertEquals("TN302", text(detail, R.id.tv_order));
        assertEquals("交易成功", text(detail, R.id.tv_status));

        ((View) find(count, "自定义查询 >").getParent()).performClick();
        assertEquals("自定义查询", text(next(count, OrderCountSeeActivity.class), R.id.tv_title));

        ((View) main.findViewById(R.id.icon_user).getParent()).performClick();
        main.findViewById(R.id.ll_order).performClick();
        OrderCountActivity again = next(main, OrderCountActivity.class);
        assertEquals("账单统计", text(again, R.id.tv_title));
    }

    @Test
    public void ownerSeesAndEditsAStaffMembersStatistics() throws Exception {
        JsonObject seed = loggedInOwner();
        // Only order 1 is moved to the last minute, so the staff member's statistics show one
        // order of 12.00.
        seed.getAsJsonArray("orders").get(1).getAsJsonObject().addProperty("addtime", -60);
        seed(seed);
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.ll_staff).performClick();
        StaffActivity staff = next(main, StaffActivity.class);
        ListView list = staff.findViewById(R.id.smlv_staff);
        waitUntil("staff", () -> list.getChildCount() == 2);
        // The first of the two staff rows belongs to 小王, whose name heads the statistics screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        OrderCountActivity count = next(staff, OrderCountActivity.class);
        waitUntil("statistics", () -> texts(count).contains("本月"));
        List<String> t = texts(count);
        assertEquals(List.of("小王", "编辑员工", "最近7天", "自定义查询 >", "订单数：", "1", "￥ 12.00", "柠檬茶", "￥ 12.00"),
                t.subList(t.indexOf("小王"), t.indexOf("小王") + 9));

        ((View) find(count, "自定义查询 >").getParent()).performClick();
        OrderCountSeeActivity see = next(count, OrderCountSeeActivity.class);
        assertEquals("小王", text(see, R.id.tv_title));
        pick(see, R.id.ll_start_time, LocalDate.now().minusDays(1));
        pick(see, R.id.ll_end_time, LocalDate.now());
        see.findViewById(R.id.tv_see).performClick();
        waitUntil("query", () -> texts(see).contains("柠檬茶"));
        List<String> q = texts(see);
        assertEquals(List.of("订单数：", "1", "￥ 12.00", "柠檬茶", "￥ 12.00"), q.subList(q.indexOf("订单数："), q.size()));

        count.findViewById(R.id.tv_time).performClick();
        StaffEditActivity edit = next(count, StaffEditActivity.class);
        assertEquals("staff01", text(edit, R.id.et_staff_account));
        assertEquals("13800000001", text(edit, R.id.et_phone));
        ((EditText) edit.findViewById(R.id.et_name)).setText("王小二");
        edit.findViewById(R.id.tv_keep).performClick();
        assertEquals("员工账号修改成功！", text(next(edit, AddStaffOkActivity.class), R.id.tv_context));
        assertTrue(edit.isFinishing());
        // Results are fed back by hand: the edit screen's result finishes the statistics screen,
        // and that screen's result makes StaffActivity reload its list.
        shadowOf(count).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertTrue(count.isFinishing());
        shadowOf(staff).receiveResult(count.getIntent(), shadowOf(count).getResultCode(), null);
        waitUntil("reloaded staff", () -> texts(staff).contains("王小二"));
        assertFalse(texts(staff).contains("小王"));
    }

    @Test
    public void customQueryCountsTheOrdersOfBothDays() throws Exception {
        JsonObject seed = loggedInOwner();
        LocalDate start = LocalDate.now().minusDays(20), end = start.plusDays(1);
        JsonArray orders = new JsonArray();
        // The four orders sit just outside and just inside both ends of the two-day range, so only
        // orders 402 and 403 count: 2 orders and 2.00 + 3.00 = 5.00.
        orders.add(order("401", "201", "1.00", "1", at(start.minusDays(1), LocalTime.NOON)));
        orders.add(order("402", "202", "2.00", "1", at(start, LocalTime.of(0, 0, 30))));
        orders.add(order("403", "203", "3.00", "1", at(end, LocalTime.of(23, 59, 30))));
        orders.add(order("404", "201", "4.00", "1", at(end.plusDays(1), LocalTime.of(0, 0, 30))));
        seed.add("orders", orders);
        seed(seed);
        OrderCountSeeActivity see = Robolectric.buildActivity(OrderCountSeeActivity.class).setup().get();
        pick(see, R.id.ll_start_time, start);
        pick(see, R.id.ll_end_time, end);
        assertEquals(start.toString(), text(see, R.id.tv_start_time));
        assertEquals(end.toString(), text(see, R.id.tv_end_time));
        // a pull after picking the dates asks for the first page, as the query button does
        pullUp(see);
        waitUntil("query", () -> texts(see).contains("柠檬茶"));
        List<String> t = texts(see);
        assertEquals(List.of(start + " ~ " + end, "订单数：", "2", "￥ 5.00", "鸡蛋饼", "￥ 3.00", "柠檬茶", "￥ 2.00"),
                t.subList(t.indexOf(start + " ~ " + end), t.size()));
    }

    @Test
    public void customQueryChecksTheDates() throws Exception {
        loggedInOwner();
        OrderCountSeeActivity see = Robolectric.buildActivity(OrderCountSeeActivity.class).setup().get();
        LocalDate day = LocalDate.now().minusDays(3);
        // A pull with no start date gives the same toast as pressing the query button.
        pullUp(see);
        assertEquals("请设置开始时间", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        see.findViewById(R.id.tv_see).performClick();
        assertEquals("请设置开始时间", ShadowToast.getTextOfLatestToast());
        pick(see, R.id.ll_start_time, day);
        see.findViewById(R.id.tv_see).performClick();
        assertEquals("请设置结束时间", ShadowToast.getTextOfLatestToast());
        // An end date equal to the start and one a day before it are both rejected with the same
        // toast.
        pick(see, R.id.ll_end_time, day);
        see.findViewById(R.id.tv_see).performClick();
        assertEquals("结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
        pick(see, R.id.ll_end_time, day.minusDays(1));
        see.findViewById(R.id.tv_see).performClick();
        assertEquals("结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
        // no query was sent: no loading dialog
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof DatePickerDialog)).count());
    }

    @Test
    public void monthPagingAsksForFailedPagesAgainAndStopsAtTheServersTotal() throws Exception {
        JsonObject seed = loggedInOwner();
        JsonArray orders = new JsonArray();
        // The 25 orders are one second apart, with order numbers 500 to 524, which is enough for a
        // second page after the 20 rows of the first.
        for (int i = 0; i < 25; i++) orders.add(order("" + (500 + i), "201", "1.00", "1", -i));
        seed.add("orders", orders);
        seed(seed);
        failNext("home/history_bill_order", 500);
        OrderCountActivity count = Robolectric.buildActivity(OrderCountActivity.class).setup().get();
        answered();
        pullUp(count);
        waitUntil("statistics", () -> monthRows(count) == 20);
        // A failure with code 10005 leaves the 20 loaded rows in place.
        failNext("home/history_bill_order", 10005);
        pullUp(count);
        answered();
        assertEquals(20, monthRows(count));
        // After a 500 failure, the next pull asks for the same page again and loads rows 21 to 25.
        failNext("home/history_bill_order", 500);
        pullUp(count);
        answered();
        pullUp(count);
        waitUntil("page 2", () -> monthRows(count) == 25);
        assertTrue(texts(count).containsAll(List.of("25", "￥ 25.00")));
        // Once all 25 rows are loaded, a further pull must not show a new loading dialog, so the
        // same dialog object stays the latest.
        Dialog loading = ShadowDialog.getLatestDialog();
        pullUp(count);
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertEquals(25, monthRows(count));
        RecyclerView month = count.<RecyclerView>findViewById(R.id.recycler).getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.r);
        // Child 24 is the last row, order 524.
        month.getChildAt(24).performClick();
        assertEquals("TN524", text(next(count, OrderDetailActivity.class), R.id.tv_order));
    }

    private static long at(LocalDate day, LocalTime time) {
        // The day and time are read in the system time zone, matching how the app turns picked
        // dates into times.
        return day.atTime(time).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static void pick(Activity a, int row, LocalDate day) {
        a.findViewById(row).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, while LocalDate counts them from 1.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int monthRows(Activity a) {
        RecyclerView r = a.findViewById(R.id.recycler);
        // A large scroll brings the month list, at adapter position 1, into layout; if it is still
        // not laid out, the count is 0.
        r.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        View month = r.getLayoutManager().findViewByPosition(1);
        return month == null ? 0 : ((RecyclerView) month.findViewById(R.id.r)).getChildCount();
    }

    private static void pullUp(Activity a) {
        // This drag inside refreshLayout triggers its pull-up load, which the tests use both to
        // fetch the next page and as a query trigger.
        drag(a.findViewById(R.id.refreshLayout), 100, 300, 100, 150);
    }

    private static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        // The search is depth-first and skips invisible views with all their children, returning
        // the first exact text match or null.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
