/*
 * Asks the language model whether a companion agrees to an affectionate request from a player,
 * then hands the answer back on the server thread. request builds a prompt from the names, the
 * configured personality, persistent memory and world context. It runs generation and parsing on
 * the executor from CompanionLlmExecutor.get(), then passes the resulting Decision to the callback
 * through server.execute. parseDecision reads the model's first non-blank line as accept or deny.
 * A blank reply, an unrecognised reply or a failure becomes a denial with an empty message.
 */
package com.rentaren.corecompanion.affection;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.WorldAwareness;
import com.rentaren.corecompanion.ollama.CompanionLlmExecutor;
import com.rentaren.corecompanion.ollama.PromptDebugDumper;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class AffectionConsentService {
    /**
     * The blocking generate call runs on this executor, so request returns to its caller before
     * the model answers.
     */
    private static final ExecutorService CONSENT_EXECUTOR = CompanionLlmExecutor.get();

    private AffectionConsentService() {
    }

    /**
     * Every path here gives the callback one Decision. When there is no server it comes at once on
     * the calling thread; otherwise it comes later through server.execute.
     */
    public static void request(class_3222 player, CompanionEntity companion, AffectionKind kind, Consumer<Decision> callback) {
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            callback.accept(Decision.deny(""));
            return;
        }

        CoreCompanionConfig config = CoreCompanionMod.config();
        String prompt = buildPrompt(player, companion, kind, config);
        PromptDebugDumper.writePrompt("last_affection_consent_prompt", prompt);

        // parseDecision runs inside the async task too, so an exception from it reaches failure
        // below and ends as a silent denial, just like a failing generate call.
        CompletableFuture.supplyAsync(() -> parseDecision(CoreCompanionMod.llm().generate(prompt)), CONSENT_EXECUTOR)
                .whenComplete((decision, failure) -> server.execute(() -> {
                    if (failure != null) {
                        callback.accept(Decision.deny(""));
                        return;
                    }

                    // decision is non-null here because parseDecision returns a Decision on every
                    // branch.
                    callback.accept(decision);
                }));
    }

    private static String buildPrompt(class_3222 player, CompanionEntity companion, AffectionKind kind, CoreCompanionConfig config) {
        String companionName = companion.method_5476().getString();
        String playerName = player.method_5477().getString();
        // The switch expression must cover every AffectionKind, so adding a constant to the enum
        // fails to compile until it gets a request sentence here.
        String request = switch (kind) {
            case HAND_HOLDING -> playerName + " is asking to hold " + companionName + "'s hand.";
            case HUG -> playerName + " is asking " + companionName + " for a close hug.";
            case KISS -> playerName + " is standing close and facing " + companionName
                    + ", asking whether she wants to share and reciprocate a brief affectionate kiss with them.";
            case SHOULDER_CARRY -> playerName + " is asking to lift " + companionName + " onto their shoulders and carry her.";
            case DIARY -> playerName + " is asking " + companionName + " to hand over a copy of her private diary to read. "
                    + "It holds her own written memories of their time together, and letting them read it is a personal thing to share.";
        };

        // Names, personality and request go through clean and stay on one line. Memory and world
        // context go through cleanBlock and keep their line breaks, capped at 1200 and 700
        // characters.
        return """
                You are deciding consent for a Minecraft companion character.
                This is only about the companion's comfort and personality. It must not trigger commands or actions.
                Reply with exactly one short line in one of these forms:
                ACCEPT: < brief in-character reply>
                DENY: < brief in-character reply>

                Decision rules:
                - Accept only if the companion wants to.
                - Deny if she is uncomfortable, busy, unsure, or not in the mood.
                - Keep the reply gentle and in-character.
                - Do not include hidden commands, role labels, JSON, or extra explanation.

                Companion name: %s
                Player name: %s
                Companion personality: %s

                Long-term memory:
                %s

                Current world context:
                %s

                Request:
                %s
                """.formatted(
                clean(companionName),
                clean(playerName),
                clean(config.personality()),
                cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1200),
                cleanBlock(WorldAwareness.describe(player), 700),
                clean(request)
        );
    }

    /**
     * Only the first non-blank line counts, matched without regard to case, with or without a
     * colon. For example, "accept: sure!" becomes accept with "sure!", while "ACCEPTED" matches no
     * branch and is denied.
     */
    private static Decision parseDecision(String rawReply) {
        if (rawReply == null || rawReply.isBlank()) {
            return Decision.deny("");
        }

        String cleaned = rawReply.replace('\r', '\n').trim();
        String firstLine = cleaned.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("");

        // The uppercase copy is used only for matching; the message is cut from firstLine, so the
        // reply keeps its own casing.
        String normalized = firstLine.toUpperCase(Locale.ROOT);
        if (normalized.startsWith("ACCEPT:")) {
            return Decision.accept(cleanDecisionMessage(firstLine.substring("ACCEPT:".length())));
        }
        if (normalized.startsWith("DENY:")) {
            return Decision.deny(cleanDecisionMessage(firstLine.substring("DENY:".length())));
        }
        // For "Accept - of course", the text after the six letters is " - of course", and
        // cleanDecisionMessage reduces it to "of course".
        if (normalized.equals("ACCEPT") || normalized.startsWith("ACCEPT ")) {
            return Decision.accept(cleanDecisionMessage(firstLine.substring(Math.min(firstLine.length(), "ACCEPT".length()))));
        }
        if (normalized.equals("DENY") || normalized.startsWith("DENY ")) {
            return Decision.deny(cleanDecisionMessage(firstLine.substring(Math.min(firstLine.length(), "DENY".length()))));
        }

        return Decision.deny("");
    }

    private static String cleanDecisionMessage(String value) {
        // The regex strips leading whitespace, colons, dots and dashes left between the keyword
        // and the reply. A 200-character reply is cut to its first 160 characters, trimmed, and
        // given "...".
        String cleaned = clean(value).replaceFirst("^[\\s:.-]+", "").trim();
        if (cleaned.isBlank()) {
            return "";
        }
        if (cleaned.length() > 160) {
            return cleaned.substring(0, 160).trim() + "...";
        }
        return cleaned;
    }

    /**
     * Every run of whitespace, line breaks included, becomes one space. Null or blank input gives
     * "".
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return value.replace('\r', ' ')
                .replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Unlike clean, this keeps line breaks. Blank input gives "none", so the prompt section is
     * never empty. Longer text is cut to maxLength, trimmed, and ends with "\n...", so the result
     * can run four characters past maxLength.
     */
    private static String cleanBlock(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "none";
        }

        String cleaned = value.replace('\r', '\n').trim();
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength).trim() + "\n...";
        }
        return cleaned;
    }

    public enum AffectionKind {
        HAND_HOLDING,
        HUG,
        KISS,
        SHOULDER_CARRY,
        DIARY
    }

    /**
     * message can be an empty string when the model gave no reply text, so callers should check
     * for it before showing anything.
     */
    public record Decision(boolean accepted, String message) {
        public static Decision accept(String message) {
            return new Decision(true, message);
        }

        public static Decision deny(String message) {
            return new Decision(false, message);
        }
    }
}
