package com.galvano.tracker.model;

/**
 * The access_type_id of ACCESS logs. Every play-time log is a HEARTBEAT.
 */
public enum JoypleTrackerAccessType {
    HEARTBEAT(1);

    private final int accessTypeID;

    JoypleTrackerAccessType(int accessTypeID) {
        this.accessTypeID = accessTypeID;
    }

    public int getAccessTypeID() {
        return accessTypeID;
    }
}
