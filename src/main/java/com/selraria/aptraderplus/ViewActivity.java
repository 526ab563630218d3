/*
 * Opens one URL passed in the intent in a plain WebView with JavaScript enabled, and finishes at
 * once if the extra is missing or empty. On destroy it stops, blanks and destroys the WebView.
 */
package com.selraria.aptraderplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ViewActivity extends Activity {
    /**
     * Extra key that MainActivity fills for command 20.
     */
    public static final String OPEN_PAGE_URL = "open_page_url";
    private WebView webView = null;
    private MainApp mainApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view);

        String open_url = getIntent().getStringExtra(OPEN_PAGE_URL);
        if(open_url == null || "".equals(open_url)) { finish(); return; }

        webView = findViewById(R.id.view_act_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The default client keeps link navigation inside this WebView instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(open_url);
    }

    @Override
    protected void onDestroy() {
        // webView stays null when onCreate finished early, and cleanup is skipped in that case.
        if(webView != null) {
            webView.stopLoading();
            webView.loadUrl("");
            webView.destroy();
            webView = null;
        }
        getIntent().removeExtra(OPEN_PAGE_URL);
        super.onDestroy();
    }
}
