/*
 * Drives the app through Robolectric as a partner and a friend, and checks both the screens and
 * the fake server's store afterwards. A partner fills the goods cart from product details, edits,
 * selects, favourites, deletes and checks out. A friend's cart and amount buttons only show a tip.
 * A partner exchanges points in the mall while a goods item stays in the cart. The private helpers
 * read the current screen (cart rows, mall titles) or the store (orders by user).
 */
package com.elrifen.app;

import static com.elrifen.app.ProductsTest.favs;
import static com.elrifen.app.ProductsTest.productList;
import static com.elrifen.app.ProductsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.MallActivity;
import com.elrifen.app.activity.MallActivity2;
import com.elrifen.app.activity.MallDetailActivity;
import com.elrifen.app.activity.OrdersPartnerActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.ShopCartActivity;
import com.elrifen.app.activity.ShopCartActivity2;
import com.elrifen.app.service.ProductService;
import com.elrifen.app.start.AppDriver;
import com.elrifen.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Amounts, cart, checkout, the partner-only tip, the points mall. */
public class CartMallTest extends AppTest {

    /** The memo box of the open amount panel. */
    private void memo(String text) {
        ((EditText) app.layers().get(0).findViewById(R.id.txtMemo)).setText(text);
    }

    /**
     * Looks only at the list's laid-out children and returns the first whose subtree holds the
     * title text. If none does, it throws an AssertionError naming the title, so the test fails
     * right there.
     */
    private View cartRow(String title) {
        ListView list = app.current().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cart row " + title);
    }

