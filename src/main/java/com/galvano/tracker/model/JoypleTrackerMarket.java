package com.galvano.tracker.model;

/**
 * The market_id of logs, by the game's shop code: 1 for Google Play, 5 for ONE store.
 */
public enum JoypleTrackerMarket {
    GOOGLE(1),
    ONESTORE(5);

    private final int marketID;

    JoypleTrackerMarket(int marketID) {
        this.marketID = marketID;
    }

    public int getMarketID() {
        return marketID;
    }

    /** The market with that shop code, or null. */
    public static JoypleTrackerMarket valueOf(int marketID) {
        for (JoypleTrackerMarket market : values()) {
            if (market.marketID == marketID) {
                return market;
            }
        }
        return null;
    }
}
