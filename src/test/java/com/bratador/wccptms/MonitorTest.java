/*
 * Tests the monitor view shown on the main screen by default, with its list of children and its
 * map markers, and the screens it leads to: the service menu, the bus-change page, the health form
 * and the student info page. Marker state is read by reflection from the fragment's private maps
 * keyed by id. Several tests hold background requests in a paused executor to decide when replies
 * arrive. That lets them pause, resume or leave the screen between a request and its answer.
 */
package com.bratador.wccptms;

import static com.bratador.wccptms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.model.Marker;
import com.bratador.wccptms.fragment.AllStudentsFragment;
import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;
import com.bratador.wccptms.util.MyWebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        signIn();
    }

    @After
    public void tearDown() {
        closeMains();
    }

    /**
     * Opens the main screen and waits for its two child rows, the sign that the monitor data has
     * loaded.
     */
    private MainActivity monitor() {
        MainActivity main = main(null);
        LinearLayout rows = main.findViewById(R.id.l_content);
        waitUntil(() -> rows.getChildCount() == 2);
        return main;
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Marker> markers(MainActivity main, String name) throws Exception {
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.flayout_content);
        Field field = AllStudentsFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<Integer, Marker>) field.get(fragment);
    }

    @Test
    public void monitorShowsChildrenAndMarkersAndOpensOneChild() throws Exception {
        MainActivity main = monitor();
        LinearLayout rows = main.findViewById(R.id.l_content);
        View amy = rows.getChildAt(0);
        assertEquals("Amy Lin", ((TextView) amy.findViewById(R.id.tv_name)).getText().toString());
        // Sex icons are checked by the resource each drawable was made from: Amy gets ic_girl, Ben
        // ic_boy.
        assertEquals(R.drawable.ic_girl, shadowOf(((ImageView) amy.findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
        assertEquals("3 Park Road", ((TextView) amy.findViewById(R.id.tv_address)).getText().toString());
        assertEquals("Line: Route 10", ((TextView) amy.findViewById(R.id.tv_line)).getText().toString());
        TextView swipe = amy.findViewById(R.id.tv_swipets);
        assertEquals(View.VISIBLE, swipe.getVisibility());
        // Amy's swipe at 1796974500000 ms is shown as local HH:mm; Ben has no swipe, so his time
        // view is hidden.
        assertEquals(com.bratador.libs.Utils.Date2String("HH:mm", 1796974500000L), swipe.getText().toString());
        View ben = rows.getChildAt(1);
        assertEquals(R.drawable.ic_boy, shadowOf(((ImageView) ben.findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, ben.findViewById(R.id.tv_swipets).getVisibility());

        // school, Amy's station (she has a bus), Ben's home (he has none); one bus
        assertEquals(java.util.Collections.singleton(100), markers(main, "schoolMarkMap").keySet());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(301, 202)), markers(main, "stationMarkMap").keySet());
        // The bus marker is keyed 10 and titled by its line, with the commander's name and phone
        // as snippet.
        Marker bus = markers(main, "busMarkMap").get(10);
        assertEquals("Line Route 10", bus.getTitle());
        assertEquals("Commander: Mr Chan 555-0110", bus.getSnippet());
        // A running bus keeps the empty hint hidden.
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());

        amy.performClick();
        // Clicking a child swaps in a new content view; waiting for a different, non-null
        // l_content keeps the test from reading the old list.
        waitUntil(() -> main.findViewById(R.id.l_content) != rows && main.findViewById(R.id.l_content) != null);
        assertEquals("Amy Lin", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.l_content).getVisibility());
        // The single-child view marks only that child's station: 301 appears and Ben's 202 does
        // not.
        waitUntil(() -> markersOrEmpty(main).containsKey(301));
        assertFalse(markersOrEmpty(main).containsKey(202));

        // Back returns to the monitor list instead of closing the screen.
        main.onBackPressed();
        waitUntil(() -> main.findViewById(R.id.l_content).getVisibility() == View.VISIBLE);
        assertEquals("Monitor", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        assertFalse(main.isFinishing());
    }

    /**
     * Returns an empty map while the content slot holds no AllStudentsFragment, so a waitUntil can
     * keep polling instead of failing.
     */
    private static Map<Integer, Marker> markersOrEmpty(MainActivity main) {
        try {
            return markers(main, "stationMarkMap");
        } catch (Exception e) {
            return java.util.Collections.emptyMap();
        }
    }

    @Test
    public void emptyHintShowsWhenNoBusRuns() throws Exception {
        // No line running and a school id equal to Amy's home id, 201, to check that the separate
        // marker maps keep these ids apart.
        server.data().getJSONArray("lines").getJSONObject(0).put("running", false);
        server.data().getJSONObject("school").put("id", 201);
        MainActivity main = monitor();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        // without buses both homes are marked; a school with a home's id keeps a marker of its own
        assertTrue(markers(main, "stationMarkMap").keySet().containsAll(java.util.Arrays.asList(201, 202)));
        assertEquals("Amy's home", markers(main, "stationMarkMap").get(201).getTitle());
        assertEquals("Sunrise School", markers(main, "schoolMarkMap").get(201).getTitle());
    }

    private static long realtimeRequests() {
        // Counts monitor/realtimes requests as log lines under the test tag.
        return ShadowLog.getLogsForTag("test").stream().filter(l -> "request:monitor/realtimes".equals(l.msg)).count();
    }

    private static long loadingDialogs() {
        // Counts every ProgressDialog shown so far, hidden ones included.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    @Test
    public void pauseAndResumeDuringALoadKeepOnePollingChainAndTheDialogEnds() throws Exception {
        // a parent with no children: only the first load shows the dialog
        server.data().getJSONArray("parents").getJSONObject(0).put("students", new org.json.JSONArray());
        PausedExecutorService requests = new PausedExecutorService(); // requests go out when run
        ShadowPausedAsyncTask.overrideExecutor(requests);
        // setup creates, starts and resumes; the extra pause and resume come before any request
        // has been answered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().resume();
        try {
            requests.runAll();
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Two requests after the first replies, and only three after one polling interval: a
            // second chain would add a further poll.
            assertEquals(2, realtimeRequests());
            long end = System.currentTimeMillis() + 12000; // one poll, ten seconds after the answers
            // The poll delay needs real time to pass; each turn sends any request queued
            // meanwhile.
            while (System.currentTimeMillis() < end) {
                requests.runAll();
                waitUntil(() -> true);
            }
            assertEquals(3, realtimeRequests());
            // Two loading dialogs, from the two loads the resumes started; the later poll adds
            // none.
            assertEquals(2, loadingDialogs());
        } finally {
            // Ends the activity's lifecycle even when an assertion above fails.
            controller.pause().stop().destroy();
        }

        // leaving while the first load is out closes its dialog
        leaveBeforeReplies(null, requests);
    }

    @Test
    public void serviceMenuShowsWhatTheSchoolParamsAllow() throws Exception {
        // These params enable the health form and not the no-bus service; resetting paramsLoadTs
        // to 0 makes the next monitor load ask for them again.
        server.data().getJSONObject("school").put("params", "1501=0&1507=1");
        Config.paramsLoadTs = 0;
        MainActivity main = monitor();
        waitUntil(Config::isHealthFormEnable);
        assertFalse(Config.isNobusEnable());
        main.findViewById(R.id.monitor_op).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WpopActivity.class.getName(), next.getComponent().getClassName());

        WpopActivity menu = Robolectric.buildActivity(WpopActivity.class, next).setup().get();
        // The menu rows follow those flags: llayout01 is hidden, 02 and 03 are shown, and 02 opens
        // the health form.
        assertEquals(View.GONE, menu.findViewById(R.id.llayout01).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llayout02).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llayout03).getVisibility());
        menu.findViewById(R.id.llayout02).performClick();
        assertEquals(HealthformActivity.class.getName(), started(menu));

        // the params are asked at most once a minute
        server.data().getJSONObject("school").put("params", "1501=1&1507=1");
        // The server's params now differ, yet the flag stays false because they were loaded less
        // than a minute ago.
        monitor();
        assertFalse(Config.isNobusEnable());

        WpopActivity again = Robolectric.buildActivity(WpopActivity.class).setup().get();
        // A touch that reaches the menu activity itself closes it.
        again.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(again.isFinishing());
    }

    @Test
    public void busChangePageTogglesSubmitAndWalksBack() throws Exception {
        RideTempActivity ride = Robolectric.buildActivity(RideTempActivity.class).setup().get();
        WebView web = ride.findViewById(R.id.webview);
        // The page URL joins the portal base, the calendar path with the language code en, the
        // user id and the current token.
        String calendar = "https://portal.example:8080/api0/monitor/busChangeCalendarList/en?uid=1&token=" + Api.GetToken();
        assertEquals(calendar, shadowOf(web).getLastLoadedUrl());

        View submit = ride.findViewById(R.id.btn_op);
        assertEquals(View.GONE, submit.getVisibility());
        Object js = shadowOf(web).getJavascriptInterface("busChangeService");
        // The page's script calls these bridge methods; here they are invoked by reflection, and
        // the button change is waited for rather than checked at once.
        js.getClass().getDeclaredMethod("showSmtbtn").invoke(js);
        waitUntil(() -> submit.getVisibility() == View.VISIBLE);
        submit.performClick();
        // Submitting runs the page's saveChange function through a javascript: URL.
        assertEquals("javascript:saveChange()", shadowOf(web).getLastLoadedUrl());
        js.getClass().getDeclaredMethod("hideSmtbtn").invoke(js);
        waitUntil(() -> submit.getVisibility() == View.GONE);

        MyWebViewClient client = (MyWebViewClient) shadowOf(web).getWebViewClient();
        // Feeding the client the calendar page and then a busChange page gives it a history: the
        // first back loads the calendar again and keeps the screen, the second back, from the
        // calendar, finishes it.
        client.onPageStarted(web, calendar, null);
        client.onPageFinished(web, calendar);
        client.onPageStarted(web, "https://portal.example:8080/api0/monitor/busChange/12", null);
        client.onPageFinished(web, "https://portal.example:8080/api0/monitor/busChange/12");
        ride.findViewById(R.id.btnBack).performClick();
        assertEquals(calendar, shadowOf(web).getLastLoadedUrl());
        assertFalse(ride.isFinishing());
        ride.findViewById(R.id.btnBack).performClick();
        assertTrue(ride.isFinishing());
    }

    @Test
    public void healthFormOpensTheParentsForm() {
        HealthformActivity form = Robolectric.buildActivity(HealthformActivity.class).setup().get();
        assertEquals("Health form", ((TextView) form.findViewById(R.id.txtTitle)).getText().toString());
        // Same URL pattern as the bus-change page, with the healthForm path.
        assertEquals("https://portal.example:8080/api0/monitor/healthForm/en?uid=1&token=" + Api.GetToken(),
                shadowOf((WebView) form.findViewById(R.id.webview)).getLastLoadedUrl());
        form.findViewById(R.id.btnBack).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void studentInfoOpensTheChildsPage() throws Exception {
        Intent intent = new Intent().putExtra(StudentActivity.TAG_STUDENT, new JSONObject().put("id", 2).put("name", "Ben Lin").toString());
        StudentInfoActivity info = Robolectric.buildActivity(StudentInfoActivity.class, intent).setup().get();
        assertEquals("Ben Lin", ((TextView) info.findViewById(R.id.txtTitle)).getText().toString());
        WebView web = info.findViewById(R.id.webview);
        // The child's id, 2, goes into the path after the language code.
        assertEquals("https://portal.example:8080/api0/monitor/stuinfo0/en/2?uid=1&token=" + Api.GetToken(),
                shadowOf(web).getLastLoadedUrl());

        // the page's script asks for the loading dialog from the bridge's own thread
        StudentInfoActivity.LoadingService loading = (StudentInfoActivity.LoadingService) shadowOf(web).getJavascriptInterface("loadingservice");
        // The dialog shown while the page loads; hideLoading must close it.
        Dialog pageLoad = ShadowDialog.getLatestDialog();
        loading.hideLoading();
        assertFalse(pageLoad.isShowing());
        // A one-element array lets the thread hand back any throwable, as a lambda cannot assign a
        // local.
        Throwable[] failed = {null};
        Thread bridge = new Thread(() -> {
            try {
                loading.showLoading();
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        assertNull(failed[0]);
        // showLoading from a thread other than the main one must not throw, and a new dialog must
        // then appear and be showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != pageLoad && ShadowDialog.getLatestDialog().isShowing());
    }
}
