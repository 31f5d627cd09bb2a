/*
 * Wraps the app's web API. Static getters read fields of the logged-in user JSON held in
 * Config.User. Each request method flattens its arguments into key/value pairs and hands them to
 * makeHttpPost. makeHttpPost adds the common parameters, form-encodes everything as UTF-8 and
 * posts it on an AsyncTask. On the main thread the reply is parsed as JSON and code 0 counts as
 * success. Code -999 from any endpoint but signin signs the user out and opens the login screen
 * instead of calling the listener. In every other case the listener gets the success flag, a
 * message and the reply's "data" member.
 */
package com.bratador.wccptms.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.bratador.libs.HttpUtils;
import com.bratador.libs.Utils;
import com.bratador.wccptms.LoginActivity;
import com.bratador.wccptms.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * web api
 *
 * @usage: inner user info: GetToken(), GetUid()
 * Api.Login(account, password, new IListener(){
 * public void onResult(boolean success, String msg, Object data){
 * }
 * });
 *
 */
public class Api {
    /**
     * One shared HttpUtils instance serves every request made through this class.
     */
    static public HttpUtils http = new HttpUtils("schoolbus/api", -1, -1);

    /**
     * Logged in means the stored user JSON has a "token" member; its value is not checked.
     */
    public static boolean IsLogined() {
        return Config.User != null
                && Config.User.has("token");
    }

    public static String GetToken() {
        return Config.User != null ?
                Config.User.optString("token") : null;
    }

    /**
     * When Config.User is non-null these getters expect it to hold a "user" object. A missing
     * field gives "" from optString and 0 from optInt.
     */
    public static String GetUid() {
        return Config.User != null ?
                Config.User.optJSONObject("user").optString("id") : null;
    }

    public static String GetAid() {
        return Config.User != null ?
                Config.User.optJSONObject("user").optString("aid") : null;
    }

    /**
     * Gives 0 when no user is stored or the field is missing; SettingFragment treats only -1 or
     * bit 0 set as receiving on.
     */
    public static int GetMsgSign() {
        return Config.User != null ?
                Config.User.optJSONObject("user").optInt("msgSign") : 0;
    }

    public static String GetUserAccount() {
        return Config.User != null ?
                Config.User.optJSONObject("user").optString("account") : null;
    }

    public static String GetCompus() {
        return Config.User != null ?
                Config.User.optJSONObject("user").optString("compus") : null;
    }

    public static String GetName() {
        return Config.User != null ?
                Config.User.optJSONObject("user").optString("name") : null;
    }

    public static int GetSchool() {
        return Config.User != null ?
                Config.User.optJSONObject("user").optInt("school") : 0;
    }

    /**
     * The password is passed through Utils.MD5Hash before it is sent.
     */
    public static void Register(String account, String password, String code, String phone, IListener callBack) {
        makeHttpPost("signup", callBack,
                "account", account, "password", Utils.MD5Hash(password, null), "pin", code, "phone", phone);
    }

    /**
     * The reset flag is sent as the string "true" or "false".
     */
    public static void GetPin(String rollno, String phone, boolean reset, IListener callBack) {
        makeHttpPost("getpin", callBack,
                "phone", phone, "rollno", rollno, "reset", reset ? "true" : "false");
    }

    public static void Login(String username, String password, IListener callBack) {
        makeHttpPost("signin", callBack,
                "account", username, "password", Utils.MD5Hash(password, null), "type", "M");
    }

    /**
     * Sends only the common parameters.
     */
    public static void Logout(IListener callBack) {
        makeHttpPost("logout", callBack);
    }

    public static void Feedback(String contact, String content, IListener callBack) {
        makeHttpPost("monitor/feedback",
                callBack,
                "contact", contact,
                "content", content);
    }

    public static void ChangePassword(String account, String password, String oldpassword, IListener callBack) {
        makeHttpPost("resetpassword",
                callBack,
                "account", account,
                "password", Utils.MD5Hash(password, null),
                "oldPassword", Utils.MD5Hash(oldpassword, null),
                "type", "T");
    }

    /**
     * Shares the resetpassword endpoint with ChangePassword, but sends the pin unhashed in the
     * oldPassword field while the new password is hashed.
     */
    public static void ResetPassword(String account, String password, String pin, IListener callBack) {
        makeHttpPost("resetpassword",
                callBack,
                "account", account,
                "password", Utils.MD5Hash(password, null),
                "oldPassword", pin,
                "type", "T");
    }

