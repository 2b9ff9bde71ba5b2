/*
 * Builds a full-width alert dialog around a WebView inflated from a layout, with JavaScript
 * enabled. The user cannot dismiss it by tapping outside or pressing back. Callers fill it through
 * setHtml for inline markup or setUrl for a page address.
 */
package com.teldetor.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebDialog extends AlertDialog {

    final WebView mWebView;

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    public WebDialog(Context context) {
        super(context);

        // The width fills the parent and the height follows the content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        View v = getLayoutInflater().inflate(R.layout.dialog_web, null);
        setView(v);

        mWebView = (WebView)v.findViewById(R.id.webView);

        // First of all, prevent from loading the page in an external web browser
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    public void setHtml(String html) {
        // With a null base URL, the string is loaded as UTF-8 HTML instead of being fetched from a
        // network address.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void setUrl(String url) {
        mWebView.loadUrl(url);
    }

}
