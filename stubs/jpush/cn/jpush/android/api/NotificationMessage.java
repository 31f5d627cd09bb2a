/*
 * Stand-in for the JPush Android SDK's NotificationMessage (the push service is not served here).
 */
package cn.jpush.android.api;

public class NotificationMessage {
}
