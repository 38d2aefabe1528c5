/*
 * UI tests of the partner application and audit flow and of member management, each run as one or
 * more seeded roles. switchTo logs out and logs in again on another device. Assertions read both
 * screen texts and the stub server's store rows, looked up by name or id. The static helpers below
 * are shared with AddressCacheTest. until polls and fails after 15 seconds. in finds a control in
 * the same row as a text, and handedOver finds intents the app sent outside. dialogText types into
 * the topmost dialog, while type, date and search fill fields and pickers.
 */
package com.elrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.ApplyActivity;
import com.elrifen.app.activity.AuditActivity;
import com.elrifen.app.activity.ImageActivity;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.ManagerPartnerAuditActivity;
import com.elrifen.app.activity.ManagerSellerActivity;
import com.elrifen.app.activity.ManagerSellerDetailActivity;
import com.elrifen.app.activity.RegionActivity;
import com.elrifen.app.activity.SellerFriendActivity;
import com.elrifen.app.activity.SellerPartnerActivity;
import com.elrifen.app.activity.SellerPartnerAuditActivity;
import com.elrifen.app.application.AppManager;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.start.AppDriver;
import com.elrifen.server.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Partner applications and audits, and member management. */
public class AuditMembersTest extends AppTest {

    /** A new friend applies (the app's message for an empty field), sees it pending; the partner list and the audit screen count it. */
    @Test
    public void friendAppliesAndSellerSeesTheApplicant() {
        // An unseeded device with a new phone, so login leads to registration instead of Main.
        start("new-friend-device");
        assertTrue(smsLogin("13712345678", "1234") instanceof RegionActivity);
        type(app, R.id.txtName, "孙茶友");
        app.click(R.id.txtRegion);
        app.tap("云南省");
        app.tap("昆明市");
        // On the registration screen btnLogin submits the name and region.
        app.click(R.id.btnLogin);
        app.waitFor(MainActivity.class, 20000);
        app.mine();
        // Apply0 is the not-yet-applied panel. After applying, Apply1 must show and Apply0 must be
        // hidden.
        until(app, () -> shown(app, R.id.layoutPartnerApply0));

        app.click(R.id.buttonPartner);
        app.waitFor(ApplyActivity.class, 5000);
        assertEquals("李业务", app.text(R.id.txtUserName));
        app.click(R.id.imgMobile);
        // The phone icon hands a dial intent with a tel uri to another app.
        assertEquals("tel:13800000002", handedOver(app, Intent.ACTION_DIAL).getData() + "");
        // With nothing filled in, the contact check fires first.
        app.click(R.id.buttonOK);
        assertEquals("请输入联系方式", toast());
        type(app, R.id.txtPhone, "13712345678");
        type(app, R.id.txtName, "孙记茶坊");
        // With phone and name present, the content field is the one still missing.
        app.click(R.id.buttonOK);
        assertEquals("请输入加盟形式和内容", toast());
        type(app, R.id.txtContent, "在盘龙区开一家专卖店");
        app.click(R.id.buttonOK);
        until(app, () -> "上传成功".equals(toast()));
        app.waitFor(MainActivity.class, 5000);
        until(app, () -> shown(app, R.id.layoutPartnerApply1) && !shown(app, R.id.layoutPartnerApply0));
        // Looked up in the store by business name; a new application starts at status 0.
        JSONObject applied = application("孙记茶坊");
        assertEquals("13712345678", applied.getString("mobile"));
        assertEquals(0, applied.getIntValue("status"));

        switchTo(SELLER);
        // layout103 on the seller's Mine opens the partner list.
        app.click(R.id.layout103);
        app.waitFor(SellerPartnerActivity.class, 5000);
        // The pending count must include the new application, and its row must be listed.
        until(app, () -> "未审核的星伙伴(2)".equals(app.text(R.id.txtPartnerCount)) && app.find("孙记茶坊") != null);

        Activity partners = app.current();
        // AuditActivity is opened by its intent, not through a button.
        partners.startActivity(new Intent(partners, AuditActivity.class));
        AuditActivity audit = app.waitFor(AuditActivity.class, 5000);
        TabLayout tabs = audit.findViewById(R.id.indicator2);
        // Both tab titles carry their counts, filled after the lists load.
        until(app, () -> "未审核(2)".equals(tabs.getTabAt(0).getText() + "")
                && "已审核(2)".equals(tabs.getTabAt(1).getText() + ""));
        assertNotNull(app.find("孙记茶坊"));
    }

