/*
 * Hosts four tabs that swap a fresh fragment into one content frame, and showTab keeps the tab
 * highlight, title and both toolbar buttons in step. The unread badge is refreshed from
 * Api.CountMessage on each resume and whenever the message_ref broadcast arrives; the receiver
 * lives from onCreate to onDestroy. A fragment can call setSelect so that back returns to the
 * first tab instead of closing the screen. Starting with a push extra opens the messages tab.
 */
package com.bratador.wccptms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bratador.wccptms.fragment.AllStudentsFragment;
import com.bratador.wccptms.fragment.MessageFragment;
import com.bratador.wccptms.fragment.RecordFragment;
import com.bratador.wccptms.fragment.SettingFragment;
import com.bratador.wccptms.util.Api;

/**
 * The four tabs: monitor, messages, records and settings, with the unread count on the messages
 * tab.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * TABS and TITLES are parallel arrays: one index, 0 for monitor up to 3 for settings, is the
     * tab number showTab takes.
     */
    private static final int[] TABS = {R.id.tab_monitor, R.id.tab_message, R.id.tab_record, R.id.tab_setting};
    private static final int[] TITLES = {R.string.tab_monitor, R.string.tab_message, R.string.tab_record, R.string.tab_setting};

    /**
     * Public, so other classes can show or hide the count through it.
     */
    public Badge badge;
    // Set while the monitor tab shows one child; back then returns to all children.
    private boolean select;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        badge = new Badge(findViewById(R.id.tv_badge));
        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }
        // Registered in onCreate and removed only in onDestroy, so broadcasts update the badge
        // even while the activity is paused or stopped.
        registerReceiver(messageReceiver, new IntentFilter("com.bratador.wccptms.message_ref"));
        // Any "push" extra, whatever its value, selects the messages tab (index 1); without it the
        // monitor tab opens.
        showTab(getIntent().hasExtra("push") ? 1 : 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshBadge();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    private void refreshBadge() {
        Api.CountMessage(new Api.IListener() {
            @Override
            public void onResult(boolean success, String msg, Object data) {
                // A failure or non-numeric data leaves the badge as it was; a count of 0 hides it
                // through Badge.show.
                if (success && data instanceof Number) badge.show(((Number) data).intValue());
            }
        });
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TABS.length; i++) {
            // Clicks are matched by view id; a click from a view not in TABS changes nothing.
            if (TABS[i] == v.getId()) showTab(i);
        }
    }

    private void showTab(int index) {
        Fragment fragment;
        // Each call builds a new fragment, so pressing the current tab again reloads it from
        // scratch; any index above 2 falls through to settings.
        if (index == 0) fragment = new AllStudentsFragment();
        else if (index == 1) fragment = new MessageFragment();
        else if (index == 2) fragment = new RecordFragment();
        else fragment = new SettingFragment();

        // Clearing select means back on a freshly shown tab closes the screen until a fragment
        // sets it again.
        select = false;
        for (int i = 0; i < TABS.length; i++) {
            findViewById(TABS[i]).setSelected(i == index);
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(TITLES[index]);
        // Only the messages tab shows btn_op; monitor_op is hidden on every switch, whichever tab
        // is chosen.
        findViewById(R.id.btn_op).setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.monitor_op).setVisibility(View.GONE);
        // commitAllowingStateLoss lets the switch go through even after the activity state is
        // saved, as can happen from a late callback, at the cost of that change not being
        // restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.flayout_content, fragment).commitAllowingStateLoss();
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public void onBackPressed() {
        // With select set, back reopens tab 0, and showTab clears select, so a second back closes
        // the screen.
        if (select) {
            showTab(0);
        } else {
            super.onBackPressed();
        }
    }

    /** The unread count on the messages tab, hidden at zero. */
    public static class Badge {
        private final TextView view;

        Badge(TextView view) {
            this.view = view;
        }

        public void show(int count) {
            view.setText(Integer.toString(count));
            // The text is set even for 0 so the view never keeps a stale number, but the view is
            // visible only for a positive count; a negative count hides it too.
            view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        public void hide() {
            view.setVisibility(View.GONE);
        }
    }
}
