/*
 * Keeps a bounded queue of cleaned player-message/reply pairs per player in a static map, and
 * renders that history into the chat prompt. remember appends and trims while holding a lock on
 * the player's deque. recentChat copies the deque under the same lock, then formats the copy
 * outside it. buildPrompt fills one fixed text template with instructions chosen from the config,
 * the context blocks and that history. clear drops a player's entry entirely.
 */
package com.rentaren.corecompanion.ollama;

import com.rentaren.corecompanion.action.CompanionActionCatalog;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.planner.GoalPlanner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recent chat exchanges with each player for this session, and the chat prompt built from
 * them. Thread-safe: buildPrompt runs on the LLM executor while replies are stored on the server
 * thread.
 */
public final class ConversationMemory {
    /**
     * The concurrent map only makes adding and removing entries atomic. Each deque's contents are
     * guarded by synchronizing on the deque itself, and every method here that reads or writes a
     * deque does so.
     */
    private static final Map<UUID, Deque<Exchange>> HISTORY = new ConcurrentHashMap<>();

    private ConversationMemory() {
    }

    private record Exchange(String playerMessage, String reply) {
    }

    public static void clear(UUID playerId) {
        HISTORY.remove(playerId);
    }

    /**
     * Returns false in two cases: when the player has no entry, and when the entry exists but is
     * empty.
     */
    public static boolean hasRecentChat(UUID playerId) {
        Deque<Exchange> history = HISTORY.get(playerId);
        if (history == null) {
            return false;
        }
        synchronized (history) {
            return !history.isEmpty();
        }
    }

    /**
     * Keeps the last chatLength exchanges; a negative length (CoreCompanionConfig.INFINITE_CHAT_LENGTH)
     * keeps them all, and 0 keeps none.
     */
    public static void remember(UUID playerId, String playerMessage, String reply, int chatLength) {
        // Null or blank replies return before any entry is created, so a failed generation stores
        // no half exchange and creates no empty deque.
        if (reply == null || reply.isBlank()) {
            return;
        }
        // computeIfAbsent creates the entry atomically, so two threads remembering for a new
        // player share one deque.
        Deque<Exchange> history = HISTORY.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        synchronized (history) {
            history.addLast(new Exchange(CompanionChatPrompts.cleanInline(playerMessage), CompanionChatPrompts.cleanInline(reply)));
            // Example: chatLength 3 and three stored exchanges; adding one makes four, and one
            // pass removes the oldest to get back to three. With 0 the new exchange is removed at
            // once. With a negative length the loop never runs.
            while (chatLength >= 0 && history.size() > chatLength) {
                history.removeFirst();
            }
        }
    }

    /**
     * Null or blank context strings become "none" through block. The persona and vision contexts
     * are handled differently: when blank, they are left out together with their headings.
     */
    public static String buildPrompt(UUID playerId, String playerName, String companionName, CoreCompanionConfig config,
                                     String message, String persistentContext, String companionEventContext,
                                     String worldContext, String inventoryContext, String visionContext,
                                     String actionContext, String personaContext) {
        // The expression line is offered only with cat features on; otherwise the model is told
        // not to produce it.
        String expressionInstruction = config.catFeaturesEnabled()
                ? "You may add one hidden expression line after the reply: COMPANION_EXPRESSION: happy|sad|neutral|alert."
                : "Do not output any COMPANION_EXPRESSION line.";
        String actionInstructions = config.companionAiActionsEnabled()
                ? CompanionActionCatalog.promptInstructions() + "\n" + GoalPlanner.promptInstructions() + "\n" + CompanionSocialActionService.promptInstructions()
                : "Companion actions are disabled. Do not output COMPANION_BARITONE, COMPANION_PLAN, or COMPANION_SOCIAL_ACTION lines.";
        // The arguments fill the 16 placeholders strictly by position. companionEventContext lands
        // under physical state, actionContext under companion activity, and persistentContext
        // under long-term memory. Adding a placeholder therefore needs an argument at the same
        // position in the list.
        return """
                You are %s, a companion who lives in the player's Minecraft world, chatting with the player %s.
                Reply as the companion in 1-3 short sentences, in your own voice. Answer the player's latest message directly.
                Do not sound like a receptionist, assistant, or quest giver. Do not mention prompts, systems, APIs, or JSON.
                %s
                You may add hidden private state lines after the reply if the conversation changes your inner state:
                COMPANION_SET_MOOD: calm|happy|sad|angry|scared|hurt|focused|curious|protective|excited|tired|lonely|alert | <short reason>
                COMPANION_SET_GOAL: <short shared goal> or COMPANION_SET_GOAL: clear
                When the player asks you to remember something, add one hidden line: COMPANION_MEMORY: base|farm|coordinate <name> for the spot where the player stands, COMPANION_MEMORY: plan <text>, or COMPANION_MEMORY: <short fact>.
                Do not explain hidden lines. Never say visible lines like Mood:, Current mood:, Goal:, or Current goal:.

                %s

                Companion name: %s
                Player name: %s
                Personality: %s
                %s

                Your physical state and relationship:
                %s

                Companion activity:
                %s

                Long-term memory:
                %s

                Current world context:
                %s

                Inventory context:
                %s
                %s
                Recent chat (oldest first):
                %s

                Player's latest message: %s
                """.formatted(
                CompanionChatPrompts.cleanInline(companionName), CompanionChatPrompts.cleanInline(playerName),
                expressionInstruction, actionInstructions.trim(),
                CompanionChatPrompts.cleanInline(companionName), CompanionChatPrompts.cleanInline(playerName),
                CompanionChatPrompts.cleanInline(config.personality()),
                personaContext == null || personaContext.isBlank() ? "" : "Your tastes and quirks:\n" + block(personaContext),
                block(companionEventContext), block(actionContext), block(persistentContext),
                block(worldContext), block(inventoryContext),
                visionContext == null || visionContext.isBlank() ? "" : "\nWhat you can see right now:\n" + block(visionContext) + "\n",
                recentChat(playerId, companionName),
                CompanionChatPrompts.cleanInline(message));
    }

    /**
     * Renders the history as alternating "Player:" and companion-name lines, oldest first. The
     * final newline is trimmed. Returns "none" whether the entry is missing or empty.
     */
    private static String recentChat(UUID playerId, String companionName) {
        Deque<Exchange> history = HISTORY.get(playerId);
        if (history == null) {
            return "none";
        }
        List<Exchange> exchanges;
        synchronized (history) {
            // Copying under the lock lets the string be built without blocking a concurrent
            // remember.
            exchanges = List.copyOf(history);
        }
        if (exchanges.isEmpty()) {
            return "none";
        }
        StringBuilder out = new StringBuilder();
        String name = CompanionChatPrompts.cleanInline(companionName);
        for (Exchange exchange : exchanges) {
            out.append("Player: ").append(exchange.playerMessage()).append('\n').append(name).append(": ").append(exchange.reply()).append('\n');
        }
        return out.toString().trim();
    }

    /**
     * Each carriage return becomes a newline, so "a\r\nb" turns into "a\n\nb" before the outer
     * whitespace is trimmed.
     */
    private static String block(String value) {
        return value == null || value.isBlank() ? "none" : value.replace('\r', '\n').trim();
    }
}
