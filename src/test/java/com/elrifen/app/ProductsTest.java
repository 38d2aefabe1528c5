/*
 * Drives the app under Robolectric through AppDriver against the in-process Server store, covering
 * the product side: deep links, the product tab, search, the product list's sort, paging and
 * filter, series lists, detail and favourites. Each test logs in, switches tabs and then waits
 * with app.until or waitFor, because answers land asynchronously on the looper. Some tests change
 * Server.store() directly under its lock or through serverAnswers, then check what the screen
 * keeps. The static helpers are package-visible so other test classes reuse them.
 */
package com.elrifen.app;

import static com.elrifen.app.start.AppDriver.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.FavActivity;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.MallDetailActivity;
import com.elrifen.app.activity.ProductsActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.ProductsMenuActivity;
import com.elrifen.app.activity.SearchActivity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.fragment.ProductFragment;
import com.elrifen.app.service.ProductDetailPagerService;
import com.elrifen.app.service.ProductViewPagerService;
import com.elrifen.app.start.AppDriver;
import com.elrifen.server.Server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Deep link, product tab, search, product list, series list, detail, favourites. */
public class ProductsTest extends AppTest {

    // ---------------------------------------------------------------- helpers (CartMallTest uses them too)

    /** Taps the view with this id on the top layer. */
    static void tap(AppDriver app, int id) {
        // Layers are searched in the order app.layers() gives them, top first, so a dialog over
        // the activity wins over the page beneath it; only the first match is clicked.
        for (View layer : app.layers()) {
            View v = layer.findViewById(id);
            if (v != null) {
                v.performClick();
                // Lets the looper run 300 ms so the click's effects, such as a new activity or a
                // request, have started before the caller goes on.
                app.idle(300);
                return;
            }
        }
        // Reports the resource entry name rather than the raw int id so a failure is readable.
        throw new AssertionError("no view " + app.app.getResources().getResourceEntryName(id));
    }

    /** Scrolls the list row by row until the text shows; false at its end. */
    static boolean scrollTo(AppDriver app, ListView list, String text) {
        // Tries selections 0 through getCount() - 2, so 0..3 for a five-row list; a list of zero
        // or one row returns false without looking.
        for (int i = 0; i < list.getCount() - 1; i++) {
            list.setSelection(i);
            app.idle(100);
            // Checks the whole screen, not only the selected row, so text already visible matches
            // at i = 0.
            if (app.shows(text)) {
                return true;
            }
        }
        return false;
    }

    /** The screen draws frames for a while, so animations that run while drawing (drawers) run. */
    static void frames(AppDriver app, long millis) {
        View d = app.current().getWindow().getDecorView();
        // Draws into an offscreen bitmap of the decor view's size; the window must already be laid
        // out, since createBitmap rejects a zero width or height.
        Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + millis;
        // A wall-clock loop, one draw then 50 ms of idling per pass, so 1000 ms gives about twenty
        // frames.
        while (System.currentTimeMillis() < end) {
            d.draw(c);
            app.idle(50);
        }
    }

    /** Types into the search box and presses the keyboard's search key. */
    static void search(AppDriver app, String word) {
        EditText key = app.current().findViewById(R.id.txtKey);
        key.setText(word);
        // Calls onEditorAction directly, which reaches the field's editor-action listener as the
        // keyboard's search key would, without any keyboard shown.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.idle(300);
    }

