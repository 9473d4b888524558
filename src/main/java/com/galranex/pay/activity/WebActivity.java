/*
 * Shows a web page from the "url" extra inside a WebView, with JavaScript enabled. The header
 * title is replaced by the page title once each page finishes loading. Links stay in the same
 * WebView, and the back key walks its history before closing the screen.
 */
package com.galranex.pay.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galranex.pay.R;
import com.galranex.pay.util.NavigationSetUtil;
import com.galranex.pay.view.IconTextview;

public class WebActivity extends MyBassActivity implements View.OnClickListener {

    private TextView tvTitle;
    private IconTextview tvBack;
    private WebView web;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationSetUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_web);

        initView();
        initWeb();
        initClick();
    }

    private void initView() {
        tvBack = findViewById(R.id.iv_sign);
        tvTitle = findViewById(R.id.tv_title);
        web = findViewById(R.id.web);
        tvTitle.setText("加载中...");
    }

    private void initWeb() {
        String url = getIntent().getStringExtra("url");
        // A missing extra, an empty string or the literal text "null" all fall back to a fixed
        // default address.
        if (url==null || url.length()==0 || url.equals("null")){
            url = "http://www.baidu.com";
        }
        web.setWebChromeClient(new WebChromeClient() {
        });

        web.loadUrl(url);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the link itself rather than handing it to
                // another app.
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The header shows its loading text until a page finishes, then the page's own
                // title.
                tvTitle.setText(web.getTitle());
            }
        });

        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    private void initClick() {
        tvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_sign:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first and returns true to consume the key. Only with no
        // history left does it close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            if(web.canGoBack()){
                web.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
