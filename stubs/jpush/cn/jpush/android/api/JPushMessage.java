/*
 * Stand-in for the JPush Android SDK's JPushMessage, the result of an alias or tag operation (the
 * push service is not served here).
 */
package cn.jpush.android.api;

public class JPushMessage {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
