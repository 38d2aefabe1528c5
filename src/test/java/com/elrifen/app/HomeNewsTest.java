/*
 * Drives home, news, the material centre and the share sheet through Robolectric, checking screens
 * against the fake server's store. Banners are clicked one by one, and after logout the home
 * fragment's handler is read by reflection. The boutique grid, hot words and news paging are
 * compared with store data or fixed lists. One test feeds the web view client's callbacks by hand
 * to show and clear the load-failure notice. Downloads are checked through Robolectric's
 * DownloadManager shadow, and a tourist login shows a news tab without the material centre. The
 * helpers count adapter rows without headers and footers, and read an article's hit count from the
 * store.
 */
package com.elrifen.app;

import static com.elrifen.app.start.AppDriver.dialogView;
import static com.elrifen.app.start.AppDriver.fragment;
import static com.elrifen.app.start.AppDriver.list;
import static com.elrifen.app.start.AppDriver.text;
import static com.elrifen.app.start.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TableLayout;

import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.ProductsActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.SearchActivity;
import com.elrifen.app.activity.UserCenterActivity;
import com.elrifen.app.activity.WebviewActivity;
import com.elrifen.app.entitys.HomeUrlEntity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.fragment.HomeFragment;
import com.elrifen.app.fragment.ImageFragment;
import com.elrifen.app.fragment.NewsFragment;
import com.elrifen.app.fragment.NewsFragment1;
import com.elrifen.app.fragment.NewsFragment2;
import com.elrifen.app.fragment.NewsFragment3;
import com.elrifen.app.start.AppDriver;
import com.elrifen.server.Server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Home, news, the material centre and the share sheet. */
public class HomeNewsTest extends AppTest {

