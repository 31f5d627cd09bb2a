/*
 * Checks the records tab of MainActivity and the map screen it opens, using BackendServer's live
 * data. Before the activity is built, one record is added to that data. The test then waits for
 * the sticky-header list's adapter and checks day grouping, row texts and icons. It edits one
 * item, then clicks rows to reach RecordMapActivity. The default zone is UTC during each test,
 * since day headers and clock times depend on it.
 */
package com.bratador.wccptms;

import static com.bratador.wccptms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratador.libs.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The default time zone found before the test. The default is JVM-wide, so tearDown restores
     * it for later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server();
        signIn();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void recordsGroupByDayAndOpenTheMap() throws Exception {
        // the same date a year earlier gets a header of its own
        JSONArray records = BackendServer.start().data().getJSONArray("records");
        // The copy is made through toString, so changing its time leaves record 1 alone. It is set
        // 365 days earlier: 1796918700000 is 2026-12-10 16:05 UTC, and with no 29 February in
        // between the copy falls on 2025-12-10 16:05, with the same month, day and clock time.
        // data() hands back the server's own object, so the put is served to the app.
        records.put(new JSONObject(records.getJSONObject(1).toString()).put("time", 1796918700000L - 365L * 86400000L));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_record).performClick();
        waitUntil(() -> {
            StickyListHeadersListView lv = main.findViewById(R.id.lv_record);
            return lv != null && lv.getAdapter() != null;
        });
        StickyListHeadersListView lv = main.findViewById(R.id.lv_record);
        StickyListHeadersAdapter adapter = lv.getAdapter();
        // Four rows: the three the server returns for this parent's children, plus the copy.
        assertEquals(4, adapter.getCount());
        // newest first: 12-11 07:35, 12-10 16:05, 12-10 07:32, 2025-12-10 16:05
        assertNotEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        // Row 3 has the same month and day as rows 1 and 2 but its own header id, so the year is
        // part of the grouping.
        assertNotEquals(adapter.getHeaderId(2), adapter.getHeaderId(3));
        // Headers carry the full yyyy-MM-dd date, while row times show only MM-dd HH:mm.
        assertEquals("2025-12-10", ((TextView) adapter.getHeaderView(3, null, lv).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2026-12-11", ((TextView) adapter.getHeaderView(0, null, lv).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2026-12-10", ((TextView) adapter.getHeaderView(1, null, lv).findViewById(R.id.tv_title)).getText().toString());

        View replaced = adapter.getView(1, null, lv);
        assertEquals("Amy Lin", ((TextView) replaced.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("12-10 16:05", ((TextView) replaced.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("Park Gate", ((TextView) replaced.findViewById(R.id.tv_rollno)).getText().toString());
        assertEquals("Line: Route 10", ((TextView) replaced.findViewById(R.id.tv_line)).getText().toString());
        assertEquals(View.VISIBLE, replaced.findViewById(R.id.byayi).getVisibility());
        assertEquals(R.drawable.ic_down, shadowOf(((ImageView) replaced.findViewById(R.id.iv_up)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, adapter.getView(0, null, lv).findViewById(R.id.byayi).getVisibility());
        // a record of a child not in the list, with no address and no station, still shows its row
        ((JSONObject) adapter.getItem(1)).put("studentId", 9).remove("station");
        View unknown = adapter.getView(1, null, lv);
        assertEquals("", ((TextView) unknown.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("", ((TextView) unknown.findViewById(R.id.tv_rollno)).getText().toString());
        assertEquals("12-10 16:05", ((TextView) unknown.findViewById(R.id.tv_time)).getText().toString());

        // the newest record has no position: no map
        lv.getWrappedList().performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        lv.getWrappedList().performItemClick(null, 2, 2);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordMapActivity.class.getName(), map.getComponent().getClassName());

        ActivityController<RecordMapActivity> mapScreen = Robolectric.buildActivity(RecordMapActivity.class, map).setup();
        RecordMapActivity shown = mapScreen.get();
        assertEquals("Amy Lin", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        View window = shown.getInfoWindow(shown.busMarker);
        assertEquals("Amy Lin\nLine Route 10", ((TextView) window.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(Utils.Date2String("yyyy-MM-dd HH:mm", 1796887920000L), ((TextView) window.findViewById(R.id.tv_descr)).getText().toString());
        assertEquals(R.drawable.ic_up, shadowOf(((ImageView) window.findViewById(R.id.iv_up)).getDrawable()).getCreatedFromResId());
        assertEquals(22.5489, shown.busMarker.getPosition().latitude, 1e-6);
        mapScreen.pause().stop().destroy();
    }
}
