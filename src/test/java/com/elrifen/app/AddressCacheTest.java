/*
 * Drives the app through AppDriver in Robolectric and checks both what the screens show and what
 * reached the stub server's store. The first test walks the address book: it creates two
 * addresses, edits one, sets and deletes rows, and checks that checkout takes the default. The
 * second checks the region picker, the third the offline cache screen and the viewer intent it
 * hands out. The last exercises DBHelper and Guid directly. Row lookup, polling, typing and toast
 * reading come from AuditMembersTest's static helpers. Each test relies on AppTest's setup for a
 * reseeded server and fresh app singletons.
 */
package com.elrifen.app;

import static com.elrifen.app.AuditMembersTest.handedOver;
import static com.elrifen.app.AuditMembersTest.in;
import static com.elrifen.app.AuditMembersTest.toast;
import static com.elrifen.app.AuditMembersTest.type;
import static com.elrifen.app.AuditMembersTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.CacheActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.MyAddressActivity;
import com.elrifen.app.activity.MyAddressActivity2;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.ShopCartActivity;
import com.elrifen.app.activity.ShopCartActivity2;
import com.elrifen.app.activity.UserCenterActivity;
import com.elrifen.app.database.DBHelper;
import com.elrifen.app.start.AppDriver;
import com.elrifen.app.utils.Guid;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The address book and address editing, and the offline cache. */
public class AddressCacheTest extends AppTest {

