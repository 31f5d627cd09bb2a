/*
 * Shows a student's information page in a WebView, titled with the name from the "student" intent
 * extra or a fallback string when there is none. The URL carries the student id (0 when absent)
 * plus uid and token. A progress dialog covers the first load and closes at 100% progress; the
 * page can also show or hide it through the "loadingservice" bridge.
 */
package com.bratador.wccptms;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import org.json.JSONObject;

public class StudentInfoActivity extends BaseActivity {
	private WebView web = null;
	private ProgressDialog prgDlg = null;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_studentinfo);
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String strStudent = getIntent().getStringExtra(StudentActivity.TAG_STUDENT);
		JSONObject stuJsonObject = null;
		// A missing or malformed extra leaves stuJsonObject null, which gives the fallback title
		// and student id 0 in the URL.
		try{stuJsonObject = new JSONObject(strStudent);}catch(Exception e){}
		String title = stuJsonObject == null ? getString(R.string.title_timetable) :
			stuJsonObject.optString("name");
		((TextView)findViewById(R.id.txtTitle)).setText(title);

		
		web = findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);		
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		web.getSettings().setSupportMultipleWindows(false);
		// 处理其它链接
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url != null && url.startsWith("mailto:") ||
						url.startsWith("geo:") ||    
						url.startsWith("tel:"))  
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
					startActivity(intent);
					return true;
				}
				// Both branches return true, so the WebView never follows a link on its own; only
				// mailto, geo and tel links are handed to another app.
				return true;
			}
		});
		
		web.addJavascriptInterface(new LoadingService(), "loadingservice");
		web.setWebChromeClient(new WebChromeClient() {  
            public void onProgressChanged(WebView view, int progress) {
            	Log.d("StuInfo", "on page progress changed and progress is " + progress);
            	if(progress == 100 && prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
            }  
        });
		web.requestFocusFromTouch();
		web.addJavascriptInterface(new LoadingService(), "loadingservice");
		prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));
		String url = "https://portal.example:8080/api0/monitor/stuinfo0/" + Config.LANGUAGE +
				"/" + (stuJsonObject==null ? 0 : stuJsonObject.optInt("id")) +
				"?uid=" + Api.GetUid() + "&token=" + Api.GetToken();
		// Logs only the path before '?', keeping uid and token out of the log.
		Log.i("Student Info：", url.substring(0, url.indexOf('?')));
		web.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		// Dismissing first stops a still-showing dialog from outliving the activity's window.
		if(prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
		super.onDestroy();
	}

	class LoadingService{
		@JavascriptInterface
		public void showLoading(){
			// The page calls this on the script bridge's thread; the dialog is made on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A new dialog is created only when none is showing, so repeated calls never
					// stack dialogs.
					if(prgDlg == null || !prgDlg.isShowing())
						prgDlg = ProgressDialog.show(StudentInfoActivity.this, null, getString(R.string.server_loading));
				}
			});
		}
		@JavascriptInterface
		public void hideLoading(){
			if(prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
		}
	}
}
