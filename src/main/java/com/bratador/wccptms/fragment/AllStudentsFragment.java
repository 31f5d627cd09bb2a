/*
 * Shows live positions for a whole class, or for one student, on an AMap map beside a list of
 * student rows. While the fragment is resumed, a Timer-backed chain calls Api.GetRealtimes, and
 * each answer updates the rows through refreshStudent and the markers through refreshMap before
 * the next request is scheduled 10 seconds later. Rows and markers are kept in id-keyed maps and
 * reconciled on every poll: known ids are updated in place, new ids get a view or marker, and ids
 * missing from the answer are removed. Clicking a row replaces this fragment with a new instance
 * bound to that student's id.
 */
package com.bratador.wccptms.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratador.libs.Utils;
import com.bratador.wccptms.MainActivity;
import com.bratador.wccptms.R;
import com.bratador.wccptms.WpopActivity;
import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全班实时监控
 */
public class AllStudentsFragment extends Fragment implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, View.OnClickListener {
    // 单个学生只在携带该变量时有效
    private Integer singleStudent = null;

    // 获取地图控件引用
    private MapView mMapView;
    // 地图控制器
    private AMap mAMap;

    // 定时器
    private Timer timer;
    // 首次加载的对话框，视图销毁时关闭
    private ProgressDialog loadingDlg;
    /**
     * Becomes true after the first successful answer; from then on refresh shows no dialog and
     * failed polls show no toast. It is never reset, so after a failed first load the next poll
     * shows the dialog again.
     */
    private boolean loaded;

    /**
     * Row view per student id; these are the same views held as children of l_content, so
     * refreshStudent always adds or removes an entry together with its child view.
     */
    private HashMap<Integer, View> studentMap = new HashMap<>();

    /**
     * Markers per school id. Like the two maps below, an entry lives exactly as long as its marker
     * on the map, so a key still present on the next poll is moved instead of re-created.
     */
    private HashMap<Integer, Marker> schoolMarkMap = new HashMap<>();
    private HashMap<Integer, Marker> stationMarkMap = new HashMap<>();
    /**
     * Keyed by the line id from each bus entry's state, so students on the same line share one
     * marker, which ends up at the last gps position read in that poll.
     */
    private HashMap<Integer, Marker> busMarkMap = new HashMap<>();

    /**
     * Lives in the activity's layout, not in this fragment's view; it is shown here and opens
     * WpopActivity.
     */
    ImageButton op;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Polling does not start here but in onResume, which runs after the view and map are set
        // up.
        View view = inflater.inflate(R.layout.main_allstudent, container, false);

        // 获取地图控件引用
        mMapView = view.findViewById(R.id.map);
        // MapView needs this call, with the bundle stored by onSaveInstanceState, before getMap
        // can be used; the remaining lifecycle calls are forwarded in onResume, onPause and
        // onDestroyView.
        mMapView.onCreate(savedInstanceState);
        if(mAMap == null){
            mAMap = mMapView.getMap();
            // Registering this fragment makes getInfoWindow and getInfoContents below answer for
            // every marker.
            mAMap.setInfoWindowAdapter(this);

            // 设置地图语言、缩放系数显示与否
            mAMap.setMapLanguage(Config.LANGUAGE.startsWith("zh") ? AMap.CHINESE : AMap.ENGLISH);
            mAMap.getUiSettings().setZoomControlsEnabled(true);
            mAMap.getUiSettings().setZoomGesturesEnabled(true);
        }

        // 单个学生时隐藏内容列表
        view.findViewById(R.id.l_content).setVisibility(singleStudent != null ? View.GONE : View.VISIBLE);

