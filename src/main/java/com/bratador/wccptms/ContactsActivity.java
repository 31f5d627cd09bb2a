/*
 * Shows the contacts layout and wires only the back button, which finishes the activity and
 * returns to whatever screen started it; the links come from the layout itself.
 */
package com.bratador.wccptms;

import android.os.Bundle;
import android.view.View;

/**
 * The school's contact information; its phone and email are links.
 */
public class ContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
