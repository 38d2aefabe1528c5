package com.elrifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrifen.app.activity.FavActivity;
import com.elrifen.app.activity.LoginActivity;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.MallDetailActivity;
import com.elrifen.app.activity.ProductsActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.ProductsMenuActivity;
import com.elrifen.app.activity.SearchActivity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.start.AppDriver;
import com.elrifen.server.Server;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** P1-P8: deep link, product tab, search, product list, series list, detail, favourites. */
public class ProductsTest extends JobTest {

    // ---------------------------------------------------------------- helpers (CartMallTest uses them too)

    /** The first visible view under root showing exactly text, or null. */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** What the user sees, top first: the showing dialogs, then the screen (on Main: the current tab). */
    static List<View> layers(AppDriver app) {
        List<View> out = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().isAttachedToWindow()) {
                out.add(shown.get(i).getWindow().getDecorView());
            }
        }
        Activity a = app.current();
        if (a instanceof MainActivity) {
            ViewPager vp = a.findViewById(R.id.viewPager);
            out.add(((MainActivity) a).getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + vp.getCurrentItem()).getView());
        } else {
            out.add(a.getWindow().getDecorView());
        }
        return out;
    }

    static TextView find(AppDriver app, String text) {
        for (View layer : layers(app)) {
            TextView t = find(layer, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static boolean shows(AppDriver app, String text) {
        return find(app, text) != null;
    }

    static List<String> texts(AppDriver app) {
        return AppDriver.texts(layers(app).get(0));
    }

    /** Taps the text the user sees: the nearest view that reacts to a click. */
    static void tap(AppDriver app, String text) {
        app.until(() -> shows(app, text), 10000);
        View v = find(app, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(app));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.idle(300);
    }

    /** Taps the view with this id on the top layer. */
    static void tap(AppDriver app, int id) {
        for (View layer : layers(app)) {
            View v = layer.findViewById(id);
            if (v != null) {
                v.performClick();
                app.idle(300);
                return;
            }
        }
        throw new AssertionError("no view " + app.app.getResources().getResourceEntryName(id));
    }

    static void tab(AppDriver app, int index) {
        TabLayout tabs = app.current().findViewById(R.id.indicator);
        ((View) tabs.getTabAt(index).getCustomView().getParent()).performClick();
        app.idle(500);
    }

    /** Scrolls the list row by row until the text shows; false at its end. */
    static boolean scrollTo(AppDriver app, ListView list, String text) {
        for (int i = 0; i < list.getCount() - 1; i++) {
            list.setSelection(i);
            app.idle(100);
            if (shows(app, text)) {
                return true;
            }
        }
        return false;
    }

    /** The screen draws frames for a while, so animations that run while drawing (drawers) run. */
    static void frames(AppDriver app, long millis) {
        View d = app.current().getWindow().getDecorView();
        Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            d.draw(c);
            app.idle(50);
        }
    }

    /** A user's drag upwards at the end of the list. */
    static void pullUp(AppDriver app, ListView list) {
        View ptr = (View) list.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        float y = ptr.getHeight() - 20;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x, y - i * 80, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP,
                x, y - 800, 0));
        app.idle(300);
    }

    /** Types into the search box and presses the keyboard's search key. */
    static void search(AppDriver app, String word) {
        EditText key = app.current().findViewById(R.id.txtKey);
        key.setText(word);
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.idle(300);
    }

    /** The products a list holds, in order (its rows, as the user scrolls through them). */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof ProductsEntity) {
                out.add(((ProductsEntity) a.getItem(i)).getTitle());
            }
        }
        return out;
    }

    static ListView productList(AppDriver app) {
        return ((PullToRefreshListView) app.current().findViewById(R.id.listView)).getRefreshableView();
    }

    static String text(AppDriver app, int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }

    static List<Object> favs(String userid) {
        return Server.store().user(userid).getJSONArray("favs");
    }

    // ---------------------------------------------------------------- jobs

    /** P1: a link from another app opens its product once the user is in; a points product opens in the mall. */
    @Test
    public void deepLinkOpensTheProduct() {
        app.device(PARTNER);
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("elrifen://starttype=products&id=105")));
        app.waitFor(LoginActivity.class, 20000);
        smsLogin("13900000000", "1234");
        app.waitFor(ProductsDetailActivity.class, 20000);
        assertTrue(app.until(() -> shows(app, "冰岛古树普洱生茶 100g"), 5000));

        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("elrifen://starttype=products&id=201")));
        app.waitFor(MallDetailActivity.class, 20000);
        assertTrue(shows(app, "普洱茶体验装"));
    }

    /** P2: banner, category tiles, new and hot rows, series tiles; a category tile lists its products. */
    @Test
    public void productTabShowsItsRowsAndTiles() {
        loginAs(PARTNER);
        tab(app, 1);
        assertTrue(app.until(() -> shows(app, "新品推荐") && shows(app, "冰岛古树普洱生茶 100g"), 10000));
        View page = layers(app).get(0);
        View banner = page.findViewById(R.id.container);
        assertEquals(banner.getResources().getDisplayMetrics().density * 200, banner.getHeight(), 1);
        ViewPager pager = page.findViewById(R.id.pager10);
        assertTrue(app.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 5000));

        ListView list = ((PullToRefreshListView) page.findViewById(R.id.listView)).getRefreshableView();
        assertTrue(scrollTo(app, list, "热销商品") && shows(app, "宫廷普洱熟茶砖 250g"));
        assertTrue(scrollTo(app, list, "普洱茶") && scrollTo(app, list, "茶盘"));
        list.setSelection(0);
        app.idle(300);

        tap(app, "器");
        app.waitFor(ProductsActivity.class, 5000);
        assertTrue(app.until(() -> titles(productList(app)).size() == 6, 10000));
        assertTrue(titles(productList(app)).containsAll(Arrays.asList("宜兴紫砂茶壶 200ml", "乌金石茶盘")));
    }

    /** P5: a series tile opens its products, two a row, under its banner. */
    @Test
    public void seriesTileOpensItsList() {
        loginAs(PARTNER);
        tab(app, 1);
        app.until(() -> shows(app, "新品推荐"), 10000);
        ListView list = ((PullToRefreshListView) layers(app).get(0).findViewById(R.id.listView)).getRefreshableView();
        scrollTo(app, list, "普洱茶");
        tap(app, "普洱茶");
        app.waitFor(ProductsMenuActivity.class, 5000);
        assertTrue(app.until(() -> shows(app, "勐海古树普洱生茶饼 357g") && shows(app, "宫廷普洱熟茶砖 250g"), 10000));
        ListView rows = app.current().findViewById(R.id.listView);
        assertEquals(1 + 3, rows.getCount());     // banner + 6 products in pairs
        rows.setSelection(2);
        assertTrue(app.until(() -> "普洱茶".equals(text(app, R.id.txtTitle)), 5000));
    }

    /** P3/P4: a search lists what the server holds, an unknown word falls back to hot products; history keeps and clears. */
    @Test
    public void searchListsMatchesAndKeepsHistory() {
        loginAs(PARTNER);
        tab(app, 1);
        tap(app, R.id.txtSearch);
        app.waitFor(SearchActivity.class, 5000);
        assertTrue(shows(app, "古树"));                      // hot words
        assertFalse(app.current().findViewById(R.id.layoutHis).isShown());

        search(app, "滇红");
        app.waitFor(ProductsActivity.class, 5000);
        assertTrue(app.until(() -> titles(productList(app)).size() == 3, 10000));
        assertTrue(titles(productList(app)).containsAll(Arrays.asList("滇红金芽 200g", "古树滇红 250g", "松针滇红 100g")));

        search(app, "咖啡");
        assertTrue(app.until(() -> shows(app, "抱歉，没有找到关于”咖啡“的商品，为您推荐以下商品"), 10000));
        assertTrue(titles(productList(app)).size() > 0);

        app.click(R.id.buttonBack);
        tap(app, R.id.txtSearch);
        app.waitFor(SearchActivity.class, 5000);
        assertTrue(shows(app, "滇红") && shows(app, "咖啡"));
        app.click(R.id.buttonDel);
        assertFalse(app.current().findViewById(R.id.layoutHis).isShown());
    }

    /** P4: price sort and its reversal, paging on pull-up, and the filter drawer. */
    @Test
    public void productListSortsPagesAndFilters() {
        loginAs(PARTNER);
        tab(app, 1);
        tap(app, R.id.layoutBMore);
        app.waitFor(ProductsActivity.class, 5000);
        assertTrue(app.until(() -> titles(productList(app)).size() == 10, 10000));

        app.click(R.id.layoutKey);
        app.click(R.id.layoutKeyPrice);
        assertTrue(app.until(() -> titles(productList(app)).get(0).equals("冰岛古树普洱生茶 100g"), 10000));
        app.click(R.id.layoutValue);
        assertTrue(app.until(() -> titles(productList(app)).get(0).equals("棉麻茶巾"), 10000));
        assertEquals("从低到高", text(app, R.id.txtSortValue));

        ListView list = productList(app);
        list.setSelection(list.getCount() - 2);
        app.idle(300);
        pullUp(app, list);
        assertTrue(app.until(() -> titles(productList(app)).size() == 20, 10000));

        app.click(R.id.layoutFilter);
        frames(app, 1000);
        tap(app, "普洱生茶");
        tap(app, "花香");
        app.click(R.id.txtPrice0);
        app.click(R.id.txtOK);
        assertTrue(app.until(() -> titles(productList(app)).equals(Arrays.asList("勐海古树普洱生茶饼 357g")), 10000));
    }

    /** P6: detail shows the images, price, labels and specs of the product tapped. */
    @Test
    public void detailShowsImagesPriceLabelsAndSpecs() {
        loginAs(PARTNER);
        tab(app, 1);
        tap(app, "勐海古树普洱生茶饼 357g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        ListView list = app.current().findViewById(R.id.listView);
        View header = list.getChildAt(0);
        assertEquals(list.getWidth(), header.getWidth());
        assertTrue(header.getHeight() > 0);
        ViewPager pager = app.current().findViewById(R.id.pager10);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(shows(app, "￥268") && shows(app, "￥328"));
        assertTrue(shows(app, "古树") && shows(app, "春茶") && shows(app, "有机"));
        assertEquals(1 + 2 + 2, list.getCount());                  // header, tea, specs, 2 detail images
        list.setSelection(2);
        assertTrue(app.until(() -> shows(app, "PE-101") && shows(app, "357g/饼") && shows(app, "特级"), 5000));
    }

    /** P7/P8: favouring puts the product in 我的收藏 via the server; removing it there takes it out. */
    @Test
    public void favouriteGoesToMyFavouritesAndOut() {
        loginAs(PARTNER);
        tab(app, 1);
        tap(app, "冰岛古树普洱生茶 100g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        app.click(R.id.layoutFav);
        assertTrue(app.until(() -> favs("10001").contains("105"), 10000));
        app.click(R.id.buttonBack);

        tab(app, 3);
        tap(app, "我的收藏");
        app.waitFor(FavActivity.class, 5000);
        assertTrue(app.until(() -> shows(app, "冰岛古树普洱生茶 100g") && shows(app, "滇红金芽 200g"), 10000));
        ListView list = app.current().findViewById(R.id.listView);
        list.getChildAt(0).findViewById(R.id.ItemDel).performClick();
        app.idle(300);
        tap(app, "确定");
        assertTrue(app.until(() -> !favs("10001").contains("105"), 10000));
        assertFalse(shows(app, "冰岛古树普洱生茶 100g"));
        assertTrue(shows(app, "滇红金芽 200g"));
    }
}
