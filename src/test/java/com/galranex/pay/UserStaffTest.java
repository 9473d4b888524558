/*
 * Robolectric tests that drive the user tab, the profile editor, the staff list and the add and
 * edit staff forms by real clicks, then check texts, toasts, started intents and the server's
 * replies. Most tests begin with the JSON that loggedInOwner returns, sometimes altered and passed
 * to seed, and then build activities with Robolectric. Hand-offs between screens are followed with
 * next, and activity results are delivered by hand with receiveResult. Work that finishes later is
 * awaited with waitUntil or waitForToast.
 */
package com.galranex.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.galranex.pay.activity.AboutActivity;
import com.galranex.pay.activity.AddStaffActivity;
import com.galranex.pay.activity.AddStaffOkActivity;
import com.galranex.pay.activity.ContractActivity;
import com.galranex.pay.activity.ContractDataActivity;
import com.galranex.pay.activity.EditActivity;
import com.galranex.pay.activity.GetBillActivity;
import com.galranex.pay.activity.LoginAccountActivity;
import com.galranex.pay.activity.LoginActivity;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.OrderCountActivity;
import com.galranex.pay.activity.ShareActivity;
import com.galranex.pay.activity.StaffActivity;
import com.galranex.pay.activity.StaffEditActivity;
import com.galranex.pay.activity.WaltActivity;
import com.galranex.pay.util.SharedUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserStaffTest extends AppTest {

    @Test
    public void ownerUserTabShowsAccountAndLeadsToEachScreen() throws Exception {
        // Arguments are hb is_open and is_auth, icv is_open and is_auth, nick_name and merchant
        // status; with is_auth -1 both rows are expected to read 未签约, and status "0" to add (审核中)
        // after the ID.
        View user = userTab(1, -1, 1, -1, "小店", "0");
        assertEquals("小店", text(user, R.id.tv_name));
        assertEquals("ID : 2088102000000001(审核中)", text(user, R.id.tv_id));
        assertEquals("未签约", text(user, R.id.tv_huaBei));
        assertEquals("未签约", text(user, R.id.tv_bill));
        // Each opens call clicks a row and checks which activity was started; with both products
        // open but is_auth -1, the huaBei and bill rows lead to the contract screens.
        opens(user, R.id.ll_user, EditActivity.class);
        opens(user, R.id.ll_huaBei, ContractActivity.class);
        opens(user, R.id.ll_bill, ContractDataActivity.class);
        opens(user, R.id.ll_order, OrderCountActivity.class);
        opens(user, R.id.ll_staff, StaffActivity.class);
        opens(user, R.id.ll_about, AboutActivity.class);
        opens(user, R.id.ll_share, ShareActivity.class);
    }

    @Test
    public void userTabRoutesByProductStatus() throws Exception {
        // An empty nick_name is expected to show owner01 in its place, and is_auth 0 on both
        // products reads 审核中.
        View user = userTab(1, 0, 1, 0, "", "1");
        assertEquals("owner01", text(user, R.id.tv_name));
        assertEquals("审核中", text(user, R.id.tv_huaBei));
        assertEquals("审核中", text(user, R.id.tv_bill));
        // Under review, huaBei opens WaltActivity with extra data "1", while the bill row (null
        // class) must start nothing and only show the 审核中 toast.
        assertEquals("1", opens(user, R.id.ll_huaBei, WaltActivity.class).getStringExtra("data"));
        opens(user, R.id.ll_bill, null);
        assertEquals("审核中", ShadowToast.getTextOfLatestToast());

        // With is_auth 1, tv_icon is hidden, huaBei starts nothing and bill opens GetBillActivity.
        user = userTab(1, 1, 1, 1, "小店", "1");
        assertEquals("已签约", text(user, R.id.tv_huaBei));
        assertEquals(View.GONE, user.findViewById(R.id.tv_icon).getVisibility());
        opens(user, R.id.ll_huaBei, null);
        opens(user, R.id.ll_bill, GetBillActivity.class);

        // is_open 0 hides a product's row whatever its is_auth; each product is checked in a seed
        // of its own.
        user = userTab(0, -1, 1, 1, "小店", "1");
        assertEquals(View.GONE, user.findViewById(R.id.ll_huaBei).getVisibility());
        assertEquals(View.VISIBLE, user.findViewById(R.id.ll_bill).getVisibility());
        user = userTab(1, 1, 0, -1, "小店", "1");
        assertEquals(View.GONE, user.findViewById(R.id.ll_bill).getVisibility());
    }

    @Test
    public void editProfileAsOwnerAndAsStaff() throws Exception {
        loggedInOwner();
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        View user = userTab(main);
        user.findViewById(R.id.ll_user).performClick();
        EditActivity edit = next(main, EditActivity.class);
        // The profile fields are expected to be prefilled from the seeded owner account.
        assertEquals("小店", text(edit, R.id.ET_name));
        assertEquals("13900000000", text(edit, R.id.ET_phone));
        assertEquals("owner@shop.example", text(edit, R.id.ET_email));
        // The rename button toggles: the first click makes the form editable (label 完成, name
        // focusable), the second saves and sets the label back to 编辑.
        edit.findViewById(R.id.rename_layoutBtn).performClick();
        assertEquals("完成", text(edit, R.id.icon_rename));
        assertTrue(edit.findViewById(R.id.ET_name).isFocusable());
        edit.findViewById(R.id.rename_layoutBtn).performClick();
        assertEquals("编辑", text(edit, R.id.icon_rename));
        // Saving with nothing changed: after a full wall-clock second the form must still be open
        // and no toast shown.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("a second", () -> System.currentTimeMillis() > end);
        assertFalse(edit.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.rename_layoutBtn).performClick();
        ((EditText) edit.findViewById(R.id.ET_name)).setText("新小店");
        edit.findViewById(R.id.rename_layoutBtn).performClick();
        waitForToast("修改成功");
        // The main screen only shows the new name once EditActivity's result is delivered to it;
        // the name is then checked in the nick_name preference and in the server's reply.
        shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("新小店", text(user, R.id.tv_name));
        assertEquals("新小店", SharedUtils.getStringPrefs(RuntimeEnvironment.getApplication(), "nick_name", ""));
        assertTrue(api("Member/ac/index?uid=1&token=owner-token").contains("新小店"));

        // A staff account edits its own email; the server check uses staff uid 101 with upid 1 and
        // the token that staff login stored.
        main = staffLogin("staff01", "123456");
        user = userTab(main);
        user.findViewById(R.id.ll_user).performClick();
        edit = next(main, EditActivity.class);
        edit.findViewById(R.id.rename_layoutBtn).performClick();
        ((EditText) edit.findViewById(R.id.ET_email)).setText("wang@shop.example");
        edit.findViewById(R.id.rename_layoutBtn).performClick();
        waitForToast("修改成功");
        String token = SharedUtils.getStringPrefs(RuntimeEnvironment.getApplication(), "token", "");
        assertTrue(api("Member/ac/index?uid=101&upid=1&token=" + token).contains("wang@shop.example"));
    }

    @Test
    public void staffListDeletesOpensTheAddFormAndLeavesOnARejectedToken() throws Exception {
        StaffActivity staff = staffScreen();
        assertEquals("员工管理", text(staff, R.id.tv_title));
        ListView list = staff.findViewById(R.id.smlv_staff);
        // Rows come from the SwipeMenuListView stub, so child 1 of a row is the menu layout and
        // its child 0 the first menu item, clicked here to delete the first staff row.
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        swipe(list, row);
        assertTrue(row.getScrollX() > 0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        waitForToast("删除成功");
        // Of the seeded rows 小王 and 小李, only 小李 should remain.
        waitUntil("row gone", () -> rows(list).toString().equals("[小李]"));
        opens(staff, R.id.tv_add_staff, AddStaffActivity.class);
        opens(staff, R.id.tv_time, AddStaffActivity.class);

        // With the staff entry removed from the seed, the list view itself is expected to be
        // hidden.
        JsonObject seed = loggedInOwner();
        seed.remove("staff");
        seed(seed);
        View none = Robolectric.buildActivity(StaffActivity.class).setup().get().findViewById(R.id.smlv_staff);
        waitUntil("list hidden", () -> none.getVisibility() == View.GONE);

        // A token the server rejects must send the user to LoginActivity and finish the staff
        // screen.
        SharedUtils.setStringPrefs(RuntimeEnvironment.getApplication(), "token", "stale");
        StaffActivity rejected = Robolectric.buildActivity(StaffActivity.class).setup().get();
        next(rejected, LoginActivity.class);
        assertTrue(rejected.isFinishing());
    }

    @Test
    public void ownerAddsStaffWhoCanThenLogIn() throws Exception {
        StaffActivity staff = staffScreen();
        ListView list = staff.findViewById(R.id.smlv_staff);
        staff.findViewById(R.id.tv_add_staff).performClick();
        AddStaffActivity add = next(staff, AddStaffActivity.class);
        assertEquals("添加员工", text(add, R.id.tv_title));
        EditText account = add.findViewById(R.id.et_staff_account);
        account.setText("staff01");
        // Moving focus from the account field to the password field triggers the availability
        // check; staff01 exists, so tv_no shows and tv_ok hides.
        account.requestFocus();
        add.findViewById(R.id.et_password).requestFocus();
        waitUntil("taken", () -> add.findViewById(R.id.tv_no).isShown() && !add.findViewById(R.id.tv_ok).isShown());
        account.setText("staff03");
        account.requestFocus();
        add.findViewById(R.id.et_password).requestFocus();
        waitUntil("free", () -> add.findViewById(R.id.tv_ok).isShown() && !add.findViewById(R.id.tv_no).isShown());
        // A 6-character password meets the form's minimum.
        fill(add, "abcdef", "小张", "13800000003");
        add.findViewById(R.id.tv_keep).performClick();
        AddStaffOkActivity ok = next(add, AddStaffOkActivity.class);
        assertEquals("员工账号创建成功！", text(ok, R.id.tv_context));
        // Even with RESULT_CANCELED and no data, the staff list must reload and append 小张.
        shadowOf(staff).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
        waitUntil("reloaded", () -> rows(list).toString().equals("[小王, 小李, 小张]"));

        // The new account must then log in with the password it was given.
        staffLogin("staff03", "abcdef");
    }

    @Test
    public void ownerEditsStaffFromTheList() throws Exception {
        StaffActivity staff = staffScreen();
        ListView list = staff.findViewById(R.id.smlv_staff);
        // Clicking position 1 (小李) opens OrderCountActivity, whose tv_time reads 编辑员工 and leads to
        // the edit form.
        list.performItemClick(list.getChildAt(1), 1, 1);
        OrderCountActivity count = next(staff, OrderCountActivity.class);
        assertEquals("编辑员工", text(count, R.id.tv_time));
        count.findViewById(R.id.tv_time).performClick();
        StaffEditActivity edit = next(count, StaffEditActivity.class);
        assertEquals("员工信息", text(edit, R.id.tv_title));
        assertEquals("staff02", text(edit, R.id.et_staff_account));
        assertEquals("小李", text(edit, R.id.et_name));
        assertEquals("13800000002", text(edit, R.id.et_phone));
        // A null password leaves that field untouched, so only name and phone change.
        fill(edit, null, "李经理", "13800000009");
        edit.findViewById(R.id.tv_keep).performClick();
        assertEquals("员工账号修改成功！", text(next(edit, AddStaffOkActivity.class), R.id.tv_context));
        // Results go back by hand twice: from the edit form to count, which then finishes, and
        // from count to the staff list, which reloads.
        shadowOf(count).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertTrue(count.isFinishing());
        shadowOf(staff).receiveResult(count.getIntent(), shadowOf(count).getResultCode(), null);
        waitUntil("changed row", () -> rows(list).toString().equals("[小王, 李经理]"));
        // Logging in as staff02 with 654321 still works and returns the new name, so the password
        // was kept.
        assertTrue(api("user/ac/login?username=staff02&password=654321").contains("李经理"));
    }

    @Test
    public void staffFormsCheckTheirFieldsInOrder() throws Exception {
        // Each refusal fixes one field, which shows the order of checks: account, password, phone,
        // name; the 7-character staff09 passes the account check.
        loggedInOwner();
        AddStaffActivity add = Robolectric.buildActivity(AddStaffActivity.class).setup().get();
        refused(add, "员工账号至少为6位");
        ((EditText) add.findViewById(R.id.et_staff_account)).setText("staff09");
        fill(add, "12345", null, null);
        refused(add, "员工密码至少为6位");
        fill(add, "123456", null, null);
        refused(add, "联系方式不能为空");
        fill(add, null, null, "138");
        refused(add, "员工名不能为空");

        // The edit form takes the staff fields from intent extras. Only the 3-character password
        // is refused; an empty one passes on to the phone check, and phone "138" passes as it is
        // not empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaffEditActivity.class)
                .putExtra("id", "101").putExtra("username", "staff01").putExtra("nickname", "小王").putExtra("phone", "138");
        StaffEditActivity edit = Robolectric.buildActivity(StaffEditActivity.class, intent).setup().get();
        fill(edit, "123", null, null);
        refused(edit, "员工密码至少为6位");
        fill(edit, "", null, "");
        refused(edit, "联系方式不能为空");
        fill(edit, null, "", "138");
        refused(edit, "员工名不能为空");
    }

    private static StaffActivity staffScreen() throws Exception {
        loggedInOwner();
        StaffActivity staff = Robolectric.buildActivity(StaffActivity.class).setup().get();
        // Returns only once the two seeded staff rows are shown.
        waitUntil("staff rows", () -> rows(staff.findViewById(R.id.smlv_staff)).toString().equals("[小王, 小李]"));
        return staff;
    }

    /**
     * Presses save, expects the given toast as the latest one, and asserts that no activity was
     * started.
     */
    private static void refused(Activity form, String toast) {
        form.findViewById(R.id.tv_keep).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        waitUntil("nothing", () -> true);
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * A null argument leaves its field as it is, while an empty string clears it.
     */
    private static void fill(Activity form, String password, String name, String phone) {
        if (password != null) ((EditText) form.findViewById(R.id.et_password)).setText(password);
        if (name != null) ((EditText) form.findViewById(R.id.et_name)).setText(name);
        if (phone != null) ((EditText) form.findViewById(R.id.et_phone)).setText(phone);
    }

    /**
     * Goes through LoginActivity's staff login entry and returns the MyMainActivity that the login
     * starts.
     */
    private static MyMainActivity staffLogin(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_staff_login).performClick();
        LoginAccountActivity account = next(login, LoginAccountActivity.class);
        ((EditText) account.findViewById(R.id.et_account)).setText(username);
        ((EditText) account.findViewById(R.id.et_password)).setText(password);
        account.findViewById(R.id.tv_login).performClick();
        return next(account, MyMainActivity.class);
    }

    private static View userTab(int hbOpen, int hb, int icvOpen, int icv, String nick, String status) throws Exception {
        JsonObject seed = loggedInOwner();
        seed.getAsJsonObject("merchant").addProperty("nick_name", nick);
        seed.getAsJsonObject("merchant").addProperty("status", status);
        // JsonParser.parseString reads leniently, so unquoted keys and single-quoted strings pass;
        // userTab(1, 0, 1, 0, ...) gives
        // [{product_name_en:'hb',is_open:1,is_auth:0},{product_name_en:'icv',is_open:1,is_auth:0}].
        JsonElement p = JsonParser.parseString("[{product_name_en:'hb',is_open:" + hbOpen + ",is_auth:" + hb
                + "},{product_name_en:'icv',is_open:" + icvOpen + ",is_auth:" + icv + "}]");
        seed.add("products", p);
        seed(seed);
        return userTab(Robolectric.buildActivity(MyMainActivity.class).setup().get());
    }

    private static View userTab(MyMainActivity main) {
        ((View) main.findViewById(R.id.icon_user).getParent()).performClick();
        View user = main.getFragmentManager().getFragments().get(2).getView();
        waitUntil("user tab", () -> text(user, R.id.tv_id).startsWith("ID : "));
        return user;
    }

    private static Intent opens(Object in, int id, Class<?> cls) {
        View v = view(in, id);
        v.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only starts
        // since the last poll; a null cls asserts that nothing was started.
        Intent started = shadowOf((Activity) v.getContext()).getNextStartedActivity();
        assertEquals(cls == null ? null : cls.getName(), started == null ? null : started.getComponent().getClassName());
        return started;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads only the children laid out now, not the adapter's count; findViewById reaches
        // tv_name inside each swipe row.
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.tv_name));
        return names;
    }

    /**
     * Drags from the row's right edge to x = 1 at its vertical centre. Traced through the stub: a
     * move starts the swipe once |dx| passes the touch slop (first move dx = -29), the move to x =
     * 1 asks for scroll w - 2, clamped to the menu width, and on ACTION_UP a scroll past half that
     * width leaves the menu open.
     */
    private static void swipe(ListView list, View row) {
        int w = row.getWidth();
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, w - 1}, {MotionEvent.ACTION_MOVE, w - 30},
                {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], step[1], row.getTop() + row.getHeight() / 2f, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static String api(String path) throws Exception {
        return open(UAPI + path).body;
    }
}
