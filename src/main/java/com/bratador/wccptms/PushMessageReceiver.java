/*
 * Receives JPush callbacks and keeps the launcher badge in step with the shared counter
 * Config.message_count. An arrived notification adds one, and an opened one subtracts one with a
 * floor of zero. Both then push the new value through JPushInterface.setBadgeNumber and
 * ShortcutBadger. Arrival also broadcasts "com.bratador.wccptms.message_ref" for in-app listeners,
 * and opening starts LoginActivity with a "push" extra. Alias results with error code 6002 or 6022
 * retry setAlias with Api.GetAid(). The other callbacks only log or pass to the superclass.
 */
package com.bratador.wccptms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.d(TAG, "[onNotifyMessageArrived] 接收到推送下来的通知");
        Intent ref = new Intent("com.bratador.wccptms.message_ref");
        context.sendBroadcast(ref);

        // Example: with the counter at 2, this arrival makes it 3, and both badge calls below
        // receive 3.
        Config.message_count++;
        Log.d(TAG, "Message Count: " + Config.message_count);
        // Each badge call has its own try, so a failure in the first does not stop the second.
        // Failures are only logged.
        try {
            JPushInterface.setBadgeNumber(context, Config.message_count);
        } catch (Exception e) {
            Log.d(TAG, "Huawei setBadgeNumber Error.");
        }
        try {
            ShortcutBadger.applyCount(context, Config.message_count);
        } catch (Exception e) {
            Log.d(TAG, "ShortcutBadger applyCount Error.");
        }
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Bundle bundle = new Bundle();
        Log.d(TAG, "[onNotifyMessageOpened] 用户点击打开了通知");
        // Example: a counter at 0 drops to -1 and is reset to 0, so neither badge call is given a
        // negative count.
        Config.message_count--;
        if (Config.message_count < 0)
            Config.message_count = 0;
        Log.d(TAG, "Message Count: " + Config.message_count);
        try {
            JPushInterface.setBadgeNumber(context, Config.message_count);
        } catch (Exception e) {
            Log.d(TAG, "Huawei setBadgeNumber Error.");
        }
        try {
            ShortcutBadger.applyCount(context, Config.message_count);
        } catch (Exception e) {
            Log.d(TAG, "Message Error.");
        }

        //打开自定义的Activity
        Intent i = new Intent(context, LoginActivity.class);
        // Unlike MyReceiver, this bundle is new and holds only "push"=0. Nothing from the
        // NotificationMessage is passed to LoginActivity.
        bundle.putInt("push", 0);
        i.putExtras(bundle);

        // NEW_TASK is required because the activity is started from a receiver context rather than
        // an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.e(TAG, "[onRegister] " + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.e(TAG, "[onConnected] " + isConnected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onTagOperatorResult] " + jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "[onAliasOperatorResult]" + jPushMessage);
        // For code 6002, setAlias is retried at once with sequence 1, but only when Api.GetAid()
        // returns non-null.
        if (jPushMessage.getErrorCode() == 6002 && Api.GetAid() != null) {
            JPushInterface.setAlias(context, 1, Api.GetAid());
        }
        if (jPushMessage.getErrorCode() == 6022) {
            try {
                // For code 6022, the calling thread is blocked for 20 seconds before the retry. An
                // interrupt only cuts the wait short, and the retry check still runs.
                Thread.sleep(20000);
            } catch (Exception e) {
            }
            // GetAid is read again after the wait, so if it has become null meanwhile, no retry is
            // sent.
            if (Api.GetAid() != null) {
                JPushInterface.setAlias(context, 1, Api.GetAid());
            }
        }
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
    }

    private void processCustomMessage(Context context, CustomMessage customMessage) {
    }
}
