/*
 * Signs a parent in. onLoginClick checks that both fields are filled, shows a blocking progress
 * dialog and calls Api.Login. On success it saves the reply with Config.Save, sets the push alias
 * from Api.GetAid and moves on through startMain. When Api.IsLogined already holds at creation,
 * the layout is never set and the activity hands over at once.
 */
package com.bratador.wccptms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * Sign-in; a user who is signed in already goes straight on to the main screen.
 */
public class LoginActivity extends BaseActivity {
    private ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means this screen never draws; startMain has already
        // called finish.
        if (Api.IsLogined()) {
            startMain();
            return;
        }
        setContentView(R.layout.activity_login);
        ((EditText) findViewById(R.id.input_pass)).setTypeface(Typeface.DEFAULT);
    }

    private void startMain() {
        // The extras (such as "push" from a notification) go on to the main screen.
        startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
        // Finishing takes sign-in off the back stack, so back from the main screen does not come
        // back here.
        finish();
    }

    public void onLoginClick(View v) {
        String account = ((EditText) findViewById(R.id.input_account)).getEditableText().toString();
        String password = ((EditText) findViewById(R.id.input_pass)).getEditableText().toString();
        // The account is checked before the password, so with both fields empty only the account
        // message shows and no request is sent.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, getString(R.string.txt_error_account), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.txt_error_pwd), Toast.LENGTH_SHORT).show();
            return;
        }

        // Indeterminate and not cancelable: the user cannot leave the dialog until the reply
        // arrives and onResult dismisses it, on success and on failure alike.
        prgDialog = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);
        Api.Login(account, password, new Api.IListener() {
            @Override
            public void onResult(boolean done, String info, Object data) {
                prgDialog.dismiss();
                if (done) {
                    // The reply is saved first, then the alias is set and the main screen opened;
                    // on failure the server's info text is shown and the user stays here to try
                    // again.
                    Config.Save(LoginActivity.this, (JSONObject) data);
                    JPushInterface.setAlias(getApplicationContext(), 1, Api.GetAid());
                    startMain();
                } else {
                    Toast.makeText(LoginActivity.this, info, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void onSignupClick(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onForgetClick(View v) {
        startActivity(new Intent(this, ResetpasswordActivity.class));
    }
}
