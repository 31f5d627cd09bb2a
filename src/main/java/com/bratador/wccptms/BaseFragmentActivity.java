/*
 * Same as BaseActivity: attaches the context returned by LocalManageUtil.setLocal instead of the
 * one the system passes in.
 */
package com.bratador.wccptms;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.bratador.wccptms.util.LocalManageUtil;

public class BaseFragmentActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }


}
