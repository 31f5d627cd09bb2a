/*
 * Initializes Config once per process, before any activity's onCreate can use it.
 */
package com.bratador.wccptms;

import android.app.Application;

import com.bratador.wccptms.util.Config;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Config.Init(this);
    }
}
