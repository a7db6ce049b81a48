package com.nordalio.sendgrok;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordalio.api.UgiTitleView;
import com.nordalio.api.UgiUiActivity;

/**
 * Shows a dispatch response that is a web page: SendGrokActivity.showResponseWebView starts it
 * with a Uri whose query holds either urlString (a page to load) or html (a page to show), and
 * optionally continuationKey. Going back returns a result Intent whose action is the continuation
 * key, so SendGrokActivity.onActivityResult runs the continuation; with no key the result has no
 * Intent.
 */
public class ResponseWebViewActivity extends UgiUiActivity {
    private String continuationKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response_web_view);

        UgiTitleView utv = (UgiTitleView) findViewById(R.id.title_view);
        configureTitleViewNavigation(utv);
        utv.setCenterTitle(true);
        utv.setTheTitle("response");

        // The starting Intent must carry a Uri; without one the next line throws.
        Uri uri = getIntent().getData();
        String urlString = uri.getQueryParameter("urlString");
        String html = uri.getQueryParameter("html");
        continuationKey = uri.getQueryParameter("continuationKey");

        WebView webView = (WebView) findViewById(R.id.response_web_view);
        // Links and redirects stay in this view instead of opening a browser
        webView.setWebViewClient(new WebViewClient());
        // urlString wins when both are given; with neither, the view stays empty.
        if (urlString != null) {
            webView.loadUrl(urlString.trim());
        } else if (html != null) {
            // With no base URL, relative links in the html have nothing to resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void backButtonPressed() {
        goBackWithContinuation();
    }

    @Override
    public void onBackPressed() {
        goBackWithContinuation();
    }

    private void goBackWithContinuation() {
        Intent data = null;
        if (continuationKey != null) {
            data = new Intent(continuationKey);
        }
        // RESULT_OK is returned even with no key, so the result code alone does not mean a
        // continuation exists.
        goBack(RESULT_OK, data);
    }
}
