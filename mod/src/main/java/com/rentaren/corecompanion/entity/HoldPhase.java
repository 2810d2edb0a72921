package com.rentaren.corecompanion.entity;

/**
 * Stage of a hand-hold. The ordinal is synced and matches HandholdStatePayload's PHASE_* ids, so
 * the order must not change.
 */
public enum HoldPhase {
    NONE,
    ATTACHING,
    HOLDING,
    RECOVERING,
    /**
     * New phases go after BREAKING and need a matching PHASE_* id in HandholdStatePayload.
     */
    BREAKING;

    public static HoldPhase byId(int id) {
        HoldPhase[] values = values();
        // Out-of-range ids fall back to NONE instead of throwing.
        return id < 0 || id >= values.length ? NONE : values[id];
    }
}
