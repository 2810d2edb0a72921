/*
 * Carries a goal request with its amount, a source string and wood and food options. The shorter
 * constructors default to planks and a generic food target.
 */
package com.rentaren.corecompanion.planner;

public record GoalRequest(
        GoalType type,
        int amount,
        String source,
        GoalRequest.WoodOutput woodOutput,
        GoalRequest.FoodTarget foodTarget
) {
    public GoalRequest(GoalType type, int amount, String source) {
        this(type, amount, source, WoodOutput.PLANKS, FoodTarget.GENERIC);
    }

    public GoalRequest(GoalType type, int amount, String source, WoodOutput woodOutput) {
        this(type, amount, source, woodOutput, FoodTarget.GENERIC);
    }

    public enum WoodOutput {
        PLANKS,
        LOGS
    }

    public enum FoodTarget {
        GENERIC,
        MELON
    }
}
