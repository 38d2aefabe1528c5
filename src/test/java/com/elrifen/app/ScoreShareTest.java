/*
 * Checks a partner's points, the image disk cache and the full-screen image view through the UI.
 * Each test seeds Server.store() under its lock before logging in, then follows screens with
 * waitFor and app.until as answers arrive. The ledger test builds extra entries from a seeded one
 * so the ledger needs two pages and its newest row is known. The helpers width and png read a
 * shown bitmap's width and build a blank PNG of a given size for the server to serve.
 */
package com.elrifen.app;

import static com.elrifen.app.HomeNewsTest.rows;
import static com.elrifen.app.start.AppDriver.list;
import static com.elrifen.app.start.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elrifen.app.activity.MainActivity;
import com.elrifen.app.activity.ImageActivity;
import com.elrifen.app.activity.MallActivity;
import com.elrifen.app.activity.ManagerPartnerAuditActivity;
import com.elrifen.app.activity.OrdersPartnerDetailActivity;
import com.elrifen.app.activity.OrdersPartnerSubDetailActivity;
import com.elrifen.app.activity.ScoreActivity;
import com.elrifen.app.activity.UserCenterActivity;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.server.Server;
import com.elrifen.server.Store;
import com.makeramen.roundedimageview.RoundedDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Points balance and ledger, the image disk cache and the full-screen image. */
public class ScoreShareTest extends AppTest {

    /** A partner's Mine page and mall show the server's balance; the ledger pages and an
     *  entry opens its order (a gain its sub-order, a spend its order). */
    @Test
    public void partnerPointsBalanceAndLedger() {
        Store store = Server.store();
        JSONObject partner = Server.store().user("10001");
        List<JSONObject> gains = new ArrayList<>();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        synchronized (store) {
            // Collects user 10001's entries with a positive score; the first of them is the
            // template for the copies and the expected values below.
            for (JSONObject sc : store.scores) {
                if ("10001".equals(sc.getString("userid")) && sc.getIntValue("score") > 0) {
                    gains.add(sc);
                }
            }
            // Ten more gains of that order today, newer than the seeded entries: two pages in all.
            for (int i = 0; i < 10; i++) {
                // Copying into a new HashMap keeps puts on the copy from changing the seeded
                // entry.
                JSONObject copy = new JSONObject(new HashMap<>(gains.get(0)));
                copy.put("id", "9900" + i);
                // Times run 10:00 to 10:09 today; i stays one digit, so "10:0" + i is a valid
                // time, and 10:09 is the newest row.
                copy.put("createtime", today + " 10:0" + i + ":00");
                store.scores.add(copy);
            }
        }
        // The balance as the store holds it, compared as text with what the pages show.
        String jifen = "" + partner.getIntValue("jifen");
        MainActivity main = loginAs(PARTNER);
        app.tab(3);
        TextView mineJifen = (TextView) main.findViewById(R.id.txtJifen);
        assertTrue(app.until(() -> jifen.equals(mineJifen.getText().toString()), 10000));

        app.click(R.id.layout104);
        MallActivity mall = app.waitFor(MallActivity.class, 10000);
        TextView mallJifen = (TextView) mall.findViewById(R.id.txtJifen);
        assertTrue(app.until(() -> jifen.equals(mallJifen.getText().toString()), 10000));

        app.click(R.id.layoutJF);
        ScoreActivity score = app.waitFor(ScoreActivity.class, 10000);
        AbsListView list = list(score.findViewById(android.R.id.content));
        app.until(() -> rows(list) == 10, 10000);
        // The first row's first three texts: the label, the date and time without seconds, and the
        // score with a plus sign.
        assertEquals("[订单完成获得积分, " + today + " 10:09, +" + gains.get(0).getIntValue("score") + "]",
                texts(list).subList(0, 3).toString());
        app.pullUp(list);
        // Pulling up loads the second page, bringing the ledger to twelve rows.
        assertTrue(app.until(() -> rows(list) == 12, 10000));

        // Scrolls near the end so the older seeded entries, a gain and a spend, are on screen to
        // tap.
        list.setSelection(list.getCount() - 2);
        app.idle(300);
        app.tap(list, "订单完成获得积分");
        Activity sub = app.waitFor(OrdersPartnerSubDetailActivity.class, 10000);
        // A gain opens the sub-order detail for the order the entry names.
        assertEquals(gains.get(0).getString("ordersid"), sub.getIntent().getStringExtra("ordersid"));
        assertTrue(app.until(() -> texts(sub.getWindow().getDecorView()).contains("勐海古树普洱生茶饼 357g"), 10000));
        // Finishing the sub-order screen returns to the ledger for the second tap.
        sub.finish();
        app.waitFor(ScoreActivity.class, 10000);

        app.tap(list, "积分兑换");
        Activity order = app.waitFor(OrdersPartnerDetailActivity.class, 10000);
        assertTrue(app.until(() -> texts(order.getWindow().getDecorView()).contains("普洱茶体验装"), 10000));
    }

