package com.ValneNix;

import android.content.Context;

import androidx.multidex.MultiDex;

import io.flutter.app.FlutterApplication;

public class HighLevelApplication extends FlutterApplication {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext so the base context is set first.
        MultiDex.install(this);
    }

}
