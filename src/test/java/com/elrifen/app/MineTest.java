/*
 * Drives the Mine tab for each role (tourist, friend, partner, seller, manager) and the screens
 * its menu reaches, checking each shown value against what the in-process Server answers for the
 * same device. Each test enters through the AppTest base (start or loginAs), takes the Mine view
 * from app.mine(), then polls with see, because the app fills its views from asynchronous answers.
 * Some tests change Server.store() under its monitor, before login or mid-session, to set up a
 * case: sales that fell against last year, a changed user type, a newer app version. Helpers at
 * the end read a ring's private progress by reflection and click menu rows found by tag.
 */
package com.elrifen.app;

import static com.elrifen.app.start.AppDriver.dialogShows;
import static com.elrifen.app.start.AppDriver.fragment;
import static com.elrifen.app.start.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.AboutActivity;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.SettingActivity;
import com.elrifen.app.activity.WebviewActivity;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.fragment.HomeFragment;
import com.elrifen.app.fragment.ImageFragment;
import com.elrifen.app.fragment.UserPartnerInfo;
import com.elrifen.app.fragment.UserTouristInfo;
import com.elrifen.app.start.AppDriver;
import com.elrifen.app.view.MyAlertDialog;
import com.elrifen.app.view.RoundProgressBar;
import com.elrifen.server.Server;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The five roles' Mine pages and the about / web pages reached from their menu. */
public class MineTest extends AppTest {

    @Test
    public void touristMinePageLeadsToLogin() throws Exception {
        // Starts on a device with no session and enters through the tourist entry instead of
        // logging in.
        start("tourist-device");
        app.click(R.id.layoutTour);
        app.waitFor(MainActivity.class, 20000);
        View mine = app.mine();
        // A tourist's Mine shows the login/register label in place of a profile.
        assertTrue(AppDriver.texts(mine).contains("登录 / 注册"));
        mine.findViewById(R.id.buttonRegister).performClick();
        app.waitFor(LoginActivity.class, 10000);
        // Opening login leaves the session token as the empty string, not null.
        assertEquals("", UserSessionInfo.getInstance().getToken());
        // The tourist info page must no longer be live once the login screen has opened.
        assertNull(pageOf(UserTouristInfo.class));
    }

    @Test
    public void friendMinePageShowsProfileVisitsManagerAndApplication() {
        loginAs(FRIEND);
        View mine = app.mine();
        // The expected values come from the server's own UserInfo answer, so the test does not
        // depend on fixed seed text.
        JSONObject me = ask("UserInfo", FRIEND).getJSONObject("data");
        see(mine, R.id.txtCount, "1");
        // The screen's "1" must also be the server's count, which pins the seed to exactly one
        // visit.
        assertEquals(1, me.getIntValue("visitcount"));
        see(mine, R.id.txtName, me.getString("username"));
        see(mine, R.id.txtTypeName, "星茶友");
        see(mine, R.id.txtLocation, me.getString("regionname"));
        // The manager's name is read from the answer's top-level "manager" object, not from
        // "data".
        see(mine, R.id.txtManger, ask("UserInfo", FRIEND).getJSONObject("manager").getString("username"));
        // the server holds the friend's pending application: the progress strip shows, not the apply button
        app.until(() -> mine.findViewById(R.id.layoutPartnerApply0).getVisibility() == View.GONE, 10000);
        // Both halves are checked: the apply row is gone and the progress row is shown.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.layoutPartnerApply1).getVisibility());
        assertTrue(AppDriver.texts(mine).containsAll(Arrays.asList("我的收藏", "离线缓存", "个人设置", "反馈投诉", "关于")));
    }

