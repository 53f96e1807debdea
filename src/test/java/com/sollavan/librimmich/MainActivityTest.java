package com.sollavan.librimmich;

import static com.sollavan.librimmich.Launch.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> start(Intent in) { return Robolectric.buildActivity(MainActivity.class, in).setup(); }

    static SharedPreferences prefs(MainActivity a) { return a.getSharedPreferences("librimmich", 0); }

    @Test
    public void launch() {
        MainActivity a = start(new Intent().putExtra("route", "/photos").putExtra("server", "http://h:2283").putExtra("key", "k1")).get();
        assertEquals("https://librimmich.app/index.html#/photos", shadowOf(web(a)).getLastLoadedUrl());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("http://h:2283", prefs(a).getString("serverUrl", null));
        assertEquals("k1", prefs(a).getString("apiKey", null));
        assertNotNull(a.getPackageManager().getLeanbackLaunchIntentForPackage(a.getPackageName()));
        assertNotNull(a.getPackageManager().getLaunchIntentForPackage(a.getPackageName()));
    }
}
