/*
 * Result of one Task tick: still running, finished, or failed.
 */
package com.rentaren.corecompanion.planner;

public enum TaskStatus {
    RUNNING,
    SUCCESS,
    FAILED
}