        op = getActivity().findViewById(R.id.monitor_op);
        op.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WpopActivity.class);
                getActivity().startActivity(intent);
            }
        });
        op.setVisibility(View.VISIBLE);

        // The throttle time is kept in Config, so the parameters are fetched at most once per
        // period across all instances of this fragment.
        reloadSetting();

        return view;
    }

    /**
     * Lets the MapView write its own state into the bundle that onCreateView later passes back to
     * mMapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private void refresh(final int interval) {
        // The blocking dialog only appears until the first load has answered; later polls refresh
        // silently, also with a single student or none.
        final ProgressDialog dlg = !loaded ?
                ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false)
                : null;
        loadingDlg = dlg;
        // The chain that this request belongs to; a timer started after it is another chain's.
        final Timer chain = timer;

        Api.GetRealtimes(new Api.IListener() {
            @Override
            public void onResult(boolean succ, final String msg, final Object paramObj) {

                // The callback can arrive after the fragment is detached; touching getView(),
                // getString() or the map then would fail, and returning here also stops the
                // polling chain. onDestroyView has closed the dialog then.
                if(!isAdded())
                    return;

                if(dlg != null)
                    dlg.dismiss();

                // The result object is read as a JSONArray with one object per student. Rows are
                // rebuilt only in class mode, because in single mode the list layout is hidden.
                if(succ) {
                    loaded = true;
                    // 刷新内容列表
                    final JSONArray datarr = (JSONArray) paramObj;
                    if (singleStudent == null) {
                        refreshStudent(datarr);
                    }

                    refreshMap(datarr);
                } else {
                    // A failure is only reported while the first-load dialog was up; later polls
                    // fail silently and try again at the next interval.
                    if(dlg != null)
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }

                // Schedule
                if(interval > 0 && timer != null && timer == chain) {
                    // Each refresh schedules the next one only after the previous request has
                    // answered, so polls never overlap; stopAutoRefresh cancels and nulls the
                    // timer, which ends the chain on the next check, also when a resume has
                    // started a new timer meanwhile.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer thread, so the refresh is posted back to
                            // the UI thread because it touches views and the map. getActivity()
                            // can already be null here if the fragment was detached after the task
                            // was scheduled; the chain ends then.
                            Activity activity = getActivity();
                            if(activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh(interval);
                                }
                            });
                        }
                    }, interval);
                }
            }
        }, singleStudent);
    }

    /**
     * Reconciles the rows in l_content with the array. Each new id gets an inflated row appended
     * at the end, known ids are updated, and ids never seen in the pass lose their row, so rows
     * stay in order of first appearance.
     */
    private void refreshStudent(JSONArray datarr) {
        if(!isAdded())
            return;

        final LinearLayout studLayout = (LinearLayout)getView().findViewById(R.id.l_content);

        // Copied before the loop, so ids added in this pass are never in it; an id that appears
        // twice in the array updates the same row twice.
        ArrayList<Integer> removeStudents = new ArrayList<>(studentMap.keySet());
        boolean hasTemp = false;

        for(int i = 0; i < datarr.length(); i ++) {
            final JSONObject item = datarr.optJSONObject(i);
            final JSONObject student = item.optJSONObject("student");
            final JSONObject sri = item.optJSONObject("sri");

            if(!hasTemp && student.optInt("allowTemp", 0) == 1) {
                hasTemp = true;
            }

            // cells
            String address = null;
            // The line text is the localized prefix followed by lineName. The address falls back
            // to the station's address when sri has no address of its own.
            String line = null;
            if(sri != null) {
                address = sri.optString("address", null);
                line = sri.has("lineName") ? String.format("%s%s", getString(R.string.str_line_name), sri.optString("lineName")) : null;
                if(address == null && sri.has("station")) {
                    address = sri.optJSONObject("station").optString("address");
                }
            }

            View cv = studentMap.get(student.optInt("id"));
            if(cv == null) {
                cv = getLayoutInflater(null).inflate(R.layout.list_studentsel_item, null);
                cv.setClickable(true);
                cv.setFocusable(true);
                cv.setOnClickListener(this);
                // The tag holds {id, name}; onClick reads index 0 as the Integer id and index 1 as
                // the title text.
                cv.setTag(new Object[]{student.optInt("id"), student.optString("name")});

                studLayout.addView(cv);
                ((LinearLayout.LayoutParams)cv.getLayoutParams()).bottomMargin = 1;

                studentMap.put(student.optInt("id"), cv);
            } else {
                removeStudents.remove((Integer)student.optInt("id"));
            }
            // The photo is requested again on every poll; DiskCacheStrategy.ALL lets Glide serve
            // repeat loads of the same photoKey from its disk cache.
            String photoUrl = Api.GetPhotoUrl(student.optString("photoKey"));
            Glide.with(this).load(photoUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) cv.findViewById(R.id.img_photo));
            ((ImageView)cv.findViewById(R.id.iv_sex)).setImageResource(student.optBoolean("male") ? R.drawable.ic_boy : R.drawable.ic_girl);

            ((TextView)cv.findViewById(R.id.tv_name)).setText(student.optString("name"));
            ((TextView)cv.findViewById(R.id.tv_address)).setText(address == null ? "" : address);
            ((TextView)cv.findViewById(R.id.tv_line)).setText(line == null ? "" : line);

            final TextView swipetsTxt = cv.findViewById(R.id.tv_swipets);
            // Without sri the time label is hidden. Otherwise it shows an up or down icon and the
            // hour and minute of sri.time, read as epoch milliseconds in the device's time zone.
            if(sri == null) {
                swipetsTxt.setVisibility(View.GONE);
            } else {
                swipetsTxt.setVisibility(View.VISIBLE);
                swipetsTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(sri.optBoolean("up") ? R.drawable.ic_up : R.drawable.ic_down), null, null, null);// 图片

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(sri.optLong("time"));
                swipetsTxt.setText(Utils.time2String(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
            }
        }

        for(Integer sid : removeStudents) {
            View cv = studentMap.remove(sid);
            studLayout.removeView(cv);
        }

        // Backgrounds are recomputed after every add and removal so the top and bottom shapes
        // follow the current order: one row gets the single shape, three rows get top, mid and
        // bot. With no rows, the loop below does nothing.
        if(studLayout.getChildCount() == 1) {
            studLayout.getChildAt(0).setBackgroundResource(R.drawable.selector_cell_bg_single);
        } else {
            // set bg
            for(int i = 0; i < studLayout.getChildCount(); i ++) {
                int cvbg = R.drawable.selector_cell_bg_mid;
                if(i == 0)
                    cvbg = R.drawable.selector_cell_bg_top;
                else if(i == studLayout.getChildCount() - 1)
                    cvbg = R.drawable.selector_cell_bg_bot;
                studLayout.getChildAt(i).setBackgroundResource(cvbg);
            }
        }
    }

    /**
     * Places one marker per school, per home or station, and per bus line, and reconciles each
     * kind against its map the same way refreshStudent does with rows.
     */
    private void refreshMap(final JSONArray datarr) {
        // Bounds are only collected while no station or school marker exists, so the camera fits all
        // markers once on the first load and later polls leave the user's pan and zoom alone.
        LatLngBounds.Builder bounds = null;
        if (stationMarkMap.isEmpty() && schoolMarkMap.isEmpty()) {
            bounds = LatLngBounds.builder();
        }
        final LatLngBounds.Builder bounds1 = bounds;

        ArrayList<Integer> removeSchools = new ArrayList<>(schoolMarkMap.keySet());
        ArrayList<Integer> removeStations = new ArrayList<>(stationMarkMap.keySet());
        ArrayList<Integer> removeBuses = new ArrayList<>(busMarkMap.keySet());
        Marker currentMarker;
        for (int i = 0; i < datarr.length(); i++) {
            // mark school?
            final JSONObject item = datarr.optJSONObject(i);
            final JSONObject school = item.optJSONObject("school");
            if(school != null) {
                // Schools have a map of their own; home and station markers share one keyed by
                // their "id", so an id that repeats across these two kinds reuses the same marker.
                currentMarker = schoolMarkMap.get(school.optInt("id"));
                if (currentMarker == null) {
                    MarkerOptions markOp = new MarkerOptions();
                    markOp.draggable(false);
                    markOp.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_school));
                    markOp.anchor(0.5f, 0.5f);
                    currentMarker = mAMap.addMarker(markOp);
                    schoolMarkMap.put(school.optInt("id"), currentMarker);
                } else {
                    removeSchools.remove((Integer)school.optInt("id"));
                }
                currentMarker.setPosition(new LatLng(school.optDouble("latitude"), school.optDouble("longitude")));
                currentMarker.setTitle(getString(R.string.map_markre_location, school.optString("name")));// 标题
                currentMarker.setSnippet(getString(R.string.map_markre_hometip, school.optString("address")));// 内容
                if(bounds1 != null)
                    bounds1.include(currentMarker.getPosition());
            }

            // mark home&bus?
            final JSONArray bs = item.optJSONArray("bus");
            // A student with no bus entries is shown at home. A student with buses is shown only
            // through those stations and buses, so the home marker is not refreshed in that poll
            // and is removed unless another entry keeps its id.
            if(bs == null || bs.length() == 0) {
                // mark home
                final JSONObject home = item.optJSONObject("home");
                if(home != null) {
                    currentMarker = stationMarkMap.get(home.optInt("id"));
                    if (currentMarker == null) {
                        MarkerOptions markOp = new MarkerOptions();
                        markOp.draggable(false);
                        markOp.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_map_home));
                        markOp.anchor(0.5f, 0.5f);
                        currentMarker = mAMap.addMarker(markOp);
                        stationMarkMap.put(home.optInt("id"), currentMarker);
                    } else {
                        removeStations.remove((Integer)home.optInt("id"));
                    }
                    currentMarker.setPosition(new LatLng(home.optDouble("latitude"), home.optDouble("longitude")));
                    currentMarker.setTitle(getString(R.string.map_markre_location, home.optString("name")));// 标题
                    currentMarker.setSnippet(getString(R.string.map_markre_hometip, home.optString("address")));// 内容
                    if(bounds1 != null)
                        bounds1.include(currentMarker.getPosition());
                }
            } else {
                // mark bus
                for(int bi = 0; bs != null && bi < bs.length(); bi ++) {
                    final JSONObject bitem = bs.optJSONObject(bi);

                    final JSONObject station = bitem.optJSONObject("station");
                    if (station != null) {
                        currentMarker = stationMarkMap.get(station.optInt("id"));
                        if (currentMarker == null) {
                            MarkerOptions markOp = new MarkerOptions();
                            markOp.draggable(false);
                            markOp.icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_map_home));
                            markOp.anchor(0.5f, 0.5f);
                            currentMarker = mAMap.addMarker(markOp);
                            stationMarkMap.put(station.optInt("id"), currentMarker);
                        } else {
                            removeStations.remove((Integer)station.optInt("id"));
                        }
                        currentMarker.setPosition(new LatLng(station.optDouble("latitude"), station.optDouble("longitude")));
                        currentMarker.setTitle(getString(R.string.map_markre_location, station.optString("name")));// 标题
                        currentMarker.setSnippet(getString(R.string.map_markre_hometip, station.optString("address")));// 内容
                        if(bounds1 != null)
                            bounds1.include(currentMarker.getPosition());
                    }

                    final JSONObject state = bitem.optJSONObject("state");
                    final JSONObject gps = bitem.optJSONObject("gps");
                    final JSONObject commander = bitem.optJSONObject("commander");

                    // A bus gets a marker only when both gps and state are present. Otherwise that
                    // line's marker is not refreshed and is removed below, unless another entry
                    // updates the same line.
                    if(gps != null && state != null) {
                        currentMarker = busMarkMap.get(state.optInt("lineId"));
                        if(currentMarker == null) {
                            MarkerOptions markOp = new MarkerOptions();
                            markOp.draggable(false);
                            markOp.icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_map_bus));
                            markOp.anchor(0.5f, 0.5f);
                            currentMarker = mAMap.addMarker(markOp);
                            busMarkMap.put(state.optInt("lineId"), currentMarker);
                        } else {
                            removeBuses.remove((Integer)state.optInt("lineId"));
                        }
                        currentMarker.setPosition(new LatLng(gps.optDouble("latitude"), gps.optDouble("longitude")));
                        currentMarker.setTitle(getString(R.string.map_maker_bus_line, bitem.optJSONObject("line").optString("name")));
                        currentMarker.setSnippet(getString(R.string.map_maker_commander, commander.optString("name"), commander.optString("phone")));
                        if(bounds1 != null)
                            bounds1.include(currentMarker.getPosition());
                    }
                }
            }
        }

        // Any id not seen in this pass was not refreshed, so its marker is taken off the map and
        // dropped from its map field.
        for(Integer rid : removeSchools) {
            Marker marker = schoolMarkMap.remove(rid);
            marker.remove();
        }

        for(Integer rid : removeStations) {
            Marker marker = stationMarkMap.remove(rid);
            marker.remove();
        }

        for(Integer rid : removeBuses) {
            Marker marker = busMarkMap.remove(rid);
            marker.remove();
        }

        // Shown when no bus marker is left after the removals, even when school or home markers
        // are still visible.
        getView().findViewById(R.id.empty).setVisibility(busMarkMap.isEmpty() ? View.VISIBLE : View.GONE);

        // 移动地图到视界内
        if(bounds1 != null) {
            // The camera moves 200 ms later through a Handler on the UI thread, fitting the bounds
            // of every marker included in this pass with 40 pixels of padding.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds1.build(), 40));
                }
            }, 200);
        }
    }

    /**
     * Cancels any running timer first so only one chain exists, then sends the first request at
     * once. Each answer schedules the next request 10000 ms later, so the period is the response
     * time plus 10 seconds.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();

        // Schedule
        timer = new Timer("monitor-all-autorefresh");
        refresh(10000);
    }

    /**
     * Cancelling discards any TimerTask still waiting and ends the timer's thread. Clearing the
     * field also lets startAutoRefresh tell that no chain is running.
     */
    private void stopAutoRefresh() {
        // 关闭定时刷新线程
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stops the chain and closes the first-load dialog before the MapView is destroyed, so no
     * further poll is scheduled and the dialog does not outlive the view.
     */
    @Override
    public void onDestroyView() {
        stopAutoRefresh();
        if(loadingDlg != null)
            loadingDlg.dismiss();

        //销毁地图
        mMapView.onDestroy();

        super.onDestroyView();
    }

    /**
     * Polling runs only between onResume and onPause, so a paused fragment sends no requests.
     */
    @Override
    public void onPause() {
        //暂停地图的绘制
        mMapView.onPause();

        // stop timer
        stopAutoRefresh();

        super.onPause();
    }

    /**
     * Each resume starts a new chain with an immediate request, so the data is current as soon as
     * the screen is shown again.
     */
    @Override
    public void onResume() {
        //重新绘制加载地图
        mMapView.onResume();

        // start timer
        startAutoRefresh();

        super.onResume();
    }

    /**
     * Throttled through the shared Config.paramsLoadTs: a call within 60 of the last stored
     * Utils.getCurrentTs value returns at once. The stamp is written before the request, so a
     * failed request also blocks retries for that period.
     */
    private void reloadSetting() {
        int ts = Utils.getCurrentTs();
        if(ts - Config.paramsLoadTs < 60) {
            // 每1分钟更新一次
            return;
        }

        Config.paramsLoadTs = ts;

        Api.reloadSetting(new Api.IListener() {
            @Override
            public void onResult(boolean succ, String msg, Object paramObj) {
                if (succ) {
                    try {
                        if (msg != null && msg.length() > 0) {
                            // The reply is passed to Utils.String2Map with "&" and "=" as
                            // separators and String keys and values; an empty or null reply sets
                            // the parameter map to null instead. The isAdded check guards op,
                            // because the answer can arrive after the fragment has left its
                            // activity.
                            Config.setParamsMap(Utils.String2Map(msg, "&", "=", String.class, String.class, "", false));
                            if (isAdded())
                             op.setVisibility(View.VISIBLE);
                        } else {
                            Config.setParamsMap(null);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    /**
     * Returning false leaves the map's default marker-click behavior in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Returning null from both adapter methods makes the map draw its default info window from the
     * title and snippet set in refreshMap.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Opens the single-student view. The new instance gets the clicked row's id before it is
     * attached, which hides its list and makes refresh pass the id to Api.GetRealtimes.
     */
    @Override
    public void onClick(View v) {
        AllStudentsFragment single = new AllStudentsFragment();
        single.singleStudent = (Integer)((Object[])v.getTag())[0];

        // commitAllowingStateLoss avoids an exception when the click lands after the activity has
        // saved its state. The transaction adds nothing to the back stack.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flayout_content, single).commitAllowingStateLoss();
        ((MainActivity)getActivity()).setSelect(true);

        ((TextView)getActivity().findViewById(R.id.txtTitle)).setText((String)((Object[])v.getTag())[1]);
    }
}
