/*
 * Offers a bottom sheet of share targets for one ShareEntity and carries out the chosen one:
 * WeChat chat, WeChat Moments, a QQ item that only shows a toast, or copying the link.
 * shareToOtherPlatform shows the sheet, and its click handler routes the item's tag either to
 * shareToWX or to the inline QQ and link cases. shareToWX builds a webpage message from the
 * entity, attaches a thumbnail compressed by getThumbData when one can be obtained, and passes it
 * to sendToWX, which sends it through the WeChat SDK. The Activity and entity given to the
 * constructor are shared by every step.
 */
package com.elrifen.app.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elrifen.app.R;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * 分享到微信/朋友圈/QQ
 */

public class ShareUtils {
    private Activity thisActivity;
    private ShareEntity entity;
    /**
     * Each tag is attached to its sheet item by addItem and read back from the clicked view in the
     * switch, so the four values must stay distinct.
     */
    private final static int TAG_SHARE_WECHAT_FRIEND = 0;//分享微信好友
    private final static int TAG_SHARE_WECHAT_MOMENT = 1;//分享朋友圈
    private final static int TAG_SHARE_QQ = 2;//分享QQ
    private final static int TAG_SHARE_LINK = 3;//分享连接
    /**
     * Used both to create the WeChat API object and to register the app before each send.
     */
    private final static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * 构造函数
     * @param entity 分享实体(包括图片地址，标题，网络链接，描述等)
     */
    public ShareUtils(Activity thisActivity, ShareEntity entity) {
        this.thisActivity = thisActivity;
        this.entity = entity;
    }

    /**
     * 分享到其他平台（微信，朋友圈等）
     */
    public void shareToOtherPlatform() {
        // All four items go on the sheet's first row.
        new QMUIBottomSheet.BottomGridSheetBuilder(thisActivity)
                .addItem(R.drawable.icon_share_weixin, "微信", TAG_SHARE_WECHAT_FRIEND, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_share_friends, "朋友圈", TAG_SHARE_WECHAT_MOMENT, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_share_qq, "QQ", TAG_SHARE_QQ, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_share_link, "复制链接", TAG_SHARE_LINK, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomGridSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView) {
                        // The sheet is dismissed before the chosen action runs.
                        dialog.dismiss();
                        // The tag is the int given to addItem, stored boxed on the view, so the
                        // cast unboxes it.
                        int tag = (int) itemView.getTag();
                        switch (tag) {
                            case TAG_SHARE_WECHAT_FRIEND:
                                shareToWX(true);
                                break;
                            case TAG_SHARE_WECHAT_MOMENT:
                                shareToWX(false);
                                break;
                            case TAG_SHARE_QQ:
                                WYUtils.showToast(thisActivity,"分享到QQ");
                                break;
                            case TAG_SHARE_LINK:
                                ClipboardManager cmb = (ClipboardManager) thisActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the entity's web URL as plain text under the label
                                // "text".
                                cmb.setPrimaryClip(ClipData.newPlainText("text", entity.getWeburl()));
                                WYUtils.showToast(thisActivity,"复制成功");
                                break;
                        }
                    }
                })
                .build().show();
    }

    /**
     * Byte cap handed to getThumbData for every WeChat thumbnail built in shareToWX.
     */
    private final static int MAX_WX = 32448;

    /**
     * 分享内容微信/朋友圈
     * @param fromFriend true分享给微信好友，false分享到朋友圈
     */
    private void shareToWX(final boolean fromFriend) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = entity.getWeburl();
        final WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = entity.getTitle();
        msg.description = entity.getDesc();
        // For Moments the description is replaced with the title.
        if (!fromFriend) {
            msg.description = entity.getTitle();
        }
        // The title is cut to its first 512 characters and the description below to 1024; null or
        // empty values pass through untouched.
        if (!TextUtils.isEmpty(msg.title) && msg.title.length() > 512) {
            msg.title = msg.title.substring(0, 512);
        }
        if (!TextUtils.isEmpty(msg.description) && msg.description.length() > 1024) {
            msg.description = msg.description.substring(0, 1024);
        }

        // Thumbnail source order: the entity's ready Bitmap, else a download from imgurl, else the
        // drawable resid; if all are absent or fail, the message is sent without thumbData.
        Bitmap thumb = entity.getBitmap();

        if (thumb == null) {
            if (!TextUtils.isEmpty(entity.getImgurl())) {
                AQuery aq = new AQuery(thisActivity);
                String url = entity.getImgurl();
                // The download is asynchronous, so sending happens inside the callback, and msg is
                // final so the callback can fill it in. A non-200 status or a null image still
                // sends, only without a thumbnail.
                aq.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
                    @Override
                    public void callback(String url, Bitmap object, AjaxStatus status) {
                        if (status.getCode() == 200 && object != null) {
                            msg.thumbData = getThumbData(object, MAX_WX);
                        }
                        sendToWX(msg, fromFriend);
                    }
                });
            } else {
                // A resid of 0 means no resource; decodeResource returning null also leaves the
                // thumbnail unset.
                if (entity.getResid() != 0) {
                    Bitmap bm = BitmapFactory.decodeResource(thisActivity.getResources(), entity.getResid());
                    if (bm != null) {
                        msg.thumbData = getThumbData(bm, MAX_WX);
                    }
                }
                sendToWX(msg, fromFriend);
            }
        } else {
            if (thumb != null) {
                msg.thumbData = getThumbData(thumb, MAX_WX);
            }
            sendToWX(msg, fromFriend);
        }
    }

    /**
     * 发送分享内容到微信/朋友圈
     */
    private void sendToWX(WXMediaMessage msg, boolean fromFriend) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A random UUID gives each request its own transaction id.
        req.transaction = UUID.randomUUID().toString();
        req.message = msg;
        // true selects the chat scene, false the Moments timeline.
        req.scene = fromFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        IWXAPI api = WXAPIFactory.createWXAPI(thisActivity, WECHAT_APP_ID);
        // If registration fails, the request is never sent and the user is asked to check that the
        // WeChat client is installed.
        if (api.registerApp(WECHAT_APP_ID)) {
            api.sendReq(req);
        } else {
            WYUtils.showToast(thisActivity,"请确认是否已安装微信客户端");
        }
    }

    /**
     * 压缩缩略图，直到不超过MAXLEN字节或质量降到5
     */
    private byte[] getThumbData(Bitmap bitmap, int MAXLEN) {
        // Starts with a lossless PNG; if that exceeds MAXLEN, each loop pass re-encodes as JPEG at
        // quality 100, 99 and so on down to 6 until the bytes fit. A PNG that already fits is
        // returned without any JPEG pass, and if quality 6 still exceeds the cap, that last JPEG
        // is returned as it is.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        for (int quality = 100; baos.toByteArray().length > MAXLEN && quality > 5; quality--) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }
}
