/*
 * Stand-in for the JPush Android SDK's CmdMessage (the push service is not served here).
 */
package cn.jpush.android.api;

public class CmdMessage {
}
