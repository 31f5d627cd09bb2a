/*
 * Checks the whole sign-in path: typing account and password, the asynchronous login reply, the
 * push alias, the hand-over to MainActivity and the monitor tab listing the server's children.
 * tearDown closes each main screen opened through main, so its tabs stop sending requests into the
 * next test.
 */
package com.bratador.wccptms;

import static com.bratador.wccptms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratador.wccptms.util.Api;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.android.api.JPushInterface;
import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    @After
    public void tearDown() {
        closeMains();
    }

    @Test
    public void signInOpensMonitorWithChildren() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_account)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.input_pass)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> login.isFinishing());

        assertTrue(Api.IsLogined());
        // The alias comes from Api.GetAid after the reply is saved; for this account the server's
        // data gives parent1.
        assertEquals("parent1", JPushInterface.alias);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // main keeps the controller so tearDown can close this screen.
        MainActivity main = main(next);
        LinearLayout rows = main.findViewById(R.id.l_content);
        // Rows appear only after the students request returns, hence the wait for exactly two.
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Amy Lin", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("3 Park Road", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_address)).getText().toString());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.tv_swipets).getVisibility());
    }
}
