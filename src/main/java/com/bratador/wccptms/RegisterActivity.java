/*
 * Registration screen. onGetPinClick asks for a PIN for the entered mobile number through
 * Api.GetPin. onRegisterClick checks that mobile, password, confirmation and PIN are filled in and
 * that the two passwords match, then calls Api.Register. Each request shows a modal progress
 * dialog held in prgDialog, and the Api callback dismisses it. The result is then reported through
 * showAlert, or on a successful registration by a toast followed by finish. Both click methods
 * take a View, matching the onClick handler signature.
 */
package com.bratador.wccptms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bratador.wccptms.util.Api;

public class RegisterActivity extends BaseActivity {
    /**
     * Shared by both requests and replaced at each show. A callback dismisses whichever dialog the
     * field holds when it runs.
     */
    private ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ((EditText) findViewById(R.id.input_pass)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.input_againpass)).setTypeface(Typeface.DEFAULT);

        final Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onGetPinClick(View v) {
        // The roll number is read but not checked, so an empty value is sent as is. Only the
        // mobile number is required here.
        String rid = ((EditText) findViewById(R.id.input_rollno)).getEditableText().toString();
        String mobile = ((EditText) findViewById(R.id.input_mobile)).getEditableText().toString();
        if (TextUtils.isEmpty(mobile)) {
            showAlert(getString(R.string.txt_error_phone));
            return;
        }

        // The dialog is indeterminate and not cancelable, so it stays until the Api callback
        // dismisses it.
        prgDialog = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);

        // The third argument is false here, while ResetpasswordActivity passes true for the same
        // call.
        Api.GetPin(rid, mobile, false, new Api.IListener() {
            @Override
            public void onResult(boolean done, String info, Object data) {
                prgDialog.dismiss();
                if (done) {
                    showAlert(getString(R.string.str_succ_getpin));
                } else {
                    // On failure, the info text from the Api result is shown unchanged.
                    showAlert(info);
                }
            }
        });
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it. The OK button's empty listener
     * simply closes the dialog.
     */
    public void showAlert(final String msg) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    public void onRegisterClick(View v) {
        String mobile = ((EditText) findViewById(R.id.input_mobile)).getEditableText().toString();
        String password = ((EditText) findViewById(R.id.input_pass)).getEditableText().toString();
        String againpassword = ((EditText) findViewById(R.id.input_againpass)).getEditableText().toString();
        String pin = ((EditText) findViewById(R.id.input_pin)).getEditableText().toString();
        // Checks run in this order, and the first empty field stops the method. Example: with
        // mobile and password both empty, only the phone error is shown.
        if (TextUtils.isEmpty(mobile)) {
            showAlert(getString(R.string.txt_error_phone));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showAlert(getString(R.string.txt_error_pwd));
            return;
        }
        if (TextUtils.isEmpty(againpassword)) {
            showAlert(getString(R.string.txt_error_agpwd));
            return;
        }
        if (TextUtils.isEmpty(pin)) {
            showAlert(getString(R.string.txt_error_pin));
            return;
        }
        // A mismatch clears only the confirmation field; the first password stays for the retry.
        if (!password.equals(againpassword)) {
            showAlert(getString(R.string.txt_error_agpwdp));
            ((EditText) findViewById(R.id.input_againpass)).setText("");
            return;
        }
        prgDialog = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);

        // The first argument is an empty string, and the roll-number field on this screen is not
        // read here.
        Api.Register("", password, pin, mobile, new Api.IListener() {
            @Override
            public void onResult(boolean done, String info, Object data) {
                prgDialog.dismiss();
                if (done) {
                    // On success, a toast confirms and finish returns to the previous screen; the
                    // alert dialog is used only for failures.
                    Toast.makeText(RegisterActivity.this, getString(R.string.str_succ_regis), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showAlert(info);
                }
            }
        });
    }
}
