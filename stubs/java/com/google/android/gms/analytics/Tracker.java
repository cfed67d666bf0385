// Stand-in for Google Analytics' Tracker: keeps and logs every hit it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> hit) {
        Log.v("Tracker", "hit " + hit);
        hits.add(hit);
    }
}
