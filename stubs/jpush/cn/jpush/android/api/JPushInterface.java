/*
 * Stand-in for the JPush Android SDK (the push service is not served here): it keeps what the app
 * told it in fields, and pushes nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static String alias;
    public static int aliasSequence;
    public static boolean pushStopped;
    public static int badgeNumber;

    /**
     * Unlike JPush, no alias result callback ever follows.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.aliasSequence = sequence;
        JPushInterface.alias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        JPushInterface.aliasSequence = sequence;
        JPushInterface.alias = null;
    }

    public static void stopPush(Context context) {
        pushStopped = true;
    }

    public static void resumePush(Context context) {
        pushStopped = false;
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }
}