    /** A downloaded avatar is kept in the disk cache and shown from there once the server no
     *  longer has it. */
    @Test
    public void avatarComesFromTheDiskCache() throws Exception {
        String url = Store.BASE + "/upload/avatar10001.png";
        synchronized (Server.store()) {
            Server.store().user("10001").put("imgurl", url);
            // The server now serves a 77 × 77 PNG at the avatar's URL.
            Server.store().files.put("avatar10001.png", png(77, 77));
        }
        MainActivity main = loginAs(PARTNER);
        app.tab(3);
        ImageView mine = (ImageView) main.findViewById(R.id.imgHeader);
        assertTrue(app.until(() -> width(mine.getDrawable()) == 77, 10000));
        // The avatar's disk cache file for this URL must exist after the first load.
        assertTrue(FileHelper.getPicassoFile(main, url).exists());

        synchronized (Server.store()) {
            // With the server's files cleared, the mall page's avatar can come only from the disk
            // cache.
            Server.store().files.clear();
        }
        app.click(R.id.layout104);
        MallActivity mall = app.waitFor(MallActivity.class, 10000);
        app.idle(500);
        assertEquals(77, width(((ImageView) mall.findViewById(R.id.imgHeader)).getDrawable()));
    }

    /** An attachment of the partner's profile opens full screen; a tap closes it. */
    @Test
    public void attachmentOpensFullScreen() {
        synchronized (Server.store()) {
            JSONObject att = new JSONObject();
            att.put("id", "60001");
            att.put("applyid", "7001");
            att.put("typeid", "0");
            att.put("filepath", Store.BASE + "/img/contract7001_300x400.png");
            Server.store().attachments.add(att);
        }
        loginAs(PARTNER);
        app.tab(3);
        app.tap("个人设置");
        app.waitFor(UserCenterActivity.class, 10000);
        app.tap("星伙伴资料");
        ManagerPartnerAuditActivity profile = app.waitFor(ManagerPartnerAuditActivity.class, 10000);
        // The attachment was seeded with typeid 0, and the test expects it in layoutType0's strip.
        LinearLayout strip = (LinearLayout) profile.findViewById(R.id.layoutType0);
        assertTrue(app.until(() -> strip.getChildCount() > 0, 10000));

        strip.getChildAt(0).performClick();
        ImageActivity image = app.waitFor(ImageActivity.class, 10000);
        View view = image.findViewById(R.id.contentPager);
        String path = image.getIntent().getStringExtra("path");
        // The image screen receives a local path, and a nonempty file there shows the image was
        // downloaded first.
        assertTrue(new File(path).length() > 0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // Robolectric's bitmap shadow records the file a bitmap was decoded from, so this proves
        // the shown image came from that path.
        assertEquals(path, shadowOf(shown).getCreatedFromPath());
        // A tap on the image closes the screen and returns to the profile.
        view.performClick();
        app.waitFor(ManagerPartnerAuditActivity.class, 10000);
    }

    // ------------------------------------------------------------------ helpers

    private static int width(Drawable d) {
        // Unwraps RoundedDrawable through its source bitmap, or BitmapDrawable through its bitmap;
        // anything else gives -1, so a placeholder never matches a width.
        Bitmap b = d instanceof RoundedDrawable ? ((RoundedDrawable) d).getSourceBitmap()
                : d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? -1 : b.getWidth();
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the size matters here: the image keeps its default pixels and is encoded as PNG
        // into memory.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
