package com.galvano.tracker.model;

/**
 * The auth_method_id of logs, by the platform's login type number (see platform.AuthType).
 */
public enum JoypleTrackerAuthType {
    GUEST(1);

    private final int authTypeID;

    JoypleTrackerAuthType(int authTypeID) {
        this.authTypeID = authTypeID;
    }

    public int getAuthTypeID() {
        return authTypeID;
    }

    /** The auth type with that login type number, or null. */
    public static JoypleTrackerAuthType valueOf(int authTypeID) {
        for (JoypleTrackerAuthType type : values()) {
            if (type.authTypeID == authTypeID) {
                return type;
            }
        }
        return null;
    }
}
