/*
 * Shows a student's profile from a JSON string passed in the "student" intent extra: photo, name,
 * roll number, grade, address and both parents' phones. The "pickups" and "returns" arrays each
 * become a list of line/station rows, and a section is hidden when its array is missing or empty.
 * A context menu offers call, SMS or cancel, both actions using the number held in phone.
 */
package com.bratador.wccptms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratador.libs.Utils;
import com.bratador.wccptms.util.Api;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentActivity extends BaseActivity {
	public static final String TAG_MODLE = "modle";
	public static final String TAG_STUDENT = "student";
	
	private JSONObject stuJsonObject;
	private String phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student);
		
		String strStudent = getIntent().getStringExtra(TAG_STUDENT);
		// A missing or malformed extra leaves stuJsonObject null, so init fills in nothing and the
		// layout keeps its defaults.
		try{stuJsonObject = new JSONObject(strStudent);}catch(Exception e){}
		init(0);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void init(int classid){
		try{
			if(stuJsonObject != null){

				ImageView iv_photo = findViewById(R.id.iv_photo);
				// The photo URL is built from rollNo, schoolType and photoSig, and a missing
				// photoSig becomes 0 via optInt; DiskCacheStrategy.ALL caches both the fetched and
				// resized images.
				Glide.with(this).load(Api.GetPhotoUrl(stuJsonObject.optString("rollNo"), stuJsonObject.optString("schoolType"), stuJsonObject.optInt("photoSig"))).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_photo);
				((TextView)findViewById(R.id.txtTitle)).setText(stuJsonObject.optString("name"));
				((TextView)findViewById(R.id.txtname)).setText(stuJsonObject.optString("name"));
				((TextView)findViewById(R.id.txtrollno)).setText(stuJsonObject.optString("rollNo"));
				((TextView)findViewById(R.id.txtgrade)).setText(stuJsonObject.optString("grade"));
				((TextView)findViewById(R.id.txtaddress)).setText(stuJsonObject.optString("address"));
				((TextView)findViewById(R.id.txtphonem)).setText(stuJsonObject.optString("phoneM"));
				((TextView)findViewById(R.id.txtphonef)).setText(stuJsonObject.optString("phoneF"));
				
				JSONArray jspickups = stuJsonObject.optJSONArray("pickups");
				findViewById(R.id.l_pickup).setVisibility(jspickups != null && jspickups.length() > 0 ? View.VISIBLE : View.GONE);
				// 生成上车站点
				for (int i = 0; jspickups != null && i < jspickups.length(); i++) {
					// A non-object entry gives null here, and the row builder then throws; the
					// catch at the end logs it and no later rows are added.
					JSONObject js = jspickups.optJSONObject(i);
					View view = generateStudentLineStationView(js);
					((ViewGroup)findViewById(R.id.l_pickups)).addView(view);
					// The last row gets the bottom-cell background and every other row the middle
					// one; with three pickups, rows 0 and 1 are mid and row 2 is bot.
					int res = i == jspickups.length() - 1 ? R.drawable.selector_cell_bg_bot : R.drawable.selector_cell_bg_mid;
					view.setBackgroundResource(res);
				}

				// 生成下车站点
				JSONArray jsreturns = stuJsonObject.optJSONArray("returns");
				// Same rule as pickups: the return section shows only for a non-empty array.
				findViewById(R.id.l_return).setVisibility(jsreturns != null && jsreturns.length() > 0 ? View.VISIBLE : View.GONE);
				for (int j = 0; jsreturns != null && j < jsreturns.length(); j++) {
					JSONObject js2 = jsreturns.optJSONObject(j);
					View view2 = generateStudentLineStationViewReturn(js2);
					((ViewGroup)findViewById(R.id.l_returns)).addView(view2);
					int res2 = j == jsreturns.length()-1 ? R.drawable.selector_cell_bg_bot : R.drawable.selector_cell_bg_mid;
					view2.setBackgroundResource(res2);
				}
			}
		}catch(Exception e){
			Log.e("DIZ", "Error captured:", e);
		}
	}
	
	/**
	 * Builds one pickup row; a missing line or station gives empty text. The ternary binds looser
	 * than +, so a present station shows as name followed by its time from Utils.time2String in
	 * parentheses.
	 */
	private View generateStudentLineStationView(JSONObject js){
		View view = getLayoutInflater().inflate(R.layout.list_studentstation, null);
		JSONObject jsline = js.optJSONObject("line");
		JSONObject jsstation = js.optJSONObject("station");
		((TextView)view.findViewById(R.id.tv_line)).setText(jsline==null ? "" : jsline.optString("name"));
		((TextView)view.findViewById(R.id.tv_station)).setText(
				jsstation==null ? "" : jsstation.optString("name") + "(" + Utils.time2String(jsstation.optInt("time")) + ")");
		return view;
	}
	
	/**
	 * Like the pickup row but without the time, so a return row shows only the station name.
	 */
	private View generateStudentLineStationViewReturn(JSONObject js){
		View view = getLayoutInflater().inflate(R.layout.list_studentstation, null);
		JSONObject jsline = js.optJSONObject("line");
		JSONObject jsstation = js.optJSONObject("station");
		((TextView)view.findViewById(R.id.tv_line)).setText(jsline==null ? "" : jsline.optString("name"));
		((TextView)view.findViewById(R.id.tv_station)).setText(jsstation==null ? "" : jsstation.optString("name"));
		return view;
	}
	
	public void onBusMotherClicked(View v){
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    menu.setHeaderTitle(R.string.dlg_title_select);
        // Item ids decide the action in onContextItemSelected: 3 calls, 2 texts, 0 cancels; order
        // values 1 to 3 list call first.
        menu.add(0, 3, 1, R.string.dlg_select_phone);
        menu.add(0, 2, 2, R.string.dlg_select_sms);
        menu.add(0, 0, 3, android.R.string.cancel);
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// smtoto is avoided here: "smsto:" opens an SMS composer addressed to phone; ACTION_CALL
		// below dials at once and needs the CALL_PHONE permission.
		if(item.getItemId() == 2){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + phone));
			startActivity(intent);
		}else if(item.getItemId() == 3){
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)); 
			startActivity(intent);
		}
		// True marks every item as handled, including cancel (id 0), which does nothing.
		return true;
	}
}
