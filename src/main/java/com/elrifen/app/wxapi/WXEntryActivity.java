/*
 * Receives response callbacks from the WeChat OpenSDK, both for login authorization and for other
 * requests such as sharing. Each delivered intent is passed to the SDK, which calls onResp. onResp
 * turns the error code into a message, stores the authorization code on a successful login, and
 * then closes the activity.
 */
package com.elrifen.app.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.utils.WYUtils;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;
    /**
     * When true, the result message is shown as a toast; a successful login sets it to false.
     */
    private boolean isFinish = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // The launching intent carries the SDK response and is handled right away.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent when this activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // This is reset on every response so that an earlier login does not suppress later
        // messages.
        isFinish = true;
        WYUtils.log(resp.toString());
        String result = "";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED://认证失败
                result = "认证失败";
                break;
            case BaseResp.ErrCode.ERR_COMM://一般错误
                result = "一般错误";
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED://发送失败
                result = "发送失败";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT://不支持的错误
                result = "不支持的错误";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                result = "用户取消";
                break;
            case BaseResp.ErrCode.ERR_OK:
                // A successful SendAuth response means login: its code is saved under
                // "WEIXIN_LOGIN_CODE" for later reading through WYUtils. Any other success is
                // reported as a share.
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp r = (SendAuth.Resp) resp;
                    WYUtils.setValue("WEIXIN_LOGIN_CODE", r.code);
                    isFinish = false;
                } else {
                    result = "分享成功";
                }
                break;
            default:
                result = "未知错误";
                break;
        }
        // The toast is skipped only after a successful login; every other branch sets a message.
        if (isFinish) {
            WYUtils.showToast(thisActivity, result);
        }
        // The activity closes after every response, whatever its error code.
        finish();
    }
}