    @Test
    public void partnerMinePageShowsOrdersPointsTop6AndNotice() {
        loginAs(PARTNER);
        View mine = app.mine();
        // GetOrdersCount puts the partner's counters (status, jifen, status0) at the top level of
        // the answer, not under "data".
        JSONObject stat = ask("GetOrdersCount", PARTNER);
        see(mine, R.id.txtName, "张伙伴");
        see(mine, R.id.txtCount, "1");
        see(mine, R.id.txtOrderCount, stat.getString("status"));
        see(mine, R.id.txtJifen, stat.getString("jifen"));
        // Counts in text101 are padded with one space on each side; for example, a status0 of 3
        // shows as " 3 ".
        see(mine, R.id.text101, " " + stat.getIntValue("status0") + " ");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.text101).getVisibility());
        seeNotice(mine, PARTNER);
        // Asking with top6=1 must give exactly six products, and each title must appear somewhere
        // in layoutTop6; their order is not checked.
        JSONArray top6 = ask("ProductsList", PARTNER, "top6", "1").getJSONArray("data");
        assertEquals(6, top6.size());
        List<String> shown = AppDriver.texts(mine.findViewById(R.id.layoutTop6));
        for (int i = 0; i < top6.size(); i++) {
            assertTrue(shown.contains(top6.getJSONObject(i).getString("title")));
        }
    }

    @Test
    public void sellerMinePageShowsKpiRingAndCounts() throws Exception {
        // Runs before login so that the first GetOrdersCount already reports a fall against last
        // year.
        salesFallSinceLastYear();
        loginAs(SELLER);
        View mine = app.mine();
        JSONObject stat = ask("GetOrdersCount", SELLER);
        see(mine, R.id.txtPhone, "13800000002");
        // The expected text is Java's double form, so a whole value such as 1234 must show as
        // "1234.0".
        see(mine, R.id.txtYeJi, "" + stat.getDouble("yeji"));
        see(mine, R.id.txtTarget, "" + stat.getIntValue("target"));
        see(mine, R.id.txtYeJi100, stat.getDouble("yeji_100") + "%");
        // The ring keeps an int, so the percentage is truncated before comparing; for example,
        // 37.8 gives 37.
        assertEquals((int) stat.getDoubleValue("yeji_100"), ring(mine, R.id.roundProgressBar101));
        see(mine, R.id.txtParener, stat.getString("parner"));
        see(mine, R.id.text103, " " + stat.getIntValue("parner") + " ");
        see(mine, R.id.text104, " " + stat.getIntValue("friend") + " ");
        see(mine, R.id.textOrdersAllCount, stat.getString("ordersallcount"));
        // Checks the sign and bar width of the year-on-year change (see seeFall).
        seeFall(mine, stat);
        seeNotice(mine, SELLER);
    }

    @Test
    public void managerMinePageShowsThreeRingsAndCounts() throws Exception {
        salesFallSinceLastYear();
        loginAs(MANAGER);
        View mine = app.mine();
        JSONObject stat = ask("GetOrdersCount", MANAGER);
        // The manager's name line repeats the seeded name with two spaces between.
        see(mine, R.id.txtName, "王经理  王经理");
        see(mine, R.id.txtParnerCount, stat.getString("parner"));
        see(mine, R.id.textSellerCount, stat.getString("seller"));
        see(mine, R.id.text101, " " + stat.getIntValue("audit") + " ");
        see(mine, R.id.txtYeJi2, "" + stat.getDouble("yeji"));
        // A positive parner_100 keeps the next ring check from passing on two zeros.
        assertTrue(stat.getIntValue("parner_100") > 0);
        assertEquals(stat.getIntValue("parner_100"), ring(mine, R.id.roundProgressBar202));
        assertEquals(stat.getIntValue("seller_100"), ring(mine, R.id.roundProgressBar203));
        assertEquals((int) stat.getDoubleValue("yeji_100"), ring(mine, R.id.roundProgressBar101));
        seeFall(mine, stat);
        seeNotice(mine, MANAGER);
    }

    @Test
    public void changedTypeSendsUserToLoginOnNextMineRefresh() {
        loginAs(PARTNER);
        View mine = app.mine();
        see(mine, R.id.txtName, "张伙伴");
        // Changes the seeded partner's type on the server while the app still holds the old
        // session; the lock keeps the change whole against server reads.
        synchronized (Server.store()) {
            Server.store().user("10001").put("typeid", "3");
        }
        // Going to About and back makes Mine refresh, and the refresh sees the new type, ends the
        // session and opens login.
        row(mine, "关于");
        app.waitFor(AboutActivity.class, 10000);
        app.click(R.id.buttonBack);
        app.waitFor(LoginActivity.class, 20000);
        assertEquals("", UserSessionInfo.getInstance().getToken());
    }

    @Test
    public void settingScreenStartedByIntentToastsItsItemAndLogsOut() throws Exception {
        loginAs(PARTNER);
        // Launched directly by intent, not from a Mine row.
        Activity setting = app.launch(new Intent(app.app, SettingActivity.class));
        row(setting.getWindow().getDecorView(), "个人信息");
        // A row here only toasts its own title.
        assertEquals("个人信息", ShadowToast.getTextOfLatestToast());
        app.click(R.id.buttonExit);
        // Logging out asks for confirmation first.
        assertTrue(dialogShows("确认退出登录？"));
        app.tap("确定");
        app.waitFor(LoginActivity.class, 10000);
        assertEquals("", UserSessionInfo.getInstance().getToken());
        // After logout the partner's Mine page is no longer live.
        assertNull(pageOf(UserPartnerInfo.class));
    }

    /** MyAlertDialog (no screen opens it yet) shows the title, message and button its caller sets. */
    @Test
    public void alertDialogShowsWhatItsCallerSets() {
        // start(FRIEND) returns the activity that serves as the dialog's context.
        MyAlertDialog alert = new MyAlertDialog(start(FRIEND));
        alert.setTitle("订单提示");
        // The message is given as HTML markup, and only its text is looked for below.
        alert.setMessage("<b>已发货</b>");
        alert.setButton1("知道了", v -> alert.dismiss());
        assertTrue(dialogShows("订单提示") && dialogShows("已发货"));
        app.tap("知道了");
        // The button's listener dismisses the dialog, so no dialog remains open.
        assertEquals(null, AppDriver.dialog());
    }

    @Test
    public void aboutShowsVersionAndChecksForUpdate() throws Exception {
        loginAs(PARTNER);
        row(app.mine(), "关于");
        AboutActivity about = app.waitFor(AboutActivity.class, 10000);
        // The expected version comes from the package manager, so the test follows whatever the
        // build declares.
        String version = app.app.getPackageManager().getPackageInfo(app.app.getPackageName(), 0).versionName;
        assertEquals("版本号: " + version, text(about, R.id.txtVersion));

        row(about.getWindow().getDecorView(), "版本更新");
        // The update check answers asynchronously, so the test waits for a dialog before reading
        // it.
        app.until(() -> AppDriver.dialog() != null, 10000);
        assertTrue(dialogShows("已经是最新的版本!"));
        app.tap("确定");

        // Sets the server's maxVersionCode to 2 so the next check reports a newer version.
        synchronized (Server.store()) {
            Server.store().config.put("maxVersionCode", 2);
        }
        row(about.getWindow().getDecorView(), "版本更新");
        app.until(() -> AppDriver.dialog() != null, 10000);
        assertTrue(dialogShows("发现新版本，请更新后使用。"));
        app.tap("更新");
        DownloadManager dm = (DownloadManager) app.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Confirming the update queues exactly one download.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = null;
        // The request's id is not known, so ids 0 to 4 are probed until one holds a request.
        for (long id = 0; request == null && id < 5; id++) request = shadowOf(dm).getRequest(id);
        // The download URL is the one in the server's config.
        assertEquals(Server.store().config.getString("downloadUrl"), shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/meta/teashop.apk"));
        assertTrue(dialogShows("开始下载..."));
    }

    @Test
    public void agreementAndStatementOpenInWebView() {
        loginAs(FRIEND);
        row(app.mine(), "关于");
        // Each pair is a row title and the path its URL must start with; Back at the end of each
        // pass returns to About, which the next pass waits for.
        for (String[] page : new String[][] {{"使用协议", "/App/Agreement?"}, {"用户声明", "/App/Statement?"}}) {
            AboutActivity about = app.waitFor(AboutActivity.class, 10000);
            row(about.getWindow().getDecorView(), page[0]);
            WebviewActivity web = app.waitFor(WebviewActivity.class, 10000);
            assertEquals(page[0], text(web, R.id.txtTitle));
            // These pages hide the share button, unlike the banner page below.
            assertEquals(View.GONE, web.findViewById(R.id.txtShare).getVisibility());
            String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("https://app.teastore.example" + page[1]));
            // a page's plain-http scripts and images are not loaded into it
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) web.findViewById(R.id.webView)).getSettings().getMixedContentMode());
            app.click(R.id.buttonBack);
        }
    }

    @Test
    public void bannerLinkOpensWebPageWithShareAndErrorPanel() {
        MainActivity main = loginAs(FRIEND);
        HomeFragment h = fragment(main, HomeFragment.class);
        // A one-element array lets the polling lambda hand back the view it finds.
        View[] link = new View[1];
        // Polls the home banner's ImageFragments until one whose entity has an imgurl2 starting
        // with "http" has a view; if several match, the last one found is used.
        app.until(() -> {
            for (Fragment f : h.getChildFragmentManager().getFragments()) {
                if (f instanceof ImageFragment && f.getView() != null && ((HomeUrlEntity) f.getArguments()
                        .getSerializable("entity")).getImgurl2().startsWith("http")) {
                    link[0] = f.getView().findViewById(R.id.ItemImage);
                }
            }
            return link[0] != null;
        }, 20000);
        link[0].performClick();
        WebviewActivity web = app.waitFor(WebviewActivity.class, 10000);
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertEquals("http://app.teashop.example/page/article/301", shadowOf(view).getLastLoadedUrl());
        // A linked page shows the share button.
        assertEquals(View.VISIBLE, web.findViewById(R.id.txtShare).getVisibility());
        // the host's web engine reports a failed load
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://app.teashop.example/page/article/301");
        // The error reported to the page's WebViewClient shows the message panel.
        assertEquals(View.VISIBLE, web.findViewById(R.id.layMsg).getVisibility());
        assertEquals("加载数据失败...", text(web, R.id.txtMsg));
    }

    @Test
    public void feedbackCallsTheHotline() {
        loginAs(SELLER);
        row(app.mine(), "反馈投诉");
        assertTrue(dialogShows("请通过拨打示例茶业全国客服专线400-123-4567进行反馈"));
        app.tap("立即拨打");
        // Gives the dialog's button time to send its intent.
        app.idle(300);
        // app.outside holds intents that left the app, and the newest one must be the dial.
        Intent dial = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI has the hotline number without its dashes.
        assertEquals("tel:4001234567", dial.getDataString());
    }

    // ------------------------------------------------------------------ helpers

    private void see(View root, int id, String expected) {
        // Polls first so asynchronous loads can finish, then asserts, so a failure reports the
        // last text seen.
        app.until(() -> expected.equals(text(root, id)), 10000);
        assertEquals(expected, text(root, id));
    }

    private void seeNotice(View mine, String device) {
        // The latest notice is the first item that GetMessage returns with top1=1.
        String latest = ask("GetMessage", device, "top1", "1").getJSONArray("data").getJSONObject(0).getString("contents");
        // The notice's text must be followed by a newline and whatever the page adds after it.
        app.until(() -> text(mine, R.id.textMessage).startsWith(latest + "\n"), 10000);
        assertTrue(text(mine, R.id.textMessage).startsWith(latest + "\n"));
        // The notice panel must be visible, not only filled.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.layoutMessage).getVisibility());
    }

    /** Every order but the latest goes a year back: this year's sales fall below last year's. */
    private static void salesFallSinceLastYear() {
        // Holds the store's lock while the order times are rewritten, so a server answer never
        // sees half of them moved.
        synchronized (Server.store()) {
            List<JSONObject> orders = Server.store().orders;
            // subList leaves out the last order; it needs at least one order, because subList(0,
            // -1) throws.
            for (JSONObject o : orders.subList(0, orders.size() - 1)) {
                String t = o.getString("createtime");
                // Drops the leading four-digit year by one and keeps the rest of the text
                // unchanged.
                o.put("createtime", (Integer.parseInt(t.substring(0, 4)) - 1) + t.substring(4));
            }
        }
    }

    /** The change against last year: its sign in the text, its bar as long as the fall (60dp for 100%). */
    private void seeFall(View mine, JSONObject stat) {
        // yeji_last_100 is the percentage change against last year, negative after
        // salesFallSinceLastYear.
        double change = stat.getDoubleValue("yeji_last_100");
        assertTrue(change < 0);
        // The text is a minus sign and the absolute value; for example, -12.5 shows as "-12.5%".
        see(mine, R.id.txtYejiLast100, "-" + Math.abs(change) + "%");
        // The fall is capped at 100 and truncated before the integer math; for example, -37.8
        // gives 37 * 60 / 100 = 22 dp, and any fall past 100% gives 60 dp.
        float dp = (int) Math.min(100, -change) * 60 / 100;
        // dp is turned into pixels with the screen density and rounded; for example, 22 dp at
        // density 2.0 must be a width of 44 px.
        assertEquals(Math.round(dp * mine.getResources().getDisplayMetrics().density),
                mine.findViewById(R.id.txtYejiLast100).getLayoutParams().width);
    }

    private static int ring(View root, int id) throws Exception {
        // RoundProgressBar keeps its value in a private "progress" field, which is read by
        // reflection.
        Field f = RoundProgressBar.class.getDeclaredField("progress");
        f.setAccessible(true);
        return f.getInt(root.findViewById(id));
    }

    /** Clicks a menu row (MenuAdapter/MenuAdapter2 tag each row with its title). */
    private void row(View root, String title) {
        // The tag is the row's title, so the lookup fails if two rows share a title or a row is
        // not attached yet.
        View v = root.findViewWithTag(title);
        assertNotNull("no row " + title, v);
        v.performClick();
        // Gives the click's asynchronous work time to run before the caller checks the result.
        app.idle(300);
    }
}
