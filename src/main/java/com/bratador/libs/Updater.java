/*
 * Checks a server for a newer build of the running app and, if the user agrees, downloads and
 * installs it. The constructor reads the package name and version, builds a device id and loads
 * dialog strings for the locale. start or startForWeb then checks the network, posts a JSON
 * description of device and app to UPDATE_SERVERURL on a background task, and reports the answer
 * in dialogs. Accepting runs doUpdate, which either streams a "download:" URL to a file, compares
 * its signature with the installed package and passes it to install, or opens the URL in a viewer.
 * An UpdateListener is asked before and after each stage and returns bit flags that can abort or
 * hide dialogs.
 */
package com.bratador.libs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bratador.wccptms.util.CheckRequestPermission;
import com.bratador.wccptms.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class Updater
{
	/**
	 * Public and static, so every Updater posts to whatever value it holds when a check runs.
	 */
	public static String     UPDATE_SERVERURL  = "https://updates.example/update";
	/**
	 * Shared by all instances and rewritten by each loadUdid call; udid holds the hashed id sent
	 * as "udid".
	 */
	private static String 	 udid, imei, imsi;
	private Context context;
	private String packageName;
	private int versionCode;
	private String versionName;
	private UpdateListener listener;
	/**
	 * When true, the progress dialog and the no-network, failed-check and no-update dialogs are
	 * skipped; the found-update dialog still shows unless the listener returns QUIET.
	 */
	private boolean silence;
	private Locale locale;
	
	private HttpUtils httpUtils;
	
	/**
	 * Set by start or startForWeb; when true, doUpdate strips "download:" so the link opens in a
	 * viewer instead of downloading.
	 */
	private boolean goWeb = false;
	
	private String  
	STR_UPDATE_DLGTITLE		,
	STR_UPDATE_CHECKMSG		,
	STR_UPDATE_FOUNDMSG		,
	STR_UPDATE_NOTFOUNDMSG	,
	STR_UPDATE_DLG_TITLE	,
	STR_UPDATE_CHECKFAILED	,
	STR_UPDATE_FAILEDMSG	;

	public Updater(Context context, UpdateListener l, boolean quiet, Locale locale) 
	{
		this.context = context;
		this.listener = l;
		this.silence = quiet;
		this.httpUtils = new HttpUtils(null, 5000, 5000);
		// A null locale falls back to the device default; the String constructor maps a null name
		// to null for this.
		this.locale = locale != null ?  locale : Locale.getDefault();
		init();
	}

	public Updater(Context context, UpdateListener l, boolean quiet, String locale) 
	{
		this(context, l, quiet, locale == null ? null : new Locale(locale));
	}
	
	/**
	 * Returns the id field of the nested "user" object, or null when Config.User has not been set.
	 */
	public static String GetUid()
	{
		JSONObject json = Config.User;
		if(json != null) {
			return json.optJSONObject("user").optString("id");
		}
		return null;
	}
	
	private void init()
	{
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {}
		versionCode = pinfo.versionCode;
		versionName = pinfo.versionName;
		packageName = pinfo.packageName;
		
		loadUdid(context);
		loadStringResource(locale);
	}
	
	public static void loadUdid(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// From M on, IMEI and IMSI are read only with READ_PHONE_STATE granted; otherwise they
		// keep earlier values, null at first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {
				imsi = tm.getSubscriberId();
				imei = tm.getDeviceId();
			}
		}else{
			imsi = tm.getSubscriberId();
			imei = tm.getDeviceId();
		}
		// With no IMEI and a serial "ABC", this gives "null-ABC", 8 chars, so android_id replaces
		// it when that is longer than 10. Before Gingerbread the serial part is the literal
		// "null".
		udid = String.format("%s-%s", imei, Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? "null" : Build.SERIAL);
		if (udid.length()<10) {
			String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
			if (id != null && id.length()>10) { udid = id;	}
		}
		// Whichever source the id came from, only the Utils.MD5Hash result is kept.
		udid = Utils.MD5Hash(udid, null);
	}

	private void loadStringResource(Locale locale)
	{
		// ResourceBundle picks the closest locale variant; a missing key makes getString throw
		// MissingResourceException.
		ResourceBundle r = ResourceBundle.getBundle("com/bratador/libs/res/Updater", locale);
		STR_UPDATE_DLGTITLE 	= r.getString("STR_UPDATE_DLGTITLE");
		STR_UPDATE_CHECKMSG 	= r.getString("STR_UPDATE_CHECKMSG");
		STR_UPDATE_FOUNDMSG 	= r.getString("STR_UPDATE_FOUNDMSG");
		STR_UPDATE_NOTFOUNDMSG 	= r.getString("STR_UPDATE_NOTFOUNDMSG");
		STR_UPDATE_DLG_TITLE 	= r.getString("STR_UPDATE_DLG_TITLE");
		STR_UPDATE_CHECKFAILED 	= r.getString("STR_UPDATE_CHECKFAILED");
		STR_UPDATE_FAILEDMSG 	= r.getString("STR_UPDATE_FAILEDMSG");
	}
	
	/**
	 * On M and later, without install permission this only requests it and returns, so the check
	 * must be started again after the grant.
	 */
	public void checkUpdateWithPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (new CheckRequestPermission(context).checkSelfInstallPermission()) {
				start();
			} else {
				new CheckRequestPermission(context).requestAllInstallPermissions();
			}
		}else {
			start();
		}
	}
	
	public void goUpdate()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Without an active network no request is made, and the listener is not called.
		if(netInfo != null && netInfo.isAvailable()){
			checkUpdate();
		}
		else{
			if (!silence) {
				new AlertDialog.Builder(context)
				.setTitle(STR_UPDATE_DLGTITLE)
				.setIcon(context.getApplicationInfo().icon)
				.setMessage(STR_UPDATE_CHECKFAILED)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			}
		}
	}
	
	public void startForWeb()
	{
		goWeb = true;
		goUpdate();
	}
	
	public void start() 
	{
		goWeb = false;
		goUpdate();
	}
	
	private void checkUpdate()
	{
		if (listener != null) {
			// Flags are bits: ABORD is 1, QUIET is 2, CONTINUE is 0. Any value with bit 1 set
			// stops the check before the request.
			if (0 != (UpdateListener.ABORD & listener.onPreCheckUpdate(this, versionName, versionCode, silence))) {
				return; 
			}
		}
		new AsyncTask<Void, Void, JSONObject>(){
			private ProgressDialog dlg;

			@Override
			protected void onPreExecute() {
				if (!silence) {
					// Indeterminate and not cancelable, so it stays until onPostExecute dismisses
					// it.
					dlg = ProgressDialog.show(context, null, STR_UPDATE_CHECKMSG, true, false);
				}
			}

			@Override
			protected JSONObject doInBackground(Void... arg0) {
				JSONObject json = new JSONObject();
				try {
					json.put("pkg", packageName);
					json.put("os", "ANDROID");
					json.put("ts", System.currentTimeMillis());
					json.put("udid", udid);
					
					json.put("osvn", Build.VERSION.RELEASE);
					json.put("osvc", Build.VERSION.SDK_INT);
					json.put("manufacturer", Build.MANUFACTURER);
					json.put("model", Build.MODEL);

					json.put("vc", versionCode);
					json.put("vn", versionName);

					json.put("imei", imei);
					json.put("imsi", imsi);
					
					json.put("uid", GetUid());

					json.put("locale", locale.getLanguage());
				} catch (Exception e) { }

				HttpUtils.HttpResponseData resp = sendData(UPDATE_SERVERURL, json);
				// A non-200 status, or a 200 body that fails to parse, yields null and leads to
				// the failed-check message.
				if (resp.getCode() == HttpURLConnection.HTTP_OK) {
					JSONObject rjson = null;
					try { rjson = new JSONObject(resp.getDataString()); } catch (Exception e) { }
					return rjson;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(final JSONObject result)
			{
				 if (dlg != null) { dlg.dismiss(); }
				 
				// A reply with "success" false still counts as a completed check and shows the
				// not-found message with the current versionName.
				if(result != null && result.optBoolean("success"))
				{ 
					final String verName = result.optString("verName");
					int verCode = result.optInt("verCode");
					final String message = result.optString("message");
					final String url = result.optString("url");
					int opt = UpdateListener.CONTINUE;
					if (listener != null) {
						opt = listener.onPostCheckUpdate(Updater.this, verName, verCode, message, url, silence);	
						if(0 != (UpdateListener.ABORD & opt)) { return; } 
					}
					// Only QUIET suppresses this dialog, not silence. optString gives "" for a
					// missing key, so the message part is a newline followed by the text.
					if (0 == (UpdateListener.QUIET & opt))
					{
						 new AlertDialog.Builder(context)
						.setCancelable(false)
						.setTitle(STR_UPDATE_DLGTITLE)
						.setIcon(context.getApplicationInfo().icon)
						.setMessage(String.format(STR_UPDATE_FOUNDMSG, verName, message == null ? "" : "\n" + message))
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{@Override
						public void onClick(DialogInterface dialog, int which) { doUpdate(url);	}})
						.show();
					}
				} 
				else 
				{
					int opt = UpdateListener.CONTINUE;
					if (listener != null) {
						// Failure reaches the listener as null strings and version code -1.
						opt = listener.onPostCheckUpdate(Updater.this, null, -1, null, null, silence);	
						if(0 != (UpdateListener.ABORD & opt)) { return; } 
					}
					if (!silence && 0 == (UpdateListener.QUIET & opt)) {
						new AlertDialog.Builder(context)
						.setTitle(STR_UPDATE_DLGTITLE)
						.setIcon(context.getApplicationInfo().icon)
						.setMessage(result == null				// 返回错误
							? STR_UPDATE_CHECKFAILED
							: String.format(STR_UPDATE_NOTFOUNDMSG, versionName))	// 已经是最新版本
						.setPositiveButton(android.R.string.ok, null)
						.show();
					}
				}
			}
		}.execute();
		
	}
	
	private void doUpdate(String url) 
	{
		if (listener != null) {
			if (0 != (UpdateListener.ABORD & listener.onPreDoUpdate(this))) {
				return;
			}
		}
		
		// With the prefix removed in web mode, the next test fails and the URL goes to
		// ACTION_VIEW.
		if (goWeb && url.startsWith("download:")) {
			url = url.substring("download:".length());
		}
		
		if (url.startsWith("download:")) {

			url = url.substring("download:".length());
			new AsyncTask<String, Integer, File>() 
			{
				// volatile because the cancel listener sets it on the UI thread while the download
				// loop reads it on the worker thread.
				private volatile boolean exit = false;
				private ProgressDialog dlg;

				@Override
				protected void onPreExecute()
				{
					dlg = new ProgressDialog(context);
					dlg.setTitle(STR_UPDATE_DLGTITLE);
					dlg.setMessage(STR_UPDATE_DLG_TITLE);
					dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(true);
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){@Override
					public void onCancel(DialogInterface dialog) { exit = true;	}});
					dlg.show();
				}

				@Override
				protected void onProgressUpdate(Integer... values) 
				{
					// values[0] is null when only the maximum is being published.
					if(values[0] != null) {	dlg.setProgress(values[0]); }
					if(values.length > 1) { dlg.setMax(values[1]); }
				}

				@Override
				protected File doInBackground(String... params) 
				{
					File fileSave = null;
					OutputStream fos = null;
					boolean failed = false;

					// With external storage mounted, the file is "<package>.apk" in the public
					// Downloads folder; otherwise it goes in the app's private files folder.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						fileSave = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), String.format("%s.apk", packageName));
						try { fos = new FileOutputStream(fileSave); } 
						catch (Exception e) { Log.e("DIZ", "Updater: Failed opening file to write", e);}
					} else {
						try {
							String fname = String.format("%s.apk", packageName);
							fileSave = context.getFileStreamPath(fname);
							fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
						} catch (Exception e) { }
					}

					// 打开net
					InputStream is = null;
					try {
						URL url = new URL(params[0]);
						URLConnection con= url.openConnection();
						con.setConnectTimeout(5000);
						con.setReadTimeout(5000);
						if (con instanceof HttpURLConnection) {
							HttpURLConnection httpcon = (HttpURLConnection) con;
							// For a non-HTTP connection or a non-200 status, is stays null, so
							// nothing is written. The empty file then fails the signature check
							// and is deleted.
							if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
								is = con.getInputStream();
								// 获取文件大小
								try {
									int len = con.getContentLength();
									publishProgress(new Integer[]{null, len});
								} catch (Exception e) 
								{
									
								}
							}
						}
					} catch (Exception e) {}

					// 读取网络流
					if (is != null) {
						byte[] buf = new byte[4096];
						try {
							int count = 0;
							// Ends at end of stream, on cancel, or on the first read or write
							// error.
							while (!exit) {
								try {
									int bl = is.read(buf);
									if (bl > 0) {
										fos.write(buf, 0, bl);
										count += bl;
										publishProgress(new Integer[]{count});
									} else { break; }
								} catch (Exception e) { failed = true; break; }
							}
						} finally {
							try { fos.close(); } catch (Exception e) { }
							try { is.close(); } catch (Exception e) { }
						}
					} else {
						try { fos.close(); } catch (Exception e) { }
					}

					// On cancel the partial file is removed, and the null result keeps
					// onPostExecute from showing the failure dialog.
					if (exit) { fileSave.delete(); return null; }
					// A read or write error ends the download as failed, without installing.
					if (failed) { if (fileSave != null) fileSave.delete(); return null; }
					
					// The file is returned only when it parses as a package with this app's name
					// and the same signatures as the installed copy.
					if (fileSave != null && !isSignedLikeInstalled(fileSave)) {
						Log.e("DIZ", "Updater: downloaded package does not match installed package signature");
						fileSave.delete();
						return null;
					}
					
					return fileSave;
				}

				@Override
				protected void onPostExecute(final File result) 
				{
					dlg.dismiss();
					
					int opt = UpdateListener.CONTINUE;
					if (listener != null) {
						// The listener sees whether the user cancelled and the file, which is null
						// on any failure.
						opt = listener.onPostDoUpdate(Updater.this, exit, result);
					}
					
					if (0 != (opt & UpdateListener.ABORD)) {
						return;
					}
					
					if (result != null) {
						install(result);
					}
					else if (!exit){
						 new AlertDialog.Builder(context)
						.setTitle(STR_UPDATE_DLGTITLE)
						.setIcon(context.getApplicationInfo().icon)
						.setMessage(STR_UPDATE_FAILEDMSG)
						.setPositiveButton(android.R.string.ok, null)
						.show();
					}
				}
			}.execute(url);
		} else {
			// A URL without the prefix, or any URL in web mode, is handed to whatever app handles
			// ACTION_VIEW for it.
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(url));
			context.startActivity(intent);
		}
	}
	
	public void install(File result)
	{
		//正常安装apk
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From N on, file URIs cannot be passed to other apps, so a content URI is used; the
			// authority must match a FileProvider declared for this package.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", result);
			// 申请临时访问权限
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// 设置Intent的Data和Type达到安装效果
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(intent);
		}else{
			intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private boolean isSignedLikeInstalled(File apk)
	{
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// getPackageArchiveInfo returns null for a file that is not a readable package.
			if (archive == null || !packageName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element, in order.
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	private HttpUtils.HttpResponseData sendData(String url, JSONObject json) 
	{
		StringEntity se = null;
		try {
			// If building the entity fails, se stays null and the post is still sent with it.
			se = new StringEntity(json.toString(),"UTF-8");
			se.setContentType("application/json");
		} catch (Exception e) { Log.e("DIZ", "Failed sending json data to server:", e);}
		return httpUtils.doHttpPost(url, null, se, true);
	}
	
	/**
	 * Return values combine as bits: ABORD stops the current stage, QUIET hides the dialog after a
	 * check, and CONTINUE goes on.
	 */
	public static interface UpdateListener
	{
		int ABORD = 1;
		int QUIET = 2;
		int CONTINUE = 0;

		public int onPreCheckUpdate(Updater $this, String versionName, int versionCode, boolean silence);

		public int onPostCheckUpdate(Updater $this, String newversionName, int newVersionCode, String message, String url, boolean silence);

		public int onPreDoUpdate(Updater $this);

		public int onPostDoUpdate(Updater $this, boolean canceld, File result);
	}
}
