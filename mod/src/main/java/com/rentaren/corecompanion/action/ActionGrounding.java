package com.rentaren.corecompanion.action;

import java.util.List;

/**
 * A tiny, shared convention for telling the model what actually happened when it acted: did the command
 * land, or did it fail? Feeding a one-line factual outcome back into the prompt lets the model narrate
 * from reality and stop repeating an action it has already seen fail.
 */
public final class ActionGrounding {
    public enum Status { DONE, FAILED, PARTIAL }

    private static final String HEADER =
        "Recent action results (learn from these — do not repeat the ones marked FAILED):";

    private ActionGrounding() {
    }

    public record Entry(Status status, String detail) {
    }

    /**
     * Renders a list of outcomes as a block for the prompt, or an empty string when there are none (or all
     * are blank). Does not truncate.
     */
    public static String describe(List<Entry> outcomes) {
        if (outcomes == null || outcomes.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Entry outcome : outcomes) {
            if (outcome == null || outcome.detail() == null) {
                continue;
            }
            String detail = outcome.detail().trim();
            if (detail.isEmpty()) {
                continue;
            }
            if (builder.isEmpty()) {
                builder.append(HEADER);
            }
            // Each entry becomes a line like "\n  - FAILED: door locked". The block has no
            // trailing newline.
            builder.append("\n  - ").append(label(outcome.status())).append(": ").append(detail);
        }

        return builder.toString();
    }

    private static String label(Status status) {
        // The switch is exhaustive over Status, so a new constant will not compile until it gets a
        // label here. A null status throws.
        return switch (status) {
            case DONE -> "DONE";
            case FAILED -> "FAILED";
            case PARTIAL -> "PARTIAL";
        };
    }
}