    /**
     * Keeps the store's own order, and the tests take the last entry as the order just placed. An
     * unknown userid gives an empty list.
     */
    private List<JSONObject> ordersOf(String userid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : Server.store().orders) {
            if (userid.equals(o.getString("userid"))) {
                out.add(o);
            }
        }
        return out;
    }

    /** Two products with amounts and memos, the cart's total, select-all, favourites, delete, checkout. */
    @Test
    public void partnerBuysFromTheCart() {
        loginAs(PARTNER);
        // Taken before shopping so the later check counts only the one new order.
        int before = ordersOf("10001").size();
        app.tab(1);
        app.tap("冰岛古树普洱生茶 100g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        app.click(R.id.layoutCart);
        // One tap on the plus sign gives the amount 2 that is asserted below, so the panel starts
        // at 1.
        tap(app, R.id.imageJia);
        memo("送礼");
        app.tap("确定");
        ListView detail = app.current().findViewById(R.id.listView);
        // Scrolls the detail list to position 2 before polling, for up to 5 s, for the
        // amount-and-memo summary.
        detail.setSelection(2);
        assertTrue(app.until(() -> app.shows("已选数量: 2 ,备注: 送礼"), 5000));
        app.click(R.id.buttonBack);

        app.tap("普洱小沱茶 100g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        app.click(R.id.layoutOrder);
        // The amount field opens the keypad; 清空 then 5 sets the amount to exactly 5 rather than
        // adding a digit.
        tap(app, R.id.txtAmount);                       // the keypad
        app.tap("清空");
        app.tap("5");
        app.tap("确定");
        memo("要小包装");
        app.tap("确定");
        app.waitFor(ShopCartActivity.class, 5000);
        assertTrue(app.shows("送礼") && app.shows("x 2") && app.shows("要小包装") && app.shows("x 5"));
        // Worked: 1280 x 2 = 2560, plus 68 x 5 = 340, gives 2900.
        assertEquals("合计: ￥2900", app.text(R.id.txtTotal));     // 1280 x 2 + 68 x 5
        View row = cartRow("普洱小沱茶 100g");
        // Tapping the row body shows the inline editor ItemContainer2 inside that row. Its plus
        // and OK raise 5 to 6, so the total becomes 2560 + 408 = 2968.
        row.findViewById(R.id.ItemView).performClick();                         // edit in place
        View editor = row.findViewById(R.id.ItemContainer2);
        assertTrue(editor.isShown());
        editor.findViewById(R.id.imageJia).performClick();
        editor.findViewById(R.id.buttonOK).performClick();
        // Gives the list time to rebind before "x 6" is looked for.
        app.idle(300);
        assertTrue(app.shows("x 6"));
        assertEquals("合计: ￥2968", app.text(R.id.txtTotal));

        // Everything was selected, so select-all clears it and the total drops to 0. Ticking only
        // the 106 row then gives 68 x 6 = 408.
        app.click(R.id.layoutAll);
        assertEquals("合计: ￥0", app.text(R.id.txtTotal));
        cartRow("普洱小沱茶 100g").findViewById(R.id.ItemImage2).performClick();
        assertEquals("合计: ￥408", app.text(R.id.txtTotal));
        app.click(R.id.txtNew);
        app.click(R.id.buttonFav);
        // Only the ticked product 106 is favourited; 105 must not be.
        assertTrue(app.until(() -> favs("10001").contains("106"), 10000));
        assertFalse(favs("10001").contains("105"));
        app.click(R.id.txtNew);
        // Delete removes only the ticked 106 row and leaves 105 unticked, so the total stays 0
        // until select-all gives 1280 x 2.
        app.click(R.id.buttonDel);
        assertFalse(app.shows("普洱小沱茶 100g"));
        assertEquals("合计: ￥0", app.text(R.id.txtTotal));      // the rest stays unselected
        app.click(R.id.layoutAll);
        assertEquals("合计: ￥2560", app.text(R.id.txtTotal));

        app.click(R.id.layoutOrder);
        app.waitFor(ShopCartActivity2.class, 5000);
        // The recipient is filled in after loading, so the test polls for it before submitting.
        assertTrue(app.until(() -> app.text(R.id.txtName).equals("收件人: 张伙伴"), 10000));
        assertEquals("合计: ￥2560", app.text(R.id.txtTotal));
        app.click(R.id.layoutOrder);
        app.tap("确定");
        app.waitFor(OrdersPartnerActivity.class, 10000);
        assertEquals("成功提交订单", ShadowToast.getTextOfLatestToast());
        List<JSONObject> orders = ordersOf("10001");
        assertEquals(before + 1, orders.size());
        // The new order holds just the surviving line: product 105, quantity 2 with its memo, and
        // address 8001.
        JSONObject order = orders.get(orders.size() - 1);
        JSONArray lines = order.getJSONArray("lines");
        assertEquals(1, lines.size());
        assertEquals("105", lines.getJSONObject(0).getString("id"));
        assertEquals(2, lines.getJSONObject(0).getIntValue("quantity"));
        assertEquals("送礼", lines.getJSONObject(0).getString("memo"));
        assertEquals("8001", order.getJSONObject("address").getString("id"));
        // Some row of the partner's order list must read 2件 and end with the 2560 total.
        assertTrue(app.until(() -> app.texts().stream()
                .anyMatch(t -> t.contains("2件") && t.endsWith("￥2560")), 10000));
    }

    /** Friends may look but not buy: the cart and amount buttons show the app's tip. */
    @Test
    public void friendGetsTheTipInsteadOfTheCart() {
        loginAs(FRIEND);
        app.tab(1);
        app.tap("冰岛古树普洱生茶 100g");
        app.waitFor(ProductsDetailActivity.class, 5000);
        app.click(R.id.layoutCart);
        assertTrue(app.shows("仅限星伙伴操作"));
        // After 2.2 s the tip must be gone, so it only shows for a short time.
        app.idle(2200);
        assertFalse(app.shows("仅限星伙伴操作"));
        app.click(R.id.buttonCart);
        assertTrue(app.shows("仅限星伙伴操作"));
        // Neither button leaves the detail screen for a friend.
        assertTrue(app.current() instanceof ProductsDetailActivity);
    }

    /** Balance and sections, a sorted list, a points product exchanged through the points cart. */
    @Test
    public void partnerExchangesPointsInTheMall() {
        loginAs(PARTNER);
        app.tab(3);
        app.tap("积分商城");
        app.waitFor(MallActivity.class, 5000);
        // The expected balance is read from the store, so the check does not depend on a fixed
        // number.
        int points = Server.store().user("10001").getIntValue("jifen");
        assertTrue(app.until(() -> ("" + points).equals(app.text(R.id.txtJifen)), 10000));
        assertTrue(app.until(() -> app.current().findViewById(R.id.layoutNew0).isShown(), 10000));
        assertTrue(app.current().findViewById(R.id.layoutBoutique0).isShown());
        assertTrue(app.current().findViewById(R.id.layoutHot0).isShown());
        assertTrue(app.shows("普洱茶体验装") && app.shows("紫砂小品壶"));

        app.click(R.id.layout1);
        app.waitFor(MallActivity2.class, 5000);
        assertEquals("限量兑换", app.text(R.id.txtTitle));
        // The first price tap sorts one way and the second gives the exact reverse, each checked
        // against the default order.
        assertTrue(app.until(() -> order().equals(Arrays.asList("普洱茶体验装", "鲜花饼礼盒", "棉麻茶巾礼盒")), 10000));
        app.click(R.id.layoutPrice);
        assertTrue(app.until(() -> order().equals(Arrays.asList("棉麻茶巾礼盒", "普洱茶体验装", "鲜花饼礼盒")), 10000));
        app.click(R.id.layoutPrice);
        assertTrue(app.until(() -> order().equals(Arrays.asList("鲜花饼礼盒", "普洱茶体验装", "棉麻茶巾礼盒")), 10000));
        app.click(R.id.buttonBack);

        app.tap("白瓷品茗杯一对");
        app.waitFor(MallDetailActivity.class, 5000);
        View header = app.current().findViewById(R.id.container);
        // The detail header container must match the header's width and have a height above 0.
        assertEquals(app.current().findViewById(R.id.layoutHeader).getWidth(), header.getWidth());
        assertTrue(header.getHeight() > 0);
        // The regex accepts any whitespace between the label and 500.
        assertTrue(app.text(R.id.price1).matches("所需积分\\s+500"));
        // A product ticked in the goods cart earlier: the points order must leave it there.
        assertTrue(new ProductService().addShopCart("105", 1, ""));
        // The points product goes through its own cart. The total there shows 积分500, and
        // submitting returns to the mall detail.
        app.click(R.id.buttonDeal);
        app.tap("确定");
        app.waitFor(ShopCartActivity.class, 5000);
        assertEquals("合计: 积分500", app.text(R.id.txtTotal));
        app.click(R.id.layoutOrder);
        app.waitFor(ShopCartActivity2.class, 5000);
        assertTrue(app.until(() -> app.text(R.id.txtName).equals("收件人: 张伙伴"), 10000));
        app.click(R.id.layoutOrder);
        app.tap("确定");
        app.waitFor(MallDetailActivity.class, 10000);
        assertEquals("成功提交订单", ShadowToast.getTextOfLatestToast());
        assertEquals(points - 500, Server.store().user("10001").getIntValue("jifen"));
        List<JSONObject> orders = ordersOf("10001");
        JSONObject order = orders.get(orders.size() - 1);
        assertEquals(1, order.getIntValue("flag"));
        assertEquals("202", order.getJSONArray("lines").getJSONObject(0).getString("id"));
        // The goods item 105 added above must still be in the cart after the points checkout.
        assertNotNull(new ProductService().getShopCart("105"));
    }

    /** The mall list's products in row order, left then right. */
    private List<String> order() {
        // Walks the laid-out rows. Each row has a left and a right tile, and a hidden or missing
        // title is skipped so that a half-filled last row adds one name.
        ListView list = productList(app);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.title1, R.id.title2}) {
                View t = list.getChildAt(i).findViewById(id);
                if (t != null && t.isShown()) {
                    out.add(((TextView) t).getText().toString());
                }
            }
        }
        return out;
    }
}
