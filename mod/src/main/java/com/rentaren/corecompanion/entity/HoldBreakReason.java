package com.rentaren.corecompanion.entity;

/**
 * Why a hand-hold ended. The ordinal is synced, so the order must not change.
 */
public enum HoldBreakReason {
    USER,
    AI_OVERRIDE,
    INVALID_OWNER,
    DEATH,
    PORTAL,
    VEHICLE,
    WATER,
    CHUNK_UNSAFE,
    /**
     * New reasons go after TOO_FAR; inserting earlier shifts every synced id.
     */
    TOO_FAR;

    public static HoldBreakReason byId(int id) {
        HoldBreakReason[] values = values();
        // Out-of-range ids fall back to USER, the default synced value.
        return id < 0 || id >= values.length ? USER : values[id];
    }
}
