/*
 * Drives the goods tab, the two add-goods screens and their category chips through Robolectric,
 * using the data that seed() and the AppTest helpers provide. It asserts on what each screen draws
 * and which screen it opens next. Each test seeds or logs in first and starts a screen with
 * setup(). It then advances the main looper so requests, toasts and list layouts complete before
 * any view is read. The private helpers wrap the repeated steps: opening the goods tab, waiting
 * for a chip count, adding a category through the latest dialog, reading the validation toast of
 * tv_next, typing keys, and supplying a picture from the album or the camera.
 */
package com.galranex.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galranex.pay.activity.AddGoodsActivity;
import com.galranex.pay.activity.AddGoodsActivity1;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.activity.OrderMoneyActivity;
import com.galranex.pay.util.SharedUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

public class GoodsTest extends AppTest {

    @Test
    public void goodsTabPagesFiltersOpensAmountAndDeletes() throws Exception {
        // Ten extra goods with ids 211 to 220, all of type 12, named 点心1 to 点心10 and priced at
        // their number; only 点心9 gets an image, so rows with and without a photo can be compared.
        JsonObject seed = defaultSeed();
        for (int i = 1; i <= 10; i++) {
            seed.getAsJsonArray("goods").add(JsonParser.parseString(String.format(
                    "{id:'%d',goods_type:'12',goods_name:'点心%d',price:'%d.00',images:'%s'}", 210 + i, i, i, i == 9 ? "9.jpg" : "")));
        }
        // Separate owner and staff tokens let the end of the test switch to the staff member as a
        // session distinct from the owner's.
        seed.getAsJsonObject("merchant").addProperty("token", "owner-token");
        seed.getAsJsonArray("staff").get(0).getAsJsonObject().addProperty("token", "staff-token");
        seed(seed);
        ownerSession(seed);
        MyMainActivity main = start(MyMainActivity.class);
        // With the three goods already in the default seed there are 13 in all, so a first page of
        // 10 leaves 3 for the second.
        ListView list = goodsTab(main, 10);
        View tab = (View) list.getParent().getParent();
        RecyclerView chips = tab.findViewById(R.id.recycler);
        assertEquals(List.of("全部", "饮品", "小吃", "其他"), texts(chips));
        assertEquals(List.of(true, false, false, false), checked(chips));
        // A row without a picture shows the first two characters of its name in the photo's place,
        // which is why 点心10 yields the extra 点心 before its name; 点心9, which has an image, starts
        // with its name.
        assertEquals(List.of("点心", "点心10", "[小吃]", "价格：￥10.00", "收款"), texts(list.getChildAt(0)));
        assertEquals("点心9", texts(list.getChildAt(1)).get(0));
        assertTrue(list.getChildAt(1).findViewById(R.id.iv_photo).isShown());

        View refresh = tab.findViewById(R.id.refreshLayout);
        // Selecting the last of the ten rows puts the list at its bottom, so the upward drag that
        // follows asks for the next page rather than a refresh.
        list.setSelection(9);
        settle();
        // Dragging from y 250 up to 50 on the refresh layout is a pull-up; after two seconds of
        // looper time the adapter must hold 10 + 3 = 13 goods.
        drag(refresh, 100, 250, 100, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil("second page", () -> list.getAdapter().getCount() == 13);
        list.setSelection(0);
        settle();
        // a reload that fails leaves no stale rows and lets the next pull reload
        failNext("goods/index", 500);
        // Back at the top, a downward drag from y 50 to 250 is a pull-to-refresh.
        drag(refresh, 100, 50, 100, 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answered();
        settle();
        assertEquals(0, list.getChildCount());
        drag(refresh, 100, 50, 100, 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("reload", () -> list.getAdapter().getCount() == 10);

        // The second chip filters to 饮品; of the seeded goods only 柠檬茶 and 拿铁咖啡 are in it, so two
        // rows remain.
        chips.getChildAt(1).performClick();
        waitUntil("饮品 only", () -> list.getAdapter().getCount() == 2);
        assertEquals(List.of(false, true, false, false), checked(chips));
        assertEquals(List.of("柠檬", "柠檬茶", "[饮品]", "价格：￥12.00", "收款"), texts(list.getChildAt(0)));
        // A row tap passes the goods id, 202 for 柠檬茶, to the amount screen; the tv_code icon of
        // the next row opens the same screen for 拿铁咖啡 at 18.00.
        list.performItemClick(list.getChildAt(0), 0, 0);
        OrderMoneyActivity money = next(main, OrderMoneyActivity.class);
        assertEquals("202", money.getIntent().getStringExtra("goods_id"));
        assertEquals(List.of("柠檬茶"), texts(money.findViewById(R.id.tv_name)));
        list.getChildAt(1).findViewById(R.id.tv_code).performClick();
        money = next(main, OrderMoneyActivity.class);
        assertEquals(List.of("拿铁咖啡", "￥ 18.00"), texts(money.getWindow().getDecorView()).subList(2, 4));

        // A horizontal drag from x 250 to 50 swipes the first row open, which shows up as a
        // positive scrollX on the row.
        drag(list, 250, 30, 50, 30);
        settle();
        // The row's second child holds the revealed menu, and its first view deletes the goods,
        // leaving only 拿铁咖啡 in the filtered list.
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertTrue(row.getScrollX() > 0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        waitForToast("删除成功");
        settle();
        assertEquals(List.of("拿铁", "拿铁咖啡", "[饮品]", "价格：￥18.00", "收款"), texts(list));
        // addrefresh reloads everything and resets the chips to 全部; there are 10 rows again
        // because the first page still holds ten of the twelve goods left.
        main.addrefresh();
        waitUntil("all goods again", () -> list.getAdapter().getCount() == 10);
        assertEquals(List.of(true, false, false, false), checked(chips));

        // The staff session is written straight into shared preferences before a second main
        // screen starts, so that screen picks it up when it is created.
        for (String[] kv : new String[][]{{"eid", "101"}, {"token", "staff-token"}, {"staff", "staff"}}) {
            SharedUtils.setStringPrefs(RuntimeEnvironment.getApplication(), kv[0], kv[1]);
        }
        ListView staffList = goodsTab(start(MyMainActivity.class), 10);
        drag(staffList, 250, 30, 50, 30);
        settle();
        // The same swipe in a staff session leaves the row at scrollX 0, so staff get no delete
        // menu.
        assertEquals(0, staffList.getChildAt(0).getScrollX());
    }

    @Test
    public void addGoodsFromTheGoodsTab() throws Exception {
        JsonObject seed = loggedInOwner();
        MyMainActivity main = start(MyMainActivity.class);
        ListView list = goodsTab(main, 3);
        View tab = (View) list.getParent().getParent();
        tab.findViewById(R.id.tv_add_btn).performClick();
        // The request intent is only peeked here, so next() can still take it; it is kept to send
        // a result back to the main screen at the end.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddGoodsActivity add = next(main, AddGoodsActivity.class);
        RecyclerView chips = chips(add, 4);
        // On this screen the add entry comes first, and tv_next with no chip selected is refused
        // with a toast.
        assertEquals(List.of("+ 添加分类", "饮品", "小吃", "其他"), texts(chips));
        add.findViewById(R.id.tv_next).performClick();
        assertEquals("请选择商品分类", ShadowToast.getTextOfLatestToast());

        // the server refuses an upload (the session ended elsewhere): placeholder, then the session is back
        JsonObject ended = seed.deepCopy();
        // A deep copy keeps the original seed intact so it can be restored after the refused
        // upload.
        ended.getAsJsonObject("merchant").addProperty("token", "ended");
        seed(ended);
        picture(add, R.id.tv_album);
        waitForToast("上传失败");
        ImageView img = add.findViewById(R.id.spt_img);
        // After the failed upload the image view falls back to the moren mipmap, checked through
        // the drawable's resource id.
        assertEquals(R.mipmap.moren, shadowOf(img.getDrawable()).getCreatedFromResId());
        seed(seed);

        // Chip 0 is the add entry; once 甜品 is added the chip count grows from 4 to 5.
        chips.getChildAt(0).performClick();
        addCategory("甜品");
        waitUntil("new category", () -> chips.getAdapter().getItemCount() == 5);
        settle();
        // Chip 3 is 其他 at this point; a long press asks before deleting, and the negative button
        // is the one that confirms.
        chips.getChildAt(3).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否删除该分类", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("删除成功");
        settle();
        assertEquals(List.of("+ 添加分类", "饮品", "小吃", "甜品"), texts(chips));

        // With 甜品 selected, each tv_next tap reports the first missing field in turn: name, then
        // price, then a price that is not above zero, then the picture.
        chips.getChildAt(3).performClick();
        assertEquals("请填写商品名", done(add));
        ((EditText) add.findViewById(R.id.goods_name)).setText("芒果冰");
        assertEquals("请输入商品价格", done(add));
        ((EditText) add.findViewById(R.id.goods_price)).setText("0");
        assertEquals("请输入正确的商品价格", done(add));
        ((EditText) add.findViewById(R.id.goods_price)).setText("9.5");
        assertEquals("请上传商品图片", done(add));

        // A resolvable capture activity, mounted storage and a media store that hands out row 1 on
        // insert are what the camera path needs before it starts.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(add.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a phone: DCIM inside the external storage, and a media store that takes the row's file path
        // (Robolectric's refuses _data)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // query returns null and update and delete change nothing; only insert matters, and it
        // returns the given uri with id 1 appended.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        picture(add, R.id.tv_camera);
        waitForToast("上传成功");
        // Picasso shows url + img once its dispatcher, which batches on the clock, hands it over
        waitUntil("picture", () -> settle() && String.valueOf(img.getDrawable()).contains("PicassoDrawable"));
        add.findViewById(R.id.tv_next).performClick();
        waitForToast("添加成功");
        assertTrue(add.isFinishing());

        // The result is a cancellation, yet the goods tab still reloads both chips and goods,
        // which the following wait checks.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        RecyclerView tabChips = tab.findViewById(R.id.recycler);
        waitUntil("reload", () -> tabChips.getAdapter().getItemCount() == 4 && list.getAdapter().getCount() == 4);
        settle();
        assertEquals(List.of("全部", "饮品", "小吃", "甜品"), texts(tabChips));
        // 芒果冰 has a picture, so its row has no leading name text and the photo view is shown.
        assertEquals(List.of("芒果冰", "[甜品]", "价格：￥9.50", "收款"), texts(list.getChildAt(0)));
        assertTrue(list.getChildAt(0).findViewById(R.id.iv_photo).isShown());
    }

    @Test
    public void addGoodsActivity1ListsSelectsAndAddsCategories() throws Exception {
        loggedInOwner();
        AddGoodsActivity1 screen = start(AddGoodsActivity1.class);
        RecyclerView chips = chips(screen, 4);
        // Here the add entry is last, and tapping chip 1 selects 小吃 alone.
        assertEquals(List.of("饮品", "小吃", "其他", "+ 添加分类"), texts(chips));
        chips.getChildAt(1).performClick();
        assertEquals(List.of(false, true, false, false), checked(chips));
        chips.getChildAt(3).performClick();
        // the category is added, but the list cannot be fetched again: the emptied list is what is drawn
        failNext("home/get_goods_type", 500);
        addCategory("甜品");
        settle();
        // Only the add entry is drawn, so chip 0 is now the one that opens the add dialog.
        assertEquals(List.of("+ 添加分类"), texts(chips));
        chips.getChildAt(0).performClick();
        addCategory("冰品");
        // Six chips: the three defaults, 甜品 from the earlier add, 冰品 and the add entry.
        waitUntil("reload", () -> chips.getAdapter().getItemCount() == 6);
        settle();
        assertEquals(List.of("饮品", "小吃", "其他", "甜品", "冰品", "+ 添加分类"), texts(chips));
        screen.findViewById(R.id.tv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void priceFieldDropsLeadingZerosAndLimitsDigits() throws Exception {
        loggedInOwner();
        AddGoodsActivity add = start(AddGoodsActivity.class);
        EditText price = add.findViewById(R.id.goods_price);
        // 007 loses its leading zeros as each digit arrives, while a lone 0 stays.
        assertEquals("7", type(price, "007"));
        assertEquals("0", type(price, "0"));
        // The whole part stops at six digits and the fraction at two, so the seventh digit and the
        // third decimal are dropped; a second point is ignored, and 0.05 keeps its zero before the
        // point.
        assertEquals("123456", type(price, "1234567"));
        assertEquals("12345.67", type(price, "12345.678"));
        assertEquals("1.5", type(price, "1..5"));
        assertEquals("0.05", type(price, "0.05"));
    }

    @Test
    public void categoryChipsKeepOneSelectionAndTheAddEntryIsNeverSelected() throws Exception {
        loggedInOwner();
        // On AddGoodsActivity1, selecting chip 2 after chip 0 leaves only chip 2 checked.
        RecyclerView home = chips(start(AddGoodsActivity1.class), 4);
        home.getChildAt(0).performClick();
        home.getChildAt(2).performClick();
        assertEquals(List.of(false, false, true, false), checked(home));
        // Tapping the add entry opens the dialog; clicking its layout view closes it, and the
        // earlier selection is kept.
        home.getChildAt(3).performClick();
        getLatestDialog().findViewById(R.id.layout).performClick();
        assertEquals(List.of(false, false, true, false), checked(home));

        AddGoodsActivity add = start(AddGoodsActivity.class);
        RecyclerView goods = chips(add, 4);
        goods.getChildAt(2).performClick();
        assertEquals(List.of(false, false, true, false), checked(goods));
        // On AddGoodsActivity the add entry, chip 0, clears the selection, so done then reports
        // that no category is chosen.
        goods.getChildAt(0).performClick();
        assertEquals(List.of(false, false, false, false), checked(goods));
        getLatestDialog().findViewById(R.id.layout).performClick();
        assertEquals("请选择商品分类", done(add));
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() runs the activity through create, start, resume and visible, so its views are
        // laid out by the time it returns.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static RecyclerView chips(Activity screen, int count) {
        RecyclerView chips = screen.findViewById(R.id.recycler);
        // The adapter must report the expected count, and the settle after it lets the children
        // exist for getChildAt.
        waitUntil("categories", () -> chips.getAdapter().getItemCount() == count);
        settle();
        return chips;
    }

    private static ListView goodsTab(MyMainActivity main, int rows) {
        // Clicking ll_goods switches to the goods tab; rows is the adapter count expected from the
        // first load.
        main.findViewById(R.id.ll_goods).performClick();
        ListView list = main.findViewById(R.id.smlv);
        waitUntil("goods", () -> list.getAdapter().getCount() == rows);
        settle();
        return list;
    }

    private static void addCategory(String name) {
        ((EditText) getLatestDialog().findViewById(R.id.et_class)).setText(name);
        getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast("添加成功");
    }

    private static String done(Activity add) {
        add.findViewById(R.id.tv_next).performClick();
        // Returns the latest toast, which can be one left from earlier if this tap shows none.
        return ShadowToast.getTextOfLatestToast();
    }

    // keys pressed one by one on a hardware keyboard, into an emptied field
    private static String type(EditText field, String keys) {
        field.setText("");
        for (char c : keys.toCharArray()) {
            // Only digits and '.' map to key codes: '.' becomes KEYCODE_PERIOD and a digit d
            // becomes KEYCODE_0 + d, so '7' gives KEYCODE_7; down and up are both sent so the
            // field sees a whole key press.
            int code = c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + c - '0';
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        return field.getText().toString();
    }

    // PhotoDialog, then the camera writing into the row it was given, or the album handing back a picture
    private static void picture(Activity add, int source) {
        add.findViewById(R.id.addpicture_btn).performClick();
        getLatestDialog().findViewById(source).performClick();
        // getNextStartedActivityForResult takes the started request, so receiveResult can answer
        // it.
        Intent asked = shadowOf(add).getNextStartedActivityForResult().intent;
        boolean album = source == R.id.tv_album;
        // The album answer uses a fixed media uri, while the camera writes to the uri in the
        // capture intent's EXTRA_OUTPUT.
        Uri uri = album ? Uri.parse("content://media/external/images/media/7") : asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 600 × 400 JPEG at quality 90 is registered as the content behind that uri, so the
        // screen can open and upload it.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        shadowOf(add.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        // Only the album result carries a data uri; the camera result has no data and relies on
        // the output uri.
        shadowOf(add).receiveResult(asked, Activity.RESULT_OK, album ? new Intent().setData(uri) : null);
    }

    private static boolean settle() {
        // Advances the main looper clock by 100 ms; returning true lets it sit inside a waitUntil
        // condition, as in the Picasso wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    private static List<Boolean> checked(RecyclerView chips) {
        // Settles first so the checked states reflect the last click; every chip is cast to
        // CheckBox.
        settle();
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) out.add(((CheckBox) chips.getChildAt(i)).isChecked());
        return out;
    }
}
