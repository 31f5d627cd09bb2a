/*
 * Base activity for all subclasses: attaches the context returned by LocalManageUtil.setLocal in
 * place of the one the system passes in.
 */
package com.bratador.wccptms;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.bratador.wccptms.util.LocalManageUtil;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }
}