    /** A banner naming a product opens its detail, one with a link opens the web view. */
    @Test
    public void bannersOpenTheirProductOrPage() throws Exception {
        // loginAs returns the main activity, whose home fragment stays referenced after logout.
        MainActivity main = loginAs(FRIEND);
        HomeFragment home = fragment(main, HomeFragment.class);
        List<ImageFragment> banners = new ArrayList<>();
        // Rebuilt on every poll, because the banners count only once their image has a click
        // listener. The result of until is dropped, and the assert below is the real check.
        app.until(() -> {
            banners.clear();
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f instanceof ImageFragment && f.getView() != null
                        && f.getView().findViewById(R.id.ItemImage).hasOnClickListeners()) {
                    banners.add((ImageFragment) f);
                }
            }
            return banners.size() == 3;
        }, 20000);
        assertEquals(3, banners.size());
        for (ImageFragment banner : banners) {
            // The target comes from the entity the fragment was created with, so each banner's
            // expected outcome follows its own data.
            String link = ((HomeUrlEntity) banner.getArguments().getSerializable("entity")).getImgurl2();
            banner.getView().findViewById(R.id.ItemImage).performClick();
            if (link.startsWith("productsid:")) {
                Activity detail = app.waitFor(ProductsDetailActivity.class, 10000);
                // substring(11) cuts the 11-character "productsid:" prefix, so "productsid:X" must
                // open the detail of X.
                assertEquals(link.substring(11), detail.getIntent().getStringExtra("id"));
            } else {
                Activity web = app.waitFor(WebviewActivity.class, 10000);
                assertEquals(link, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            }
            // Closes the opened screen and waits for main, so the next banner is clicked from
            // home.
            app.current().finish();
            app.waitFor(MainActivity.class, 10000);
        }
        // Logging out ends the screen, and the banners' timer with it.
        app.mine();
        app.tap("个人设置");
        app.waitFor(UserCenterActivity.class, 10000);
        app.click(R.id.buttonExit);
        app.tap("确定");
        app.waitFor(LoginActivity.class, 10000);
        assertTrue(app.until(main::isDestroyed, 5000));
        // mHandler is private, so it is read by reflection. After the screen is destroyed, no
        // message with what -2 may still be queued on it.
        Field timer = HomeFragment.class.getDeclaredField("mHandler");
        timer.setAccessible(true);
        assertFalse(((Handler) timer.get(home)).hasMessages(-2));
    }

    /** The boutique grid shows the server's boutique products and opens one; the search
     *  box shows the prefetched hot words; "more" opens the product list. */
    @Test
    public void boutiqueGridHotWordsAndMore() {
        MainActivity main = loginAs(FRIEND);
        TableLayout grid = (TableLayout) main.findViewById(R.id.layoutBoutique);
        List<String> boutique = new ArrayList<>();
        // Expected titles in store order: products with flag 0 whose other array contains 3.
        for (JSONObject p : Server.store().products) {
            if (p.getIntValue("flag") == 0 && p.getJSONArray("other").contains(3)) {
                boutique.add(p.getString("title"));
            }
        }
        // Each tile shows a title and a price, so a full grid has twice as many texts as products.
        // Prices start with ￥ and are dropped below.
        app.until(() -> texts(grid).size() == boutique.size() * 2, 20000);
        List<String> titles = new ArrayList<>();
        for (String t : texts(grid)) {
            if (!t.startsWith("￥")) {
                titles.add(t);
            }
        }
        assertEquals(boutique, titles);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        Activity detail = app.waitFor(ProductsDetailActivity.class, 10000);
        // The first tile in the first row must open product 102.
        assertEquals("102", detail.getIntent().getStringExtra("id"));
        detail.finish();
        app.waitFor(MainActivity.class, 10000);

        app.click(R.id.layoutSearch);
        SearchActivity search = app.waitFor(SearchActivity.class, 10000);
        // The prefetched hot words must appear in layoutOther2 in this exact order.
        assertEquals("[普洱, 古树, 滇红, 白茶, 紫砂, 鲜花饼]",
                texts(search.findViewById(R.id.layoutOther2)).toString());
        search.finish();
        app.waitFor(MainActivity.class, 10000);

        app.click(R.id.layoutMore);
        app.waitFor(ProductsActivity.class, 10000);
    }

    /** 微星闻 and 云岭茶 fill from the server and load the next page on a pull at the end. */
    @Test
    public void newsListsFillAndPage() {
        MainActivity main = loginAs(FRIEND);
        app.tab(2);
        AbsListView list1 = list(fragment(main, NewsFragment1.class).getView());
        // The first page holds 10 rows. A pull at the end loads 4 more, 14 in all.
        app.until(() -> rows(list1) == 10, 20000);
        assertEquals("品牌故事：一片叶子的旅程", texts(list1).get(0));
        app.pullUp(list1);
        assertTrue(app.until(() -> rows(list1) == 14, 20000));
        // Positions count the header row, so position 14 is the 14th and last data row.
        assertEquals("年度十大好茶评选", ((NewsEntity) list1.getItemAtPosition(14)).getTitle());

        TabLayout tabs = (TabLayout) main.findViewById(R.id.indicator2);
        // Selecting the second tab shows the NewsFragment2 page; the short idle lets it attach
        // before its list is read. Its second page adds 3 rows, 13 in all.
        tabs.getTabAt(1).select();
        app.idle(300);
        AbsListView list2 = list(fragment(main, NewsFragment2.class).getView());
        app.until(() -> rows(list2) == 10, 20000);
        app.pullUp(list2);
        assertTrue(app.until(() -> rows(list2) == 13, 20000));
    }

    /** An article opens in the web view and the server counts the hit; a failed load's notice goes once a
     *  load succeeds; the share sheet copies its link. */
    @Test
    public void articleOpensCountsHitAndSharesItsLink() {
        MainActivity main = loginAs(FRIEND);
        app.tab(2);
        AbsListView list = list(fragment(main, NewsFragment1.class).getView());
        app.until(() -> rows(list) == 10, 20000);
        app.tap(list, "春茶季开采仪式在勐海举行");
        WebviewActivity web = app.waitFor(WebviewActivity.class, 10000);
        String url = "http://app.teashop.example/page/article/302";
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // The hit is counted on the server side, so the test polls until the count becomes 1.
        assertTrue(app.until(() -> hits("302") == 1, 10000));
        WebView view = web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An error before the page finishes must leave the failure notice up. A later start and
        // finish with no error must remove it.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(view, url);
        assertTrue(app.shows("加载数据失败..."));
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        assertFalse(app.shows("加载数据失败..."));

        app.click(R.id.txtShare);
        app.tap("复制链接");
        // The copy action must put exactly the article URL on the clipboard and show a toast.
        ClipboardManager cm = (ClipboardManager) app.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    /** A friend selects two material tiles and they are requested into <external storage>/<app_name>/. */
    @Test
    public void friendDownloadsSelectedMaterials() {
        MainActivity main = loginAs(FRIEND);
        app.tab(2);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.indicator2);
        // A friend sees three tabs, with the material centre third; a tourist sees two.
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select();
        View page = fragment(main, NewsFragment3.class).getView();
        AbsListView grid = list(page);
        app.until(() -> rows(grid) == 4, 20000);
        app.tap(grid, "普洱海报.png");
        app.tap(grid, "新品推荐.png");
        // Two taps select two tiles, and the counter shows 已选定2个.
        assertEquals("已选定2个", text(page, R.id.txtCount));

        page.findViewById(R.id.buttonOK).performClick();
        app.until(() -> AppDriver.dialog() != null, 10000);
        assertTrue(texts(dialogView()).toString().contains("所选文件已开始下载"));
        DownloadManager dm = (DownloadManager) app.app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Exactly one download request per selected tile.
        assertEquals(2, sdm.getRequestCount());
        String storage = Environment.getExternalStorageDirectory().getPath();
        List<String> got = new ArrayList<>();
        // Request ids are not known ahead, so ids 0 to 99 are scanned until two requests are
        // found. The bound keeps the loop finite.
        for (long id = 0; got.size() < 2 && id < 100; id++) {
            if (sdm.getRequest(id) != null) {
                ShadowDownloadManager.ShadowRequest r = shadowOf(sdm.getRequest(id));
                // The external storage prefix is cut from the destination, so only the app folder
                // and file name are compared.
                got.add(r.getUri() + " > " + r.getDestination().getPath().replace(storage, ""));
            }
        }
        assertEquals("[http://app.shop.example/img/material1031_1080x1920.png > /茗香/普洱海报.png, "
                + "http://app.shop.example/img/material1033_1080x1920.png > /茗香/新品推荐.png]", got.toString());
        // After the downloads start, the selection is cleared and the counter goes back to 0.
        app.idle(300);
        assertEquals("已选定0个", text(page, R.id.txtCount));
    }

    /** A tourist's news tab has no 素材中心. */
    @Test
    public void touristHasNoMaterialCentre() {
        // Starts the login screen for a device id, and layoutTour enters as a tourist without an
        // account.
        LoginActivity login = start("tourist-device");
        login.findViewById(R.id.layoutTour).performClick();
        MainActivity main = app.waitFor(MainActivity.class, 10000);
        app.tab(2);
        TabLayout tabs = (TabLayout) fragment(main, NewsFragment.class).getView().findViewById(R.id.indicator2);
        assertEquals(2, tabs.getTabCount());
        // The second tab is 云岭茶, so the material centre is absent rather than moved.
        assertEquals("云岭茶", tabs.getTabAt(1).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** Data rows the list holds (without the pull-to-refresh header and footer). */
    static int rows(AbsListView list) {
        // A list without an adapter counts as 0 rows.
        int n = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        if (list instanceof ListView) {
            // Only a ListView has header and footer views, so they are subtracted only there; a
            // grid's count is used as it is.
            n -= ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount();
        }
        return n;
    }

    private static int hits(String article) {
        // Holds the store's monitor while walking the articles, so the scan does not interleave
        // with code that synchronizes on the same store.
        synchronized (Server.store()) {
            for (JSONObject a : Server.store().articles) {
                if (article.equals(a.getString("id"))) {
                    return a.getIntValue("hits");
                }
            }
        }
        // An unknown article gives -1, which never equals an expected count, so a poll keeps
        // waiting and then fails.
        return -1;
    }
}
