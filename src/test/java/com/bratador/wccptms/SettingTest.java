/*
 * Drives the settings tab of MainActivity against BackendServer and the JPushInterface fields. It
 * covers the children rows and the screens the entries open, logging out, choosing a language, the
 * push switch and the update check. setUp opens the tab and waits until the content list holds two
 * child rows, so each test starts from a loaded tab. The tests then read the server's live data
 * and the JPushInterface fields to see what the app did.
 */
package com.bratador.wccptms;

import static com.bratador.wccptms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bratador.libs.Updater;
import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;
import com.bratador.wccptms.util.SPUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import cn.jpush.android.api.JPushInterface;
import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = server();
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_setting).performClick();
        waitUntil(() -> main.findViewById(R.id.l_content) != null
                && ((LinearLayout) main.findViewById(R.id.l_content)).getChildCount() == 2);
    }

    /**
     * A dismissed or missing dialog gives null, so after dismiss() below an old message cannot
     * satisfy the next wait.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void settingsListChildrenOpenScreensAndLogOut() throws Exception {
        LinearLayout children = main.findViewById(R.id.l_content);
        assertEquals("Amy Lin", ((TextView) children.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Roll number: S002", ((TextView) children.getChildAt(1).findViewById(R.id.tv_address)).getText().toString());
        assertEquals("1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        children.getChildAt(1).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(StudentInfoActivity.class.getName(), info.getComponent().getClassName());
        // The row's child travels to StudentInfoActivity as JSON in the "student" extra; row 1
        // carries id 2.
        assertEquals(2, new JSONObject(info.getStringExtra("student")).getInt("id"));

        main.findViewById(R.id.ly_resetpassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), started(main));
        main.findViewById(R.id.l_contacts).performClick();
        assertEquals(ContactsActivity.class.getName(), started(main));
        main.findViewById(R.id.ly_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), started(main));

        // Within this one click, logging out signs out, stops push, opens LoginActivity and
        // finishes the main screen.
        main.findViewById(R.id.btnlogout).performClick();
        assertFalse(Api.IsLogined());
        assertTrue(JPushInterface.pushStopped);
        assertEquals(LoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageIsSavedAndTheScreenRestartsInIt() {
        main.findViewById(R.id.l_lang).performClick();
        // Item 1 is Chinese, as the asserts show. The choice goes to Config.LANGUAGE and the saved
        // settings. The screen then finishes and asks for a restart, whose intent builds a new
        // MainActivity already in zh.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("zh", Config.LANGUAGE);
        assertEquals("zh", SPUtil.getInstance(main).getSelectLanguage());
        assertEquals("中文", ((TextView) main.findViewById(R.id.tv_lang)).getText().toString());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("zh", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        again.findViewById(R.id.tab_setting).performClick();
        waitUntil(() -> again.findViewById(R.id.btnlogout) != null);
        assertEquals("设置", ((TextView) again.findViewById(R.id.tab_setting)).getText().toString());
        assertEquals("退出登录", ((TextView) again.findViewById(R.id.btnlogout)).getText().toString());
    }

    @Test
    public void receiveSwitchTurnsPushOffAndOn() throws Exception {
        ToggleButton receive = main.findViewById(R.id.tBtn_receive);
        assertTrue(receive.isChecked());
        assertFalse(JPushInterface.pushStopped);
        receive.performClick();
        assertTrue(JPushInterface.pushStopped);
        assertNull(JPushInterface.alias);
        // parent is the server's own object and saveMsgSign writes into it, so it shows the saved
        // value once Api.GetMsgSign() has changed.
        JSONObject parent = server.data().getJSONArray("parents").getJSONObject(0);
        waitUntil(() -> Api.GetMsgSign() == 0);
        assertEquals(0, parent.getInt("msgSign"));
        receive.performClick();
        assertFalse(JPushInterface.pushStopped);
        // Switching back resumes push and sets the alias again, here "parent1".
        assertEquals("parent1", JPushInterface.alias);
        waitUntil(() -> Api.GetMsgSign() == 1);
        assertEquals(1, parent.getInt("msgSign"));
    }

    @Test
    public void updateFoundUpToDateFailedAndInstall() throws Exception {
        // Granting storage and install permissions up front keeps the update flow from stopping at
        // a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        View update = main.findViewById(R.id.ly_update);
        update.performClick();
        waitUntil(() -> dialogText() != null && dialogText().startsWith("Version"));
        // The offer comes because the server's verCode is above the vc the app sends.
        assertEquals("Version 1.1 is available.\nFaster maps.\nUpdate now?", dialogText());
        // the download is refused: it is not a package signed like this one
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "The download failed.".equals(dialogText()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Setting verCode to 1 makes the server answer success false, since it refuses when
        // verCode <= vc. The app then reports 1.0 as the latest.
        server.data().getJSONObject("update").put("verCode", 1);
        update.performClick();
        waitUntil(() -> "You have the latest version (1.0).".equals(dialogText()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The refused connection gives the network message. start() in finally opens a new server,
        // which reloads data.json and holds no tokens, so the edits made above are gone.
        BackendServer.stop();
        try {
            update.performClick();
            waitUntil(() -> "Could not check for updates. Please check your network connection.".equals(dialogText()));
        } finally {
            BackendServer.start();
        }

        // An empty file is enough here, as only the VIEW intent that install starts is checked.
        // Its URI goes through the fileprovider authority to files/.
        File apk = main.getFileStreamPath("com.bratador.wccptms.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        new Updater(main, null, false, "en").install(apk);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.bratador.wccptms.fileprovider/files/com.bratador.wccptms.apk", install.getData().toString());
    }
}
