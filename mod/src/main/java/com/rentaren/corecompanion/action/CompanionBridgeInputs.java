/*
 * Pure boolean rules for bridging: a sneak counts as bridging only when not climbing and not in
 * water, and the sneak speed cut skips bridging sneaks and water.
 */
package com.rentaren.corecompanion.action;

final class CompanionBridgeInputs {

    private CompanionBridgeInputs() {
    }

    static boolean bridgingSneak(boolean sneak, boolean climbing, boolean inWater) {
        return sneak && !climbing && !inWater;
    }

    static boolean bridgeForce(boolean assistBridgeSneak, boolean bridgeSneakIntent, boolean bridgingSneak) {
        return assistBridgeSneak ? bridgeSneakIntent : bridgingSneak;
    }

    static boolean speedCutApplies(boolean sneak, boolean inWater, boolean bridgingSneak) {
        return sneak && !inWater && !bridgingSneak;
    }
}
