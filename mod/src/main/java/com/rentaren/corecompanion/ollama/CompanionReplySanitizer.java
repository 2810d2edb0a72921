/*
 * Cleans raw language-model output into the text a companion shows or speaks. It cuts reasoning
 * sections, channel and role markers, log blocks, bracketed meta notes, leaked JSON and tool tags,
 * and label prefixes. cleanModelReply and cleanVisibleReply are the two full pipelines: they first
 * narrow the text to its last "final" section, then chain the strip helpers in a fixed order. Each
 * helper returns "" for null or blank input and replaces each match with a space so that
 * neighbouring words stay apart. The only shared state is the static precompiled patterns, and
 * each call makes its own Matchers.
 */
package com.rentaren.corecompanion.ollama;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CompanionReplySanitizer {
    /**
     * Matches a channel tag in either pipe form or plain angle-bracket form, then "final", then an
     * optional message tag. For "<|channel|>final<|message|>Hi" the extracted reply starts at
     * "Hi".
     */
    private static final Pattern HARMONY_FINAL_MARKER = Pattern.compile("(?i)(?:<\\|channel\\|>|<\\s*channel\\s*>)\\s*final\\s*(?:<\\|message\\|>|<\\s*message\\s*>)?");
    /**
     * A role word followed by ">" counts only at the start of the text, after a line break or
     * after a backslash, so a ">" in mid-sentence is not taken as a marker.
     */
    private static final Pattern BARE_CHANNEL_FINAL_MARKER = Pattern.compile("(?is)(?:^|[\\r\\n\\\\])\\s*(?:final|answer|assistant|message|channel)\\s*>\\s*");
    /**
     * Covers any pipe-delimited token that contains a channel, message, analysis or final word,
     * plus plain open or close tags for the role words; callers cut the text at the first hit.
     */
    private static final Pattern INTERNAL_MARKER = Pattern.compile("(?i)<\\|[^>]*(?:channel|message|analysis|final)[^>]*\\|>|<\\s*/?\\s*(?:channel|message|analysis|final|assistant|system|user)\\s*>");
    /**
     * A bracketed note needs a known label and then ":" or "-", and it ends at the first closing
     * bracket or parenthesis.
     */
    private static final Pattern INTERNAL_BRACKETED_NOTE = Pattern.compile("(?is)\\s*[\\[(]\\s*(?:internal\\s+(?:reflection|thoughts?|notes?)|private\\s+(?:reflection|thoughts?|notes?)|hidden\\s+(?:reflection|thoughts?|notes?|state)|analysis|reasoning|scratchpad|developer\\s+note|system\\s+note|assistant\\s+note)\\s*[:\\-][^\\]\\)]*[\\]\\)]");
    private static final Pattern INTERNAL_INLINE_LABEL = Pattern.compile("(?is)\\b(?:internal\\s+(?:reflection|thoughts?|notes?)|private\\s+(?:reflection|thoughts?|notes?)|hidden\\s+(?:reflection|thoughts?|notes?|state)|analysis|reasoning|scratchpad|developer\\s+note|system\\s+note|assistant\\s+note)\\s*[:\\-]");
    /**
     * Without the multiline flag, "^" anchors only at the very start of the whole text, so this
     * tests whether the reply opens with reasoning.
     */
    private static final Pattern MODEL_REASONING_START = Pattern.compile("(?is)^\\s*(?:thought|thinking|analysis|reasoning|scratchpad)\\s*[:>]");
    /**
     * With the multiline flag, each matching line is removed up to its line end; following lines
     * are kept.
     */
    private static final Pattern MODEL_REASONING_LINE = Pattern.compile("(?im)^\\s*(?:thought|thinking|analysis|reasoning|scratchpad)\\s*[:>].*$");
    private static final Pattern MODEL_BARE_CHANNEL_MARKER = Pattern.compile("(?im)(?:^|[\\\\\\r\\n])\\s*(?:channel|final|answer|assistant|message)\\s*>\\s*");
    /**
     * The "$" alternative also removes a status note whose bracket is never closed, up to the end
     * of the text.
     */
    private static final Pattern MODEL_STATUS_BRACKETED_NOTE = Pattern.compile("(?is)\\s*[\\[(]\\s*(?:completed?|done|finished|response\\s+completed|task\\s+complete|output\\s+complete|complete\\s+response|no\\s+action\\s+needed|no\\s+physical\\s+actions?)\\b[^\\]\\)]*(?:[\\]\\)]|$)");
    private static final Pattern MODEL_BRACKETED_TAG_NOTE = Pattern.compile("(?is)\\s*[\\[(]\\s*(?:tag\\s+for|animation\\s+tag|gesture\\s+tag|emote\\s+tag|pose\\s+tag|action\\s+tag|tail\\s+tag|ear\\s+tag)\\b[^\\]\\)]*(?:[\\]\\)]|$)");
    /**
     * The opening bracket is optional, so an unbracketed "the system notes that ..." is also
     * removed up to the next closing bracket or the end of the text.
     */
    private static final Pattern MODEL_META_EXPLANATION_NOTE = Pattern.compile("(?is)\\s*[\\[(]?\\s*(?:the\\s+)?(?:system|developer|prompt|instructions?|context)\\s+(?:notes?|says?|states?|indicates?|mentions?|explains?)\\s+that\\b[^\\]\\)]*(?:[\\]\\)]|$)");
    private static final Pattern MODEL_STATUS_LINE = Pattern.compile("(?im)^\\s*(?:completed?|done|finished)\\b\\s*[.:\\-]?\\s*$");
    /**
     * The lazy ".*?" with DOTALL spans line breaks and stops at the first end marker, so two log
     * blocks are removed one by one.
     */
    private static final Pattern MODEL_COMPANION_LOG_BLOCK = Pattern.compile("(?is)\\s*\\bCOMPANION_LOG\\s*:\\s*.*?\\bCOMPANION_LOG_END\\b\\s*");
    /**
     * Removes stray start or end log lines left when a block has no matching end marker.
     */
    private static final Pattern MODEL_COMPANION_LOG_LINE = Pattern.compile("(?im)^\\s*COMPANION_LOG(?:_END)?\\b\\s*:?.*$");
    private static final Pattern MODEL_JSON_CODE_FENCE = Pattern.compile("(?is)```\\s*(?:json)?\\s*\\{.*?\\}\\s*```");
    /**
     * The lookahead requires one of the listed keys inside a single brace pair with no nested
     * braces, so ordinary braces in speech are kept.
     */
    private static final Pattern MODEL_BARE_ACTION_JSON_BLOCK = Pattern.compile("(?is)(?:^|\\n)\\s*\"?\\s*(?:json\\s*)?\\{(?=[^{}]*(?:\"action\"|\"target\"|\"success\"|\"tool\"|\"command\"))[^{}]*\\}\\s*\"?\\s*");
    private static final Pattern MODEL_STANDALONE_JSON_LABEL = Pattern.compile("(?im)^\\s*\"?\\s*json\\s*\"?\\s*$");
    private static final Pattern MODEL_FAKE_TOOL_BLOCK = Pattern.compile("(?is)<\\s*(?:execute_command|tool_call|tool|function_call|call_tool|invoke_tool|run_command|command)\\b[^>]*>.*?<\\s*/\\s*(?:execute_command|tool_call|tool|function_call|call_tool|invoke_tool|run_command|command)\\s*>");
    private static final Pattern MODEL_FAKE_TOOL_TAG = Pattern.compile("(?is)<\\s*/?\\s*(?:execute_command|tool_call|tool|function_call|call_tool|invoke_tool|run_command|command)\\b[^>]*>");
    private static final Pattern MODEL_LEGACY_COMPANION_MARKER = Pattern.compile("(?i)\\s*\\bCOMPANION_LEAD_USED\\b\\s*");
    /**
     * The leading "(?:^|\s)" also consumes the whitespace before the label; the replacement space
     * restores it.
     */
    private static final Pattern MODEL_LEAKED_VISIBLE_LABEL = Pattern.compile(
        "(?i)(?:^|\\s)\\s*(?:"
            + "CONFASS|CONFESS|CONFESSION|COMPASS|COMPANION(?:[_\\s-]*(?:RESPONSE|REPLY|SPEAKING[_\\s-]*CONTENT))?"
            + ")\\s*:\\s*"
    );
    /**
     * An optional parenthetical of up to 520 characters after the label is removed with it, e.g.
     * "MOOD: (calm) Hi" becomes " Hi".
     */
    private static final Pattern MODEL_LEAKED_REACTION_LABEL = Pattern.compile(
        "(?is)(?:^|\\s)\\s*(?:"
            + "COMPLIMENT(?:ARY)?|OBSERVATION|REACTION|EMOTION|MOOD|SCENE|CONTEXT|SUMMARY|RESPONSE|"
            + "BODY[_\\s-]*LANGUAGE|TAIL[_\\s-]*REACTION|EAR[_\\s-]*REACTION"
            + ")\\s*:\\s*(?:\\([^\\r\\n)]{0,520}\\)\\s*)?"
    );

    private static final Pattern NO_ACTION_NOTE = Pattern.compile(
        "(?i)<\\s*[^<>]*(?:no\\s+physical\\s+actions?|no\\s+action\\s+needed|none\\s+needed)[^<>]*>"
    );
    private static final Pattern NO_ACTION_SENTENCE = Pattern.compile(
        "(?i)\\bno\\s+physical\\s+actions?\\s+(?:requested|needed)[^.!?\\n]*(?:[.!?]|$)"
    );

    private CompanionReplySanitizer() {
    }

    /**
     * Converting "\r" to "\n" first means CRLF becomes two line breaks, so the line-based patterns
     * below see every break. Harmony extraction runs before plain extraction, and each result is
     * kept only when it is non-blank.
     */
    public static String cleanModelReply(String reply) {
        if (reply == null || reply.isBlank()) {
            return "";
        }

        String cleaned = reply.replace('\r', '\n').trim();
        String finalReply = extractHarmonyFinalReply(cleaned);
        if (finalReply != null && !finalReply.isBlank()) {
            cleaned = finalReply;
        }

        String plainFinalReply = extractPlainFinalReply(cleaned);
        if (plainFinalReply != null && !plainFinalReply.isBlank()) {
            cleaned = plainFinalReply;
        }

        cleaned = stripLeakedReasoningScaffold(cleaned);
        cleaned = stripCompanionLogs(cleaned);
        cleaned = stripInternalNotes(cleaned);
        cleaned = stripLeakedActionJson(cleaned);
        cleaned = stripLeakedToolTags(cleaned);
        cleaned = stripLegacyCompanionMarkers(cleaned);
        cleaned = stripLeakedVisibleLabels(cleaned);
        cleaned = NO_ACTION_NOTE.matcher(cleaned).replaceAll(" ");
        cleaned = NO_ACTION_SENTENCE.matcher(cleaned).replaceAll(" ");

        // Everything from the first remaining internal marker onward is dropped, not just the
        // marker itself.
        Matcher marker = INTERNAL_MARKER.matcher(cleaned);
        if (marker.find()) {
            cleaned = cleaned.substring(0, marker.start());
        }

        cleaned = INTERNAL_MARKER.matcher(cleaned).replaceAll(" ");
        return cleaned.trim();
    }

    /**
     * Logs and reasoning scaffolds go first, then the bracketed notes and status lines, then the
     * labels. The final step truncates at the first inline internal label, e.g. "Sure! Reasoning:
     * she is happy" becomes "Sure! ".
     */
    public static String stripInternalNotes(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String cleaned = stripCompanionLogs(value);
        cleaned = stripLeakedReasoningScaffold(cleaned);
        cleaned = INTERNAL_BRACKETED_NOTE.matcher(cleaned).replaceAll(" ");
        cleaned = MODEL_STATUS_BRACKETED_NOTE.matcher(cleaned).replaceAll(" ");
        cleaned = MODEL_BRACKETED_TAG_NOTE.matcher(cleaned).replaceAll(" ");
        cleaned = MODEL_META_EXPLANATION_NOTE.matcher(cleaned).replaceAll(" ");
        cleaned = MODEL_STATUS_LINE.matcher(cleaned).replaceAll(" ");
        cleaned = stripLeakedVisibleLabels(cleaned);
        Matcher inlineInternal = INTERNAL_INLINE_LABEL.matcher(cleaned);
        if (inlineInternal.find()) {
            cleaned = cleaned.substring(0, inlineInternal.start());
        }
        return cleaned;
    }

    /**
     * The loop keeps the end of the last final marker, so earlier final sections are discarded.
     * The method returns null when there is no marker, so the caller keeps its text.
     */
    private static String extractHarmonyFinalReply(String reply) {
        Matcher matcher = HARMONY_FINAL_MARKER.matcher(reply);
        int start = -1;
        while (matcher.find()) {
            start = matcher.end();
        }
        if (start < 0) {
            return null;
        }

        String finalReply = reply.substring(start);
        Matcher nextMarker = INTERNAL_MARKER.matcher(finalReply);
        if (nextMarker.find()) {
            finalReply = finalReply.substring(0, nextMarker.start());
        }
        return finalReply.trim();
    }

    /**
     * Uses the last bare marker, and accepts it only if the reply opens with a reasoning label or
     * the marker sits at position 0. "thinking: x\nfinal> Hello" gives "Hello", but "Hi\nanswer>
     * x" gives null because the marker is at 2 and there is no reasoning start.
     */
    private static String extractPlainFinalReply(String reply) {
        if (reply == null || reply.isBlank()) {
            return null;
        }

        boolean startsWithReasoning = MODEL_REASONING_START.matcher(reply).find();
        Matcher matcher = BARE_CHANNEL_FINAL_MARKER.matcher(reply);
        int markerStart = -1;
        int start = -1;
        while (matcher.find()) {
            markerStart = matcher.start();
            start = matcher.end();
        }
        if (start < 0 || !startsWithReasoning && markerStart > 0) {
            return null;
        }

        String finalReply = reply.substring(start);
        Matcher nextMarker = INTERNAL_MARKER.matcher(finalReply);
        if (nextMarker.find()) {
            finalReply = finalReply.substring(0, nextMarker.start());
        }
        return finalReply.trim();
    }

    /**
     * If no final section can be extracted, bare markers are blanked. When the text opens with
     * reasoning, every reasoning line is removed; the method returns "" if nothing is left or the
     * rest still opens with reasoning.
     */
    private static String stripLeakedReasoningScaffold(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String finalReply = extractPlainFinalReply(value);
        if (finalReply != null && !finalReply.isBlank()) {
            return finalReply;
        }

        String cleaned = MODEL_BARE_CHANNEL_MARKER.matcher(value).replaceAll(" ");
        if (MODEL_REASONING_START.matcher(cleaned).find()) {
            cleaned = MODEL_REASONING_LINE.matcher(cleaned).replaceAll(" ").trim();
            if (!cleaned.isBlank() && !MODEL_REASONING_START.matcher(cleaned).find()) {
                return cleaned;
            }
            return "";
        }
        return cleaned;
    }

    /**
     * Unescaping runs first so that escaped quotes can be seen by stripWrappingQuotes.
     */
    public static String cleanVisibleReply(String reply, String companionName) {
        if (reply == null || reply.isBlank()) {
            return "";
        }

        String cleaned = unescapeVisibleEscapes(reply);
        cleaned = stripLeakedReasoningScaffold(cleaned);
        cleaned = stripCompanionLogs(cleaned);
        cleaned = stripInternalNotes(cleaned);
        cleaned = stripLeakedActionJson(cleaned);
        cleaned = stripLeakedToolTags(cleaned);
        cleaned = stripLegacyCompanionMarkers(cleaned);
        cleaned = stripLeakedVisibleLabels(cleaned);
        cleaned = stripWrappingQuotes(cleaned);
        if (companionName != null && !companionName.isBlank()) {
            // The name is trimmed and compared case-insensitively: for the name " Mira ", the text
            // "mira: hi" becomes "hi".
            String prefix = companionName.trim() + ":";
            if (cleaned.regionMatches(true, 0, prefix, 0, prefix.length())) {
                cleaned = cleaned.substring(prefix.length()).trim();
            }
        }
        // Labels are stripped a second time because removing the name prefix can expose a label
        // that was not at a word boundary before.
        cleaned = stripLeakedVisibleLabels(cleaned);
        // Collapses every whitespace run, line breaks included, into one space, so the visible
        // reply is a single line.
        return cleaned.replaceAll("\\s+", " ").trim();
    }

    /**
     * The double-backslash forms are replaced before the single ones; otherwise `\\"` would leave
     * a stray backslash in front of the quote.
     */
    public static String unescapeVisibleEscapes(String value) {
        return value
            .replace("\\\\\"", "\"")
            .replace("\\\"", "\"")
            .replace("\\\\'", "'")
            .replace("\\'", "'")
            .replace("\\*", "*")
            .replace("\\_", "_");
    }

    public static String stripLeakedActionJson(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        // Fenced JSON is removed before bare objects so that a fence's braces are not matched
        // partly by the bare-object pattern. "json" label lines left on their own are then
        // removed.
        String cleaned = MODEL_JSON_CODE_FENCE.matcher(value).replaceAll(" ");
        cleaned = MODEL_BARE_ACTION_JSON_BLOCK.matcher(cleaned).replaceAll(" ");
        return MODEL_STANDALONE_JSON_LABEL.matcher(cleaned).replaceAll(" ");
    }

    public static String stripLeakedToolTags(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        // Paired open and close tool tags are removed together with their content; the second pass
        // removes lone or unclosed tags.
        String cleaned = MODEL_FAKE_TOOL_BLOCK.matcher(value).replaceAll(" ");
        return MODEL_FAKE_TOOL_TAG.matcher(cleaned).replaceAll(" ");
    }

    private static String stripWrappingQuotes(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String cleaned = value.trim();
        // The first pass unwraps lines that are fully quoted. The next two unwrap a quoted segment
        // at the very start or end, and each pass handles at most 240 characters without an inner
        // quote, e.g. "\"Hello there\"" becomes "Hello there".
        cleaned = cleaned.replaceAll("(?m)^\\s*\"([^\"]{1,240})\"\\s*$", "$1");
        cleaned = cleaned.replaceAll("^\"([^\"]{1,240})\"\\s+", "$1 ");
        cleaned = cleaned.replaceAll("\\s+\"([^\"]{1,240})\"$", " $1");
        return cleaned.trim();
    }

    private static String stripCompanionLogs(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String cleaned = MODEL_COMPANION_LOG_BLOCK.matcher(value).replaceAll(" ");
        return MODEL_COMPANION_LOG_LINE.matcher(cleaned).replaceAll(" ");
    }

    private static String stripLegacyCompanionMarkers(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return MODEL_LEGACY_COMPANION_MARKER.matcher(value).replaceAll(" ");
    }

    public static String stripLeakedVisibleLabels(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        // Reaction labels go first so that their optional parenthetical is removed along with the
        // label.
        String cleaned = MODEL_LEAKED_REACTION_LABEL.matcher(value).replaceAll(" ");
        return MODEL_LEAKED_VISIBLE_LABEL.matcher(cleaned).replaceAll(" ");
    }
}
