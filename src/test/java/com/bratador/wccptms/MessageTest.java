/*
 * Tests the parent's message features: the unread badge on the main screen, and the messages tab
 * with search, selection and context-menu delete. It also covers the detail screen and both push
 * receivers. Tests read and change the stub server's messages array to check what the app marked
 * read or deleted. The tab loads in the background, so messagesTab waits until its list exists
 * with the expected row count. Config.message_count and the JPushInterface fields are static, and
 * the push test reads them after each receiver call.
 */
package com.bratador.wccptms;

import static com.bratador.wccptms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bratador.wccptms.util.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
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
     * Counts messages the server still holds as unread, by each entry's read flag; used to check
     * that opening the tab marked them all.
     */
    private int unread() throws Exception {
        int count = 0;
        JSONArray messages = server.data().getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) if (!messages.getJSONObject(i).getBoolean("read")) count++;
        return count;
    }

    private static ListView messagesTab(MainActivity main, int rows) {
        // The list view belongs to the tab's fragment, which may not exist yet, and may still lack
        // an adapter; the null checks keep the wait polling until both are there.
        waitUntil(() -> {
            ListView lv = main.findViewById(R.id.lv_message);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == rows;
        });
        // Found again after the wait, since the lambda's local does not leave it.
        return main.findViewById(R.id.lv_message);
    }

    private static String title(ListView lv, int position) {
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void messagesTabListsMarksReadAndOpensDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = main.findViewById(R.id.tv_badge);
        // Two of the stub's messages start unread, so the badge shows 2 before the tab is opened.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        main.findViewById(R.id.tab_message).performClick();
        ListView lv = messagesTab(main, 3);
        // Opening the tab marks every message read on the server, and the badge hides once the
        // count reaches zero.
        waitUntil(() -> badge.getVisibility() == View.GONE);
        assertEquals(0, unread());
        assertEquals("Messages", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_op).getVisibility());

        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Ms Ho", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("Please bring the signed trip form.", ((TextView) row.findViewById(R.id.item_message_conetnt)).getText().toString());
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Message times are in seconds, hence × 1000; the expected day and month come from the
        // local calendar, so the check holds in any time zone.
        cal.setTimeInMillis(1797040000L * 1000);
        assertEquals(Integer.toString(cal.get(java.util.Calendar.DAY_OF_MONTH)), ((TextView) row.findViewById(R.id.item_day)).getText().toString());
        // Calendar.MONTH is 0-based, so it indexes this array directly, e.g. 0 gives Jan.
        assertEquals(new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}[cal.get(java.util.Calendar.MONTH)],
                ((TextView) row.findViewById(R.id.item_month)).getText().toString());
        assertEquals("Bus service", title(lv, 1));
        assertEquals("School", title(lv, 2));

        // Clicking position 1 starts the detail for Bus service; the recorded intent is then used
        // to build that screen here.
        lv.performItemClick(row, 1, lv.getAdapter().getItemId(1));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MsgDetailActivity.class.getName(), detail.getComponent().getClassName());
        MsgDetailActivity shown = Robolectric.buildActivity(MsgDetailActivity.class, detail).setup().get();
        assertEquals("Bus service", ((TextView) shown.findViewById(R.id.tv_sender)).getText().toString());
        assertEquals("Route 10 is running ten minutes late.", ((TextView) shown.findViewById(R.id.tv_content)).getText().toString());
        // The detail shows the full local date and time of that message's own timestamp,
        // 1796960000 seconds.
        assertEquals(com.bratador.libs.Utils.Date2String("yyyy-MM-dd HH:mm", 1796960000L * 1000),
                ((TextView) shown.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void searchSelectDeleteAndLongPressDelete() throws Exception {
        // The push extra with 0 opens the main screen straight on the messages tab, so no tab
        // click is needed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("push", 0)).setup().get();
        ListView lv = messagesTab(main, 3);

        EditText key = main.findViewById(R.id.et_key);
        key.setText("late");
        // Search runs on the keyboard's search action; "late" matches only the Bus service
        // content.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Bus service", title(lv, 0));
        key.setText("");
        // An empty key clears the filter and brings all three rows back.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        messagesTab(main, 3);

        // select mode: only a pressed box changes the selection
        main.findViewById(R.id.btn_op).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.l_action).getVisibility());
        ListAdapter adapter = lv.getAdapter();
        CheckBox first = adapter.getView(0, null, lv).findViewById(R.id.check_select);
        CheckBox second = adapter.getView(1, null, lv).findViewById(R.id.check_select);
        assertEquals(View.VISIBLE, first.getVisibility());
        // setChecked without a press does not select the first row; the pressed clicks then
        // toggle, the second box from unchecked to checked (selected) and the first from checked
        // to unchecked (still not selected), so delete removes only Bus service.
        first.setChecked(true);
        second.setPressed(true);
        second.performClick();
        first.setPressed(true);
        first.performClick();
        main.findViewById(R.id.btn_del).performClick();
        messagesTab(main, 2);
        assertEquals(View.GONE, main.findViewById(R.id.l_action).getVisibility());
        // Two messages remain on the server, Ms Ho then School, and the action bar is closed
        // again.
        assertEquals(2, server.data().getJSONArray("messages").length());
        assertEquals("School", title(lv, 1));

        // long press: the list opens the fragment's menu, whose delete removes that message
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.flayout_content);
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        lv.createContextMenu(menu);
        // The context menu has two items; item id 1 with menu info for row 0 then deletes Ms Ho,
        // leaving only School.
        assertEquals(2, menu.size());
        final View row = adapter.getView(0, null, lv);
        fragment.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, lv.getAdapter().getItemId(0));
            }
        });
        messagesTab(main, 1);
        assertEquals("School", title(lv, 0));
    }

    @Test
    public void messagesTabWithoutTheServerOrLeftBeforeItsReplies() throws Exception {
        // With the server stopped and requests held, the list request fails only when runAll sends
        // it, and the toast marks that failure.
        BackendServer.stop();
        PausedExecutorService requests = new PausedExecutorService(); // requests go out when run
        ShadowPausedAsyncTask.overrideExecutor(requests);
        Intent onMessages = new Intent().putExtra("push", 0);

        // the list could not be loaded: select mode still opens
        MainActivity main = main(onMessages);
        requests.runAll();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        main.findViewById(R.id.btn_op).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.l_action).getVisibility());

        // the screen closes before the list and mark-all replies come back
        leaveBeforeReplies(onMessages, requests);
    }

    @Test
    public void pushArrivalCountsAndOpeningShowsMessages() throws Exception {
        MainActivity main = main(null);
        TextView badge = main.findViewById(R.id.tv_badge);
        waitUntil(() -> "2".equals(badge.getText().toString()));

        // An extra unread message on the server: the badge can reach 3 only if the arrival makes
        // the app ask for the count again.
        server.data().getJSONArray("messages").put(new JSONObject().put("id", 9).put("parent", 1).put("senderType", "1002")
                .put("sender", "Office").put("time", 1797050000).put("content", "Snow day").put("read", false));
        // The receiver raises the static count by one on arrival and lowers it on open; the push
        // library's badge number follows it.
        int before = Config.message_count;
        PushMessageReceiver receiver = new PushMessageReceiver();
        receiver.onNotifyMessageArrived(main, new NotificationMessage());
        assertEquals(before + 1, Config.message_count);
        assertEquals(Config.message_count, JPushInterface.badgeNumber);
        waitUntil(() -> "3".equals(badge.getText().toString()));

        // Opening a notification goes through LoginActivity, which forwards to MainActivity; that
        // screen lists four messages, the three stub ones plus the new one.
        receiver.onNotifyMessageOpened(main, new NotificationMessage());
        assertEquals(before, Config.message_count);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity onMessages = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        messagesTab(onMessages, 4);

        // Alias cleared, then a failed alias result with code 6002 is delivered; the receiver sets
        // the alias again, here to parent1.
        JPushInterface.alias = null;
        JPushMessage failed = new JPushMessage();
        failed.setErrorCode(6002);
        receiver.onAliasOperatorResult(main, failed);
        assertEquals("parent1", JPushInterface.alias);
    }

    @Test
    public void myReceiverRefreshesOnArrivalAndOpensLoginOnOpen() {
        MainActivity main = main(null);
        // A received notification must produce a message_ref broadcast, looked for among all
        // broadcasts sent from the application.
        new MyReceiver().onReceive(main, new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 7));
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.bratador.wccptms.message_ref".equals(i.getAction())));
        new MyReceiver().onReceive(main, new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{}"));
        // The opened-notification start goes through the application, so the next started activity
        // is read from the application's shadow; it must carry the push extra.
        Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("push"));
    }
}
