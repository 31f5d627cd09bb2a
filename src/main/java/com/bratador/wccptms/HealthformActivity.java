/*
 * Loads the signed-in parent's health form into a WebView with JavaScript on and reuses the shared
 * title bar layout, replacing its title and hiding its operation button. MyWebViewClient records
 * the pages visited, and the back button steps back through them before it closes the screen.
 */
package com.bratador.wccptms;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;
import com.bratador.wccptms.util.MyWebViewClient;

/**
 * The health form web page of the signed-in parent; back walks back through its pages.
 */
public class HealthformActivity extends BaseActivity {
    private WebView web;
    private MyWebViewClient webViewClient;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ridetemp);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.title_healthform);
        findViewById(R.id.btn_op).setVisibility(View.GONE);
        // The listener reads web and webViewClient, which are only assigned further down; this
        // works because no click can arrive before onCreate returns.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popLastPageUrl gives null once no earlier page is left, so the same button acts
                // as a close button on the first page.
                String url = webViewClient.popLastPageUrl();
                if (url != null) {
                    web.loadUrl(url);
                } else {
                    finish();
                }
            }
        });

        web = findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true);
        webViewClient = new MyWebViewClient(this);
        web.setWebViewClient(webViewClient);
        // The language, uid and token all go in the query string of this first request, so the
        // page opens for the signed-in parent from Api's saved values.
        web.loadUrl("https://portal.example:8080/api0/monitor/healthForm/" + Config.LANGUAGE
                + "?uid=" + Api.GetUid() + "&token=" + Api.GetToken());
    }
}