    /** AuditActivity, started by its intent: a rejection needs an opinion; an audited row shows its history. */
    @Test
    public void auditScreenNeedsAnOpinionToRejectAndShowsTheHistory() {
        MainActivity main = loginAs(SELLER);
        main.startActivity(new Intent(main, AuditActivity.class));
        AuditActivity audit = app.waitFor(AuditActivity.class, 5000);
        until(app, () -> app.find("刘家茶铺") != null && app.find("张氏茶庄") != null);
        // Rebuilding the pending tab's view must refill its list.
        rebuildTab(audit, "0");
        until(app, () -> app.find("刘家茶铺") != null);
        app.tap("刘家茶铺");
        // Rejecting without an opinion is stopped by the app, so nothing is sent yet.
        app.tap("不通过");
        assertEquals("请输入审核意见", toast());
        // The opinion goes into the dialog's text field, and the second tap sends the rejection.
        dialogText(app, "合同资料不全");
        app.tap("不通过");
        until(app, () -> "处理成功".equals(toast()));
        // The rejection is stored as status 3, with the opinion kept as the result.
        assertEquals(3, application("刘家茶铺").getIntValue("status"));
        assertEquals("合同资料不全", application("刘家茶铺").getString("result"));

        ((TabLayout) audit.findViewById(R.id.indicator2)).getTabAt(1).select();
        app.idle(300);
        app.tap("张氏茶庄");
        until(app, () -> app.find("审核结果") != null);
        String history = app.texts().toString();
        // The texts are passed as the message, so a failure shows what the screen held.
        assertTrue(history, history.contains("结果: 审核通过") && history.contains("总监: 20001 , 王经理"));
    }

    /** The partner list sorts, freezes, unfreezes, keeps a remark; a partner's profile. */
    @Test
    public void partnerListSortsFreezesKeepsARemarkAndOpensTheProfile() {
        loginAs(SELLER);
        app.mine();
        app.click(R.id.layout103);
        SellerPartnerActivity list = app.waitFor(SellerPartnerActivity.class, 5000);
        // The list's header reports how many partners are listed.
        until(app, () -> "星伙伴列表(2)".equals(app.text(R.id.textYearMonth)));
        TabLayout tabs = list.findViewById(R.id.indicator2);
        // Tapping the sort tab once gives one order, and tapping it again reverses it.
        tabs.getTabAt(1).select();
        until(app, () -> names(app, R.id.layoutPartner).equals(Arrays.asList("陈记茶行(加盟店)", "张氏茶庄(专卖店)")));
        tabs.getTabAt(1).select();
        until(app, () -> names(app, R.id.layoutPartner).equals(Arrays.asList("张氏茶庄(专卖店)", "陈记茶行(加盟店)")));

        // Freezing goes through a confirm dialog. The button then offers 解冻, and the server user's
        // status becomes 0.
        in(app, "张氏茶庄(专卖店)", R.id.textFrozen).performClick();
        app.tap("确定");
        until(app, () -> "解冻".equals(((TextView) in(app, "张氏茶庄(专卖店)", R.id.textFrozen)).getText().toString()));
        assertEquals(0, Server.store().user("10001").getIntValue("status"));
        // A frozen row adds (已冻结) after its region.
        assertTrue(app.texts().contains("昆明市(已冻结)，业务员: 李业务"));
        // A second click unfreezes: status returns to 1 and the marker leaves the row.
        in(app, "张氏茶庄(专卖店)", R.id.textFrozen).performClick();
        app.tap("确定");
        until(app, () -> Server.store().user("10001").getIntValue("status") == 1 && app.find("昆明市，业务员: 李业务") != null);

        // The remark is saved as the user's nickname and shown in the row's textNick.
        in(app, "陈记茶行(加盟店)", R.id.textMemo).performClick();
        dialogText(app, "老客户");
        app.tap("确定");
        until(app, () -> "老客户".equals(((TextView) in(app, "陈记茶行(加盟店)", R.id.textNick)).getText().toString()));
        assertEquals("老客户", Server.store().user("10002").getString("nickname"));

        in(app, "张氏茶庄(专卖店)", R.id.layout).performClick();
        app.waitFor(ManagerPartnerAuditActivity.class, 5000);
        // Waits for one attachment in each group and for the audit history line, all of which load
        // after the screen opens.
        until(app, () -> ((ViewGroup) app.current().findViewById(R.id.layoutType0)).getChildCount() == 1
                && ((ViewGroup) app.current().findViewById(R.id.layoutType1)).getChildCount() == 1
                && app.find("王经理  审核通过") != null);
        assertEquals("HT2025001", app.text(R.id.textContact));
        assertEquals("2025年6月1日 - 2027年5月31日", app.text(R.id.textDate));
        assertEquals("审核通过", app.text(R.id.textStatus));
        ((ViewGroup) app.current().findViewById(R.id.layoutType0)).getChildAt(0).performClick();
        app.waitFor(ImageActivity.class, 5000);
    }

