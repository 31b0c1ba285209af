/*
 * Stand-in for Google Play services (analytics), which is not served in a usable form. Sends
 * nothing: keeps every hit in memory, with the screen name set at the time under "&cd", for tests
 * to read through getHits().
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        if (screenName != null) hit.put("&cd", screenName);
        hit.putAll(params);
        hits.add(hit);
    }

    /** The hits sent so far, oldest first (a copy). */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
