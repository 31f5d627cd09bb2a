/*
 * Changes the password of the account returned by Api.GetUserAccount. onSubmitClicked checks the
 * old, new and confirmation fields in that order and stops at the first empty one or at a mismatch
 * between new and confirmation, showing a toast and focusing that field. It then shows a progress
 * dialog and calls Api.ChangePassword. On success the screen closes; on failure the server's
 * message, or a generic server error, is shown.
 */
package com.bratador.wccptms;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bratador.wccptms.util.Api;

public class ChangePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_changepassword);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((EditText) findViewById(R.id.input_oldpwd)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.input_newpwd)).setTypeface(Typeface.DEFAULT);
        ((EditText) findViewById(R.id.input_confirmpwd)).setTypeface(Typeface.DEFAULT);
    }

    public void onSubmitClicked(View view) {
        String oldpwd = ((EditText) findViewById(R.id.input_oldpwd)).getEditableText().toString();
        String newpwd = ((EditText) findViewById(R.id.input_newpwd)).getEditableText().toString();
        String cfmpwd = ((EditText) findViewById(R.id.input_confirmpwd)).getEditableText().toString();
        // Only emptiness and new-equals-confirmation are checked here; the old password is checked
        // only by the server.
        if (TextUtils.isEmpty(oldpwd)) {
            Toast.makeText(this, getString(R.string.resetpwd_error_oldpass), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_oldpwd).requestFocus();
            return;
        } else if (TextUtils.isEmpty(newpwd)) {
            Toast.makeText(this, getString(R.string.resetpwd_error_newpass), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_newpwd).requestFocus();
            return;
        } else if (TextUtils.isEmpty(cfmpwd)) {
            Toast.makeText(this, getString(R.string.resetpwd_error_repass), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_confirmpwd).requestFocus();
            return;
        } else if (!newpwd.equals(cfmpwd)) {
            Toast.makeText(this, getString(R.string.str_error_comfirmerror), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_confirmpwd).requestFocus();
            return;
        }

        final ProgressDialog prgDlg = ProgressDialog.show(this, null,
                getString(R.string.server_submiting));

        // The new password comes before the old one in the argument order.
        Api.ChangePassword(Api.GetUserAccount(), newpwd, oldpwd, new Api.IListener() {

            @Override
            public void onResult(boolean success, String err, Object body) {
                prgDlg.dismiss();
                if (success) {
                    Toast.makeText(ChangePasswordActivity.this,
                            R.string.str_resetpwd_sucess, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                } else {
                    // A failure without a message falls back to the generic server error text.
                    if (err == null)
                        err = getString(R.string.server_error);
                    Toast.makeText(ChangePasswordActivity.this, err, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });
    }
}
