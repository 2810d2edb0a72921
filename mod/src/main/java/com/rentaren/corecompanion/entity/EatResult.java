/*
 * Holds the outcome of an eat attempt, a success flag with a message, built through two
 * package-private factories.
 */
package com.rentaren.corecompanion.entity;

public record EatResult(boolean success, String message) {
    static EatResult success(String message) {
        return new EatResult(true, message);
    }

    static EatResult failure(String message) {
        return new EatResult(false, message);
    }
}
