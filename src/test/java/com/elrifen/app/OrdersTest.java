/*
 * Walks orders for the partner and seller roles end to end against the in-process Server: placing,
 * listing by status with paging, accepting into sub-orders, rejecting, cancelling, shipping with a
 * scanned or typed number, confirming receipt, and the messages that orders create. Set-up goes
 * through the server's own calls (call, placeOrder, acceptedOrder) as the other role's device
 * would make them. The app's screens are then driven, and both their texts and the records in
 * Server.store() are checked. Answers arrive asynchronously, so every check polls with app.until
 * or await. The helpers build list rows straight from adapters, join a screen's texts into one
 * string, and draw a barcode into a camera frame for the scanner.
 */
package com.elrifen.app;

import static com.elrifen.app.start.AppDriver.dialogShows;
import static com.elrifen.app.start.AppDriver.list;
import static com.elrifen.app.start.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Camera;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.MessageActivity;
import com.elrifen.app.activity.OrdersLogisticsActivity;
import com.elrifen.app.activity.OrdersPartnerActivity;
import com.elrifen.app.activity.OrdersPartnerDetailActivity;
import com.elrifen.app.activity.OrdersPartnerStatusActivity;
import com.elrifen.app.activity.OrdersPartnerSubDetailActivity;
import com.elrifen.app.activity.OrdersSellerActivity0;
import com.elrifen.app.activity.OrdersSellerActivity1;
import com.elrifen.app.activity.OrdersSellerDetailActivity;
import com.elrifen.app.activity.OrdersSellerDetailActivity2;
import com.elrifen.app.activity.OrdersSellerSubDetailActivity;
import com.elrifen.app.application.Constants;
import com.elrifen.app.entitys.MessageEntity;
import com.elrifen.app.service.MessageService;
import com.elrifen.app.start.AppDriver;
import com.elrifen.app.zxing.CaptureActivity;
import com.elrifen.server.Server;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Orders of every role and the messages about them. */
public class OrdersTest extends AppTest {