    /** Two new addresses (the app's message for an empty name), edit, default, delete; checkout. */
    @Test
    public void partnerKeepsAddressesAndCheckoutTakesTheDefault() {
        // Logs in as the partner and waits for a seeded address, so later lookups by name find a
        // loaded list.
        addressBook();
        app.click(R.id.layoutNew);
        // Creating and editing share MyAddressActivity2; only the title tells the two modes apart
        // (compare the edit title further down).
        app.waitFor(MyAddressActivity2.class, 5000);
        assertEquals("新建收货地址", app.text(R.id.txtTitle));
        // OK on an empty form must be stopped by the app's own check; the toast is read at once,
        // with no polling.
        app.click(R.id.buttonOK);
        assertEquals("请输入收货人", toast());
        // The three region names are tapped in order: province, then city, then district. Each tap
        // needs the previous level's grid to be showing.
        save("王小二", "13911112222", "翠湖路 1 号", "云南省", "昆明市", "五华区");
        app.click(R.id.layoutNew);
        save("李小三", "13933334444", "人民路 8 号", "云南省", "大理州", "大理市");

        // in() climbs from the name's view to the first ancestor holding ItemView2, so the click
        // lands on this row's edit control, not the first row's.
        in(app, "王小二", R.id.ItemView2).performClick();
        app.waitFor(MyAddressActivity2.class, 5000);
        assertEquals("编辑收货地址", app.text(R.id.txtTitle));
        // Edit mode prefills the region joined by '-', with a label in front.
        assertEquals("所在地区：云南省-昆明市-五华区", app.text(R.id.txtRegion));
        // No region arguments, so save skips the picker and the stored region must survive an edit
        // that changes only the street.
        save("王小二", "13911112222", "翠湖路 2 号");
        // The list row joins region names and street with spaces; polled because the list reloads
        // after the save.
        until(app, () -> "云南省 昆明市 五华区 翠湖路 2 号".equals(((TextView) in(app, "王小二", R.id.ItemText)).getText() + ""));

        in(app, "李小三", R.id.ItemView1).performClick();
        // Comparing view identity proves the default label sits in the same row as the address
        // just set, not merely somewhere on screen.
        until(app, () -> "设置成功".equals(toast()) && app.find("默认地址") != null
                && in(app, "李小三", R.id.ItemView1) == in(app, "默认地址", R.id.ItemView1));
        // ItemView3 deletes, and only after the confirm dialog's 确定.
        in(app, "王小二", R.id.ItemView3).performClick();
        app.tap("确定");
        until(app, () -> "删除成功".equals(toast()) && app.find("王小二") == null);

        // Rows of user 10001 keyed by name; TreeMap sorts the keys, so toString gives a fixed
        // order to compare.
        TreeMap<String, String> book = new TreeMap<>();
        for (JSONObject a : Server.store().addresses) {
            if ("10001".equals(a.getString("userid"))) {
                book.put(a.getString("name"), a.getString("regionid") + " " + a.getString("address") + " " + a.getIntValue("isdefault"));
            }
        }
        // The seeded rows keep isdefault 0, the deleted row is gone, and only the row set as
        // default carries 1.
        assertEquals("{张伙伴=530102 东风西路 100 号 0, 张小姐=530111 春城路 200 号 0, 李小三=532901 人民路 8 号 1}",
                book.toString());

        app.click(R.id.buttonBack);
        app.waitFor(UserCenterActivity.class, 5000);
        app.click(R.id.buttonBack);
        app.waitFor(MainActivity.class, 5000);
        app.tap("勐海古树普洱生茶饼 357g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        app.click(R.id.layoutCart);
        app.tap("确定");
        app.click(R.id.buttonCart);
        app.waitFor(ShopCartActivity.class, 5000);
        // Ordering from the cart opens ShopCartActivity2, which fills the recipient from the
        // default address.
        app.click(R.id.layoutOrder);
        app.waitFor(ShopCartActivity2.class, 5000);
        // Polled because the recipient arrives after the screen opens; the address line is then
        // read once it is known to be filled.
        until(app, () -> "收件人: 李小三".equals(app.text(R.id.txtName)));
        assertEquals("收件地址: 云南省 大理州 大理市 人民路 8 号", app.text(R.id.txtAddress));
    }

    /** Another province picked for a district address drops the old city's tab and district grid. */
    @Test
    public void regionPickerStartsANewChainWhenTheProvinceChanges() {
        addressBook();
        // Edits a seeded address that already has all three levels, so the picker opens with three
        // tabs.
        in(app, "张伙伴", R.id.ItemView2).performClick();
        app.waitFor(MyAddressActivity2.class, 5000);
        app.click(R.id.layoutRegion);
        // The picker lives in a dialog, so its tab strip is looked up in the dialog's view rather
        // than the activity's.
        TabLayout tabs = AppDriver.dialogView().findViewById(R.id.indicator);
        assertEquals("云南省 昆明市 五华区", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        // Picking another province must discard the old city and district tabs, leaving the
        // province and a 请选择 placeholder: two tabs.
        app.tap("北京市");
        assertEquals(2, tabs.getTabCount());
        assertEquals("北京市 请选择", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
    }

    /** 离线缓存 in the friend's Mine menu lists the folder's files by type; a tap hands a viewer intent over. */
    @Test
    public void offlineCacheListsDownloadedFilesByTypeAndHandsOneToAViewer() throws Exception {
        // Files the host's download manager saved into the app's folder.
        File folder = new File(Environment.getExternalStorageDirectory(), app.app.getString(R.string.app_name));
        // mkdirs' result is ignored, so an existing folder does no harm.
        folder.mkdirs();
        // One file per type tab, image, document, video and other, so every tab has exactly one
        // row.
        for (String name : new String[] {"普洱海报.png", "合作协议.pdf", "茶园.mp4", "价目表.xlsx"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                // 2048 bytes so the size label reads 2KB.
                out.write(new byte[2048]);
            }
        }
        loginAs(FRIEND);
        app.mine();
        app.tap("离线缓存");
        CacheActivity cache = app.waitFor(CacheActivity.class, 5000);
        // Five lists: the all tab plus the four type tabs. Polled until the all tab holds all four
        // files.
        until(app, () -> lists(cache).size() == 5 && lists(cache).get(0).size() == 4);
        // lists() sorts every tab, so this order is String order, not the screen's order.
        assertEquals("[[价目表.xlsx, 合作协议.pdf, 普洱海报.png, 茶园.mp4], [普洱海报.png], [合作协议.pdf], [茶园.mp4], [价目表.xlsx]]",
                lists(cache).toString());
        // Everything up to the last space is stripped, leaving the size at the end of the first
        // row's text.
        assertEquals("2KB", app.text(R.id.ItemText).replaceAll(".* ", ""));
        rebuildTab(cache, "0");
        // After the rebuild the tab must list exactly four again. Waiting for at least four and
        // then idling lets any duplicate rows show up before the exact check.
        until(app, () -> lists(cache).get(0).size() >= 4);
        app.idle(500);
        assertEquals("[价目表.xlsx, 合作协议.pdf, 普洱海报.png, 茶园.mp4]", lists(cache).get(0).toString());

        app.tap("合作协议.pdf");
        Intent view = handedOver(app, Intent.ACTION_VIEW);
        // The MIME type follows the file's extension.
        assertEquals("application/pdf", view.getType());
        // A FileProvider content uri, with the UTF-8 file name percent-encoded.
        assertEquals("content://com.elrifen.app.provider/files/%E5%90%88%E4%BD%9C%E5%8D%8F%E8%AE%AE.pdf", view.getData() + "");
        // Masked, so other flags may also be set; the read grant must be among them.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Logs the partner in and opens 我的地址 from Mine's 个人设置. */
    private void addressBook() {
        loginAs(PARTNER);
        app.mine();
        app.tap("个人设置");
        app.waitFor(UserCenterActivity.class, 5000);
        app.tap("我的地址");
        app.waitFor(MyAddressActivity.class, 5000);
        // The seeded name showing means the list has loaded.
        until(app, () -> app.find("张小姐") != null);
    }

    /**
     * The local store the address book and the caches rest on: a batch commits whole or not at all, a written
     * condition narrows update and delete, numbers and rows read back as stored, and cache names are MD5 digests.
     */
    @Test
    public void localStoreKeepsWhatItIsGiven() throws Exception {
        // The same DBHelper instance the app uses; it is closed at the end of this test.
        DBHelper db = DBHelper.getInstance(app.app);
        // A statement that fails (here a column an older table lacks) takes its batch with it, and says so.
        db.beginTransaction();
        row(db, "a1", "王小二");
        // Every statement begins with reset, as row() does, so the fields of the row queued before
        // do not ride along.
        db.reset();
        db.addFieldItem("nosuchcolumn", "x");
        db.insertTransaction("myaddress");
        // The failing statement makes submitTransaction throw.
        assertThrows(SQLException.class, db::submitTransaction);
        // Empty, so the good row queued before the failing one was not kept either.
        assertEquals("[]", rows(db));

        db.beginTransaction();
        row(db, "b1", "甲");
        row(db, "b2", "乙");
        db.submitTransaction();
        db.reset();
        // conditionExpress is raw WHERE text, so only b1 is renamed.
        db.conditionExpress = "id='b1'";
        db.addFieldItem("name", "丙");
        db.update("myaddress");
        assertEquals("[b1 丙, b2 乙]", rows(db));
        db.reset();
        db.conditionExpress = "id='b2'";
        db.delete("myaddress");
        assertEquals("[b1 丙]", rows(db));

        // String literals stand in for numbers stored as text.
        Cursor n = db.getCursor("select '12.00' as a, '10.05' as b");
        n.moveToFirst();
        // getInt accepts "12.00" as 12 but throws on "10.05": only a whole-valued decimal
        // converts.
        assertEquals(12, db.getInt(n, "a"));
        assertThrows(NumberFormatException.class, () -> db.getInt(n, "b"));

        // A backslash, newline and tab that JSON output must escape and read back unchanged.
        String street = "C:\\茶\n一\t楼";
        db.reset();
        // A '?' placeholder with its value bound by addConditionParameter rather than written into
        // the text.
        db.conditionExpress = "id=?";
        db.addConditionParameter("id", "b1");
        db.addFieldItem("address", street);
        db.update("myaddress");
        // ToJson's output is wrapped in braces to make a JSON object. b1 is the only row left,
        // hence index 0.
        String json = "{" + JSONHelper.ToJson(db.getCursor("select id, address from myaddress"), "rows") + "}";
        assertEquals(street, new org.json.JSONObject(json).getJSONArray("rows").getJSONObject(0).getString("address"));
        db.close();

        String url = "http://app.shop.example/img/普洱海报.png";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        // Guid.md5 must equal the lowercase hex MD5 of the UTF-8 bytes. %032x keeps the leading
        // zeros that BigInteger drops.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), Guid.md5(url));
    }

    /**
     * Queues one insert into the current transaction; nothing is written until submitTransaction.
     */
    private static void row(DBHelper db, String id, String name) {
        db.reset();
        db.addFieldItem("id", id);
        db.addFieldItem("name", name);
        db.insertTransaction("myaddress");
    }

    /** The address table's rows, as "id name". */
    private static String rows(DBHelper db) {
        List<String> out = new ArrayList<>();
        // Ordered by id, so the string is the same on every run.
        Cursor c = db.getCursor("select id, name from myaddress order by id");
        while (c.moveToNext()) out.add(c.getString(0) + " " + c.getString(1));
        return out.toString();
    }

    /** Fills the address form, picks the region if given and saves, back to the address book. */
    private void save(String name, String phone, String street, String... region) {
        type(app, R.id.txtName, name);
        type(app, R.id.txtPhone, phone);
        type(app, R.id.txtAddress, street);
        // Region names are optional; an edit passes none and keeps the stored region.
        if (region.length > 0) {
            app.click(R.id.layoutRegion);
            for (String r : region) app.tap(r);
        }
        // Clears the previous save's 上传成功 toast, which would otherwise satisfy the wait below at
        // once.
        ShadowToast.reset();
        app.click(R.id.buttonOK);
        until(app, () -> "上传成功".equals(toast()));
        app.waitFor(MyAddressActivity.class, 5000);
        // The address book must show the saved name before the next step looks for its row.
        until(app, () -> app.find(name) != null);
    }

    /** The file names each cache tab lists, by tab (全部, 图片, 文档, 视频, 其他). */
    private static List<List<String>> lists(CacheActivity cache) {
        List<List<String>> lists = new ArrayList<>();
        for (Fragment f : cache.getSupportFragmentManager().getFragments()) {
            // Each fragment names its tab in the "status" argument. The list is padded so the
            // index equals the tab, even if fragments come in any order.
            int tab = Integer.parseInt(f.getArguments().getString("status"));
            while (lists.size() <= tab) lists.add(new ArrayList<>());
            // Only texts with a dot count as file names, which leaves out sizes and labels.
            // Sorting makes the comparison independent of display order.
            for (String t : AppDriver.texts(f.getView())) if (t.contains(".")) lists.get(tab).add(t);
            Collections.sort(lists.get(tab));
        }
        return lists;
    }
}
