/*
 * Loads the bus-change calendar page for the signed-in user into a WebView, passing uid and token
 * in the query string, and shows a progress dialog until the page reaches 100%. The page controls
 * a native submit button through the "busChangeService" bridge, and that button runs the page's
 * saveChange() script. Back asks the custom web view client for a previous page URL and finishes
 * the activity when it returns null. onDestroy tears the WebView down before the activity goes
 * away.
 */
package com.bratador.wccptms;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;
import com.bratador.wccptms.util.MyWebViewClient;

public class RideTempActivity extends BaseActivity {
	private WebView web = null;
	private ProgressDialog prgDlg = null;
	private Button smtbtn = null;
	private MyWebViewClient webViewClient;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ridetemp);		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String url = webViewClient.popLastPageUrl();
                if (url != null){
                    web.loadUrl(url);
                }
				else
					finish();
			}
		});
		
		smtbtn = findViewById(R.id.btn_op);
		// The button starts hidden; it appears only once the page calls showSmtbtn on the bridge.
		smtbtn.setVisibility(View.GONE);
		smtbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Runs saveChange() as defined by the loaded page; if the page lacks it, the call
				// has no native effect.
				web.loadUrl("javascript:saveChange()");
			}
		});
		
		init();
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	private void init(){
		try{
			web = findViewById(R.id.webview);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			web.getSettings().setSupportMultipleWindows(false);
			web.addJavascriptInterface(new BusChangeService(), "busChangeService");
			
			// 处理其它链接
			webViewClient = new MyWebViewClient(this) {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Lowercasing and trimming let schemes such as "TEL:" or " mailto:" match the
					// checks below.
					if(url != null) url = url.toLowerCase().trim();
					if(url != null && (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
						startActivity(intent);
						return true;
					}
					// False lets the WebView load every other URL itself.
					return false;
				}
			};
			web.setWebViewClient(webViewClient);
			web.setWebChromeClient(new WebChromeClient() {  
                public void onProgressChanged(WebView view, int progress) {
                	Log.d("Webview", "on page progress changed and progress is " + progress);
                	// Progress can fire many times per load; the dialog is dismissed only at 100
                	// and only if it is still showing.
                	if(progress == 100 && prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
                }  
            });
			web.requestFocusFromTouch();
			prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));
			// A missing uid is sent as "0" and a missing token as an empty string, so the URL
			// never contains "null".
			String uid = Api.GetUid()==null ? "0" : Api.GetUid();
			String token = Api.GetToken()==null ? "" : Api.GetToken();
			String url = "https://portal.example:8080/api0/monitor/busChangeCalendarList/" + Config.LANGUAGE + "?uid=" + uid + "&token=" + token;
			// Logs only the part before '?', keeping uid and token out of the log.
			Log.i("Webview", url.substring(0, url.indexOf('?')));
			web.loadUrl(url);
		}catch(Exception e){
			// Any failure during setup is only logged; the activity stays open with whatever was
			// set up so far.
			Log.e("DIZ", "Error captured:", e);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		Log.e("timeout", "ondestroy");
		if(web != null)
		{
			// History, cache and the client callbacks are cleared before destroy(), so no page
			// event reaches this activity while it is being destroyed.
			web.clearHistory();  
			web.clearCache(true);  
			web.loadUrl("about:blank");  
			web.freeMemory();  
			web.setWebChromeClient(null);
			web.setWebViewClient(null);  
	        web.destroy();  
	        web = null;  
	        Log.e("timeout", "ondestroy2");
	    }  
	    setContentView(R.layout.view_null);
		
		super.onDestroy();
	}
	
	/**
	 * WebView calls bridge methods on its own thread rather than the UI thread, so each visibility
	 * change is posted to the main looper.
	 */
	class BusChangeService{
		@JavascriptInterface
		public void showSmtbtn(){
			new Handler(getMainLooper()).post(new Runnable(){
				public void run(){
					if(smtbtn != null) smtbtn.setVisibility(View.VISIBLE);
				}
			});
		}
		@JavascriptInterface
		public void hideSmtbtn(){
			new Handler(getMainLooper()).post(new Runnable(){
				public void run(){
					if(smtbtn != null) smtbtn.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Same main-looper posting as the bridge methods, for callers outside the page.
	 */
	public void doShowSmtbtn(){
		new Handler(getMainLooper()).post(new Runnable(){
			public void run(){
				if(smtbtn != null) smtbtn.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void doHideSmtbtn(){
		new Handler(getMainLooper()).post(new Runnable(){
			public void run(){
				if(smtbtn != null) smtbtn.setVisibility(View.GONE);
			}
		});
	}
	
}
