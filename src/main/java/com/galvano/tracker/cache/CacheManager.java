package com.galvano.tracker.cache;

import android.content.Context;

/**
 * Holds the application context the tracker's cache belongs to. JoypleTrackerLib.initialize sets
 * it up last, once the main activity is known.
 */
public class CacheManager {
    private Context context = null;

    private static final class CacheManagerHolder {
        private static final CacheManager instance = new CacheManager();
    }

    public static CacheManager getInstance() {
        return CacheManagerHolder.instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
