/*
 * Robolectric tests of the account screens against BackendServer, which setUp starts and resets
 * before each test. Each test drives a screen by typing into fields and clicking, waits with
 * waitUntil for the asynchronous reply, then checks toasts, alert dialogs, started activities and
 * the server's stored data. Stored passwords are compared with Utils.MD5Hash of the typed text
 * after register, reset and change. The last test stops the server and restarts it in a finally
 * block so later tests still reach it.
 */
package com.bratador.wccptms;

import static com.bratador.wccptms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.bratador.libs.Utils;
import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * This number has no parent on the server: registration creates it, and the reset test uses it
     * to get the unknown-number reply.
     */
    private static final String PHONE = "13900000002";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The message of the latest alert dialog, or null when none has been shown; the register
     * screen reports its checks through dialogs, not toasts.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Looks the stored password up in the server's parents array by account; null when no parent
     * has that account.
     */
    private String password(String account) throws Exception {
        org.json.JSONArray parents = server.data().getJSONArray("parents");
        for (int i = 0; i < parents.length(); i++) {
            if (account.equals(parents.getJSONObject(i).getString("account"))) return parents.getJSONObject(i).getString("password");
        }
        return null;
    }

    @Test
    public void registerGetsPinAndCreatesAccount() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.input_mobile, PHONE);
        TextView getPin = register.findViewById(R.id.btn_getpin);
        getPin.performClick();
        // The button is disabled and shows a text beginning with 60 at once, before the PIN reply
        // arrives as an alert.
        assertFalse(getPin.isEnabled());
        assertTrue(getPin.getText().toString().startsWith("60"));
        waitUntil(() -> "The PIN has been sent by SMS".equals(alert()));

        type(register, R.id.input_pass, "secret1");
        type(register, R.id.input_againpass, "secret1");
        // pinFor reads the PIN the server issued for this number, so the test can complete
        // registration without receiving an SMS.
        type(register, R.id.input_pin, server.pinFor(PHONE));
        register.findViewById(R.id.btn_submit).performClick();
        // Success is seen as the screen finishing; the toast and the hashed password are then
        // checked.
        waitUntil(register::isFinishing);
        assertEquals("Registered", ShadowToast.getTextOfLatestToast());
        assertEquals(Utils.MD5Hash("secret1", null), password(PHONE));
    }

    @Test
    public void registerRefusesEachMissingFieldAndMismatch() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.onGetPinClick(null);
        assertEquals("Please enter your mobile number", alert());
        type(register, R.id.input_mobile, PHONE);
        register.onRegisterClick(null);
        assertEquals("Please enter a password", alert());
        type(register, R.id.input_pass, "a");
        register.onRegisterClick(null);
        assertEquals("Please enter the password again", alert());
        type(register, R.id.input_againpass, "b");
        register.onRegisterClick(null);
        assertEquals("Please enter the PIN", alert());
        type(register, R.id.input_pin, "123456");
        register.onRegisterClick(null);
        assertEquals("The two passwords do not match", alert());
        // A mismatch clears the repeat field and sends nothing.
        assertEquals("", ((EditText) register.findViewById(R.id.input_againpass)).getText().toString());
        // No PIN exists for the number because the PIN request was refused while the number field
        // was empty.
        assertEquals(null, server.pinFor(PHONE));
    }

    @Test
    public void resetPasswordWithPinThenSignIn() throws Exception {
        ResetpasswordActivity reset = Robolectric.buildActivity(ResetpasswordActivity.class).setup().get();
        type(reset, R.id.input_mobile, PHONE);
        reset.onGetPinClick(null);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's reason for an unknown number arrives in a toast after the "Request failed:
        // " prefix.
        assertEquals("Request failed: No account has this phone number", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.input_mobile, ACCOUNT);
        reset.onGetPinClick(null);
        // A successful PIN request shows nothing the test checks, so the wait is on the server
        // having issued a PIN.
        waitUntil(() -> server.pinFor(ACCOUNT) != null);
        type(reset, R.id.input_pass, "newpass");
        type(reset, R.id.input_againpass, "newpass");
        type(reset, R.id.input_pin, server.pinFor(ACCOUNT));
        reset.onRegisterClick(null);
        waitUntil(reset::isFinishing);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals(Utils.MD5Hash("newpass", null), password(ACCOUNT));
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The empty-field checks run before any request, so their toasts are checked without
        // waiting.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter your account", ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_account, ACCOUNT);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_pass, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in shows the server's message and leaves the user on this screen and
        // signed out.
        assertFalse(Api.IsLogined());
        assertFalse(login.isFinishing());
        login.findViewById(R.id.tv_signup).performClick();
        assertEquals(RegisterActivity.class.getName(), started(login));
        login.findViewById(R.id.tv_forget).performClick();
        assertEquals(ResetpasswordActivity.class.getName(), started(login));

        // Once signed in, a new LoginActivity finishes inside onCreate and starts MainActivity
        // without showing its form.
        signIn();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), started(again));
    }

    @Test
    public void changePasswordChecksThenChanges() throws Exception {
        signIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The local checks run in order, old, new, confirm, then match, each stopping at the first
        // failure before any request.
        change.onSubmitClicked(null);
        assertEquals("Please enter the old password", ShadowToast.getTextOfLatestToast());
        type(change, R.id.input_oldpwd, "wrong");
        change.onSubmitClicked(null);
        assertEquals("Please enter the new password", ShadowToast.getTextOfLatestToast());
        type(change, R.id.input_newpwd, "next1");
        change.onSubmitClicked(null);
        assertEquals("Please confirm the new password", ShadowToast.getTextOfLatestToast());
        type(change, R.id.input_confirmpwd, "next2");
        change.onSubmitClicked(null);
        assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
        type(change, R.id.input_confirmpwd, "next1");
        change.onSubmitClicked(null);
        // A wrong old password passes every local check and is refused only by the server's reply.
        waitUntil(() -> "Wrong password or PIN".equals(ShadowToast.getTextOfLatestToast()));

        type(change, R.id.input_oldpwd, PASSWORD);
        change.onSubmitClicked(null);
        // With the right old password the screen finishes and the server holds the hash of the new
        // one.
        waitUntil(change::isFinishing);
        assertEquals(Utils.MD5Hash("next1", null), password(ACCOUNT));
    }

    @Test
    public void feedbackNeedsCommentAndPhone() throws Exception {
        signIn();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.onSubmitClicked(null);
        assertEquals("Please enter your comment", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.et_comment, "The bus was early.");
        // Six digits are one short of the seven the screen requires, so 5550123 is the shortest
        // number it accepts.
        type(feedback, R.id.et_mobile, "555012");
        feedback.onSubmitClicked(null);
        assertEquals("Please enter a phone number of at least 7 digits", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.et_mobile, "5550123");
        feedback.onSubmitClicked(null);
        waitUntil(feedback::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        JSONObject stored = server.data().getJSONArray("feedback").getJSONObject(0);
        assertEquals("5550123", stored.getString("contact"));
        assertEquals("The bus was early.", stored.getString("content"));
    }

    @Test
    public void contactsLinkPhoneAndEmail() {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        TextView text = contacts.findViewById(R.id.tv_contacts);
        // Collects the URLSpan links in the contacts text: exactly two, one tel: and one mailto:,
        // in either order.
        URLSpan[] links = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertTrue(links[0].getURL().startsWith("tel:") || links[1].getURL().startsWith("tel:"));
        assertTrue(links[0].getURL().startsWith("mailto:") || links[1].getURL().startsWith("mailto:"));
    }

    @Test
    public void apiRepliesSuccessFailureExpiryAndNoConnection() throws Exception {
        // Slots for success, message and data from the last callback; result[0] set back to null
        // means no reply has come yet.
        final Object[] result = new Object[3];
        Api.IListener keep = (success, msg, data) -> {
            result[0] = success;
            result[1] = msg;
            result[2] = data;
        };
        signIn();
        Api.GetStudents(keep);
        waitUntil(() -> result[0] != null);
        assertEquals(true, result[0]);
        // The server's data holds two students for this parent.
        assertEquals(2, ((org.json.JSONArray) result[2]).length());

        result[0] = null;
        Api.Login(ACCOUNT, "wrong", keep);
        waitUntil(() -> result[0] != null);
        assertEquals(false, result[0]);
        assertEquals("Wrong account or password", result[1]);

        // session expiry: the server no longer knows the token
        server.reset();
        Api.GetStudents((success, msg, data) -> fail("an expired session must not reach the caller"));
        waitUntil(() -> !Api.IsLogined());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(Config.Load(Config.APP_CONTEXT));

        // With the server down, Login reports the connection failure through the listener; finally
        // restarts the server even if an assertion fails.
        BackendServer.stop();
        try {
            result[0] = null;
            Api.Login(ACCOUNT, PASSWORD, keep);
            waitUntil(() -> result[0] != null);
            assertEquals(false, result[0]);
            assertEquals("Could not reach the server", result[1]);
        } finally {
            BackendServer.start();
        }
    }
}
