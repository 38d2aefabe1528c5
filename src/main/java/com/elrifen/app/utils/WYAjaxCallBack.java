/*
 * AQuery callback that applies Constants.timeout as its timeout when constructed.
 */
package com.elrifen.app.utils;

import com.androidquery.callback.AjaxCallback;
import com.elrifen.app.application.Constants;

/**
 * Ajax回调公用的类，设置超时时间
 */

public class WYAjaxCallBack<T> extends AjaxCallback<T> {
    public WYAjaxCallBack() {
        timeout(Constants.timeout);
    }
}
