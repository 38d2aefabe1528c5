/*
 * Shows a web page full screen with a progress bar, an error message panel and an optional share
 * action. The page comes from the "url" extra or, when a NewsEntity "entity" extra is passed, from
 * that entity's URL, in which case NewsService is also told to record a hit. The chrome client
 * widens the progress bar as the page loads. The view client shows the bar on start, hides it on
 * finish or error, and toggles the message panel through the shared hasError flag. The back key
 * walks the WebView history before closing the screen.
 */
package com.elrifen.app.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.utils.ShareEntity;
import com.elrifen.app.utils.ShareUtils;
import com.elrifen.app.utils.WYUtils;

public class WebviewActivity extends BaseActivity
{
    private WebView mWebView;
    /**
     * Empty by default; if neither extra provides a URL, nothing is loaded.
     */
    private String URL = "";
    private View layMsg;
    private TextView txtMsg;
    /**
     * Set by onReceivedError, then read and cleared in onPageFinished.
     */
    private boolean hasError = false;
    /**
     * Non-null only when the screen is opened with an entity; the share button does nothing
     * without it.
     */
    private NewsEntity newsEntity;

    /**
     * Cached in onCreate and used to turn a progress percentage into a pixel width.
     */
    private int screenWidth = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        screenWidth = WYUtils.getScreenWidth();
        // White until the first progress callback recolors it by role.
        aQuery.find(R.id.progressBar).backgroundColor(Color.WHITE);

        aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);
        if(UserSessionInfo.getInstance().isSeller())
        {
            aQuery.find(R.id.status_bar).background(R.color.colorGreen);
            aQuery.find(R.id.topBar).background(R.color.colorGreen);
        }
        else if(UserSessionInfo.getInstance().isManager())
        {
            aQuery.find(R.id.status_bar).background(R.color.colorManager);
            aQuery.find(R.id.topBar).background(R.color.colorManager);
        }

        layMsg   = findViewById(R.id.layMsg);
        txtMsg   = (TextView) findViewById(R.id.txtMsg);
        // Hidden until a load fails.
        layMsg.setVisibility(View.GONE);
        mWebView = (WebView) findViewById(R.id.webView);

        // 长按屏蔽
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's default long-press
                // handling such as text selection does not start.
                return true;
            }
        });


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= 21)
        {
            //https页面不加载http资源
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reset before the clients are attached so the first load cannot see a stale error.
        hasError = false;
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);

        // 分享出去
        aQuery.find(R.id.txtShare).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(newsEntity!=null)
                {
                    ShareEntity entity = new ShareEntity();
                    entity.setTitle(newsEntity.getTitle());
                    entity.setDesc(newsEntity.getDesc());
                    entity.setImgurl(newsEntity.getImgurl());
                    entity.setWeburl(newsEntity.getUrl());
                    entity.setResid(R.drawable.ic_launcher);

                    // Shares the entity's link, title, description and image, with the launcher
                    // icon passed as the resource image.
                    new ShareUtils(thisActivity, entity).shareToOtherPlatform();
                }
            }
        });


        // 页面地址传值
        URL = getIntent().getStringExtra("url");

        // When both extras are present, the entity's URL replaces the "url" extra.
        newsEntity = (NewsEntity) getIntent().getSerializableExtra("entity");
        if (newsEntity != null)
        {
            URL = newsEntity.getUrl();
            NewsService newsService = new NewsService(thisActivity);
            // The hit is recorded each time the screen opens with an entity, before the page has
            // loaded.
            newsService.updateHits(newsEntity.getId());
        }

        if (!TextUtils.isEmpty(URL))
        {
            mWebView.loadUrl(URL);
        }


        // 是否显示分享
        if(getIntent().getIntExtra("shareButton", 1)==0)
        {
            // The share button stays visible unless shareButton is passed as 0; a missing extra
            // defaults to 1.
            aQuery.find(R.id.txtShare).gone();
        }

        // 重新设置标题
        if(!TextUtils.isEmpty(getIntent().getStringExtra("title")))
        {
            // A non-empty "title" extra replaces the layout's title; otherwise the layout title
            // stays.
            aQuery.find(R.id.txtTitle).text(getIntent().getStringExtra("title"));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled only on ACTION_DOWN; returning true keeps the key from also reaching the default
        // back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mWebView.canGoBack())
                mWebView.goBack();
            else
                finish();

            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WYUtils.log(view.getUrl() + "====" + (newProgress) + "%");
            // Multiplying before dividing keeps the integer math exact enough: at 45% on a 1080 px
            // screen the bar is 45 * 1080 / 100 = 486 px, whereas dividing first would give 0.
            aQuery.find(R.id.progressBar).width(newProgress * screenWidth / 100, false);

            // The color is reapplied on every progress update: green for sellers or managers, red
            // for everyone else.
            if (UserSessionInfo.getInstance().isSeller() || UserSessionInfo.getInstance().isManager())
            {
                aQuery.find(R.id.progressBar).backgroundColor(Color.parseColor("#19ae16"));
            }
            else
            {
                aQuery.find(R.id.progressBar).backgroundColor(Color.parseColor("#CE0609"));
            }
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Deferring to the default lets links load inside this WebView instead of being handed
            // to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown again for every load, including back navigation and followed links.
            aQuery.find(R.id.progressBar).visible();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            aQuery.find(R.id.progressBar).gone();
            // hasError is set by onReceivedError. The message is shown when that load finishes and
            // hidden when a later one finishes without error; the flag is cleared so the next load
            // starts fresh.
            layMsg.setVisibility(hasError ? View.VISIBLE : View.GONE);

            hasError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            aQuery.find(R.id.progressBar).gone();
            // Shown at once; onPageFinished keeps it visible for this load because hasError is now
            // true.
            layMsg.setVisibility(View.VISIBLE);
            txtMsg.setText("加载数据失败...");
            hasError = true;
        }
    };
}
