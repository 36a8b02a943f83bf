/*
 * Stand-in for the analytics library's Tracker, which no registry here serves: it writes each hit
 * to android.util.Log and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mName;

    public Tracker(String name) {
        mName = name;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", mName + " " + hit);
    }
}