    /** The manager's sellers list sorts and freezes; a seller's detail. */
    @Test
    public void managerSortsAndFreezesSellersAndOpensOne() {
        loginAs(MANAGER);
        app.mine();
        // layout104 on the manager's Mine opens the sellers list.
        app.click(R.id.layout104);
        ManagerSellerActivity list = app.waitFor(ManagerSellerActivity.class, 5000);
        until(app, () -> names(app, R.id.layoutPartner).size() == 2);
        TabLayout tabs = list.findViewById(R.id.indicator2);
        tabs.getTabAt(1).select();
        // The same sort tab as the partner list: the first tap sorts one way, the second reverses.
        until(app, () -> names(app, R.id.layoutPartner).equals(Arrays.asList("赵业务", "李业务")));
        tabs.getTabAt(1).select();
        until(app, () -> names(app, R.id.layoutPartner).equals(Arrays.asList("李业务", "赵业务")));

        in(app, "赵业务", R.id.textFrozen).performClick();
        app.tap("确定");
        // A frozen seller's name gains (已冻结), and the store sets status 0.
        until(app, () -> names(app, R.id.layoutPartner).contains("赵业务(已冻结)"));
        assertEquals(0, Server.store().user("20003").getIntValue("status"));

        in(app, "李业务", R.id.layout).performClick();
        app.waitFor(ManagerSellerDetailActivity.class, 5000);
        // Polled on the user number; the other fields are filled by the same load.
        until(app, () -> "S001".equals(app.text(R.id.textUserno)));
        assertEquals("李业务", app.text(R.id.textName));
        assertEquals("13800000002", app.text(R.id.textPhone));
        assertEquals("云南省 昆明市", app.text(R.id.textRegion));
        assertEquals("50万", app.text(R.id.textTarget));
    }

