/*
 * Shows one bus position on an AMap 2D map. onCreate parses the "object" and "student" intent
 * extras as JSON and titles the screen with the student's name. It then places a single bus marker
 * at the object's latitude and longitude and centres the camera on it. getInfoWindow builds the
 * marker's custom popup from its title and time snippet, with an up or down icon picked by the
 * object's "up" flag, which onCreate stores in a field. The lifecycle overrides forward each call
 * to the MapView, which needs them to draw and release the map.
 */
package com.bratador.wccptms;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.bratador.libs.Utils;
import com.bratador.wccptms.util.Config;

import org.json.JSONObject;

public class RecordMapActivity extends BaseActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {
    /**
     * Intent extra keys; each value is a JSON object serialized as a string.
     */
    public static final String EX_STU = "student";
    public static final String EX_OBJ = "object";
    Marker busMarker;
    boolean up;
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordmap);

        JSONObject bus = null;
        JSONObject stu = null;
        // A missing or malformed extra leaves bus or stu null. The stu.optString and
        // bus.optBoolean calls below need both extras to be valid JSON.
        try {
            bus = new JSONObject(getIntent().getStringExtra(EX_OBJ));
        } catch (Exception e) {
        }
        try {
            stu = new JSONObject(getIntent().getStringExtra(EX_STU));
        } catch (Exception e) {
        }

        TextView tv = findViewById(R.id.tv_title);
        tv.setText(stu.optString("name"));

        up = bus.optBoolean("up");

        mapView = findViewById(R.id.map);
        // MapView must receive onCreate with the saved state before getMap is called, and the
        // other lifecycle calls below.
        mapView.onCreate(savedInstanceState);
        AMap map = mapView.getMap();
        map.setInfoWindowAdapter(this);
        // Any language starting with "zh", such as "zh_TW", gets the Chinese map; every other
        // value gets English.
        map.setMapLanguage(Config.LANGUAGE.startsWith("zh") ? "zh_cn" : "en");

        UiSettings mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        map.setOnMarkerClickListener(this);

        MarkerOptions markerOptions = new MarkerOptions();
        // optDouble gives NaN when a key is missing.
        markerOptions.position(new LatLng(bus.optDouble("latitude"), bus.optDouble("longitude")));
        // The title is the student name, a newline, then the formatted line-name string. The
        // snippet is "time" shown as yyyy-MM-dd HH:mm, and a missing time becomes 0.
        markerOptions.title(stu.optString("name") + "\n" + getString(R.string.map_maker_bus_line, bus.optString("lineName"))).snippet(Utils.Date2String("yyyy-MM-dd HH:mm", bus.optLong("time")));
        markerOptions.draggable(false);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_bus));
        busMarker = map.addMarker(markerOptions);
        // The camera targets the marker at zoom 15, tilt 30 and bearing 0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(markerOptions.getPosition(), 15, 30, 0)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity, and in onDestroy it is destroyed before super,
        // the reverse of the resume order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    public void onBackClicked(View v) {
        finish();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click handling, which includes showing
        // the info window.
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Only busMarker gets the custom view; null for any other marker leaves the map's own
        // window.
        if (!busMarker.equals(marker))
            return null;
        View view = getLayoutInflater().inflate(R.layout.window_recordmap, null);
        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(marker.getTitle());
        tv = view.findViewById(R.id.tv_descr);
        tv.setText(marker.getSnippet());
        ImageView iv = view.findViewById(R.id.iv_up);
        // up comes from the "object" extra's "up" field and is false when that field is missing,
        // so the down icon is the default.
        iv.setImageResource(up ? R.drawable.ic_up : R.drawable.ic_down);
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
