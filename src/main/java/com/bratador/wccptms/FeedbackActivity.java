/*
 * Sends a feedback comment with a mobile number through Api.Feedback. onSubmitClicked requires a
 * non-empty comment and a mobile of at least 7 characters, focusing the failing field, then shows
 * a progress dialog until the callback. Success shows a thank-you toast and closes; failure shows
 * the server's message or a generic server error.
 */
package com.bratador.wccptms;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.bratador.wccptms.util.Api;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);
        // Keeps the display on while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public void onSubmitClicked(View view) {
        String comment = ((EditText) findViewById(R.id.et_comment)).getEditableText().toString();
        String mobile = ((EditText) findViewById(R.id.et_mobile)).getEditableText().toString();

        if (comment == null || comment.length() < 1) {
            Toast.makeText(this, getString(R.string.feedback_comment),
                    Toast.LENGTH_LONG).show();
            findViewById(R.id.et_comment).requestFocus();
            return;
        }
        else if (mobile == null || mobile.length() < 7) {
            Toast.makeText(this, getString(R.string.str_error_nophone),
                    Toast.LENGTH_LONG).show();
            findViewById(R.id.et_mobile).requestFocus();
            return;
        }

        final ProgressDialog prgDlg = ProgressDialog.show(this, null,
                getString(R.string.server_submiting));
        // The mobile comes before the comment in the argument order.
        Api.Feedback(mobile, comment, new Api.IListener() {
            @Override
            public void onResult(boolean success, String err, Object body) {
                prgDlg.dismiss();
                if (success) {
                    Toast.makeText(FeedbackActivity.this,
                            R.string.feedback_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A failure without a message falls back to the generic server error text.
                    if (err == null)
                        err = getString(R.string.server_error);
                    Toast.makeText(FeedbackActivity.this, err, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }
}