    public static void GetListSwipe(String studentid, String beginDate, String endDate,
                                    IListener callBack) {
        // login_name comes from the stored account; with no user it is null and the pair is
        // dropped.
        makeHttpPost("Monitor/Swipe/List",
                callBack,
                "login_name", GetUserAccount(),
                "student_ids", studentid,
                "swipe_begin_date", beginDate,
                "swipe_end_date", endDate
        );
    }

    ////////////////////////////////////照片
    //get photo url
    public static String GetPhotoUrl1(String rollno, int photosig) {
        // The folder comes from the logged-in user's school number, where the other overload takes
        // a school type argument.
        return String.format("https://app.example/StuPhoto/%s/%s.jpg?v=%s", GetSchool(), rollno, photosig);
    }

    public static String GetPhotoUrl(String rollno,String schoolType,int photosig) {
        return String.format("https://app.example/StuPhoto/%s/%s.jpg?v=%s",schoolType, rollno, photosig);
    }

    /**
     * The session token is appended as a query value; String.format writes a null token as the
     * text "null".
     */
    public static String GetPhotoUrl(String filename) {
        return String.format("https://app.example:8080/api0/monitor/img0/%s?token=%s", filename, GetToken());
    }

    //////////////////////////////////////消息
    public static void GetMessageList(IListener callBack) {
        makeHttpPost("monitor/messages", callBack);
    }

    //统计新消息个数
    public static void CountMessage(IListener callBack) {
        makeHttpPost("monitor/message_count", callBack);
    }

    //global mark as read:修改未读标志为已读
    public static void MarkAllMessage(IListener callBack) {
        makeHttpPost("monitor/message_markall", callBack);
    }

    //删除news
    public static void DelMessage(String id, IListener callBack) {
        makeHttpPost("monitor/message_del", callBack, "id", id);
    }

    public static void SaveMsgSign(int msgSign, IListener callBack) {
        // The sign is sent as a decimal string, for example 1 or 0.
        makeHttpPost("monitor/saveMsgSign", callBack,
                "msg_sign", String.valueOf(msgSign));
    }

    //按关键字过滤消息
    public static void FilterMessage(String key, IListener callBack) {
        makeHttpPost("monitor/message_filter", callBack, "key", key);
    }

    public static void GetMonitoriInfo(String line, String station, IListener callBack) {
        makeHttpPost("monitor/info", callBack, "line", line, "station", station);
    }

    public static void reloadSetting(IListener callBack) {
        makeHttpPost("monitor/loadSetting", callBack);
    }

    public static void GetStudents(IListener callBack) {
        makeHttpPost("monitor/students", callBack);
    }

    public static void GetRealtimes(IListener callBack, Integer studentId) {
        // A null studentId drops the pair, so the server then receives no studentId at all.
        makeHttpPost("monitor/realtimes", callBack,
                "studentId", studentId == null ? null : studentId.toString());
    }

    //获取数据列表
    public static void GetEvents(int type, IListener callBack) {
        makeHttpPost("monitor/events", callBack,
                "type", Integer.toString(type));
    }

    //撤销事件
    public static void CancelEvents(int type, int id, IListener callBack) {
        makeHttpPost("monitor/cancelevents", callBack,
                "type", Integer.toString(type), "id", Integer.toString(id));
    }

    public static void SaveEvent(int t, int beginDateInt, Integer endDateInt, String studentids, String remark, String remark2, IListener callBack) {
        // remark is sent under the name "type" and remark2 under "remark"; a null endDateInt
        // leaves out endDateInt.
        makeHttpPost("monitor/saveevents", callBack,
                "t", Integer.toString(t),
                "beginDateInt", Integer.toString(beginDateInt),
                "endDateInt", endDateInt == null ? null : endDateInt.toString(),
                "studentIds", studentids, "type", remark, "remark", remark2);
    }

    //获取记录
    public static void GetRecord(IListener callBack) {
        makeHttpPost("monitor/record", callBack);
    }

    public static void GetVehicleTrack(String vehicle, IListener callBack) {
        makeHttpPost("monitor/vehicle_track", callBack, "lineId", vehicle);
    }

