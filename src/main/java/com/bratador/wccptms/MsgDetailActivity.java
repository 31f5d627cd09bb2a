/*
 * Reads one message from the JSON in the "data" extra and fills the sender, time and content
 * views. Two senderType codes replace the sender name with fixed strings, and the back button
 * closes the screen.
 */
package com.bratador.wccptms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratador.libs.Utils;

import org.json.JSONObject;

/**
 * One message, passed as JSON in the "data" extra.
 */
public class MsgDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgdetail);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Starting from an empty object means a missing or unparsable extra still fills the views:
        // optString gives empty text and optLong gives 0.
        JSONObject message = new JSONObject();
        try {
            message = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
        }
        String sender = message.optString("sender");
        // Only the codes 1002 and 1003 change the sender text; any other type shows the sender
        // field as sent.
        if ("1002".equals(message.optString("senderType"))) {
            sender = getString(R.string.str_msgsender_1002);
        } else if ("1003".equals(message.optString("senderType"))) {
            sender = getString(R.string.str_msgsender_1003);
        }
        ((TextView) findViewById(R.id.tv_sender)).setText(sender);
        // "time" is in seconds.
        ((TextView) findViewById(R.id.tv_time)).setText(Utils.Date2String("yyyy-MM-dd HH:mm", message.optLong("time") * 1000L));
        ((TextView) findViewById(R.id.tv_content)).setText(message.optString("content"));
    }
}
