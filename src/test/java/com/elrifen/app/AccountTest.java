/*
 * Drives the app through AppDriver against an in-process Server whose Store holds config, users,
 * devices, regions and uploaded files. Each test sets server config or a device id, starts a
 * screen, then polls with app.until or app.waitFor because the app's network work finishes later.
 * Assertions read both the screens and the Store. Intents the app sends to other apps are read
 * from app.outside and answered through the activity shadow's receiveResult. Users are found by
 * device id, as me() shows.
 */
package com.elrifen.app;

import static com.elrifen.app.start.AppDriver.dialogShows;
import static com.elrifen.app.start.AppDriver.dialogView;
import static com.elrifen.app.start.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.LoadingActivity;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.RegionActivity;
import com.elrifen.app.activity.UserCenterActivity;
import com.elrifen.app.activity.UserInfoActivity;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.RegionEntity;
import com.elrifen.app.fragment.UserFriendInfo;
import com.elrifen.app.service.RegionService;
import com.elrifen.app.start.AppDriver;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.server.Server;
import com.elrifen.server.Store;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Accounts: update check, SMS and WeChat login, tourist, first-time region, re-login, logout, profile. */
public class AccountTest extends AppTest {

    // ------------------------------------------------------------------ version check

    @Test
    public void higherServerMinimumForcesTheUpdateAndHandsTheApkToDownloadManager() {
        // With minimum and maximum both at 2, the test expects the app to treat the update as one
        // it cannot skip.
        Server.store().config.put("minVersionCode", 2);
        Server.store().config.put("maxVersionCode", 2);
        app.device("update-device");
        app.launch(app.launcherIntent(null));
        assertTrue(app.until(() -> dialogShows("发现新版本，请更新后使用。"), 10000));
        // The forced prompt offers exit and never the postpone button that the optional prompt
        // shows.
        assertTrue(dialogShows("退出") && !dialogShows("以后再说"));
        app.tap("更新");
        assertTrue(app.until(() -> dialogShows("开始下载..."), 5000));
        DownloadManager dm = (DownloadManager) app.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request apk = null;
        // The id of the queued request is not known in advance, so ids 0 to 999 are probed. The
        // count check above guarantees there is exactly one request to find.
        for (long id = 0; apk == null && id < 1000; id++) {
            apk = shadowOf(dm).getRequest(id);
        }
        // The APK is requested from the server's configured download URL.
        assertEquals(Server.store().config.getString("downloadUrl"), shadowOf(apk).getUri().toString());
        assertTrue(app.current() instanceof LoadingActivity);
        // The host reports bytes before it knows the size (no length from the server): the download goes on.
        shadowOf(apk).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(apk).setBytesSoFar(4096);
        shadowOf(apk).setTotalSize(-1);
        // Notifies the download's content URI so that anything observing it re-reads the changed
        // status.
        app.app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + shadowOf(apk).getId()), null);
        app.idle(500);
        // A total size of -1 must show 0% and no failure message.
        assertTrue(dialogShows("0%") && !dialogShows("下载失败！"));
    }

    /** A user who refuses storage at the start still goes on to Login (without the update check). */
    @Test
    public void refusedStorageAtStartStillLeadsToLogin() {
        app.device("perm-device");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, app.launcherIntent(null)).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(loading).getLastRequestedPermission();
        // 101 is the request code the loading screen uses for its start-up permission, and the
        // denial is fed back under that code.
        assertEquals(101, req.requestCode);
        loading.onRequestPermissionsResult(101, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        app.waitFor(LoginActivity.class, 10000);
        // The version check still runs: a forced update still holds.
        Server.store().config.put("minVersionCode", 2);
        Server.store().config.put("maxVersionCode", 2);
        // A second loading screen, built after the config change, must still show the forced
        // prompt even though storage was refused.
        LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class, app.launcherIntent(null)).setup().get();
        again.onRequestPermissionsResult(101, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(app.until(() -> dialogShows("发现新版本，请更新后使用。") && dialogShows("退出"), 10000));
    }

    @Test
    public void higherServerMaximumOffersTheUpdateOnceAWeek() {
        Server.store().config.put("maxVersionCode", 2);
        app.device("update-device");
        app.launch(app.launcherIntent(null));
        // Only the maximum is raised here, so the prompt offers to postpone.
        assertTrue(app.until(() -> dialogShows("以后再说"), 10000));
        assertTrue(app.current() instanceof LoadingActivity);
        app.tap("以后再说");
        Activity login = app.waitFor(LoginActivity.class, 10000);
        // A second start within the week goes straight on.
        app.launch(app.launcherIntent(null));
        // Comparing with the earlier instance proves that a new Login screen was reached, not the
        // old one still shown.
        assertTrue(app.until(() -> app.current() instanceof LoginActivity && app.current() != login, 10000));
        assertNull(AppDriver.dialog());
    }

    // ------------------------------------------------------------------ SMS login and the first-time region

    @Test
    public void smsCodeNeedsElevenDigitsThenReportsTheSmsSent() {
        // The seven-digit number must be refused by a toast before any request is sent.
        LoginActivity login = start("sms-device");
        ((EditText) login.findViewById(R.id.txtPhone)).setText("1390000");
        app.click(R.id.btnCode);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.txtPhone)).setText("13900000009");
        app.click(R.id.btnCode);
        // The SMS answer comes asynchronously, so the toast is polled. Afterwards the code button
        // shows a waiting countdown label.
        assertTrue(app.until(() -> "短信发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(text(login, R.id.btnCode).startsWith("请稍候("));
    }

    @Test
    public void newDeviceLogsInThenNameAndRegionLeadToMainAndTheFriendMinePage() {
        start("new-device");
        smsLogin("13911112222", "1234");
        // A new user has no region yet, so the login ends on the region screen.
        RegionActivity region = app.waitFor(RegionActivity.class, 20000);
        ((EditText) region.findViewById(R.id.txtName)).setText("新茶友");
        app.click(R.id.btnLogin);
        // Saving with a name but no region is refused with a toast.
        assertEquals("请选择您所在的区域", ShadowToast.getTextOfLatestToast());

        // The two-level picker: provinces, then the cities of the one picked.
        app.click(R.id.txtRegion);
        List<String> provinces = AppDriver.texts(dialogView());
        assertTrue(provinces.toString(), provinces.containsAll(Arrays.asList("请选择", "云南省", "北京市", "广东省")));
        app.tap("云南省");
        app.idle(300);
        // The same dialog now lists only the picked province's cities. No other province or its
        // cities remain.
        List<String> cities = AppDriver.texts(dialogView());
        assertTrue(cities.toString(), cities.containsAll(Arrays.asList("昆明市", "普洱市", "西双版纳州")));
        assertTrue(cities.toString(), !cities.contains("广州市") && !cities.contains("广东省"));
        app.tap("昆明市");
        app.idle(300);
        // Picking a city closes the dialog and fills the field with province and city joined by a
        // space.
        assertNull(AppDriver.dialog());
        assertEquals("云南省 昆明市", text(region, R.id.txtRegion));

        app.click(R.id.btnLogin);
        MainActivity main = app.waitFor(MainActivity.class, 20000);
        // The main screen's indicator must show exactly four tabs in this order.
        assertEquals(Arrays.asList("首页", "产品", "资讯", "我的"), AppDriver.texts(main.findViewById(R.id.indicator)));
        View mine = app.mine();
        // The visit count arrives from the server after Mine loads, so it is polled before the
        // name and city are read.
        assertTrue(app.until(() -> "1".equals(text(mine, R.id.txtCount)), 10000));
        assertEquals("新茶友", text(mine, R.id.txtName));
        assertEquals("昆明市", text(mine, R.id.txtLocation));
        JSONObject me = me("new-device");
        assertEquals("新茶友", me.getString("username"));
        // The server stores the picked city's id from the region table, and the visit count starts
        // at 1.
        assertEquals("5301", me.getString("regionid"));
        assertEquals(1, me.getIntValue("visitcount"));
    }

    @Test
    public void regionTableIsSeededFromAssetsThenRefreshedFromTheServer() {
        start(PARTNER);
        RegionService regions = new RegionService();
        // Version 1 is the table bundled in the assets, loaded before any server refresh.
        assertTrue(app.until(() -> "1".equals(regions.getVersion()), 5000));
        // The bundled table is the server's: every region the picker offers is one the server accepts.
        for (int level = 2; level <= 4; level++) {
            List<String> ids = new ArrayList<>();
            for (JSONObject r : Server.store().regions) {
                if (r.getIntValue("level") == level) ids.add(r.getString("id"));
            }
            List<String> bundled = new ArrayList<>();
            for (RegionEntity r : regions.getRegionByLevel(level)) bundled.add(r.getId());
            // The comparison is ordered: at each level the bundled ids must match the server's in
            // the same order.
            assertEquals(ids, bundled);
        }
        smsLogin("13900000000", "1234");
        app.waitFor(MainActivity.class, 20000);
        // After login the local table is refreshed to the server's region version.
        assertTrue(app.until(() -> Server.store().regionVersion.equals(regions.getVersion()), 10000));
        assertEquals(Arrays.asList("云南省", "北京市", "广东省"), names(regions.getRegionByLevel(2)));
        // getRegion's title joins the province and the city name.
        assertEquals("云南省 大理州", regions.getRegion("5329").getTitle());
    }

    /** QQ login is not there yet; the app says so. */
    @Test
    public void qqLoginSaysItIsComing() {
        start("qq-device");
        // Tapping QQ only shows a toast, with no login attempt.
        app.click(R.id.layoutQQ);
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ tourist, WeChat

    @Test
    public void touristEntryShowsTheTouristMinePage() {
        start("tourist-device");
        app.click(R.id.layoutTour);
        app.waitFor(MainActivity.class, 10000);
        View mine = app.mine();
        // Tourist mode shows the register button on Mine, and the session records the user as a
        // tourist.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.buttonRegister).getVisibility());
        assertTrue(AppDriver.texts(mine).contains("登录 / 注册"));
        assertTrue(UserSessionInfo.getInstance().isTourist());
    }

    @Test
    public void weChatAuthResponseLogsInThroughWeiXinLogin() throws Exception {
        start("wx-device");
        app.click(R.id.layoutWX);
        // With no WeChat package installed, the app shows a toast and sends nothing.
        assertEquals("请确认是否已安装微信客户端", ShadowToast.getTextOfLatestToast());

        // Installs a package whose signature the SDK's own check accepts, so that the next tap
        // sends the auth request.
        installWeChat();
        app.click(R.id.layoutWX);
        // The last intent sent outside must target the WeChat package.
        Intent req = app.outside.get(app.outside.size() - 1);
        assertEquals("com.tencent.mm", req.getComponent().getPackageName());

        // WeChat answers the auth request at the app's wxapi.WXEntryActivity.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-auth-code";
        resp.state = "wechat_sdk_demo_test";
        Bundle b = new Bundle();
        resp.toBundle(b);
        // The bundle is built the way the SDK reads a reply, so that the app's entry activity
        // accepts it as coming from WeChat.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = b;
        MMessageActV2.send(app.app, args);
        // A first WeChat login creates a user without a region, which leads to the region screen.
        app.waitFor(RegionActivity.class, 20000);
        assertNotNull(me("wx-device"));
        // The stored login code reads empty once it has been used.
        assertEquals("", WYUtils.getValue("WEIXIN_LOGIN_CODE"));
    }

    // ------------------------------------------------------------------ re-login, profile, logout, avatar

    @Test
    public void endedServerSessionOrMissingRegionSendsTheUserToLogin() {
        // A new user leaves the region screen: the next start finds a token but no region.
        start("relogin-device");
        smsLogin("13911113333", "1234");
        RegionActivity region = app.waitFor(RegionActivity.class, 20000);
        // Back on the region screen closes the app, leaving a token stored but no region.
        region.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.idle(300);
        assertNull(app.current());
        app.launch(app.launcherIntent(null));
        app.waitFor(LoginActivity.class, 10000);
        // The next start sends the user to Login and clears the token instead of using it.
        assertEquals("", UserSessionInfo.getInstance().getToken());

        // The server no longer knows the session: the next Mine refresh answers code 1.
        loginAs(FRIEND);
        me(FRIEND).remove("device");
        // Removing the user's device link and every device entry leaves the app's token unknown to
        // the server.
        Server.store().devices.clear();
        app.mine();
        app.tap("个人设置");
        app.waitFor(UserCenterActivity.class, 5000);
        // Returning to Mine makes it refresh and meet the unknown session, which must send the
        // user to Login.
        app.click(R.id.buttonBack);
        app.waitFor(LoginActivity.class, 10000);
        assertEquals("", UserSessionInfo.getInstance().getToken());
    }

    @Test
    public void personalCenterShowsTheProfileAndLogoutAsksThenEndsTheSession() throws Exception {
        loginAs(FRIEND);
        app.mine();
        app.tap("个人设置");
        UserCenterActivity center = app.waitFor(UserCenterActivity.class, 5000);
        // The user centre shows the name, phone and region stored for this user.
        assertEquals("刘茶友", text(center, R.id.txtName));
        assertEquals("13700000001", text(center, R.id.txtPhone));
        assertEquals("云南省 昆明市", text(center, R.id.txtRegion));

        // Logging out first asks for confirmation in a dialog.
        app.click(R.id.buttonExit);
        assertTrue(dialogShows("确认退出当前账号？"));
        app.tap("确定");
        Activity login = app.waitFor(LoginActivity.class, 10000);
        assertEquals("", UserSessionInfo.getInstance().getToken());
        // Both the in-memory session and the stored token are cleared, and the friend Mine page is
        // gone.
        assertEquals("", WYUtils.getValue("token"));
        assertNull(pageOf(UserFriendInfo.class));
        app.launch(app.launcherIntent(null));
        // A fresh launch then lands on a new Login screen, because no token is left.
        assertTrue(app.until(() -> app.current() instanceof LoginActivity && app.current() != login, 10000));
    }

    @Test
    public void avatarFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        loginAs(FRIEND);
        app.mine();
        app.tap("个人设置");
        app.waitFor(UserCenterActivity.class, 5000);
        app.click(R.id.layoutTop);
        UserInfoActivity info = app.waitFor(UserInfoActivity.class, 5000);
        // Registers a camera activity for the capture action so that the app can resolve the
        // capture intent.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        app.click(R.id.imgHeader);
        app.tap("拍照");
        Intent capture = null;
        for (Intent i : app.outside) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) capture = i;
        }
        int started = app.outside.size();
        // Cancelling the capture must not start a crop.
        shadowOf(info).receiveResult(capture, Activity.RESULT_CANCELED, null);
        app.idle(300);
        assertEquals(started, app.outside.size());         // no crop of a photo never taken
        app.click(R.id.imgHeader);
        app.tap("相册");
        app.idle(300);
        Intent pick = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The gallery returns a content URI, and the app must pass that same URI to the crop
        // intent.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        app.idle(300);
        Intent crop = app.outside.get(app.outside.size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        // The crop result is a 144 px bitmap in the data extra, the form the app reads.
        Bitmap cropped = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        app.idle(300);

        // Saving uploads the bitmap and stores its URL on the user.
        app.click(R.id.buttonOK);
        assertTrue(app.until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        String url = me(FRIEND).getString("imgurl");
        assertTrue(url, url.startsWith(Store.BASE + "/upload/"));
        // The Store keeps the upload under the last path segment of the URL.
        assertNotNull(Server.store().files.get(url.substring(url.lastIndexOf('/') + 1)));
        UserCenterActivity center = app.waitFor(UserCenterActivity.class, 10000);
        assertEquals(url, UserSessionInfo.getInstance().getImgurl());
        ImageView header = (ImageView) center.findViewById(R.id.imgHeader);
        // Polls until the header shows a rounded drawable made from a 144 px bitmap, that is, the
        // uploaded image loaded back from its URL.
        assertTrue(String.valueOf(header.getDrawable()), app.until(() -> header.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) header.getDrawable()).getSourceBitmap().getWidth() == 144, 10000));
    }

    // ------------------------------------------------------------------ permissions

    @Test
    public void refusedPermissionShowsTheAppsDialog() {
        LoginActivity login = start("perm-device");
        ShadowActivity.PermissionsRequest req = shadowOf(login).getLastRequestedPermission();
        // 1000 is the Login screen's request code for its start-up permissions.
        assertEquals(1000, req.requestCode);
        // Every requested permission is denied, whatever the number requested.
        int[] refused = new int[req.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        login.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, refused);
        app.idle(200);
        // Any denial leads to the app's own dialog asking for phone and storage permissions.
        assertTrue(dialogShows("请允许电话和存储的权限！"));
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject me(String device) {
        // Devices are keyed by device id, a dash and the OS release. With release 8.1, "wx-device"
        // becomes "wx-device-8.1".
        return Server.store().user(Server.store().devices.get(device + "-" + Build.VERSION.RELEASE));
    }

    private void installWeChat() throws Exception {
        // Reads the signature the SDK checks against through reflection, so that the fake package
        // carries exactly that signature.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] {new Signature((String) f.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        shadowOf(app.app.getPackageManager()).installPackage(wx);
    }

    private static List<String> names(List<RegionEntity> list) {
        List<String> out = new ArrayList<>();
        for (RegionEntity r : list) {
            out.add(r.getName());
        }
        return out;
    }
}
