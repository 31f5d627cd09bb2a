/*
 * Keeps a stack of page URLs visited in a WebView so the owning activity can go back with
 * popLastPageUrl. A page start that arrives while a load is still running is treated as a
 * redirect, and the target replaces the redirecting URL.
 */
package com.bratador.wccptms.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratador.wccptms.BaseActivity;

import java.util.Stack;

public class MyWebViewClient extends WebViewClient {
    private final Stack<String> mUrls = new Stack<String>();
    private BaseActivity activity;
    private boolean mIsLoading;
    private String mUrlBeforeRedirect;

    public MyWebViewClient(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Example: with stack [X], loading A gives [X, A]. If B starts before A finishes, A is
        // popped into mUrlBeforeRedirect and B is pushed, giving [X, B], so going back from B
        // reaches X.
        if (mIsLoading && mUrls.size() > 0) {
            mUrlBeforeRedirect = mUrls.pop();
        }
        recordUrl(url);
        mIsLoading = true;
    }

    private void recordUrl(String url) {
        // An empty URL or a repeat of the top entry is not pushed again. Instead, the saved
        // pre-redirect URL, if any, is restored.
        if (TextUtils.isEmpty(url) || url.equalsIgnoreCase(getLastPageUrl())) {
            if (!TextUtils.isEmpty(mUrlBeforeRedirect)) {
                mUrls.push(mUrlBeforeRedirect);
                mUrlBeforeRedirect = null;
            }
        } else {
            mUrls.push(url);
        }
    }

    private synchronized String getLastPageUrl() {
        return mUrls.size() > 0 ? mUrls.peek() : null;
    }

    public String popLastPageUrl() {
        // Needs two entries. It pops the current page and returns null if that page contains
        // "calendar"; otherwise it pops and returns the previous one. From [X, B] this returns X
        // and empties the stack, and loading X pushes it back.
        if (mUrls.size() >= 2) {
            String lastUrl = mUrls.pop();
            if (lastUrl != null && lastUrl.toLowerCase().contains("calendar")) {
                return null;
            } else {
                String url = mUrls.pop();
                if (url != null && url.toLowerCase().contains("calendar")) {
                    mUrls.clear();
                }
                return url;
            }
        }
        return null;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        Log.i("webview", url.split("\\?")[0]);
        if (url != null) {
            if (url.toLowerCase().contains("form")) {
            }
        }

        // Clearing the flag makes the next onPageStarted count as a new navigation rather than a
        // redirect.
        if (mIsLoading) {
            mIsLoading = false;
        }
    }
}
