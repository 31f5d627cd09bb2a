/*
 * Pops up a menu of three rows, each opening another screen (bus-change page, health form, student
 * info) and closing this popup. The bus-change and health-form rows show only when their Config
 * flags are on; the student-info row's visibility is left to the layout. Any touch the rows don't
 * consume closes the popup.
 */
package com.bratador.wccptms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bratador.wccptms.util.Config;
import com.bratador.wccptms.util.LocalManageUtil;

@SuppressLint("ClickableViewAccessibility")
public class WpopActivity extends Activity implements View.OnClickListener {

    private LinearLayout busChangeLayout, healthFormLayout, studentInfoLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wpop);
        initView();
    }

    private void initView() {
        busChangeLayout = findViewById(R.id.llayout01);
        healthFormLayout = findViewById(R.id.llayout02);
        studentInfoLayout = findViewById(R.id.llayout03);
        busChangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 Intent intent = new Intent(WpopActivity.this, RideTempActivity.class);
                 // Finishing before starting means Back from the opened screen skips this popup.
                 WpopActivity.this.finish();
                 WpopActivity.this.startActivity(intent);
            }
        });
        healthFormLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WpopActivity.this, HealthformActivity.class);
                WpopActivity.this.finish();
                WpopActivity.this.startActivity(intent);
            }
        });
        studentInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No student extra is passed, so StudentInfoActivity uses its fallback title and
                // requests student id 0.
                Intent intent = new Intent(WpopActivity.this, StudentInfoActivity.class);
                WpopActivity.this.finish();
                WpopActivity.this.startActivity(intent);
            }
        });

        // The bus-change row follows Config.isNobusEnable(), the health-form row
        // Config.isHealthFormEnable().
        if(Config.isNobusEnable()) busChangeLayout.setVisibility(View.VISIBLE);
        else  busChangeLayout.setVisibility(View.GONE);

        if(Config.isHealthFormEnable()) healthFormLayout.setVisibility(View.VISIBLE);
        else healthFormLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Rows consume their own taps, so this runs for touches elsewhere; returning true consumes
        // the event.
        finish();
        return true;
    }

    /**
     * This class extends Activity directly, so it applies LocalManageUtil's locale to its own base
     * context to make its resources use that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }
}