    /**
     * data is a flat key, value, key, value list. An odd count throws before anything is sent. The
     * common parameters are always added, even when their value is null.
     */
    public static void makeHttpPost(String uri, Api.IListener callBack, String... data) {
        List<NameValuePair> lis = new ArrayList<NameValuePair>();
        if (data.length % 2 != 0)
            throw new IllegalArgumentException("nameValues should be paired. key,value,key,value...");

        //public prams
        lis.add(new BasicNameValuePair("token", GetToken()));
        lis.add(new BasicNameValuePair("udid", Config.DEVICE_ID));
        lis.add(new BasicNameValuePair("os", "android"));
        lis.add(new BasicNameValuePair("apvc", Config.APP_VERCODE));
        lis.add(new BasicNameValuePair("uid", GetUid()));
        lis.add(new BasicNameValuePair("school", Integer.toString(GetSchool())));

        //custom params
        for (int i = 0; i < data.length; i += 2) {
            // A custom pair is dropped if its key or value is null. For example,
            // ("a","1","b",null) sends only a=1.
            if (data[i] == null || data[i + 1] == null) continue;//skip null param
            lis.add(new BasicNameValuePair(data[i], data[i + 1]));
        }
        // If encoding throws, ent stays null and the request is still made with a null entity.
        HttpEntity ent = null;
        try {
            ent = new UrlEncodedFormEntity(lis, "UTF-8");
        } catch (Exception e) {
        }

        // 参数中含token和密码，不写入日志
        Log.i("test", "request:" + uri);
        makeHttpPost(uri, ent, callBack);
    }

    @SuppressLint("StaticFieldLeak")
    public static void makeHttpPost(final String uri, final HttpEntity entity, final IListener listener) {

        // Each call creates its own AsyncTask. The request runs in doInBackground and the result
        // is handled in onPostExecute on the main thread.
        AsyncTask<HttpEntity, Void, HttpUtils.HttpResponseData> task = new AsyncTask<HttpEntity, Void, HttpUtils.HttpResponseData>() {
            protected HttpUtils.HttpResponseData doInBackground(HttpEntity... params) {
                // The full URL is a fixed base plus uri. Config.LANGUAGE goes in Accept-Language
                // so the server can answer in the chosen language.
                HttpUtils.HttpResponseData response = http.doHttpPost("https://app.example:8080/api0/" + uri,
                        Collections.singletonList(new BasicHeader("Accept-Language", Config.LANGUAGE)), params[0], true);
                if (response != null) response.getDataString();
                return response;
            }

            @SuppressLint("InlinedApi")
            @Override
            protected void onPostExecute(HttpUtils.HttpResponseData response) {
                // With a null listener the whole reply is ignored, including the -999 sign-out
                // below.
                if (listener != null) {
                    //网络连接失败，httpok=false,响应失败httpok=true
                    //转换成json格式
                    boolean httpOk = response != null && response.getCode() == HttpURLConnection.HTTP_OK;
                    boolean success = false;
                    Log.i("test", "response:" + (response == null ? "Network Failed." : response.getDataString()));
                    Log.e("test", response != null && response.getDataString() != null ? response.getDataString() : "http request return null");
                    JSONObject jb = null;
                    if (httpOk) {
                        //就算响应成功，也要进行checkcode
                        try {
                            // A body that does not parse leaves jb null and the call counts as
                            // failed. optInt gives 0 for a missing "code", so a JSON body without
                            // one counts as success.
                            jb = new JSONObject(response.getDataString());
                        } catch (Exception e) {
                            Log.e("DIZ", "Failed parsing json:" + (response == null ? "http request return null" : response.getDataString()), e);
                        }
                        //优先看code
                        if (jb != null && jb.optInt("code") == 0) success = true;
                    }
                    //登录不跳转
                    if (jb != null && jb.optInt("code") == -999 && !uri.equals("signin")) {
                        //安全退出，并且跳转到Login界面。
                        Config.Exit(Config.APP_CONTEXT);
                        // The application context has no activity task, so NEW_TASK and CLEAR_TASK
                        // start login in a fresh task and clear the old screens. The return means
                        // the caller's listener is never called.
                        Config.APP_CONTEXT.startActivity(new Intent(
                                Config.APP_CONTEXT, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        return;
                    }

                    // An empty object lets the opt calls below run; data then comes out as null.
                    if (jb == null) jb = new JSONObject();
                    String msg = jb.optString("msg");
                    // An empty msg is turned into null. Failure without a msg gets the generic
                    // server-failed text, while success with no msg passes null.
                    if (msg != null && "".equals(msg)) msg = null;
                    if (!success && msg == null) msg = Config.APP_CONTEXT.getString(R.string.tip_serverfailed);
                    // For terminal/swipe only, a failure with code 1 replaces msg with the marker
                    // "-9999".
                    if (uri.equals("terminal/swipe") && !success && jb.optInt("code") == 1) msg = "-9999";
                    // data is whatever JSON value "data" holds; for monitor/students the fragment
                    // casts it to JSONArray.
                    listener.onResult(success, msg, jb.opt("data"));
                }
            }
        };
        task.execute(entity);
    }

    /**
     * onResult is only called from onPostExecute, so it always runs on the main thread.
     */
    public interface IListener {
        public void onResult(boolean success, String msg, Object data);
    }
}