    /** The friends list searches by phone and by name, freezes and keeps a remark. */
    @Test
    public void friendsListSearchesByPhoneAndNameFreezesAndKeepsARemark() {
        loginAs(MANAGER);
        app.mine();
        // On the manager's Mine, layout103 opens the friends list, not the partner list it opens
        // for a seller.
        app.click(R.id.layout103);
        app.waitFor(SellerFriendActivity.class, 5000);
        until(app, () -> app.find("刘茶友") != null && app.find("周茶友") != null && app.find("吴茶友") != null);
        assertNotNull(app.find("全国星茶友总数：3人"));

        // A phone number must match exactly one friend.
        search(app, "13700000002");
        until(app, () -> app.find("周茶友") != null && app.find("刘茶友") == null && app.find("吴茶友") == null);
        // A name fragment also searches, and the earlier phone filter must not linger.
        search(app, "吴");
        until(app, () -> app.find("吴茶友") != null && app.find("周茶友") == null);

        in(app, "吴茶友", R.id.textFrozen).performClick();
        app.tap("确定");
        // Freezing adds (已冻结) after the region and sets status 0.
        until(app, () -> app.find("大理州(已冻结)") != null);
        assertEquals(0, Server.store().user("10005").getIntValue("status"));

        in(app, "吴茶友", R.id.textMemo).performClick();
        dialogText(app, "常买白茶");
        app.tap("确定");
        until(app, () -> app.find("常买白茶") != null);
        assertEquals("常买白茶", Server.store().user("10005").getString("nickname"));
    }

