package com.ValneNix;

import android.content.Context;

import m.a.c.a;

public class HighLevelApplication extends a {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext so the base context is set first.
        g.r.a.l(this);
    }

}
