/*
 * An immutable pair: whether eating finished successfully, and its message.
 */
package com.rentaren.corecompanion.entity;

public record EatingCompletion(boolean success, String message) {
}
