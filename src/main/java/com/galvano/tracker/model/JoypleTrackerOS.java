package com.galvano.tracker.model;

/**
 * The os_id of logs. AOS is Android.
 */
public enum JoypleTrackerOS {
    AOS(1);

    private final int os;

    JoypleTrackerOS(int os) {
        this.os = os;
    }

    public int getOS() {
        return os;
    }
}