    /** The partner's orders by status with counts and paging, an order's detail, cancelling it. */
    @Test
    public void partnerListsOpensAndCancelsOrders() {
        // Six orders where the i-th has quantities i and 2, so their item counts run from 3 (i =
        // 1) to 8 (i = 6).
        for (int i = 1; i <= 6; i++) placeOrder("8001", "101|124", i + "|2");
        int w = call("GetOrders2", PARTNER, "status", "0").getIntValue("total");
        int n = call("GetOrders2", PARTNER, "status", "-1").getIntValue("total");
        // w between 6 and 10 puts every waiting order on the first page of 10, and n above 10
        // gives the all tab a second page.
        assertTrue(w >= 6 && w <= 10 && n > 10);
        MainActivity main = loginAs(PARTNER);
        mine(main);
        assertEquals(" " + w + " ", text(main, R.id.text101));
        app.click(R.id.layout101);
        OrdersPartnerActivity orders = app.waitFor(OrdersPartnerActivity.class, 10000);
        TabLayout tabs = orders.findViewById(R.id.indicator2);
        assertEquals("待受理", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        // Each tab's list is found by its fragment's "status" argument: "-1" for all and "0" for
        // waiting.
        PullToRefreshListView all = tabList(orders, "-1"), waiting = tabList(orders, "0");
        // The all tab shows only its first page of 10 rows.
        assertTrue(app.until(() -> rows(waiting).size() == w && rows(all).size() == 10, 10000));
        String shown = rowTexts(waiting);
        // The 3-item order (i = 1) and the 8-item order (i = 6) must both be listed with their
        // totals.
        assertTrue(shown, shown.contains("3件") && shown.contains("￥304") && shown.contains("8件") && shown.contains("￥1644"));
        // Each waiting row shows the waiting label once, so the label's count is the number of
        // pieces minus one; the -1 limit keeps trailing empty pieces so the count stays right.
        assertEquals(w, shown.split("待受理", -1).length - 1);

        tabs.getTabAt(0).select();
        app.idle(500);
        app.pullUp(all.getRefreshableView());
        // A pull-up adds the second page, capped at 20 rows when n is larger.
        assertTrue(app.until(() -> rows(all).size() == Math.min(n, 20), 10000));

        tabs.getTabAt(1).select();
        for (View r : rows(waiting)) {
            // Opens the 8-item order through its ItemText3.
            if (has(r, "8件")) r.findViewById(R.id.ItemText3).performClick();
        }
        app.waitFor(OrdersPartnerDetailActivity.class, 10000);
        await("共8件商品");
        for (String s : new String[] {"订单已提交", "勐海古树普洱生茶饼 357g", "x  6", "棉麻茶巾", "x  2", "￥1644", "取消订单"}) {
            assertTrue(s, screen().contains(s));
        }
        app.click(R.id.buttonDeal);
        app.tap("确定");
        // Cancelling closes the detail and returns to the same list activity instance.
        assertTrue(app.until(() -> app.current() == orders, 10000));
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        // The list reloads without the cancelled order.
        assertTrue(app.until(() -> rows(waiting).size() == w - 1, 10000));
        assertFalse(rowTexts(waiting).contains("8件"));
        // The 8-item order was placed last, so it is the store's last order that must be
        // cancelled.
        assertTrue(last(Server.store().orders, 1).getBooleanValue("cancelled"));
    }

    /** A pull-up while the list reloads (back from an order that changed) asks for no page; the pages stay in order. */
    @Test
    public void partnerPullsUpWhileTheListReloads() {
        // Twelve single-item orders give the waiting tab more than one page.
        for (int i = 0; i < 12; i++) placeOrder("8001", "101", "1");
        int w = call("GetOrders2", PARTNER, "status", "0").getIntValue("total");
        mine(loginAs(PARTNER));
        app.click(R.id.layout101);
        OrdersPartnerActivity orders = app.waitFor(OrdersPartnerActivity.class, 10000);
        PullToRefreshListView waiting = tabList(orders, "0");
        assertTrue(app.until(() -> rows(waiting).size() == 10, 10000));
        // Opens the first waiting order, so Back will bring the list back.
        rows(waiting).get(0).findViewById(R.id.ItemText3).performClick();
        app.waitFor(OrdersPartnerDetailActivity.class, 10000);
        Constants.REFRESH_PAGE = true;     // as the detail sets it when the order changes there
        synchronized (Server.store()) {    // the reload's answer waits while the user pulls up
            app.click(R.id.buttonBack);
            app.pullUp(waiting.getRefreshableView());
        }
        // Once the lock is released the reload answers; the list must then hold a single page of
        // 10, so the pull-up made during the reload loaded no page.
        app.idle(1000);
        assertEquals(10, rows(waiting).size());
        // A pull-up after the reload loads the rest, up to w.
        app.pullUp(waiting.getRefreshableView());
        assertTrue(app.until(() -> rows(waiting).size() == w, 10000));
    }

    /** The month's history pages on a pull-up, and its heading keeps one count. */
    @Test
    public void sellerHistoryPagesUnderOneCount() {
        // Eleven orders this month give the month's history more than one page of 10.
        for (int i = 0; i < 11; i++) {
            placeOrder("8001", "101", "1");
        }
        mine(loginAs(SELLER));
        app.click(R.id.layout101);
        OrdersSellerActivity0 dash = app.waitFor(OrdersSellerActivity0.class, 10000);
        // The heading is the month number followed by a count in parentheses.
        assertTrue(app.until(() -> text(dash, R.id.textYearMonth).matches("\\d+月历史订单\\(\\d+\\)"), 10000));
        TabLayout months = dash.findViewById(R.id.indicator);
        // Tab 5 is the last of six month tabs, the current month.
        months.getTabAt(5).getCustomView().performClick();
        ViewGroup history = dash.findViewById(R.id.layoutOrders2);
        assertTrue(app.until(() -> history.getChildCount() == 10, 10000));
        app.pullUp(((PullToRefreshScrollView) dash.findViewById(R.id.scrollView)).getRefreshableView());
        // A pull-up on the dashboard's scroll view adds the next page of history.
        assertTrue(app.until(() -> history.getChildCount() > 10, 10000));
        // Paging must leave the heading with a single count.
        assertTrue(text(dash, R.id.textYearMonth).matches("\\d+月历史订单\\(\\d+\\)"));
    }

    /** The seller's dashboard, its monthly history, rejecting (asked first), accepting into a sub-order. */
    @Test
    public void sellerRejectsAcceptsAndBrowsesHistory() {
        // Two new orders join the one seeded unaccepted order, which makes three.
        String accepted = placeOrder("8001", "101|124", "3|2");
        String rejected = placeOrder("8002", "107", "1");
        MainActivity main = loginAs(SELLER);
        mine(main);
        app.click(R.id.layout101);
        OrdersSellerActivity0 dash = app.waitFor(OrdersSellerActivity0.class, 10000);
        await("未受理的订单(3)");
        JSONObject kpi = call("GetOrdersCount", SELLER);
        assertEquals(kpi.getDouble("yeji") + "", text(dash, R.id.txtYeJi));
        assertEquals("全年任务: 50万", text(dash, R.id.txtTarget));
        // The count and the average per order are shown as the server's integers from orderscount
        // and orderstotal2.
        assertEquals("订单累计" + kpi.getIntValue("orderscount") + "单,平均每单" + kpi.getIntValue("orderstotal2") + "元",
                text(dash, R.id.txtOrdersCount));
        assertTrue(app.until(() -> text(dash, R.id.textYearMonth).matches("\\d+月历史订单\\(\\d+\\)"), 10000));
        TabLayout months = dash.findViewById(R.id.indicator), sort = dash.findViewById(R.id.indicator2);
        assertEquals(6, months.getTabCount());
        months.getTabAt(5).getCustomView().performClick();
        // Calendar.MONTH counts from 0, so 1 is added to give the month number shown.
        String month = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月历史订单(";
        await(month);
        ViewGroup history = dash.findViewById(R.id.layoutOrders2);
        // The heading's count must equal the number of rows in the history list.
        assertTrue(app.until(() -> text(dash, R.id.textYearMonth).equals(month + history.getChildCount() + ")"), 10000));
        assertTrue(history.getChildCount() >= 2);
        sort.getTabAt(1).select();
        // Sort tab 1 orders the history by total, highest first; sorted() builds that order to
        // compare with.
        assertTrue(app.until(() -> totals(history).equals(sorted(totals(history))), 10000));
        // screen() joins texts with ", ", so a row's total and status appear side by side.
        assertTrue(screen().contains("￥840, 待受理"));

        ViewGroup unaccepted = dash.findViewById(R.id.layoutOrders0);
        // The unaccepted row is found by a product name, and its not-deal button is pressed.
        row(unaccepted, "滇红金芽").findViewById(R.id.buttonNotDeal).performClick();
        app.idle(200);
        assertTrue(dialogShows("确认不受理该订单？"));
        app.tap("确定");
        await("未受理的订单(2)");
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Rejecting marks the server's order cancelled.
        assertTrue(byId(Server.store().orders, rejected).getBooleanValue("cancelled"));

        row(unaccepted, "勐海古树").findViewById(R.id.buttonDeal).performClick();
        OrdersSellerDetailActivity2 accept = app.waitFor(OrdersSellerDetailActivity2.class, 10000);
        ViewGroup items = accept.findViewById(R.id.LLayout);
        assertTrue(app.until(() -> items.getChildCount() == 2, 10000));
        app.click(R.id.buttonDeal);
        // With every quantity at zero the accept button only toasts.
        assertEquals("请设置销售单数量", ShadowToast.getTextOfLatestToast());
        View tea = items.getChildAt(0), towel = items.getChildAt(1);
        // The order has 3 tea, so the fourth plus press is refused with a toast and the amount
        // stays 3.
        for (int i = 0; i < 4; i++) tea.findViewById(R.id.imageJia).performClick();
        assertEquals("最多3件", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(tea, R.id.txtAmount));
        tea.findViewById(R.id.imageJian).performClick();
        // On the towel row, btn1 sets the full ordered amount (2) and btn0 sets it back to zero.
        towel.findViewById(R.id.btn1).performClick();
        assertEquals("2", text(towel, R.id.txtAmount));
        towel.findViewById(R.id.btn0).performClick();
        // With 2 tea and no towels the total covers two items.
        assertEquals("共2件商品", text(accept, R.id.txtQuantity));
        assertEquals("￥536", text(accept, R.id.txtTotal));
        // Sets the towels back to 2, so the sub-order carries 2 and 2.
        towel.findViewById(R.id.btn1).performClick();
        ((EditText) accept.findViewById(R.id.textSubno)).setText("XS-001");
        ((EditText) accept.findViewById(R.id.textName)).setText("王收货");
        app.click(R.id.buttonDeal);
        assertTrue(dialogShows("请确认销售单数量"));
        app.tap("确定");
        assertTrue(app.until(() -> app.current() == dash, 10000));
        await("未受理的订单(1)");
        assertFalse(has(unaccepted, "勐海古树"));
        JSONObject sub = last(Server.store().suborders, 1);
        // The mobile number is the one the app fills in, since none is typed on this screen.
        assertEquals(Arrays.asList(accepted, "XS-001", "王收货", "13900000001"),
                Arrays.asList(sub.getString("ordersid"), sub.getString("subno"), sub.getString("name"), sub.getString("mobile")));
        // lines() rewrites each line with a fixed key order, so the comparison does not depend on
        // how the store keeps its fields.
        assertEquals("[{\"id\":\"101\",\"quantity\":2},{\"id\":\"124\",\"quantity\":2}]", lines(sub));
        // After acceptance the order's status on the server is 1.
        assertEquals(1, call("GetOrdersById", SELLER, "ordersid", accepted).getJSONObject("orders").getIntValue("status"));
    }

    /** The dashboard lists the unaccepted orders though its totals fail; with no months a sort tab does nothing. */
    @Test
    public void sellerDashboardWithoutTotalsOrMonths() throws Exception {
        MainActivity main = loginAs(SELLER);
        mine(main);
        // serverAnswers (from the base class) installs a handler that returns null for
        // GetOrdersCount; the dashboard must still list its one seeded unaccepted order and raise
        // no dialog.
        serverAnswers("GetOrdersCount", (q, r) -> null);
        app.click(R.id.layout101);
        app.waitFor(OrdersSellerActivity0.class, 10000);
        await("未受理的订单(1)");
        assertTrue(app.until(() -> AppDriver.dialog() == null, 5000));
        app.click(R.id.buttonBack);
        app.waitFor(MainActivity.class, 5000);

        // GetOrdersStat answers with an empty data array, so the dashboard builds no month tabs.
        serverAnswers("GetOrdersStat", (q, r) -> { r.put("data", new JSONArray()); return r; });
        app.click(R.id.layout101);
        OrdersSellerActivity0 dash = app.waitFor(OrdersSellerActivity0.class, 10000);
        assertTrue(app.until(() -> dash.findViewById(R.id.layoutStat).isShown(), 10000));
        ((TabLayout) dash.findViewById(R.id.indicator2)).getTabAt(1).select();
        app.idle(300);
        assertEquals(0, ((TabLayout) dash.findViewById(R.id.indicator)).getTabCount());
        assertTrue(screen().contains("未受理的订单(1)"));
    }

    /** The awaiting-shipment list offers the sub-order; logistics checks its fields and takes a scanned number. */
    @Test
    public void sellerShipsWithScannedNumber() throws Exception {
        // The seller's list then holds two orders awaiting shipment: the seeded one and this one.
        String sub = acceptedOrder("XS-002");
        OrdersSellerActivity1 waiting = awaitingShipment();
        row(waiting.findViewById(R.id.layoutOrders0), "勐海古树").findViewById(R.id.buttonDeal).performClick();
        app.idle(200);
        // The ship button opens a dialog that lists the order's sub-orders, with the first one's
        // number leading its text.
        ListView menu = AppDriver.dialog().findViewById(R.id.ListView01);
        assertTrue(AppDriver.texts(menu).get(0).startsWith("订单号：XS-002"));
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        OrdersLogisticsActivity logistics = app.waitFor(OrdersLogisticsActivity.class, 10000);
        app.idle(500);
        // The carrier sheet offers six carriers; it is cancelled without a choice so that
        // validation can be tested.
        app.click(R.id.textLogName);
        Dialog sheet = AppDriver.dialog();
        assertEquals(Arrays.asList("顺丰速运", "中通快递", "圆通速递", "韵达快递", "EMS", "京东物流"),
                AppDriver.texts(sheet.getWindow().getDecorView()));
        sheet.cancel();
        // Validation checks the carrier first, then the number.
        app.click(R.id.buttonDeal);
        assertEquals("请选择物流公司", ShadowToast.getTextOfLatestToast());
        app.click(R.id.textLogName);
        app.tap("中通快递");
        app.click(R.id.buttonDeal);
        assertEquals("请填写物流单号", ShadowToast.getTextOfLatestToast());

        app.click(R.id.buttonScan);
        CaptureActivity scanner = app.waitFor(CaptureActivity.class, 10000);
        // The scanner keeps its camera in a private field, read by reflection and polled until the
        // camera has opened.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        assertTrue(app.until(() -> field(f, scanner) != null, 5000));
        Camera camera = (Camera) field(f, scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds one preview frame at the camera's own preview size, holding the barcode made by
        // frame().
        shadowOf(camera).invokePreviewCallback(frame("ZT7788990011", size.width, size.height));
        // A decoded barcode closes the scanner and fills the number in logistics.
        assertTrue(app.until(() -> app.current() == logistics, 5000));
        assertEquals("ZT7788990011", text(logistics, R.id.textLogno));
        app.click(R.id.buttonDeal);
        assertTrue(app.until(() -> app.current() == waiting, 10000));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        await("待发货的订单(1)");
        assertFalse(screen().contains("勐海古树"));
        // shipment() gives status, carrier and number; shipping sets the sub-order's status to 2.
        assertEquals("2 中通快递 ZT7788990011", shipment(sub));
    }

    /** From the order's detail to its sub-order, then logistics with a typed number. */
    @Test
    public void sellerShipsSubOrderWithTypedNumber() {
        String sub = acceptedOrder("XS-004");
        OrdersSellerActivity1 waiting = awaitingShipment();
        // Tapping the row's body opens the order's detail, not the ship dialog.
        row(waiting.findViewById(R.id.layoutOrders0), "勐海古树").findViewById(R.id.layout).performClick();
        OrdersSellerDetailActivity detail = app.waitFor(OrdersSellerDetailActivity.class, 10000);
        await("订单号：XS-004");
        assertTrue(screen().contains("订单待发货, 请尽快安排发货并填写物流信息"));
        ((ViewGroup) detail.findViewById(R.id.LLayoutStatus)).getChildAt(0).performClick();
        OrdersSellerSubDetailActivity subDetail = app.waitFor(OrdersSellerSubDetailActivity.class, 10000);
        await("填写物流信息");
        // The sub-order holds 2 tea and 2 towels, which makes four items.
        assertTrue(screen().contains("共4件商品, 合计：, ￥572, 销售单号：XS-004"));
        app.click(R.id.buttonDeal);
        app.waitFor(OrdersLogisticsActivity.class, 10000);
        app.idle(500);
        app.click(R.id.textLogName);
        app.tap("EMS");
        ((EditText) app.current().findViewById(R.id.textLogno)).setText(" EMS0001 ");
        app.click(R.id.buttonDeal);
        assertTrue(app.until(() -> app.current() == subDetail, 10000));
        await("订单已发货");
        assertFalse(screen().contains("填写物流信息"));
        assertEquals("2 EMS EMS0001", shipment(sub));
    }

    /** The partner follows a shipped sub-order, copies its number, confirms receipt; Mine's points and counts follow. */
    @Test
    public void partnerTracksAndConfirmsReceipt() {
        String sub = acceptedOrder("XS-003");
        // Ships the sub-order through the server, as the seller's device would.
        call("UpdateOrdersLogistics", SELLER, "ordersid", sub, "logname", "顺丰速运", "logno", "SF123456789");
        // Points and the receiving count are taken before login so the later changes can be
        // measured against them.
        int points = Server.store().user("10001").getIntValue("jifen");
        int receiving = call("GetOrdersCount", PARTNER).getIntValue("status");
        MainActivity main = loginAs(PARTNER);
        mine(main);
        assertTrue(app.until(() -> text(main, R.id.txtJifen).equals("" + points), 10000));
        assertEquals("" + receiving, text(main, R.id.txtOrderCount));
        app.click(R.id.layout103);
        OrdersPartnerActivity orders = app.waitFor(OrdersPartnerActivity.class, 10000);
        PullToRefreshListView shipped = tabList(orders, "2");
        // The 5-item order is the one acceptedOrder placed (3 + 2 items).
        assertTrue(app.until(() -> rowTexts(shipped).contains("5件"), 10000));
        for (View r : rows(shipped)) {
            if (has(r, "5件")) r.findViewById(R.id.ItemText3).performClick();
        }
        OrdersPartnerDetailActivity detail = app.waitFor(OrdersPartnerDetailActivity.class, 10000);
        await("订单号：XS-003");
        ((ViewGroup) detail.findViewById(R.id.LLayoutStatus)).getChildAt(0).performClick();
        OrdersPartnerSubDetailActivity subDetail = app.waitFor(OrdersPartnerSubDetailActivity.class, 10000);
        await("确认收货");
        assertTrue(screen().contains("订单已发货"));
        app.click(R.id.layoutStatus);
        OrdersPartnerStatusActivity status = app.waitFor(OrdersPartnerStatusActivity.class, 10000);
        await("运单编号: SF123456789");
        // The "M-d" format has no leading zeros; the first three stages are dated today and the
        // fourth is still blank.
        String today = new SimpleDateFormat("M-d").format(new Date());
        assertEquals(Arrays.asList(today, today, today, ""), Arrays.asList(text(status, R.id.text101),
                text(status, R.id.text201), text(status, R.id.text301), text(status, R.id.text401)));
        assertEquals("收件人: 王收货", text(status, R.id.textName));
        assertEquals("顺丰速运", text(status, R.id.textLogName));
        app.click(R.id.textCopy);
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) app.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the tracking number on the clipboard as the first item of the primary clip.
        assertEquals("SF123456789", clip.getPrimaryClip().getItemAt(0).getText().toString());

        app.click(R.id.buttonBack);
        assertTrue(app.until(() -> app.current() == subDetail, 5000));
        app.click(R.id.buttonDeal);
        app.tap("确定");
        assertTrue(app.until(() -> app.current() == detail, 10000));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Confirming receipt sets the sub-order's status to 8.
        assertEquals(8, byId(Server.store().suborders, sub).getIntValue("status"));
        app.click(R.id.buttonBack);
        assertTrue(app.until(() -> app.current() == orders, 5000));
        app.click(R.id.buttonBack);
        assertTrue(app.until(() -> app.current() == main, 5000));
        // Back on Mine, the points rise by 572, the sub-order's total, and the receiving count
        // drops by one.
        assertTrue(app.until(() -> text(main, R.id.txtJifen).equals("" + (points + 572)), 10000));
        assertEquals("" + (receiving - 1), text(main, R.id.txtOrderCount));
    }

    /** The latest notice on Mine; messages with unread marks; opening one marks it read and opens its order. */
    @Test
    public void partnerReadsMessages() {
        // Placing an order makes the server add messages for it.
        String order = placeOrder("8001", "110", "4");
        MainActivity main = loginAs(PARTNER);
        mine(main);
        JSONObject notice = null;
        // Picks the type-10 message with the greatest createtime, comparing the times as strings.
        for (JSONObject m : Server.store().messages) {
            if (m.getIntValue("type") == 10 && (notice == null || m.getString("createtime").compareTo(notice.getString("createtime")) > 0)) notice = m;
        }
        // The notice shows the contents, a newline, and the first ten characters of createtime.
        assertEquals(notice.getString("contents") + "\n" + notice.getString("createtime").substring(0, 10),
                text(main, R.id.textMessage));
        app.click(R.id.layoutMessage);
        MessageActivity messages = app.waitFor(MessageActivity.class, 10000);
        ListView list = list(messages.getWindow().getDecorView());
        // Waits until more than two list children exist, so the rows that come after the header
        // have been laid out.
        assertTrue(app.until(() -> list.getChildCount() > 2, 10000));
        View first = null;
        // Skips children without an ItemContainer; the loop has no bound and stops at the first
        // row that has one.
        for (int i = 0; first == null; i++) {
            if (list.getChildAt(i).findViewById(R.id.ItemContainer) != null) first = list.getChildAt(i);
        }
        // The message for the order just placed is second from last in the store.
        JSONObject message = last(Server.store().messages, 2);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(Arrays.asList("订单消息", today, "订单已提交", message.getString("title2")),
                AppDriver.texts(first));
        // ItemImage2 is the unread mark.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ItemImage2).getVisibility());
        first.findViewById(R.id.ItemContainer).performClick();
        OrdersPartnerDetailActivity detail = app.waitFor(OrdersPartnerDetailActivity.class, 10000);
        assertEquals(order, detail.getIntent().getStringExtra("ordersid"));
        await("云南高山绿茶 250g");
        // Opening the message adds the partner's id to the message's "readers" on the server.
        assertTrue(app.until(() -> message.getJSONArray("readers").contains("10001"), 5000));
        app.click(R.id.buttonBack);
        assertTrue(app.until(() -> app.current() == messages, 5000));
        View read = first;
        // After returning, the same row's mark turns INVISIBLE, not GONE.
        assertTrue(app.until(() -> read.findViewById(R.id.ItemImage2).getVisibility() == View.INVISIBLE, 5000));

        // The app's message store gives back what it kept of the list: ids and images.
        MessageService store = new MessageService();
        // Parses a page of ten messages, saves them, then reads them back by id and as a whole
        // list.
        List<MessageEntity> got = store.getList(call("GetMessage", PARTNER, "pageindex", "1", "pagesize", "10"));
        store.saveToDB(got);
        MessageEntity back = store.getFromDBById(message.getString("id"));
        assertEquals(message.getString("imgurl"), back == null ? null : back.getImgurl());
        List<String> kept = new ArrayList<>();
        for (MessageEntity m : store.getFromDB("")) kept.add(m.getId() + " " + m.getImgurl());
        assertEquals(got.size(), kept.size());
        // Each parsed message must come back with the same id and image.
        for (MessageEntity m : got) assertTrue(kept.contains(m.getId() + " " + m.getImgurl()));
    }

    // ---------------------------------------------------------------- set-up through the server's own calls

    /** Calls the server as the given device would (to set up what other screens make). */
    static JSONObject call(String name, String device, String... kv) {
        // Requires code "0" and puts the whole answer in the failure message.
        JSONObject r = ask(name, device, kv);
        assertEquals(r.toJSONString(), "0", r.getString("code"));
        return r;
    }

    /** An order placed by the seeded partner; returns its id. */
    static String placeOrder(String address, String products, String quantities) {
        call("AddOrders", PARTNER, "addressid", address, "productsids", products, "quantitys", quantities, "flag", "0");
        // The new order is the store's last one.
        return last(Server.store().orders, 1).getString("id");
    }

    /** An order of the partner's accepted by the seller into a sub-order; returns the sub-order's id. */
    static String acceptedOrder(String subno) {
        String id = placeOrder("8001", "101|124", "3|2");
        // Accepts 2 of the 3 tea and both towels into a sub-order with the given number.
        call("AddSubOrders", SELLER, "ordersid", id, "productsids", "101|124", "quantitys", "2|2", "subno", subno,
                "name", "王收货", "mobile", "13900000009", "address", "昆明市五华区东风西路 100 号");
        return last(Server.store().suborders, 1).getString("id");
    }

    static JSONObject last(List<JSONObject> list, int back) {
        // back counts from the end: 1 is the last element, 2 the one before it.
        return list.get(list.size() - back);
    }

    static JSONObject byId(List<JSONObject> list, String id) {
        for (JSONObject o : list) if (id.equals(o.getString("id"))) return o;
        // Returns null when no element has that id.
        return null;
    }

    /** The sub-order's status, carrier and number as the server holds them. */
    private static String shipment(String sub) {
        JSONObject s = byId(Server.store().suborders, sub);
        return s.getIntValue("status") + " " + s.getString("logname") + " " + s.getString("logno");
    }

    private static String lines(JSONObject sub) {
        List<String> out = new ArrayList<>();
        // Keeps the stored order of the lines and only normalises each line's text.
        for (Object l : sub.getJSONArray("lines")) {
            out.add("{\"id\":\"" + ((JSONObject) l).getString("id") + "\",\"quantity\":" + ((JSONObject) l).getIntValue("quantity") + "}");
        }
        return "[" + String.join(",", out) + "]";
    }

    /** A camera preview frame (NV21) showing a Code 128 barcode of text. */
    static byte[] frame(String text, int w, int h) throws Exception {
        // The barcode is encoded at the full frame width and half its height.
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, w, h / 2);
        // NV21 is a luma plane of w*h bytes followed by w*h/2 bytes of chroma; every byte starts
        // at 128, which leaves the chroma neutral.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Bars fill the rows from h/4 to h/4 plus the matrix height, so a 480-row frame
                // carries them on rows 120 to 359; every other luma byte is white.
                boolean bar = y >= h / 4 && y < h / 4 + m.getHeight() && x < m.getWidth() && m.get(x, y - h / 4);
                nv21[y * w + x] = bar ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    // ---------------------------------------------------------------- the device

    private void mine(MainActivity main) {
        app.mine();
        // Waits for Mine's order rows to exist, then idles a second so their counts can load.
        app.until(() -> main.findViewById(R.id.layout101) != null, 5000);
        app.idle(1000);
    }

    /** The seller opens Mine's list of orders awaiting shipment: the seeded one and the one accepted. */
    private OrdersSellerActivity1 awaitingShipment() {
        mine(loginAs(SELLER));
        app.click(R.id.layout102);
        OrdersSellerActivity1 waiting = app.waitFor(OrdersSellerActivity1.class, 10000);
        // Waits until both orders awaiting shipment are listed before returning.
        await("待发货的订单(2)");
        return waiting;
    }

    private String screen() {
        // The texts of the current window joined as a list's string, such as "[a, b]"; callers
        // search it with contains.
        return AppDriver.texts(app.current().getWindow().getDecorView()).toString();
    }

    private void await(String s) {
        // The failure message includes the whole screen text, to show what was there instead.
        assertTrue("not shown: " + s + " in " + screen(), app.until(() -> screen().contains(s), 10000));
    }

    private static Object field(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            // Wraps the checked exception so the call can run inside lambdas.
            throw new RuntimeException(e);
        }
    }

    private PullToRefreshListView tabList(OrdersPartnerActivity a, String status) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Matches the fragment whose "status" argument equals the requested one; returns null
            // if no tab matches.
            if (status.equals(f.getArguments().getString("status"))) {
                return (PullToRefreshListView) f.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    /** The rows a list's adapter holds (its header and footer left out). */
    private static List<View> rows(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        List<View> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // Header and footer entries have a negative view type and are left out; each row is
            // built fresh by the adapter, so rows off screen are counted too.
            if (lv.getAdapter().getItemViewType(i) >= 0) out.add(lv.getAdapter().getView(i, null, lv));
        }
        return out;
    }

    private static String rowTexts(PullToRefreshListView list) {
        List<String> out = new ArrayList<>();
        for (View r : rows(list)) out.add(AppDriver.texts(r).toString());
        // Joins each row's text list with "|" so a search can span all rows.
        return String.join("|", out);
    }

    /** The child of list that shows text s. */
    private static View row(ViewGroup list, String s) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), s)) return list.getChildAt(i);
        }
        // Fails the test when no child shows the text.
        throw new AssertionError("no row " + s);
    }

    private static List<Double> totals(ViewGroup list) {
        List<Double> out = new ArrayList<>();
        // Drops the first character of each total (the currency sign) before parsing.
        for (int i = 0; i < list.getChildCount(); i++) out.add(Double.valueOf(text(list.getChildAt(i), R.id.textTotal).substring(1)));
        return out;
    }

    private static List<Double> sorted(List<Double> l) {
        List<Double> out = new ArrayList<>(l);
        // Copies the list and sorts it highest first, leaving the input unchanged.
        out.sort((a, b) -> Double.compare(b, a));
        return out;
    }

    /** Whether a visible text under root contains s. */
    private static boolean has(View root, String s) {
        // True on the first text under root that contains s.
        for (String t : AppDriver.texts(root)) if (t.contains(s)) return true;
        return false;
    }
}