    /** The products a list holds, in order (its rows, as the user scrolls through them). */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A null adapter yields an empty list, and rows that are not ProductsEntity (headers,
        // banners) are skipped, so the counts below compare product rows only.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof ProductsEntity) {
                out.add(((ProductsEntity) a.getItem(i)).getTitle());
            }
        }
        return out;
    }

    /** What the app's static pager service (its instance, as AppTest reads it) holds once its 5 s timer has run. */
    static Object heldAfterTimer(AppDriver app, Class<?> service) throws Exception {
        // Idles six seconds, past the service's five-second timer, before reading its state.
        app.idle(6000);
        // Reads the private static field by reflection with a null receiver; a class without a
        // field of that name throws NoSuchFieldException.
        Field f = service.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }

    static ListView productList(AppDriver app) {
        return list(app.current().getWindow().getDecorView());
    }

    static List<Object> favs(String userid) {
        // The user's favs array straight from the server store, so assertions see what the server
        // recorded rather than what the app shows.
        return Server.store().user(userid).getJSONArray("favs");
    }

    // ---------------------------------------------------------------- tests

    /** A link from another app opens its product once the user is in; a points product opens in the mall. */
    @Test
    public void deepLinkOpensTheProduct() {
        app.device(PARTNER);
        // The deep link arrives before anyone is logged in, so the app goes through LoginActivity
        // first and only reaches the product detail after the SMS login.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("elrifen://starttype=products&id=105")));
        app.waitFor(LoginActivity.class, 20000);
        smsLogin("13900000000", "1234");
        app.waitFor(ProductsDetailActivity.class, 20000);
        assertTrue(app.until(() -> app.shows("冰岛古树普洱生茶 100g"), 5000));

        // A second link while logged in skips the login; id 201 opens MallDetailActivity rather
        // than the product detail.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("elrifen://starttype=products&id=201")));
        app.waitFor(MallDetailActivity.class, 20000);
        assertTrue(app.shows("普洱茶体验装"));
    }

    /** Banner, category tiles, new and hot rows, series tiles; a category tile lists its products. */
    @Test
    public void productTabShowsItsRowsAndTiles() throws Exception {
        loginAs(PARTNER);
        app.tab(1);
        assertTrue(app.until(() -> app.shows("新品推荐") && app.shows("冰岛古树普洱生茶 100g"), 10000));
        View page = app.layers().get(0);
        View banner = page.findViewById(R.id.container);
        // The banner must be 200 dp: density × 200 pixels with 1 px tolerance for rounding, so 300
        // px at density 1.5.
        assertEquals(banner.getResources().getDisplayMetrics().density * 200, banner.getHeight(), 1);
        ViewPager pager = page.findViewById(R.id.pager10);
        // The pager's adapter is filled asynchronously; the banner is expected to hold two pages.
        assertTrue(app.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 5000));

        ListView list = list(page);
        // Each scrollTo scans again from row 0, so the checks do not depend on where the previous
        // scroll stopped.
        assertTrue(scrollTo(app, list, "热销商品") && app.shows("宫廷普洱熟茶砖 250g"));
        assertTrue(scrollTo(app, list, "普洱茶") && scrollTo(app, list, "茶盘"));
        // Back at the top, so the category tile is on screen for app.tap.
        list.setSelection(0);
        app.idle(300);

        app.tap("器");
        app.waitFor(ProductsActivity.class, 5000);
        assertTrue(app.until(() -> titles(productList(app)).size() == 6, 10000));
        assertTrue(titles(productList(app)).containsAll(Arrays.asList("宜兴紫砂茶壶 200ml", "乌金石茶盘")));

        // Leaving the app (back on Main) ends the banner's timer, and the service lets the page go.
        app.click(R.id.buttonBack);
        // waitFor returns the activity, and onBackPressed on Main leaves the app, which stops the
        // banner's timer.
        app.waitFor(MainActivity.class, 5000).onBackPressed();
        // Once the timer has run out with no page showing, the service's static instance is
        // expected to be null.
        assertNull(heldAfterTimer(app, ProductViewPagerService.class));
    }

    /** A banner answer that lands once its page is gone leaves the old pager alone. */
    @Test
    public void bannerAnswerAfterItsPageWentTouchesNothing() {
        MainActivity main = loginAs(PARTNER);
        app.tab(1);
        View page = app.layers().get(0);
        ViewPager pager = page.findViewById(R.id.pager10);
        assertTrue(app.until(() -> pager.getAdapter() != null, 10000));
        PagerAdapter shown = pager.getAdapter();
        // The banner row binds (as the list does: the cached answer at once, the server's later), then its page goes.
        ProductFragment products = AppDriver.fragment(main, ProductFragment.class);
        ProductViewPagerService.getInstance().setViewPager(products, pager, page.findViewById(R.id.indicator10));
        main.getSupportFragmentManager().beginTransaction().remove(products).commitNow();
        app.idle(2000);
        // The same adapter object means the late answer did not replace or rebind the pager of the
        // removed page.
        assertSame(shown, pager.getAdapter());
    }

    /** A refresh while the product requests fail keeps the new and hot rows shown. */
    @Test
    public void failedRefreshKeepsTheProductRows() {
        loginAs(PARTNER);
        app.tab(1);
        assertTrue(app.until(() -> app.shows("新品推荐") && app.shows("冰岛古树普洱生茶 100g"), 10000));
        // Lets the first loads settle before the store is changed, so the rows shown come from a
        // successful request.
        app.idle(1000);
        synchronized (Server.store()) {
            Server.store().products = null;    // ProductsList now fails
        }
        ListView list = list(app.layers().get(0));
        // The pull-to-refresh view is the list's grandparent; events go to it so that it sees and
        // intercepts the drag.
        View ptr = (View) list.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        // Twelve events on one downTime: DOWN at i = 0, MOVE for 1..10, UP at 11, 20 ms apart,
        // with y going from 20 to 20 + 11 × 80 = 900 px.
        for (int i = 0; i <= 11; i++) {        // a finger drags the list down from its top
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, ptr.getWidth() / 2f, 20 + i * 80, 0));
        }
        app.idle(2000);
        // After the failed refresh the rows loaded before are still on screen.
        assertTrue(app.shows("新品推荐") && app.shows("冰岛古树普洱生茶 100g"));
    }

    /** A series tile opens its products, two a row, under its banner. */
    @Test
    public void seriesTileOpensItsList() {
        loginAs(PARTNER);
        app.tab(1);
        app.until(() -> app.shows("新品推荐"), 10000);
        ListView list = list(app.layers().get(0));
        scrollTo(app, list, "普洱茶");
        app.tap("普洱茶");
        app.waitFor(ProductsMenuActivity.class, 5000);
        assertTrue(app.until(() -> app.shows("勐海古树普洱生茶饼 357g") && app.shows("宫廷普洱熟茶砖 250g"), 10000));
        ListView rows = app.current().findViewById(R.id.listView);
        // Six products two to a row make three rows, plus one for the banner.
        assertEquals(1 + 3, rows.getCount());     // banner + 6 products in pairs
        rows.setSelection(2);
        assertTrue(app.until(() -> "普洱茶".equals(app.text(R.id.txtTitle)), 5000));
    }

    /** A search lists what the server holds, an unknown word falls back to hot products; history keeps and clears. */
    @Test
    public void searchListsMatchesAndKeepsHistory() {
        loginAs(PARTNER);
        app.tab(1);
        tap(app, R.id.txtSearch);
        app.waitFor(SearchActivity.class, 5000);
        assertTrue(app.shows("古树"));                      // hot words
        // A fresh login has no search history yet, so its section is hidden.
        assertFalse(app.current().findViewById(R.id.layoutHis).isShown());

        search(app, "滇红");
        app.waitFor(ProductsActivity.class, 5000);
        assertTrue(app.until(() -> titles(productList(app)).size() == 3, 10000));
        assertTrue(titles(productList(app)).containsAll(Arrays.asList("滇红金芽 200g", "古树滇红 250g", "松针滇红 100g")));

        String gift = "云南勐海古树普洱生茶饼礼盒装特级品";       // 17 characters: a history row of its own
        search(app, gift);
        // A word with no match yields this message quoting the word, and the list still holds
        // fallback products, checked for the second word below.
        assertTrue(app.until(() -> app.shows("抱歉，没有找到关于”" + gift + "“的商品，为您推荐以下商品"), 10000));
        search(app, "咖啡");
        assertTrue(app.until(() -> app.shows("抱歉，没有找到关于”咖啡“的商品，为您推荐以下商品"), 10000));
        assertTrue(titles(productList(app)).size() > 0);

        app.click(R.id.buttonBack);
        tap(app, R.id.txtSearch);
        app.waitFor(SearchActivity.class, 5000);
        // Reopening search shows all three words in the history, the unmatched ones included.
        assertTrue(app.shows("滇红") && app.shows("咖啡") && app.shows(gift));
        app.click(R.id.buttonDel);
        // The delete button empties the history and hides its section again.
        assertFalse(app.current().findViewById(R.id.layoutHis).isShown());
    }

    /** Price sort and its reversal, paging on pull-up, and the filter drawer. */
    @Test
    public void productListSortsPagesAndFilters() {
        loginAs(PARTNER);
        app.tab(1);
        tap(app, R.id.layoutBMore);
        app.waitFor(ProductsActivity.class, 5000);
        // The first page holds ten products.
        assertTrue(app.until(() -> titles(productList(app)).size() == 10, 10000));

        // The first price sort orders by price descending, the order the server query in the next
        // test uses; layoutValue then flips it, and the label changes with it.
        app.click(R.id.layoutKey);
        app.click(R.id.layoutKeyPrice);
        assertTrue(app.until(() -> titles(productList(app)).get(0).equals("冰岛古树普洱生茶 100g"), 10000));
        app.click(R.id.layoutValue);
        assertTrue(app.until(() -> titles(productList(app)).get(0).equals("棉麻茶巾"), 10000));
        assertEquals("从低到高", app.text(R.id.txtSortValue));

        // A pull-up appends the second page, making twenty rows.
        app.pullUp(productList(app));
        assertTrue(app.until(() -> titles(productList(app)).size() == 20, 10000));

        app.click(R.id.layoutFilter);
        // The filter drawer animates only while frames are drawn, so a second of drawing opens it
        // before its tiles are tapped.
        frames(app, 1000);
        app.tap("普洱生茶");
        app.tap("花香");
        app.click(R.id.txtPrice0);
        app.click(R.id.txtOK);
        // Two tags plus the first price range narrow the list to exactly one product.
        assertTrue(app.until(() -> titles(productList(app)).equals(Arrays.asList("勐海古树普洱生茶饼 357g")), 10000));
    }

    /** A pull-up while a new sort loads waits for it; a page that fails says so, and the next pull asks again. */
    @Test
    public void productListPullsWaitForTheLoadAndRetryAFailedPage() throws Exception {
        loginAs(PARTNER);
        app.tab(1);
        tap(app, R.id.layoutBMore);
        app.waitFor(ProductsActivity.class, 5000);
        assertTrue(app.until(() -> titles(productList(app)).size() == 10, 10000));
        // The sort request and the pull-up are issued together while this thread holds the store's
        // lock; afterwards the list must show the sort with ten rows only, so the pull-up did not
        // append a page to the old order.
        synchronized (Server.store()) {
            app.click(R.id.layoutKey);
            app.click(R.id.layoutKeyPrice);
            app.pullUp(productList(app));
        }
        assertTrue(app.until(() -> titles(productList(app)).get(0).equals("冰岛古树普洱生茶 100g"), 10000));
        app.idle(500);
        assertEquals(10, titles(productList(app)).size());

        // The hook returns null for requests with pageindex 2 and passes every other answer
        // through unchanged; the toast checked next shows that this page failed.
        serverAnswers("ProductsList", (q, r) -> "2".equals(q.get("pageindex")) ? null : r);
        app.pullUp(productList(app));
        assertTrue(app.until(() -> "数据加载失败...".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After Server.reset() the next pull-up asks again and the list reaches twenty rows, so
        // the failed page was not skipped.
        Server.reset();
        app.pullUp(productList(app));
        assertTrue(app.until(() -> titles(productList(app)).size() == 20, 10000));
        List<String> byPrice = new ArrayList<>();
        // Asks the server directly for twenty products by price descending; the app's two pages
        // must match it row for row, which shows the retry fetched page 2 and kept the sort.
        for (Object p : ask("ProductsList", PARTNER, "pagesize", "20", "orderby", "price desc").getJSONArray("data")) {
            byPrice.add(((JSONObject) p).getString("title"));
        }
        assertEquals(byPrice, titles(productList(app)));
    }

    /** Detail shows the images, price (to the cent), labels and specs of the product tapped; left, its pager service lets it go. */
    @Test
    public void detailShowsImagesPriceLabelsAndSpecs() throws Exception {
        // Product 101's price is set to 268.8 before login, so the detail must show the decimal,
        // while the other price shows as ￥328 with none.
        for (JSONObject p : Server.store().products) if ("101".equals(p.getString("id"))) p.put("price", 268.8);
        loginAs(PARTNER);
        app.tab(1);
        app.tap("勐海古树普洱生茶饼 357g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        ListView list = app.current().findViewById(R.id.listView);
        View header = list.getChildAt(0);
        // The list header must span the list's full width and be laid out with a nonzero height.
        assertEquals(list.getWidth(), header.getWidth());
        assertTrue(header.getHeight() > 0);
        ViewPager pager = app.current().findViewById(R.id.pager10);
        // The detail image pager holds three pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(app.shows("￥268.8") && app.shows("￥328"));
        assertTrue(app.shows("古树") && app.shows("春茶") && app.shows("有机"));
        assertEquals(1 + 2 + 2, list.getCount());                  // header, tea, specs, 2 detail images
        list.setSelection(2);
        // Scrolling to row 2 brings the specs row on screen with its code, size and grade.
        assertTrue(app.until(() -> app.shows("PE-101") && app.shows("357g/饼") && app.shows("特级"), 5000));

        app.click(R.id.buttonBack);
        app.waitFor(MainActivity.class, 5000);
        // As in the product tab test, leaving the detail lets the detail pager service drop its
        // static instance once its timer has run.
        assertNull(heldAfterTimer(app, ProductDetailPagerService.class));
    }

    /** Favouring puts the product in 我的收藏 via the server; removing it there takes it out. */
    @Test
    public void favouriteGoesToMyFavouritesAndOut() {
        loginAs(PARTNER);
        app.tab(1);
        app.tap("冰岛古树普洱生茶 100g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        app.click(R.id.layoutFav);
        // The tapped product is id 105, as the deep link test shows, and the favourite must reach
        // user 10001's record on the server.
        assertTrue(app.until(() -> favs("10001").contains("105"), 10000));
        app.click(R.id.buttonBack);

        app.tab(3);
        app.tap("我的收藏");
        app.waitFor(FavActivity.class, 5000);
        // The favourites list also holds a product that was already favoured before this test.
        assertTrue(app.until(() -> app.shows("冰岛古树普洱生茶 100g") && app.shows("滇红金芽 200g"), 10000));
        ListView list = app.current().findViewById(R.id.listView);
        // Taps the delete icon on the first visible row, then confirms in the dialog that follows.
        list.getChildAt(0).findViewById(R.id.ItemDel).performClick();
        app.idle(300);
        app.tap("确定");
        assertTrue(app.until(() -> !favs("10001").contains("105"), 10000));
        assertFalse(app.shows("冰岛古树普洱生茶 100g"));
        // Only the removed product goes; the other favourite stays.
        assertTrue(app.shows("滇红金芽 200g"));
    }
}
