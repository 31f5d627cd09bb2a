/*
 * Password-reset screen with the same flow as the registration screen, but all feedback is shown
 * as toasts. onGetPinClick checks that a mobile number is entered and calls Api.GetPin with true
 * as its third argument. onRegisterClick checks that mobile, password, confirmation and PIN are
 * present and that the passwords match, then calls Api.ResetPassword. Each request shows a
 * non-cancelable progress dialog that the Api callback dismisses before reporting success or the
 * error. On a successful reset the screen finishes.
 */
package com.bratador.wccptms;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bratador.wccptms.util.Api;

public class ResetpasswordActivity extends BaseActivity {
    /**
     * Holds the progress dialog of the latest request. Each callback dismisses whatever dialog
     * this field holds when it runs.
     */
    private ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);

        final Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((EditText) findViewById(R.id.input_pass)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.input_againpass)).setTypeface(Typeface.DEFAULT);
    }

    public void onGetPinClick(View v) {
        // The roll number is passed on without any check; only an empty mobile number stops the
        // request.
        String rid = ((EditText) findViewById(R.id.input_rollno)).getEditableText().toString();
        String mobile = ((EditText) findViewById(R.id.input_mobile)).getEditableText().toString();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, getString(R.string.txt_error_phone), Toast.LENGTH_SHORT).show();
            return;
        }

        // Not cancelable, so the user waits until the Api callback dismisses it.
        prgDialog = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);

        // The third argument is true here, while RegisterActivity passes false.
        Api.GetPin(rid, mobile, true, new Api.IListener() {
            @Override
            public void onResult(boolean done, String info, Object data) {
                prgDialog.dismiss();
                if (done) {
                    Toast.makeText(ResetpasswordActivity.this, getString(R.string.str_succ_getpin), Toast.LENGTH_SHORT).show();
                } else {
                    // The failure toast joins the request-error string and the Api info text with
                    // nothing between them.
                    Toast.makeText(ResetpasswordActivity.this, getString(R.string.txt_error_request) + info, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Despite the name, this submits a password reset through Api.ResetPassword, not a
     * registration.
     */
    public void onRegisterClick(View v) {
        String mobile = ((EditText) findViewById(R.id.input_mobile)).getEditableText().toString();
        String password = ((EditText) findViewById(R.id.input_pass)).getEditableText().toString();
        String againpassword = ((EditText) findViewById(R.id.input_againpass)).getEditableText().toString();
        String pin = ((EditText) findViewById(R.id.input_pin)).getEditableText().toString();
        // The fields are checked in this order, and the first empty one shows its toast and stops.
        // Example: with only the PIN missing, the PIN error is shown.
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, getString(R.string.txt_error_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.txt_error_pwd), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(againpassword)) {
            Toast.makeText(this, getString(R.string.txt_error_agpwd), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pin)) {
            Toast.makeText(this, getString(R.string.txt_error_pin), Toast.LENGTH_SHORT).show();
            return;
        }
        // A mismatch clears only the confirmation field; the first password stays in place.
        if (!password.equals(againpassword)) {
            Toast.makeText(this, getString(R.string.txt_error_agpwdp), Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.input_againpass)).setText("");
            return;
        }

        prgDialog = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);
        // The arguments are mobile, password, pin. Api.Register instead takes its first argument,
        // then password, pin and mobile last.
        Api.ResetPassword(mobile, password, pin, new Api.IListener() {
            @Override
            public void onResult(boolean done, String info, Object data) {
                prgDialog.dismiss();
                if (done) {
                    // The screen closes only on success; after a failure it stays open with the
                    // fields filled in.
                    Toast.makeText(ResetpasswordActivity.this, getString(R.string.str_resetpwd_sucess), Toast.LENGTH_SHORT).show();
                    finish();
                } else
                    Toast.makeText(ResetpasswordActivity.this, getString(R.string.txt_error_request) + info, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