    /** The seller completes an application with contract data and attachments. */
    @Test
    public void sellerCompletesTheApplicationWithAttachments() throws Exception {
        loginAs(SELLER);
        app.mine();
        app.click(R.id.layout103);
        app.waitFor(SellerPartnerActivity.class, 5000);
        until(app, () -> app.find("刘家茶铺") != null);
        in(app, "刘家茶铺", R.id.layout).performClick();
        Activity audit = app.waitFor(SellerPartnerAuditActivity.class, 5000);
        // Waits for the application text and for buttonDeal to be enabled, so fields are not typed
        // before the load fills them.
        until(app, () -> app.text(R.id.textApplyInfo).contains("经营主体: 刘家茶铺") && audit.findViewById(R.id.buttonDeal).isEnabled());
        app.click(R.id.layoutRegion);
        app.tap("云南省");
        app.tap("大理州");
        // Only province and city are picked here, and the label shows just those two.
        assertEquals("云南省 大理州", app.text(R.id.textRegion));
        type(app, R.id.textPhone, "13700000009");
        type(app, R.id.textAddress, "人民路 8 号");
        type(app, R.id.textContact, "HT2026003");
        // Months are zero-based, so month 0 is stored as month 01 and month 11 as month 12 (see
        // the stored dates below).
        date(app, R.id.textStart, 2026, 0, 1);
        date(app, R.id.textEnd, 2028, 11, 31);
        app.click(R.id.layoutType);
        app.tap("加盟店");

        // The camera app is the host's: the photo it takes is read back through the uri the app names.
        ResolveInfo camera = new ResolveInfo();
        // Makes a capture intent resolve to an activity, as it would with a camera installed.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        app.click(R.id.img111);
        app.tap("拍照");
        // The app names where the photo goes in EXTRA_OUTPUT. A JPEG registered for that uri is
        // what the app reads back.
        Intent capture = handedOver(app, MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(app.app.getContentResolver()).registerInputStream(
                (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(jpeg(Color.RED)));
        // The result is delivered with the intent the app started, so it reaches the handler that
        // sent it.
        shadowOf(audit).receiveResult(capture, Activity.RESULT_OK, null);
        // layoutType0 holds the contract images (img111), and layoutType1 the other images
        // (img121).
        ViewGroup contract = audit.findViewById(R.id.layoutType0), other = audit.findViewById(R.id.layoutType1);
        until(app, () -> contract.getChildCount() == 1);
        // Adding an image shows how to delete one.
        assertEquals("长按删除所选图片", toast());

        // The gallery is the host's too: it hands back a content uri of the picked image.
        app.click(R.id.img121);
        app.tap("相册");
        Intent pick = handedOver(app, Intent.ACTION_PICK);
        // Any content uri will do; only the stream registered for it is read.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(Color.BLUE)));
        shadowOf(audit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        until(app, () -> other.getChildCount() == 1);

        // Long-press opens a menu whose 删除 removes the image, leaving only the contract image to
        // upload.
        other.getChildAt(0).performLongClick();
        app.idle(300);
        app.tap("删除");
        assertEquals(0, other.getChildCount());
        contract.getChildAt(0).performClick();
        app.waitFor(ImageActivity.class, 5000);
        // The full-screen view must have decoded the image.
        assertNotNull(((ImageView) app.current().findViewById(R.id.contentPager)).getDrawable());
        // Tapping the image closes the viewer and returns to the audit screen.
        app.click(R.id.contentPager);
        app.waitFor(SellerPartnerAuditActivity.class, 5000);

        app.click(R.id.buttonDeal);
        until(app, () -> "操作成功".equals(toast()) && app.current() instanceof SellerPartnerActivity);
        JSONObject a = application("刘家茶铺");
        // The stored fields in one string. The dates show month+1 at midnight, the type picked is
        // 2, and status stays 0 after the seller's step.
        assertEquals("5329 13700000009 人民路 8 号 HT2026003 2026-01-01 00:00:00 2028-12-31 00:00:00 2 0",
                a.getString("regionid") + " " + a.getString("mobile") + " " + a.getString("address") + " "
                        + a.getString("contactno") + " " + a.getString("startdate") + " " + a.getString("enddate")
                        + " " + a.getString("typeid") + " " + a.getIntValue("status"));
        List<String> kinds = new ArrayList<>();
        // Attachments of application 7003. Only type 0 is left after the other image was deleted.
        for (JSONObject att : Server.store().attachments) {
            if ("7003".equals(att.getString("applyid"))) kinds.add(att.getString("typeid"));
        }
        assertEquals(Arrays.asList("0"), kinds);
    }

    /** The manager approves with a seller; the friend's next Mine refresh leads to Login, back as partner. */
    @Test
    public void managerApprovesAndAssignsASellerThenTheFriendComesBackAsPartner() throws Exception {
        loginAs(FRIEND);
        app.mine();
        until(app, () -> shown(app, R.id.layoutPartnerApply1));
        // A copy of the friend's stored session, made before the manager's login overwrites the
        // same prefs.
        SharedPreferences prefs = app.app.getSharedPreferences("config", Context.MODE_PRIVATE);
        Map<String, ?> friendPhone = new HashMap<>(prefs.getAll());

        switchTo(MANAGER);
        app.click(R.id.layout101);
        app.waitFor(SellerPartnerActivity.class, 5000);
        until(app, () -> app.find("刘家茶铺") != null);
        in(app, "刘家茶铺", R.id.layout).performClick();
        Activity audit = app.waitFor(SellerPartnerAuditActivity.class, 5000);
        // Waits until the application has loaded and the deal button is usable.
        until(app, () -> app.text(R.id.textApplyInfo).contains("刘家茶铺") && audit.findViewById(R.id.buttonDeal).isEnabled());
        // For the manager, the deal button approves.
        assertEquals("审核通过", app.text(R.id.buttonDeal));
        type(app, R.id.textContact, "HT2026003");
        app.click(R.id.layoutType);
        app.tap("专卖店");
        app.click(R.id.buttonDeal);
        // Approving without a seller is refused and a list of sellers is offered; picking one
        // completes it.
        until(app, () -> app.find("赵业务(20003)") != null);
        assertEquals("请指定业务员", toast());
        app.tap("赵业务(20003)");
        until(app, () -> "操作成功".equals(toast()) && app.current() instanceof SellerPartnerActivity);
        // Approval sets the application to 2, and changes the user's type and its assigned seller.
        assertEquals(2, application("刘家茶铺").getIntValue("status"));
        assertEquals("2", Server.store().user("10003").getString("typeid"));
        assertEquals("20003", Server.store().user("10003").getString("managerid"));

        // Back on the friend's phone: the app starts with the friend's stored session.
        AppManager.getInstance().exitApp();
        app.until(() -> app.current() == null, 5000);
        SharedPreferences.Editor edit = prefs.edit().clear();
        // Every stored value is cast to String, so a non-string pref would throw
        // ClassCastException here.
        for (Map.Entry<String, ?> e : friendPhone.entrySet()) edit.putString(e.getKey(), (String) e.getValue());
        edit.commit();
        Field session = UserSessionInfo.class.getDeclaredField("instance");
        session.setAccessible(true);
        // Dropped so the session is read again from the restored prefs.
        session.set(null, null);
        app.device(FRIEND);
        app.launch(app.launcherIntent(null));
        app.waitFor(LoginActivity.class, 20000);
        smsLogin("13700000001", "1234");
        app.waitFor(MainActivity.class, 20000);
        app.mine();
        // 积分商城 on Mine shows the account now comes back as a partner.
        until(app, () -> app.find("积分商城") != null);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs out and logs in on another seeded device, up to its Mine page. */
    private void switchTo(String device) {
        // Logs out from whatever screen is current.
        AppManager.getInstance().startLoginActivity(app.current());
        app.waitFor(LoginActivity.class, 10000);
        // The device changes only after Login is showing, so the new login goes out under that
        // device.
        app.device(device);
        smsLogin("13900000000", "1234");
        app.waitFor(MainActivity.class, 20000);
        app.mine();
    }

    static void until(AppDriver app, java.util.function.BooleanSupplier cond) {
        // Fails the test, with "timed out", if the condition is not met within 15 seconds.
        assertTrue("timed out", app.until(cond, 15000));
    }

    static JSONObject application(String name) {
        for (JSONObject a : Server.store().applications) {
            // Returns the first application with that name, and fails the test if none has it.
            if (name.equals(a.getString("name"))) return a;
        }
        throw new AssertionError("no application " + name);
    }

    static void type(AppDriver app, int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    static boolean shown(AppDriver app, int id) {
        View v = app.current().findViewById(id);
        // isShown is false unless the view and all its ancestors are visible, so a hidden panel's
        // child counts as not shown.
        return v != null && v.isShown();
    }

    static void date(AppDriver app, int id, int year, int month, int day) {
        app.click(id);
        // The click must open the date picker, as the cast assumes.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button runs the app's date listener, which fills the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
    }

    /** The last intent of this action that the app handed to an outside app. */
    static Intent handedOver(AppDriver app, String action) {
        // An array because the lambda cannot assign a local. Matches are scanned in order, so the
        // last one wins.
        Intent[] found = new Intent[1];
        until(app, () -> {
            for (Intent i : app.outside) if (action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static byte[] jpeg(int color) {
        // A small, valid JPEG in one solid color, enough for the app to decode and show.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void search(AppDriver app, String key) {
        // The search field opens a dialog; its text is confirmed with 确定.
        app.click(R.id.txtSearch);
        dialogText(app, key);
        app.tap("确定");
    }

    static String toast() {
        // Null if no toast has been shown since the last reset.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types into the text field of the topmost dialog. */
    static void dialogText(AppDriver app, String text) {
        // Waits up to 5 seconds for the topmost layer to contain a text field. A timeout is
        // reported by the assertion below.
        app.until(() -> edit(app.layers().get(0)) != null, 5000);
        EditText edit = edit(app.layers().get(0));
        assertNotNull("no text field", edit);
        edit.setText(text);
    }

    static EditText edit(View v) {
        // Depth-first: returns the first EditText in child order.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The view with the given id in the same row as the text. */
    static View in(AppDriver app, String text, int id) {
        View v = app.find(text);
        assertNotNull("nothing shows " + text, v);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** The row names (textName) in a list container, in order. */
    static List<String> names(AppDriver app, int container) {
        List<String> names = new ArrayList<>();
        ViewGroup list = app.current().findViewById(container);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is one row, so the names come back in display order.
            names.add(AppDriver.text(list.getChildAt(i), R.id.textName));
        }
        return names;
    }
}
