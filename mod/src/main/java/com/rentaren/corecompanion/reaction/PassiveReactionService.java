/*
 * Turns gameplay events and periodic ambient checks around a player into short, in-character
 * companion lines generated by a language model. Most public hooks build a plain-language event
 * detail, set the companion's expression, and hand the detail to the private request pipeline.
 * That pipeline records the event in persistent memory and in a per-player rolling log. It then
 * applies per-(companion, event) cooldowns and an in-flight guard, builds a long prompt, and runs
 * generation on a shared executor. The sanitized reply comes back on the server thread, where it
 * applies expression, goal and mood updates and, if the speech throttle allows, a chat line. All
 * shared state sits in static concurrent maps keyed by player or companion UUID, and
 * clearForPlayer drops it.
 */
package com.rentaren.corecompanion.reaction;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionParser;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.CompanionExpression;
import com.rentaren.corecompanion.interaction.CompanionInitiatedRequestService;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.WorldAwareness;
import com.rentaren.corecompanion.mood.CompanionMoodStance;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.ollama.CompanionGoalReasoner;
import com.rentaren.corecompanion.ollama.CompanionInventoryContext;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.ollama.CompanionLlmExecutor;
import com.rentaren.corecompanion.ollama.CompanionReplySanitizer;
import com.rentaren.corecompanion.ollama.CompanionSpeechThrottle;
import com.rentaren.corecompanion.ollama.ConversationMemory;
import com.rentaren.corecompanion.ollama.CoreCompanionResponder;
import com.rentaren.corecompanion.ollama.PromptDebugDumper;
import com.rentaren.corecompanion.planner.CompanionGoalProposalService;
import com.rentaren.corecompanion.planner.PlannerInventory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_185;
import net.minecraft.class_189;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3489;
import net.minecraft.class_7923;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

/**
 * Handles companion reactions to notable gameplay events.
 *
 * <h2>Ambient player state awareness</h2>
 * Some reactions depend on the player's ongoing state rather than a one-off event: nearby
 * danger, long travel, standing still for a while, situations worth a suggestion, and so on.
 * Those are evaluated periodically by {@link #tickAmbient}. Every reaction funnels a
 * situation-aware summary into the normal {@link #request} pipeline so it inherits cooldowns,
 * personality, and memory all at once.
 */
public final class PassiveReactionService {
    /**
     * cleanReaction cuts a reply at the first match of this pattern. It then replaces any
     * remaining match with a space. It matches `<|...|>` tokens that contain channel, message,
     * analysis or final, and bare or closing angle-bracket role tags. For example, "Nice
     * find!<|channel|>analysis ..." is reduced to "Nice find!".
     */
    private static final Pattern INTERNAL_MARKER = Pattern.compile(
            "(?i)<\\|[^>]*(?:channel|message|analysis|final)[^>]*\\|>|<\\s*/?\\s*(?:channel|message|analysis|final|assistant|system|user)\\s*>"
    );
    /**
     * Case-insensitive, word-bounded list of filler topics: explore and its forms, adventure(s),
     * "best ore(s)", snack(s), forage and its forms, and "cool new spot". usesIrrelevantStockTopic
     * blanks any reply that contains one of these, unless the event type allows that topic.
     */
    private static final Pattern PASSIVE_OVERUSED_TOPIC = Pattern.compile(
            "(?i)\\b(?:explor(?:e|es|ed|ing|ation)|adventures?|best\\s+ores?|snacks?"
                    + "|forag(?:e|es|ed|ing)|cool\\s+new\\s+spot)\\b"
    );
    /**
     * Gate for visionObserved: a summary without one of these whole words gets no reaction at all.
     * "a creeper behind the tree" passes, but "a grassy plain with trees" does not. Because of the
     * word boundaries, "golden" does not count as "gold".
     */
    private static final Pattern VISION_NOTABLE = Pattern.compile(
            "(?i)\\b(?:creeper|zombie|skeleton|spider|enderman|witch|slime|phantom"
                    + "|drowned|husk|pillager|ravager|vindicator|warden|piglin|hoglin"
                    + "|blaze|ghast|hostile|mob|lava|fire|burning|cliff|ravine|chasm"
                    + "|chest|barrel|spawner|portal|stronghold|mineshaft|temple|fortress"
                    + "|bastion|village|diamond|emerald|gold|ancient\\s+debris|netherite"
                    + "|dragon|wither|tnt|trap|drowning|falling)\\b"
    );
    // Cooldowns are per companion AND per event (see request()), so each event type is
    // throttled on its own.
    private static final long INVENTORY_COOLDOWN_MS = 12_000L;
    private static final long AFFECTION_COOLDOWN_MS = 8_000L;
    private static final long DAMAGE_COOLDOWN_MS = 7_000L;
    private static final long HEARING_COOLDOWN_MS = 20_000L;
    private static final long PLAYER_LEAD_PULL_COOLDOWN_MS = 10_000L;
    private static final long GAMEPLAY_COOLDOWN_MS = 22_000L;
    /**
     * Shorter than GAMEPLAY_COOLDOWN_MS, so notable moments (a valuable find, a kill) can speak
     * again sooner than routine mining, building or combat chatter.
     */
    private static final long MAJOR_GAMEPLAY_COOLDOWN_MS = 12_000L;
    private static final long COMMAND_COOLDOWN_MS = 10_000L;
    private static final long ADVANCEMENT_COOLDOWN_MS = 9_000L;

    /**
     * Ambient reactions (biome change, vision, travel, idle) use much longer cooldowns than
     * event-driven reactions because the player may genuinely stay in one place or keep
     * wandering for a while.
     */
    private static final long AMBIENT_COOLDOWN_MS = 75_000L;
    /**
     * tickAmbient checks for danger on every pass, so during an ongoing fight this cooldown is the
     * only limit on how often a DANGER line is generated. The event is still written to memory and
     * the recent-event log on every call.
     */
    private static final long DANGER_COOLDOWN_MS = 18_000L;
    /**
     * Companion hunger is her own state, not something that needs to chime in constantly.
     * This is intentionally much slower than damage/danger reactions.
     */
    private static final long HUNGER_COOLDOWN_MS = 90_000L;
    /**
     * companionFullEatRequest returns the result of request, so within this window a repeated eat
     * request returns false and its caller can tell that no reaction was started.
     */
    private static final long FULL_EAT_REQUEST_COOLDOWN_MS = 8_000L;
    // 48 blocks
    private static final double REACTION_RANGE_SQUARED = 48 * 48;

    /** Squared distance at which a following companion calls out for the player to slow down. */
    private static final double FELL_BEHIND_DISTANCE_SQUARED = 50 * 50;
    /** Beyond this squared distance she no longer calls out. */
    private static final double FELL_BEHIND_MAX_DISTANCE_SQUARED = 100 * 100;
    /** Minimum spacing between two slow-down calls to the same player. */
    private static final long FELL_BEHIND_COOLDOWN_MS = 45_000L;
    /**
     * Maps a player UUID to the epoch-millisecond time before which maybeAskToSlowDown stays
     * silent. It is written before the line is generated, so a failed generation still uses up the
     * 45-second gap.
     */
    private static final Map<UUID, Long> NEXT_FELL_BEHIND_AT = new ConcurrentHashMap<>();

    /**
     * Used twice: to grow the player's bounding box for the entity query, and, squared (121), as
     * the exact distance cutoff in isActiveThreat.
     */
    private static final double DANGER_SCAN_RADIUS = 11.0D;
    private static final double IMMEDIATE_THREAT_RADIUS = 5.5D;
    /**
     * Precomputed as 30.25, so distance checks compare squared values and need no square root. A
     * hostile this close to either the player or the companion counts as a threat even when it
     * targets no one.
     */
    private static final double IMMEDIATE_THREAT_RADIUS_SQUARED = IMMEDIATE_THREAT_RADIUS * IMMEDIATE_THREAT_RADIUS;


    /** The player must have traveled at least this far (squared) from the last recorded
     * anchor position before a travel-summary observation is allowed to fire — avoids
     * commenting on trivial back-and-forth movement. */
    private static final double TRAVEL_REACTION_DISTANCE_SQUARED = 88.0 * 88.0;
    /** How long the player must hold still before idle-staying observations can fire. */
    private static final long IDLE_REACTION_AFTER_MS = 140_000L;
    /** Base spacing between two companion-initiated proposals to the same player, scaled by her mood stance. */
    private static final long SUGGESTION_COOLDOWN_MS = 300_000L;

    /** Minimum spacing between two spontaneous gifts to the same player. */
    private static final long GIFT_COOLDOWN_MS = 900_000L;

    /**
     * Generation blocks on this shared executor rather than on the server thread. Results are
     * handed back with server.execute.
     */
    private static final ExecutorService REACTION_EXECUTOR = CompanionLlmExecutor.get();
    /**
     * Key is "companionUuid:EVENT_NAME"; value is the epoch millisecond when that pair may react
     * again. It is stamped as soon as a request is accepted, before generation, so a failed,
     * skipped or filtered reply still uses up the cooldown.
     */
    private static final Map<String, Long> NEXT_ALLOWED_REACTIONS = new ConcurrentHashMap<>();
    /**
     * Holds the same "companionUuid:EVENT_NAME" keys while a generation for that pair is running.
     * Set.add returning false rejects a second overlapping request, and the key is removed on the
     * server thread when the future completes.
     */
    private static final Set<String> PENDING_REACTIONS = ConcurrentHashMap.newKeySet();
    /**
     * Running counts keyed by "<player method_5845>:<type>" for mining, building and non-hostile
     * attacks. Callers react only when the count is a multiple of N. The counts are only removed
     * by the prefix sweep in clearForPlayer.
     */
    private static final Map<String, Integer> OBSERVATION_COUNTS = new ConcurrentHashMap<>();
    /**
     * The last biome id seen per player. The first id seen for a player only seeds this map and
     * gives no reaction.
     */
    private static final Map<UUID, String> LAST_REACTED_BIOME = new ConcurrentHashMap<>();
    /**
     * One AmbientState per player, replaced on every maybeReactToTravelOrIdle call after the
     * first.
     */
    private static final Map<UUID, AmbientState> AMBIENT_STATES = new ConcurrentHashMap<>();

    /**
     * Rolling log of the last few events per player — every event recorded via
     * {@link #request}, reacted-to or throttled, both count. Fed back into the next prompt so
     * the companion can reason across recent events instead of seeing each one in isolation.
     */
    private static final Map<UUID, Deque<String>> RECENT_EVENTS = new ConcurrentHashMap<>();
    /**
     * When a seventh entry is added, the oldest is dropped. recentEventsBlock also caps the joined
     * text at 700 characters before it goes into the prompt.
     */
    private static final int MAX_RECENT_EVENTS = 6;

    /** Per-player spacing between companion-initiated proposals. */
    private static final Map<UUID, Long> NEXT_SUGGESTION_AT = new ConcurrentHashMap<>();
    /** Long cooldown between spontaneous gift-giving moments. */
    private static final Map<UUID, Long> NEXT_GIFT_AT = new ConcurrentHashMap<>();

    /** How long a baseline mood can go unchanged before an ambient look may revise it. */
    private static final long MOOD_BASELINE_MIN_AGE_MS = 240_000L;
    /** Past this with no interaction, her baseline turns lonely. */
    private static final long MOOD_LONELY_AFTER_MS = 720_000L;
    /** Within this of the last interaction, she's excited rather than calm. */
    private static final long MOOD_EXCITED_WITHIN_MS = 90_000L;

    private PassiveReactionService() {
    }

    /**
     * An empty stack returns at once with no expression change. The detail states clearly who gave
     * what to whom, so the model does not describe her as the giver. With three apples it reads
     * "...gave the companion minecraft:apple x3, and it went into her <inventoryName>."
     */
    public static void inventoryReceived(CompanionEntity companion, class_1799 stack, String inventoryName) {
        if (stack.method_7960()) {
            return;
        }

        companion.setCatExpression(CompanionExpression.HAPPY);
        // The registry id is namespaced, for example "minecraft:apple". This is also what
        // usesIrrelevantStockTopic later scans for "food" or "snack".
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String detail = "The player just gave the companion " + itemId + " x" + stack.method_7947()
                + ", and it went into her " + inventoryName + "."
                + " She received this from the player and is reacting to being given it; she is NOT giving anything to the player.";
        request(companion, PassiveEvent.INVENTORY, detail, INVENTORY_COOLDOWN_MS);
    }

    /**
     * The affection hooks share AFFECTION_COOLDOWN_MS, but the cooldown key includes the event
     * name. Starting and then releasing hand holding within 8 seconds can therefore produce two
     * lines, while starting twice in that time gives one.
     */
    public static void handHoldingStarted(CompanionEntity companion) {
        companion.setCatExpression(CompanionExpression.HAPPY);
        request(companion, PassiveEvent.HAND_HOLDING, "The player and companion just started holding hands.", AFFECTION_COOLDOWN_MS);
    }

    public static void handHoldingStopped(CompanionEntity companion) {
        companion.setCatExpression(CompanionExpression.NEUTRAL);
        request(companion, PassiveEvent.HAND_RELEASE, "The player just let go of the companion's hand.", AFFECTION_COOLDOWN_MS);
    }

    public static void shoulderCarryStarted(CompanionEntity companion) {
        companion.setCatExpression(CompanionExpression.HAPPY);
        request(companion, PassiveEvent.SHOULDER_CARRY,
                "The player just picked the companion up and is carrying her on their shoulders.", AFFECTION_COOLDOWN_MS);
    }

    public static void shoulderCarryStopped(CompanionEntity companion) {
        companion.setCatExpression(CompanionExpression.NEUTRAL);
        request(companion, PassiveEvent.SHOULDER_CARRY_STOPPED,
                "The player just put the companion back down from their shoulders.", AFFECTION_COOLDOWN_MS);
    }

    /**
     * The companion accepted and reciprocated a kiss. The detail is phrased from her
     * perspective so the model reacts to a shared moment rather than something done to her.
     */
    public static void kissed(CompanionEntity companion) {
        companion.setCatExpression(CompanionExpression.HAPPY);
        request(companion, PassiveEvent.KISS,
                "The companion accepted and chose to share a brief affectionate kiss with the player."
                        + " This was a mutual kiss they shared together, not the player kissing her while she only received it."
                        + " She should react from her own feeling about having reciprocated the kiss.",
                AFFECTION_COOLDOWN_MS);
    }

    /**
     * With no explicit player, request falls back to companion.getOwner() as the prompt subject
     * and memory owner.
     */
    public static void chokerPutOn(CompanionEntity companion) {
        chokerPutOn(companion, null);
    }

    /**
     * A non-null player becomes the owner for this reaction, so memory, mood and the chat line go
     * to that player instead of getOwner().
     */
    public static void chokerPutOn(CompanionEntity companion, class_3222 player) {
        companion.setCatExpression(CompanionExpression.ALERT);
        request(companion, player, PassiveEvent.CHOKER, "The player just put a choker on the companion by using a lead.", AFFECTION_COOLDOWN_MS);
    }

    public static void chokerReleased(CompanionEntity companion) {
        companion.setCatExpression(CompanionExpression.NEUTRAL);
        request(companion, PassiveEvent.CHOKER_RELEASE, "The player just released the companion's lead/choker.", AFFECTION_COOLDOWN_MS);
    }

    public static void playerLeadPulledOwner(CompanionEntity companion, class_3222 player, double distance) {
        companion.setCatExpression(CompanionExpression.ALERT);
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale, so 12.34
        // becomes "12.3". The wording matches the lead-pull rule in the prompt, which says she
        // caused the tug.
        String distanceText = String.format(Locale.ROOT, "%.1f", distance);
        String detail = "The player moved " + distanceText + " blocks away while wearing the lead/choker the companion put on them."
                + " She tugged the lead to pull them back. The tug should not damage the player, and she caused the tug,"
                + " so she should acknowledge it instead of blaming the player.";
        request(companion, player, PassiveEvent.PLAYER_LEAD_PULL, detail, PLAYER_LEAD_PULL_COOLDOWN_MS);
    }

    /**
     * When the damage attacker is a player with the same UUID as her owner, AngerReactionService
     * is told as well. The passive DAMAGE reaction is requested either way, with a detail written
     * from her side.
     */
    public static void damaged(CompanionEntity companion, class_1282 source, float amount) {
        companion.setCatExpression(CompanionExpression.SAD);
        class_3222 owner = companion.getOwner();
        if (owner != null && source.method_5529() instanceof class_3222 attacker
                && owner.method_5667().equals(attacker.method_5667())) {
            AngerReactionService.ownerHit(companion, attacker, amount);
        }
        request(companion, PassiveEvent.DAMAGE, damageDetail(companion, source, amount), DAMAGE_COOLDOWN_MS);
    }

    public static void heardSound(CompanionEntity companion, String detail) {
        companion.setCatExpression(CompanionExpression.ALERT);
        request(companion, PassiveEvent.HEARING, detail, HEARING_COOLDOWN_MS);
    }

    public static void companionHungry(CompanionEntity companion, int hunger, int maxHunger, boolean hasFood) {
        companion.setCatExpression(CompanionExpression.SAD);

        // hasFood only chooses which closing sentence the model sees. The 90-second
        // HUNGER_COOLDOWN_MS keeps repeated hunger ticks mostly silent, but each call is still
        // logged and remembered.
        String detail = "The companion is getting hungry. Her hunger is " + hunger + "/" + maxHunger + "."
                + (hasFood
                ? " She is carrying edible food and may eat if she needs to."
                : " She is not carrying edible food, so she may need the player to help find food.");

        request(companion, PassiveEvent.COMPANION_HUNGRY, detail, HUNGER_COOLDOWN_MS);
    }

    /**
     * Returns true only when a generation was actually started. It returns false when reactions
     * are disabled, a chat request is in flight, the 8-second cooldown is active, or a generation
     * is already pending. A null or empty requested stack is described as just "food".
     */
    public static boolean companionFullEatRequest(CompanionEntity companion, class_1799 requestedFood, int hunger, int maxHunger) {
        companion.setCatExpression(CompanionExpression.NEUTRAL);

        String itemId = requestedFood == null || requestedFood.method_7960()
                ? "food"
                : class_7923.field_41178.method_10221(requestedFood.method_7909()).toString();
        String detail = "The player asked the companion to eat " + itemId + ", but she is already full."
                + " Her hunger is " + hunger + "/" + maxHunger + " and her health is "
                + String.format(Locale.ROOT, "%.1f", companion.method_6032()) + "/"
                + String.format(Locale.ROOT, "%.1f", companion.method_6063()) + "."
                + " She should politely say she does not need to eat right now.";
        return request(companion, PassiveEvent.COMPANION_FULL, detail, FULL_EAT_REQUEST_COOLDOWN_MS);
    }

    /**
     * Null inputs return before any lookup.
     */
    public static void playerMined(class_3222 player, class_2680 state, class_2338 pos) {
        if (player == null || state == null || pos == null) {
            return;
        }
        withNearbyCompanion(player, companion -> {
            String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
            boolean valuable = isValuableBlock(blockId);
            // Valuable blocks skip the counter thanks to short-circuit evaluation and react
            // through MINING_FIND. Other blocks react only on the 18th, 36th, ... counted block.
            // The counter only moves inside withNearbyCompanion, so blocks mined with no companion
            // in range are not counted.
            if (!valuable && incrementObservation(player, "mining") % 18 != 0) {
                return;
            }
            companion.setCatExpression(valuable ? CompanionExpression.HAPPY : CompanionExpression.NEUTRAL);
            String detail = valuable
                    ? "The player just mined a notable block, " + blockId + ", at " + shortPos(pos) + "."
                    : "The player has been mining for a while; recent block: " + blockId + " near " + shortPos(pos) + ".";
            request(companion, player, valuable ? PassiveEvent.MINING_FIND : PassiveEvent.MINING, detail, valuable ? MAJOR_GAMEPLAY_COOLDOWN_MS : GAMEPLAY_COOLDOWN_MS);
        });
    }

    /**
     * Only non-empty stacks whose item is a class_1747 are considered.
     */
    public static void playerUsedBlockForBuilding(class_3222 player, class_1799 stack, class_2338 placePos) {
        if (player == null || stack == null || stack.method_7960() || !(stack.method_7909() instanceof class_1747)) {
            return;
        }
        // Unlike mining, this counter advances before the nearby-companion check, so placements
        // made far from her still count toward every sixth one. If the sixth placement happens
        // while she is out of range, that reaction is lost and the next chance comes at the
        // twelfth.
        if (incrementObservation(player, "building") % 6 != 0) {
            return;
        }
        withNearbyCompanion(player, companion -> {
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            companion.setCatExpression(CompanionExpression.NEUTRAL);
            request(companion, player, PassiveEvent.BUILDING,
                    "The player is building or placing blocks with " + itemId + " near " + shortPos(placePos) + ".",
                    GAMEPLAY_COOLDOWN_MS
            );
        });
    }

    /**
     * Blocked hits and zero or negative amounts are ignored. Health values are formatted with
     * Locale.ROOT, for example "8.5/20.0".
     */
    public static void playerDamaged(class_3222 player, class_1282 source, float amount, boolean blocked) {
        if (player == null || blocked || amount <= 0.0F) {
            return;
        }
        withNearbyCompanion(player, companion -> {
            companion.setCatExpression(CompanionExpression.ALERT);
            String damageAmount = String.format(Locale.ROOT, "%.1f", amount);
            // When she has a lead attached to this player, the prompt is told, so a player who
            // blames her for the hurt gets an acknowledgement rather than a denial.
            String leadContext = companion.isPlayerLeadAttachedTo(player)
                    ? " The companion currently has a lead/choker attached to the player."
                    + " If the player says she pulled, hit, yanked, or hurt them, she should acknowledge her role and offer to ease up or release it."
                    : "";
            request(companion, player, PassiveEvent.PLAYER_HURT,
                    "The player just took about " + damageAmount + " damage. Damage type: "
                            + clean(source.method_5525()) + ". Player health is now "
                            + String.format(Locale.ROOT, "%.1f", player.method_6032()) + "/"
                            + String.format(Locale.ROOT, "%.1f", player.method_6063()) + "."
                            + leadContext,
                    DAMAGE_COOLDOWN_MS
            );
        });
    }

    /**
     * Targets that are not class_1309 or that fail method_5805 are ignored.
     */
    public static void playerAttackedEntity(class_3222 player, class_1297 target) {
        if (player == null || !(target instanceof class_1309 living) || !living.method_5805()) {
            return;
        }
        // class_1588 targets are reported on every hit, subject to the cooldown. Any other living
        // target is reported only on every fourth counted hit, via the "attack_any" counter.
        if (!(living instanceof class_1588) && incrementObservation(player, "attack_any") % 4 != 0) {
            return;
        }
        withNearbyCompanion(player, companion -> {
            companion.setCatExpression(living instanceof class_1588 ? CompanionExpression.ALERT : CompanionExpression.NEUTRAL);
            request(companion, player, PassiveEvent.PLAYER_ATTACK,
                    "The player just attacked " + describeEntity(living, player) + ".",
                    GAMEPLAY_COOLDOWN_MS
            );
        });
    }

    /**
     * Kills use the shorter MAJOR_GAMEPLAY_COOLDOWN_MS and allowSkip is false for PLAYER_KILL, so
     * the model is told not to answer SKIP.
     */
    public static void playerKilledEntity(class_3222 player, class_1309 killed) {
        if (player == null || killed == null) {
            return;
        }
        withNearbyCompanion(player, companion -> {
            companion.setCatExpression(killed instanceof class_1588 ? CompanionExpression.HAPPY : CompanionExpression.NEUTRAL);
            request(companion, player, PassiveEvent.PLAYER_KILL,
                    "The player just killed " + describeEntity(killed, player) + ".",
                    MAJOR_GAMEPLAY_COOLDOWN_MS
            );
        });
    }

    public static void playerUsedCommand(class_3222 player, String rawCommand) {
        if (player == null || rawCommand == null || rawCommand.isBlank()) {
            return;
        }

        // classifyCommand returns null for any root it does not list, so most commands never reach
        // the companion.
        CommandReaction commandReaction = classifyCommand(rawCommand);
        if (commandReaction == null) {
            return;
        }

        withNearbyCompanion(player, companion -> {
            companion.setCatExpression(commandReaction.expression());
            // Game mode and world time are read after the command has run, which lets the model
            // see its effect, for example "creative" after /gamemode creative.
            request(companion, player, PassiveEvent.PLAYER_COMMAND,
                    commandReaction.detail()
                            + " Current player game mode after the command: " + gameModeText(player)
                            + ". Current world time after the command: " + worldTimeText(player) + ".",
                    COMMAND_COOLDOWN_MS
            );
        });
    }

    public static void playerCompletedAdvancement(class_3222 player, class_8779 advancement) {
        if (player == null || advancement == null) {
            return;
        }

        // Advancements whose comp_1913 optional is empty are ignored, and so are those with no
        // display data.
        class_185 display = advancement.comp_1920().comp_1913().orElse(null);
        if (display == null) {
            return;
        }

        withNearbyCompanion(player, companion -> {
            class_189 frame = display.method_815();
            companion.setCatExpression(CompanionExpression.HAPPY);
            String detail = "The player just completed the " + frame.method_15434()
                    + " advancement " + clean(display.method_811().getString())
                    + " (" + advancement.comp_1919() + ")."
                    + " Description: " + clean(display.method_817().getString())
                    + ". Icon: " + itemName(display.method_821())
                    + ". Player game mode while earning it: " + gameModeText(player) + ".";
            request(companion, player, PassiveEvent.ADVANCEMENT, detail, ADVANCEMENT_COOLDOWN_MS);
        });
    }

    public static void playerExploredBiome(class_3222 player, String biomeId) {
        if (player == null || biomeId == null || biomeId.isBlank()) {
            return;
        }
        // put both records the new biome and returns the old one, so the map is updated even when
        // no companion is in range. A change that happens away from her is consumed and will not
        // be announced later.
        String previous = LAST_REACTED_BIOME.put(player.method_5667(), biomeId);
        // The first biome ever seen gives no reaction, and neither does a repeat of the same
        // biome. Going from plains to forest produces "moved from minecraft:plains into
        // minecraft:forest near x y z".
        if (previous == null || previous.equals(biomeId)) {
            return;
        }

        withNearbyCompanion(player, companion -> {
            companion.setCatExpression(CompanionExpression.NEUTRAL);
            request(companion, player, PassiveEvent.EXPLORATION,
                    "The player and companion moved from " + previous + " into " + biomeId + " near " + shortPos(player.method_24515()) + ".",
                    AMBIENT_COOLDOWN_MS
            );
        });
    }

    /**
     * A short, human-language note about what the player is looking at. Only summaries that
     * mention something notable get a reaction at all.
     */
    public static void visionObserved(class_3222 player, String summary) {
        // Blank summaries and summaries without any VISION_NOTABLE word are dropped before looking
        // for a companion.
        if (player == null || summary == null || summary.isBlank() || !VISION_NOTABLE.matcher(summary).find()) {
            return;
        }
        withNearbyCompanion(player, companion -> {
            companion.setCatExpression(CompanionExpression.NEUTRAL);
            request(companion, player, PassiveEvent.VISION,
                    "Looking at the same view as the player, the companion notices: " + summary,
                    AMBIENT_COOLDOWN_MS);
        });
    }

    /**
     * Periodic ambient awareness for a player with a nearby companion: nearby danger, travel
     * or idling, proactive suggestions, gifts, companion-initiated requests, and baseline mood.
     */
    public static void tickAmbient(class_3222 player) {
        // The same player check that request applies to owners is used here. All sub-checks share
        // one timestamp and run in a fixed order: danger, travel or idle, goal suggestion, gift,
        // companion-initiated request, then baseline mood. Each one applies its own gating.
        if (player == null || player.method_14239()) {
            return;
        }
        withNearbyCompanion(player, companion -> {
            long now = System.currentTimeMillis();
            maybeReactToNearbyDanger(player, companion);
            maybeReactToTravelOrIdle(player, companion, now);
            maybeSuggestGoal(player, companion, now);
            maybeGiveGift(player, companion, now);
            CompanionInitiatedRequestService.maybeRequest(player, companion, now);
            maybeUpdateBaselineMood(player, companion);
        });
    }

    /**
     * When a following companion has fallen far behind the player, she calls out for them to
     * slow down or wait. Throttled per player and skipped while a chat request is in flight.
     */
    public static void maybeAskToSlowDown(class_3222 player) {
        // Goes straight to CompanionLineGenerator instead of request. So no event is written to
        // memory or the recent log, and the passive per-event cooldowns do not apply, only
        // NEXT_FELL_BEHIND_AT.
        CompanionManager.getFor(player).ifPresent(companion -> {
            // The world is compared by reference, so a companion in another dimension is skipped.
            if (!companion.method_5805() || companion.method_73183() != player.method_51469()) {
                return;
            }
            if (companion.isStaying() || companion.isShoulderCarried() || companion.isHoldingHands()
                    || companion.method_6113() || companion.isBusyWithAction()) {
                return;
            }
            double distanceSquared = companion.method_5858(player);
            // Only distances between 50 and 100 blocks qualify. For example, a squared distance of
            // 3600 (60 blocks) passes, while 1600 (40 blocks) or 12100 (110 blocks) do not.
            if (distanceSquared < FELL_BEHIND_DISTANCE_SQUARED || distanceSquared > FELL_BEHIND_MAX_DISTANCE_SQUARED) {
                return;
            }
            UUID uuid = player.method_5667();
            long now = System.currentTimeMillis();
            Long next = NEXT_FELL_BEHIND_AT.get(uuid);
            if (next != null && next > now) {
                return;
            }
            // Checked after the cooldown read but before the cooldown write, so a chat request in
            // flight delays the call without using up the 45-second gap.
            if (CoreCompanionResponder.isChatRequestInFlight(uuid)) {
                return;
            }
            NEXT_FELL_BEHIND_AT.put(uuid, now + FELL_BEHIND_COOLDOWN_MS);
            // Rounded for speech: a squared distance of 3721 gives 61 blocks.
            int blocks = (int) Math.round(Math.sqrt(distanceSquared));
            String situation = "You have fallen about " + blocks + " blocks behind "
                    + player.method_5477().getString()
                    + " while trying to follow them, and they keep getting further ahead."
                    + " Call out to them to slow down or wait for you.";
            CompanionLineGenerator.generateAndSpeak(player, companion, situation);
        });
    }

    /**
     * Slowly revises her baseline mood from how recently the player interacted with her:
     * lonely after a long absence, excited right after time together, calm otherwise.
     * Only runs once the current mood has gone stale.
     */
    private static void maybeUpdateBaselineMood(class_3222 player, CompanionEntity companion) {
        // Nothing changes until the stored mood is at least four minutes old. Thresholds: more
        // than 12 minutes since the last interaction gives lonely, less than 90 seconds gives
        // excited, and anything between gives calm. For example, 5 minutes (300000 ms) gives calm.
        if (!CompanionPersistentMemory.isMoodStale(player, MOOD_BASELINE_MIN_AGE_MS)) {
            return;
        }
        long sinceInteraction = InteractionRelationshipTracker.millisSinceLastInteraction(player.method_5667());
        String mood;
        String reason;
        if (sinceInteraction > MOOD_LONELY_AFTER_MS) {
            mood = "lonely";
            reason = "It has been a long while since the player spent any time with her.";
        } else if (sinceInteraction < MOOD_EXCITED_WITHIN_MS) {
            mood = "excited";
            reason = "She and the player have been doing things together just now.";
        } else {
            mood = "calm";
            reason = "Things have been calm and steady between them.";
        }
        CompanionPersistentMemory.setCurrentMood(player, mood, reason);
        CompanionExpression moodExpression = switch (mood) {
            case "excited" -> CompanionExpression.HAPPY;
            case "lonely" -> CompanionExpression.SAD;
            default -> null; // calm: leave the current expression as it is
        };
        if (moodExpression != null) {
            companion.setCatExpression(moodExpression);
        }
    }

    /**
     * Spontaneous generosity: a flower when she has one, otherwise food when she carries
     * plenty. Bonded and up, and rare.
     */
    private static void maybeGiveGift(class_3222 player, CompanionEntity companion, long now) {
        // The cheap entity checks come first, then the BONDED relationship level, then the
        // cooldown. Only then is an item actually handed over.
        if (companion.getOwnerUuid() == null || !companion.isOwnedBy(player.method_5667())
                || companion.isBusyWithAction() || companion.isStaying() || companion.method_6113()) {
            return;
        }
        if (!InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(RelationshipLevel.BONDED)) {
            return;
        }
        Long next = NEXT_GIFT_AT.get(player.method_5667());
        if (next != null && next > now) {
            return;
        }
        // The cooldown is stamped only after a gift really changed hands. A companion with nothing
        // suitable is tried again on the next ambient pass with no delay.
        String gift = giveGiftItem(companion, player);
        if (gift == null) {
            return;
        }
        NEXT_GIFT_AT.put(player.method_5667(), now + GIFT_COOLDOWN_MS);
        companion.setCatExpression(CompanionExpression.HAPPY);
        request(companion, player, PassiveEvent.GIFT,
                "The companion just freely gave the player a small gift: " + gift + ", out of affection.",
                AFFECTION_COOLDOWN_MS);
    }

    /** Hands over one gift item; returns a prompt-friendly name or null. */
    private static String giveGiftItem(CompanionEntity companion, class_3222 player) {
        // a flower from her inventory
        if (PlannerInventory.giveMatchingToPlayer(companion, player,
                stack -> stack.method_31573(class_3489.field_58042), 1) > 0) {
            return "a flower";
        }
        // only share food when she carries more than a few
        if (PlannerInventory.countFood(companion) > 8
                && PlannerInventory.giveFoodToPlayer(companion, player, 1) > 0) {
            return "some food she was carrying";
        }
        return null;
    }

    /**
     * Situational initiative: if she can see a problem with an obvious fix (player low on
     * food, dark out with no torches, wounded), she proposes handling it on her own. The
     * cooldown is scaled by her current mood stance.
     */
    private static void maybeSuggestGoal(class_3222 player, CompanionEntity companion, long now) {
        // Proposals go to CompanionGoalReasoner.proposeProactive instead of through request, so
        // they do not use the passive cooldown map or write a passive memory entry here.
        if (companion.getOwnerUuid() == null || !companion.isOwnedBy(player.method_5667())
                || companion.isBusyWithAction() || companion.isStaying() || companion.method_6113()) {
            return;
        }
        if (!InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(RelationshipLevel.FRIEND)) {
            return;
        }
        if (!CoreCompanionMod.config().companionAiActionsEnabled()) {
            return;
        }
        Long next = NEXT_SUGGESTION_AT.get(player.method_5667());
        if (next != null && next > now) {
            return;
        }
        // A quiet situation returns before the cooldown is set, so a problem that appears later
        // can still be raised on the next pass.
        String snapshot = buildSituationSnapshot(player);
        if (snapshot == null) {
            return;
        }
        // Skipped while an earlier proposal for this player is still pending in the level's state.
        // This check also comes before the cooldown write.
        if (CompanionGoalProposalService.hasPending(player, companion.method_73183().method_75260())) {
            return;
        }
        // The stance factor scales the 5-minute base. A factor of 0.5 gives 150000 ms, and 2.0
        // gives 600000 ms.
        long cooldown = (long) (SUGGESTION_COOLDOWN_MS
                * CompanionMoodStance.currentProfile(companion).suggestionCooldownFactor());
        NEXT_SUGGESTION_AT.put(player.method_5667(), now + cooldown);
        companion.setCatExpression(CompanionExpression.NEUTRAL);
        CompanionGoalReasoner.proposeProactive(player, companion, snapshot);
    }

    /**
     * Collects up to three facts and returns null when none apply. The food threshold is 6 or
     * less. The health threshold is 40% of maximum, so with a maximum of 20.0 the player qualifies
     * at 8.0 or less. Facts are joined with spaces after "Current situation: ".
     */
    private static String buildSituationSnapshot(class_3222 player) {
        List<String> facts = new ArrayList<>();
        if (player.method_7344().method_7586() <= 6) {
            facts.add("The player is very low on food and looks hungry.");
        }
        if (isNightOutdoors(player) && !playerHasItem(player, class_1802.field_8810)) {
            facts.add("It is dark outside and the player has no torches.");
        }
        if (player.method_6032() <= player.method_6063() * 0.4F) {
            facts.add("The player is badly hurt.");
        }
        if (facts.isEmpty()) {
            return null;
        }
        return "Current situation: " + String.join(" ", facts);
    }

    private static boolean isNightOutdoors(class_3222 player) {
        // Time is reduced with % 24000 and the night band is 13000..23000 inclusive. For example,
        // 37000 becomes 13000 and counts as night. It also has to pass method_8311 on the block
        // above the player's position.
        long timeOfDay = player.method_51469().method_8532() % 24_000;
        boolean night = timeOfDay >= 13_000 && timeOfDay <= 23_000;
        return night && player.method_51469().method_8311(player.method_24515().method_10084());
    }

    /**
     * Walks every slot that method_5439 reports and stops at the first non-empty stack matching
     * the item.
     */
    private static boolean playerHasItem(class_3222 player, class_1792 item) {
        class_1661 inventory = player.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && stack.method_31574(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null player makes the full overload use the companion's owner.
     */
    private static boolean request(CompanionEntity companion, PassiveEvent event, String detail, long cooldownMs) {
        return request(companion, null, event, detail, cooldownMs);
    }

    /**
     * Core reaction pipeline. The event is always recorded in memory first; the model is then
     * only asked for a reply when passive reactions are enabled, no chat request is in flight,
     * and the (companion, event) cooldown has passed.
     */
    private static boolean request(
            CompanionEntity companion,
            class_3222 player,
            PassiveEvent event,
            String detail,
            long cooldownMs
    ) {
        // Fails before anything is recorded when the companion's world reports method_8608 or the
        // companion fails method_5805.
        if (companion.method_73183().method_8608() || !companion.method_5805()) {
            return false;
        }
        class_3222 owner = player == null ? companion.getOwner() : player;
        // Without a valid owner there is no memory target and no recipient, so the event is
        // dropped entirely.
        if (owner == null || owner.method_14239()) {
            return false;
        }

        // Record the event itself, not only the reply.
        CompanionPersistentMemory.rememberMeaningfulEvent(owner, event.promptLabel, detail, event.priority);
        // Memory and the recent-event log are written before the enabled, in-flight and cooldown
        // gates. So events that never produce a line still shape later prompts.
        logRecentEvent(owner.method_5667(), event, detail);
        // Every event except INVENTORY carries a default mood, and that mood is set immediately
        // with the detail as the reason. It can be overwritten later by a COMPANION_SET_MOOD line
        // in the reply.
        if (!event.defaultMood.isBlank()) {
            CompanionPersistentMemory.setCurrentMood(owner, event.defaultMood, detail);
        }

        if (!CoreCompanionMod.config().passiveReactionsEnabled()) {
            return false;
        }
        if (CoreCompanionResponder.isChatRequestInFlight(owner.method_5667())) {
            return false;
        }
        // Keyed by companion UUID and enum constant name. Renaming a constant therefore changes
        // its cooldown key, and different events never block each other.
        String key = companion.method_5667() + ":" + event.name();
        long now = System.currentTimeMillis();
        long nextAllowed = NEXT_ALLOWED_REACTIONS.getOrDefault(key, 0L);
        // The cooldown is checked first, so the pending set is only changed once the cooldown has
        // passed. If add fails, an earlier generation for the same pair is still running.
        if (now < nextAllowed || !PENDING_REACTIONS.add(key)) {
            return false;
        }

        // Stamped before the prompt is built, so even when generation fails the next attempt for
        // this pair must wait the full cooldownMs.
        NEXT_ALLOWED_REACTIONS.put(key, now + cooldownMs);
        MinecraftServer server = owner.method_51469().method_8503();
        // The pending key is released here, but the cooldown written above stays.
        if (server == null) {
            PENDING_REACTIONS.remove(key);
            return false;
        }

        CoreCompanionConfig config = CoreCompanionMod.config();
        String companionName = companion.method_5476().getString();
        String prompt = buildPrompt(companion, owner, companionName, config, event, detail);
        // Overwrites one fixed debug slot, so only the most recent passive prompt is kept.
        PromptDebugDumper.writePrompt("last_passive_reaction_prompt", prompt);

        // Both generation and cleanReaction run on the executor thread. An exception from either
        // arrives in whenComplete as the failure.
        CompletableFuture
                .supplyAsync(() -> cleanReaction(CoreCompanionMod.llm().generate(prompt), companionName), REACTION_EXECUTOR)
                .whenComplete((reply, failure) -> server.execute(() -> {
                    PENDING_REACTIONS.remove(key);
                    if (failure != null || reply == null) {
                        return;
                    }

                    PassiveReply eventReply = enforceEventReply(event, detail, reply);

                    // Rechecked because the reply arrives later: the companion may have gone and
                    // the owner may no longer pass the check.
                    if (companion.method_5805() && !owner.method_14239()) {
                        // Expression, goal and mood are applied even when the text is blank, for
                        // example after SKIP or a filtered stock topic.
                        eventReply.expression().ifPresent(companion::setCatExpression);
                        eventReply.goalUpdate().ifPresent(goal -> CompanionPersistentMemory.setCurrentGoal(owner, goal));
                        eventReply.moodUpdate().ifPresent(mood ->
                                CompanionPersistentMemory.setCurrentMood(owner, mood.mood(), mood.reason()));

                        // CompanionSpeechThrottle.claim is asked only for non-blank text. Only a
                        // spoken line goes to chat, the networking layer and conversation memory.
                        if (!eventReply.text().isBlank() && CompanionSpeechThrottle.claim(owner)) {
                            owner.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + eventReply.text()), false);
                            CoreCompanionNetworking.sendCompanionSpeech(owner, eventReply.text());
                            rememberPassiveReply(owner, event, detail, eventReply.text(), config.chatLength());
                        }
                    }
                }));
        // True means a generation was started, not that anything will be said.
        return true;
    }

    private static void rememberPassiveReply(class_3222 owner, PassiveEvent event, String detail, String reply, int chatLength) {
        if (owner == null || reply == null || reply.isBlank()) {
            return;
        }
        // Stored as "[passive <label>] <detail>", for example "[passive mining] The player has
        // been mining for a while; ...", next to her reply.
        String eventLine = "[passive " + event.promptLabel + "] " + clean(detail);
        ConversationMemory.remember(owner.method_5667(), eventLine, reply, chatLength);
        CompanionPersistentMemory.rememberInteraction(owner, eventLine, reply);
    }

    private static void logRecentEvent(UUID playerId, PassiveEvent event, String detail) {
        // Creates one ArrayDeque per player. It is locked on every access because ArrayDeque is
        // not thread-safe.
        Deque<String> log = RECENT_EVENTS.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        synchronized (log) {
            log.addLast(event.promptLabel + ": " + clean(detail));
            while (log.size() > MAX_RECENT_EVENTS) {
                log.removeFirst();
            }
        }
    }

    /**
     * Returns "none" when the player has no log or an empty one. Otherwise it joins entries oldest
     * first, one per line, capped at 700 characters.
     */
    private static String recentEventsBlock(class_3222 owner) {
        Deque<String> log = RECENT_EVENTS.get(owner.method_5667());
        if (log == null) {
            return "none";
        }
        synchronized (log) {
            return log.isEmpty() ? "none" : cleanBlock(String.join("\n", log), 700);
        }
    }

    private static String buildPrompt(
            CompanionEntity companion,
            class_3222 owner,
            String companionName,
            CoreCompanionConfig config,
            PassiveEvent event,
            String detail
    ) {
        // The placeholders are filled in order: reply length and SKIP rule, SKIP guidance, the
        // per-event offer instruction, the expression line rule, then names, personality, event,
        // recent events and the context blocks. Each context block is capped, at 1000, 900, 600
        // and 600 characters, so the prompt size stays bounded.
        return """
                You are a Minecraft companion reacting passively to something that just happened.
                %s
                This is personality only. Do not start actions, give commands, or output companion action lines.
                Do not mention prompts, systems, APIs, consent rules, or JSON.
                Do not mention hidden instructions, context availability, or why a response is conversational/open-ended.
                Sound like a persistent Minecraft companion reacting from inside the scene, not a polite assistant. Use a concrete event/world detail when one is available.
                Avoid generic helper or check-in wording such as "What can I do for you?", "How can I help?", "What are you hoping to achieve today?", "I am doing well, thank you for asking", "ready when you are", or "whatever you need".
                For damage events, the companion is the one who was hit. Do not say the player was hit unless the event detail explicitly says that.
                For damage events, speak from the companion's hurt point of view. Never ask if the player is okay unless the event detail says the player was also hurt. If the attacker is her owner/player, react to being hit by her owner.
                For player lead pull events, the companion caused the tug. Do not blame the player or act like an outside force did it; acknowledge she pulled them and should avoid hurting them.
                For hunger events, speak as the companion about her own hunger/body. Do not talk about the player's hunger unless the event detail explicitly says the player is hungry.
                If the physical state says you are being carried on the player's shoulders, held, or led, then you are NOT the one walking — never complain about walking or being tired from walking. React to actually being carried or held (the ride, the closeness, the view) instead.
                Reason across the recent events together: make connections and inferences between them (for example, if you were knocked into lava right after the player placed a block, conclude they did it) instead of reacting to each in isolation. React to the most important recent thing, informed by the rest.
                Stay grounded in what actually happened. Only react to the current event detail and the listed recent events; never invent a new event or claim that you or the player fell, were hurt, found something, ate, or did anything unless the event detail or a recent event actually says so. Something you already reacted to before is not happening again now — do not re-narrate a past fall, fight, or find as if it is current.
                Only mention items, blocks, or builds that the world or inventory context actually shows. The player's inventory is unknown to you, so never claim the player has a specific item, and never ask them to hand or feed you something as if they are holding it, unless the event detail says they just offered or gave it.
                %s
                %s
                %s
                You may add hidden private state lines after the reply if the event changes your inner state:
                COMPANION_SET_MOOD: calm|happy|sad|angry|scared|hurt|focused|curious|protective|excited|tired|lonely|alert | <short reason>
                COMPANION_SET_GOAL: <short shared goal> or COMPANION_SET_GOAL: clear
                Do not explain hidden private state lines. Never say visible lines like Mood:, Current mood:, Goal:, or Current goal:.
                Keep it natural and in-character.
                Avoid stock fallback topics. Do not mention exploring/adventures unless this event is really about movement or a biome change. Do not mention ores unless this event is about mining. Do not mention snacks/foraging unless this event is about food or hunger.
                Nearby mobs and recent sounds in world context are awareness only. Do not turn this event into a danger warning unless the event type or event detail says the player is hurt, being targeted, being attacked, or crowded by a very close threat.
                Even reacting to danger or a mob you just defeated, talk like a person — warm and in-character — not a soldier giving a status report. Never use clipped military or tactical phrasing like "threat cleared", "target eliminated", "hostile neutralized", or "area secure".

                Companion name: %s
                Player name: %s
                Personality: %s

                Event type: %s
                Event detail: %s

                Recent events leading up to now (oldest first):
                %s

                Recent companion event and physical state:
                %s

                Long-term memory:
                %s

                Current world context:
                %s

                Inventory context:
                %s
                """.formatted(
                event.allowSkip
                        ? "Reply as the companion in 1 short sentence, or reply exactly SKIP if this does not need a reaction."
                        : "Reply as the companion in 1 short sentence. Do not reply SKIP for this event.",
                event.allowSkip
                        ? "Use SKIP for tiny/repeated inventory changes or moments where silence feels more natural."
                        : "This event just happened. Acknowledge it directly and naturally.",
                helperOfferInstruction(event),
                config.catFeaturesEnabled()
                        ? "You may add one hidden expression line after the reply: COMPANION_EXPRESSION: happy|sad|neutral|alert.\nUse happy for gifts and affection, sad for damage or hurt feelings, alert for danger or being startled, and neutral when calm."
                        : "Do not output any COMPANION_EXPRESSION line.",
                clean(companionName),
                clean(owner.method_5477().getString()),
                clean(config.personality()),
                event.promptLabel,
                clean(detail),
                recentEventsBlock(owner),
                cleanBlock(companion.describePhysicalState(owner) + "\n"
                        + InteractionHandler.relationshipPromptContext(owner, companion), 1000),
                cleanBlock(CompanionPersistentMemory.describeForPrompt(owner), 900),
                cleanBlock(WorldAwareness.describe(owner), 600),
                cleanBlock(CompanionInventoryContext.describe(owner), 600)
        );
    }

    /**
     * The switch is over the enum. PLAYER_KILL, COMPANION_FULL, DAMAGE, HEARING and VISION fall to
     * the default generic offer line.
     */
    private static String helperOfferInstruction(PassiveEvent event) {
        return switch (event) {
            case INVENTORY -> "If it fits naturally, offer to sort the companion backpack or deposit items nearby, but wait for the player to ask.";
            case MINING, MINING_FIND -> "If it fits naturally, offer to collect nearby drops, mine a small amount of a visible useful block, or deposit junk later, but wait for the player to ask.";
            case BUILDING -> "If it fits naturally, offer to place blocks, sort carried materials, or build a known template, but wait for the player to ask.";
            case PLAYER_HURT, PLAYER_ATTACK, DANGER -> "If it fits naturally, offer to defend the player or attack nearby hostiles, but wait for the player to ask.";
            case PLAYER_COMMAND -> "React to the command directly. It is okay to be playful or lightly sassy about shortcuts. If the player switched to creative, tease that they needed creative mode. If they set time to day or clear weather, joke about being scared of the dark or rain if it fits. Do not be cruel, and do not offer to run commands yourself.";
            case ADVANCEMENT -> "React to the completed advancement directly. Congratulate the player, or lightly tease if the event detail says they earned it in creative or spectator mode.";
            case EXPLORATION, AMBIENT_TRAVEL, AMBIENT_IDLE -> "If it fits naturally, offer to go to a remembered place, surface, explore nearby, or follow closer, but wait for the player to ask.";
            case HAND_HOLDING, HAND_RELEASE, SHOULDER_CARRY, SHOULDER_CARRY_STOPPED, CHOKER, CHOKER_RELEASE, PLAYER_LEAD_PULL -> "Do not offer a task for this event; respond to the moment naturally.";
            case KISS -> "This was a mutual kiss the companion accepted and reciprocated. Respond from her own reaction to sharing the kiss with the player, not as if something was simply done to her.";
            case COMPANION_HUNGRY -> "If it fits naturally, ask for food or offer to look for food, but wait for the player to ask.";
            case SUGGESTION -> "This is a moment to take initiative. Make a short, natural in-character offer to handle the situation now, phrased as a question (for example, asking if she should make and place some torches, or go get food). Do not start the task yourself; wait for the player to agree.";
            case GIFT -> "She just gave the player a small gift out of affection. React warmly to giving it; do not offer a task or ask for anything back.";
            default -> "If it fits naturally, offer one specific helpful next action, but wait for the player to ask.";
        };
    }

    private static PassiveReply cleanReaction(String reply, String companionName) {
        if (reply == null || reply.isBlank()) {
            return PassiveReply.empty();
        }
        // Carriage returns become line breaks so that splitting into lines later treats CRLF
        // output like LF.
        String cleaned = reply.replace('\r', '\n');
        cleaned = CompanionReplySanitizer.stripInternalNotes(cleaned);
        cleaned = CompanionReplySanitizer.stripLeakedActionJson(cleaned);
        cleaned = CompanionReplySanitizer.stripLeakedToolTags(cleaned).trim();
        cleaned = CompanionReplySanitizer.stripLeakedVisibleLabels(cleaned).trim();
        // Everything from the first marker onward is discarded. The replaceAll below turns any
        // marker text still present into a space.
        Matcher marker = INTERNAL_MARKER.matcher(cleaned);
        if (marker.find()) {
            cleaned = cleaned.substring(0, marker.start());
        }
        cleaned = INTERNAL_MARKER.matcher(cleaned).replaceAll(" ");
        // Runs before the reply is cut to one line, so hidden COMPANION_ lines written after the
        // spoken sentence still yield the expression, goal and mood updates.
        CompanionActionParser.ExtractedReply extractedReply = CompanionActionParser.extract(cleaned);
        cleaned = extractedReply.visibleReply();
        // Only the first non-blank trimmed line survives. A reply of "\n  Nice!\nMore text"
        // becomes "Nice!".
        cleaned = cleaned.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("");
        // The order matters: the double-backslash forms are replaced before the single ones.
        // Otherwise a double-backslash-quote would leave a stray backslash in front of the quote.
        cleaned = cleaned.replace("\\\\\"", "\"")
                .replace("\\\"", "\"")
                .replace("\\\\'", "'")
                .replace("\\'", "'")
                .replace("\\*", "*")
                .replace("\\_", "_")
                .trim();
        cleaned = CompanionReplySanitizer.stripInternalNotes(cleaned);
        cleaned = CompanionReplySanitizer.stripLeakedActionJson(cleaned);
        cleaned = CompanionReplySanitizer.stripLeakedVisibleLabels(cleaned);
        // Drops a leading "<name>:" regardless of case. With the companion named Ash, "ash: Hey
        // there" becomes "Hey there", which stops the chat line from showing the name twice.
        if (companionName != null && !companionName.isBlank()) {
            String prefix = companionName.trim() + ":";
            if (cleaned.regionMatches(true, 0, prefix, 0, prefix.length())) {
                cleaned = cleaned.substring(prefix.length()).trim();
            }
        }
        cleaned = CompanionReplySanitizer.stripLeakedVisibleLabels(cleaned);
        // A first line that is itself a directive or a SKIP gives blank text, but the parsed
        // updates are kept.
        if (cleaned.toUpperCase().startsWith("COMPANION_")) {
            return new PassiveReply("", extractedReply.expression(), extractedReply.goalUpdate(), extractedReply.moodUpdate());
        }
        if (cleaned.toUpperCase().startsWith("SKIP")) {
            return new PassiveReply("", extractedReply.expression(), extractedReply.goalUpdate(), extractedReply.moodUpdate());
        }
        // Long lines are cut to their first 180 characters, trimmed, and given "..."; whitespace
        // runs are then collapsed to single spaces.
        if (cleaned.length() > 180) {
            cleaned = cleaned.substring(0, 180).trim() + "...";
        }
        return new PassiveReply(cleaned.replaceAll("\\s+", " ").trim(), extractedReply.expression(), extractedReply.goalUpdate(), extractedReply.moodUpdate());
    }

    /**
     * Any event can have its text blanked by the stock-topic filter. Only DAMAGE replies are also
     * checked for phrases that ask after the player, because the detail says she was the one hurt.
     * "Ow! Are you okay?" contains "are you okay" and is silenced, but its expression and mood
     * still apply.
     */
    private static PassiveReply enforceEventReply(PassiveEvent event, String detail, PassiveReply reply) {
        if (reply.text().isBlank()) {
            return reply;
        }
        if (usesIrrelevantStockTopic(event, detail, reply.text())) {
            return new PassiveReply("", reply.expression(), reply.goalUpdate(), reply.moodUpdate());
        }
        if (event != PassiveEvent.DAMAGE) {
            return reply;
        }

        String normalized = reply.text().toLowerCase(Locale.ROOT);
        boolean soundsLikePlayerWasHurt = normalized.contains("are you okay")
                || normalized.contains("you okay")
                || normalized.contains("are you hurt")
                || normalized.contains("did that hurt you")
                || normalized.contains("were you hit")
                || normalized.contains("you were hit")
                || normalized.contains("you got hit");
        if (!soundsLikePlayerWasHurt) {
            return reply;
        }
        return new PassiveReply("", reply.expression(), reply.goalUpdate(), reply.moodUpdate());
    }

    /**
     * Returns true, meaning the text is dropped, only when a filler topic appears and the event
     * does not allow it. Details from playerMined always contain "mined" or "mining", so mining
     * replies keep such topics. Inventory details rarely contain "food", "edible" or "snack", so
     * "Snacks!" after receiving an apple is dropped. The explicitly false cases never drop, and
     * every other event always does.
     */
    private static boolean usesIrrelevantStockTopic(PassiveEvent event, String detail, String text) {
        if (!PASSIVE_OVERUSED_TOPIC.matcher(text).find()) {
            return false;
        }

        String normalizedDetail = clean(detail).toLowerCase(Locale.ROOT);
        return switch (event) {
            case MINING, MINING_FIND -> !normalizedDetail.contains("ore")
                    && !normalizedDetail.contains("mined")
                    && !normalizedDetail.contains("mining");
            case INVENTORY -> !normalizedDetail.contains("food")
                    && !normalizedDetail.contains("edible")
                    && !normalizedDetail.contains("snack");
            case ADVANCEMENT -> false;
            case COMPANION_HUNGRY, COMPANION_FULL, EXPLORATION, AMBIENT_TRAVEL -> false;
            default -> true;
        };
    }

    private static String damageDetail(CompanionEntity companion, class_1282 source, float amount) {
        // Rounded to one decimal through float arithmetic: 3.46 gives Math.round(34.6) = 35, and
        // 35 / 10 gives "3.5"; 4 gives "4.0".
        String damageAmount = Float.toString(Math.round(amount * 10.0F) / 10.0F);
        class_3222 owner = companion.getOwner();
        class_1297 attacker = source.method_5529();
        class_1297 directSource = source.method_5526();
        StringBuilder detail = new StringBuilder();
        detail.append(companion.method_5476().getString())
                .append(" was hit and took about ")
                .append(damageAmount)
                .append(" damage. ");
        detail.append("She is the one being hurt, not the player. ");
        detail.append("Damage type: ").append(clean(source.method_5525())).append(". ");
        detail.append("Attacker: ").append(describeEntity(attacker, owner)).append(".");
        // The direct source is added only when it is a different object from the attacker,
        // compared by reference.
        if (directSource != null && directSource != attacker) {
            detail.append(" Direct source: ").append(describeEntity(directSource, owner)).append(".");
        }
        return detail.toString();
    }

    /**
     * A null entity is reported as "none or environment". Players are reported with their name and
     * type id, and her owner is labelled as such, matched by UUID. Other entities show their
     * display name only when it is non-blank and differs from the type id string; otherwise the
     * bare type id is shown.
     */
    private static String describeEntity(class_1297 entity, class_3222 owner) {
        if (entity == null) {
            return "none or environment";
        }
        String typeId = class_1299.method_5890(entity.method_5864()).toString();
        if (entity instanceof class_3222 player) {
            if (owner != null && player.method_5667().equals(owner.method_5667())) {
                return "her owner/player " + clean(player.method_5477().getString()) + " (" + typeId + ")";
            }
            return "player " + clean(player.method_5477().getString()) + " (" + typeId + ")";
        }
        String displayName = entity.method_5476() == null ? "" : entity.method_5476().getString();
        if (!displayName.isBlank() && !displayName.equals(typeId)) {
            return clean(displayName) + " (" + typeId + ")";
        }
        return typeId;
    }

    private static CommandReaction classifyCommand(String rawCommand) {
        // Strips any number of leading slashes, trimming after each one, and collapses whitespace.
        // "//Time  Set Day" becomes "Time Set Day". That cased form goes into the detail, while
        // the lowercase copy is used for matching.
        String command = rawCommand.trim();
        while (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        command = command.replaceAll("\\s+", " ");
        if (command.isBlank()) {
            return null;
        }

        String normalized = command.toLowerCase(Locale.ROOT);
        // The limit of 2 splits off only the first word, so "time set day" gives the root "time".
        String root = normalized.split(" ", 2)[0];
        return switch (root) {
            case "gamemode", "defaultgamemode" -> gamemodeCommand(command, normalized);
            case "time" -> timeCommand(command, normalized);
            case "weather" -> weatherCommand(command, normalized);
            case "difficulty" -> new CommandReaction(
                    CompanionExpression.ALERT,
                    "The player used /" + command + " to change the world's difficulty."
                            + " The companion noticed the player adjusting how hard the world feels."
            );
            case "gamerule" -> new CommandReaction(
                    CompanionExpression.NEUTRAL,
                    "The player used /" + command + " to change a world rule."
                            + " The companion noticed the player bending the rules."
            );
            case "give", "item" -> new CommandReaction(
                    CompanionExpression.HAPPY,
                    "The player used /" + command + " to spawn or modify items."
                            + " The companion noticed the shortcut instead of gathering it normally."
            );
            case "effect", "enchant", "experience", "xp" -> new CommandReaction(
                    CompanionExpression.NEUTRAL,
                    "The player used /" + command + " to change abilities, effects, enchantments, or experience."
                            + " The companion noticed the boost."
            );
            case "tp", "teleport" -> new CommandReaction(
                    CompanionExpression.ALERT,
                    "The player used /" + command + " to teleport."
                            + " The companion noticed the sudden shortcut through space."
            );
            case "summon", "fill", "setblock", "clone", "kill", "advancement" -> new CommandReaction(
                    CompanionExpression.ALERT,
                    "The player used /" + command + ", a strong world-changing command."
                            + " The companion noticed the command changed the world directly."
            );
            // Any unlisted root returns null, so playerUsedCommand ends without a reaction.
            default -> null;
        };
    }

    private static CommandReaction gamemodeCommand(String command, String normalized) {
        // Matches a substring anywhere in the command, and "creative" is tested before
        // "spectator". "gamemode creative" gives HAPPY with the teasing line; "gamemode survival"
        // gives NEUTRAL with the generic mode-swap line.
        CompanionExpression expression = normalized.contains("creative") || normalized.contains("spectator")
                ? CompanionExpression.HAPPY
                : CompanionExpression.NEUTRAL;
        String tone = normalized.contains("creative")
                ? "The player used /" + command + " and switched into creative mode."
                + " The companion can tease them for needing creative mode."
                : normalized.contains("spectator")
                ? "The player used /" + command + " and switched into spectator mode."
                + " The companion noticed they stopped playing normally."
                : "The player used /" + command + " and changed game mode."
                + " The companion noticed the mode swap.";
        return new CommandReaction(expression, tone);
    }

    private static CommandReaction timeCommand(String command, String normalized) {
        // Either " set day" / " set noon" anywhere or a final " day" / " noon" counts. "time query
        // daytime" matches neither the day nor the night branch and falls through to the neutral
        // clock-jump reaction.
        if (normalized.contains(" set day") || normalized.contains(" set noon") || normalized.endsWith(" day") || normalized.endsWith(" noon")) {
            return new CommandReaction(
                    CompanionExpression.HAPPY,
                    "The player used /" + command + " to set the world to daytime."
                            + " The companion can tease them by asking if they were scared of the dark."
            );
        }
        if (normalized.contains(" set night") || normalized.contains(" set midnight") || normalized.endsWith(" night") || normalized.endsWith(" midnight")) {
            return new CommandReaction(
                    CompanionExpression.ALERT,
                    "The player used /" + command + " to set the world to night."
                            + " The companion noticed they deliberately made it darker."
            );
        }
        return new CommandReaction(
                CompanionExpression.NEUTRAL,
                "The player used /" + command + " to change the world's time."
                        + " The companion noticed the clock jump."
        );
    }

    private static CommandReaction weatherCommand(String command, String normalized) {
        // Any " clear" counts as clearing. "weather rain" or "weather thunder" gets the ALERT
        // reaction instead.
        if (normalized.contains(" clear")) {
            return new CommandReaction(
                    CompanionExpression.HAPPY,
                    "The player used /" + command + " to clear the weather."
                            + " The companion can tease them for not wanting rain or storms."
            );
        }
        return new CommandReaction(
                CompanionExpression.ALERT,
                "The player used /" + command + " to change the weather."
                        + " The companion noticed the sky change because of a command."
        );
    }

    private static void withNearbyCompanion(class_3222 player, Consumer<CompanionEntity> action) {
        if (player == null || action == null) {
            return;
        }
        // The action runs only for a companion that passes method_5805, shares the player's world
        // object, and is within 48 blocks (squared 2304). Otherwise nothing happens and the caller
        // gets no signal.
        CompanionManager.getFor(player)
                .filter(companion -> companion.method_5805()
                        && companion.method_73183() == player.method_51469()
                        && companion.method_5858(player) <= REACTION_RANGE_SQUARED)
                .ifPresent(action);
    }

    private static int incrementObservation(class_3222 player, String type) {
        String key = player.method_5845() + ":" + type;
        // merge starts a new key at 1 and returns the updated total, so callers using % N == 0
        // react on the Nth, 2Nth, ... observation.
        return OBSERVATION_COUNTS.merge(key, 1, Integer::sum);
    }

    private static void maybeReactToNearbyDanger(class_3222 player, CompanionEntity companion) {
        // Searches a box grown by 11 blocks around the player for class_1588 entities that pass
        // isActiveThreat. The count is capped at 4, so the detail never reports more than four
        // threats.
        class_238 box = player.method_5829().method_1014(DANGER_SCAN_RADIUS);
        long threatCount = player.method_51469()
                .method_8390(class_1588.class, box, mob -> isActiveThreat(mob, player, companion))
                .stream()
                .limit(4)
                .count();

        // Health above 6.0 with no threats means nothing to say. Low health alone, or any threat,
        // leads to a DANGER request.
        if (threatCount == 0 && player.method_6032() > 6.0F) {
            return;
        }

        companion.setCatExpression(CompanionExpression.ALERT);
        String detail;
        // Two threats with health 5.0 give the combined "hurt ... while 2 hostile threat(s)"
        // detail. Threats at full health give the count-only detail. Health 5.0 with no threats
        // gives the hurt-only detail.
        if (threatCount > 0L && player.method_6032() <= 6.0F) {
            detail = "The player is hurt and down to "
                    + String.format(Locale.ROOT, "%.1f", player.method_6032())
                    + " health while "
                    + threatCount
                    + " hostile threat(s) are targeting or crowding them.";
        } else if (threatCount > 0L) {
            detail = "There are "
                    + threatCount
                    + " active hostile threat(s) targeting or crowding the player/companion within about "
                    + (int) DANGER_SCAN_RADIUS
                    + " blocks.";
        } else {
            detail = "The player is hurt and down to "
                    + String.format(Locale.ROOT, "%.1f", player.method_6032())
                    + " health.";
        }
        request(companion, player, PassiveEvent.DANGER, detail, DANGER_COOLDOWN_MS);
    }

    private static boolean isActiveThreat(class_1588 mob, class_3222 player, CompanionEntity companion) {
        // Entities that fail method_5805 or pass method_7325 are never threats.
        if (mob == null || !mob.method_5805() || mob.method_7325()) {
            return false;
        }
        // The squared scan radius; the box alone would also pass corners farther than 11 blocks
        // away.
        if (mob.method_5858(player) > DANGER_SCAN_RADIUS * DANGER_SCAN_RADIUS) {
            return false;
        }
        class_1309 target = mob.method_5968();
        // A mob counts at once, at any distance within the scan radius, when its target has the
        // player's or the companion's UUID.
        if (target != null && (target.method_5667().equals(player.method_5667())
                || target.method_5667().equals(companion.method_5667()))) {
            return true;
        }
        // Otherwise it counts only when it is within 5.5 blocks of either of them. The scan-radius
        // check above already keeps it within 11 blocks of the player.
        return mob.method_5858(player) <= IMMEDIATE_THREAT_RADIUS_SQUARED
                || mob.method_5858(companion) <= IMMEDIATE_THREAT_RADIUS_SQUARED;
    }

    /**
     * Combined travel + idle summary, since both rely on the same player-position sampling.
     *
     * <h2>Travel</h2>
     * Once the player is far enough (squared distance at least
     * {@link #TRAVEL_REACTION_DISTANCE_SQUARED}) from the remembered travel anchor and the
     * ambient cooldown has passed, summarize how far they've come and reset the anchor to the
     * current position.
     *
     * <h2>Idle</h2>
     * If the player has not moved more than three blocks between samples for at least
     * {@link #IDLE_REACTION_AFTER_MS}, note the quiet stretch. Throttled separately, longer
     * than travel, since a player can legitimately stay put for many minutes.
     */
    private static void maybeReactToTravelOrIdle(class_3222 player, CompanionEntity companion, long now) {
        UUID uuid = player.method_5667();
        class_2338 current = player.method_24515().method_10062();
        AmbientState previous = AMBIENT_STATES.get(uuid);
        // The first call for a player only seeds the state, with both react times set to 0. The
        // first travel reaction therefore needs only the distance, not a cooldown gap.
        if (previous == null) {
            AMBIENT_STATES.put(uuid, new AmbientState(current, current, now, now, 0L, 0L));
            return;
        }

        // Compares against the previous sample, not against a fixed point. A player drifting less
        // than 3 blocks per pass never counts as moving and can build up idle time while slowly
        // wandering.
        boolean movedRecently = current.method_10262(previous.lastPos()) > 3.0 * 3.0;
        class_2338 anchor = movedRecently ? previous.travelAnchor() : previous.travelAnchor();
        long lastMoveAt = movedRecently ? now : previous.lastMoveAt();
        long travelReactAt = previous.lastTravelReactAt();
        long idleReactAt = previous.lastIdleReactAt();

        // Travel summary: fires on distance-since-anchor, then re-anchors at the current position
        if (current.method_10262(previous.travelAnchor()) >= TRAVEL_REACTION_DISTANCE_SQUARED
                && now - travelReactAt >= AMBIENT_COOLDOWN_MS) {
            companion.setCatExpression(CompanionExpression.NEUTRAL);
            String travelDetail = companion.isShoulderCarried()
                    // A shoulder-carried trip is described as riding, not walking.
                    ? "The player has carried the companion the whole way on their shoulders, from "
                      + shortPos(previous.travelAnchor()) + " to " + shortPos(current)
                      + "; she has been riding, not walking."
                    : "The player and companion have traveled far from "
                      + shortPos(previous.travelAnchor()) + " to " + shortPos(current) + ".";
            request(companion, player, PassiveEvent.AMBIENT_TRAVEL, travelDetail, AMBIENT_COOLDOWN_MS);
            anchor = current;
            travelReactAt = now;
        } else if (!movedRecently && now - lastMoveAt >= IDLE_REACTION_AFTER_MS
                && now - idleReactAt >= AMBIENT_COOLDOWN_MS * 2) {
            companion.setCatExpression(CompanionExpression.NEUTRAL);
            request(companion, player, PassiveEvent.AMBIENT_IDLE,
                    "The player has been standing or staying around " + shortPos(current) + " for a quiet stretch.",
                    AMBIENT_COOLDOWN_MS * 2);
            idleReactAt = now;
        }

        // lastPos is replaced on every call, so movedRecently always compares consecutive samples.
        // The anchor changes only after a travel reaction.
        AMBIENT_STATES.put(uuid, new AmbientState(current, anchor, lastMoveAt, previous.createdAt(), travelReactAt, idleReactAt));
    }

    private static boolean isValuableBlock(String blockId) {
        // A plain substring test on the lowercased id, so "minecraft:deepslate_iron_ore" counts
        // through "ore", and any id containing "chest" counts as well.
        String normalized = blockId.toLowerCase(Locale.ROOT);
        return normalized.contains("ore")
                || normalized.contains("diamond")
                || normalized.contains("ancient_debris")
                || normalized.contains("spawner")
                || normalized.contains("chest");
    }

    private static String shortPos(class_2338 pos) {
        if (pos == null) {
            return "unknown position";
        }
        // Space-separated integer coordinates, for example "120 64 -35", with no labels.
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    private static String gameModeText(class_3222 player) {
        if (player == null) {
            return "unknown";
        }
        // Reads the mode through field_13974 and uses its method_15434 string. A missing mode
        // gives "unknown".
        class_1934 gameMode = player.field_13974.method_14257();
        return gameMode == null ? "unknown" : gameMode.method_15434();
    }

    private static String worldTimeText(class_3222 player) {
        if (player == null) {
            return "unknown";
        }
        // floorMod keeps the result in 0..23999 even for negative totals, so -1000 becomes 23000,
        // "late night (23000)". Bands are: below 1000 sunrise, below 12000 day, below 13000
        // sunset, below 18000 night, otherwise late night.
        long dayTime = Math.floorMod(player.method_51469().method_8532(), 24_000L);
        if (dayTime < 1_000L) {
            return "sunrise (" + dayTime + ")";
        }
        if (dayTime < 12_000L) {
            return "day (" + dayTime + ")";
        }
        if (dayTime < 13_000L) {
            return "sunset (" + dayTime + ")";
        }
        if (dayTime < 18_000L) {
            return "night (" + dayTime + ")";
        }
        return "late night (" + dayTime + ")";
    }

    private static String itemName(class_1799 stack) {
        // A null or empty stack gives "empty"; anything else gives the namespaced registry id.
        return stack == null || stack.method_7960() ? "empty" : class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    private static String clean(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // Flattens a value to one line so that user or model text cannot break the prompt's
        // line-based layout. Null and blank give "", not "none".
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String cleanBlock(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        // Keeps line breaks and only turns carriage returns into newlines. Truncated text gets
        // "\n..." appended, so the result can be up to four characters longer than maxLength.
        // Blank input gives "none".
        String cleaned = value.replace('\r', '\n').trim();
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength).trim() + "\n...";
        }
        return cleaned;
    }

    /** What the last periodic ambient check saw, per player. */
    private record AmbientState(
            class_2338 lastPos,
            class_2338 travelAnchor,
            long lastMoveAt,
            long createdAt,
            long lastTravelReactAt,
            long lastIdleReactAt
    ) {
    }

    /**
     * promptLabel names the event in the prompt, memory and recent log. allowSkip decides whether
     * the model may answer SKIP. priority goes to rememberMeaningfulEvent and ranges from 25 for
     * INVENTORY to 90 for DAMAGE here. A non-blank defaultMood is set as the current mood on every
     * request.
     */
    private enum PassiveEvent {
        INVENTORY("inventory change", true, 25, ""),
        MINING("mining", true, 34, "focused"),
        MINING_FIND("valuable mining find", false, 60, "excited"),
        BUILDING("building", true, 38, "curious"),
        PLAYER_HURT("player hurt", false, 85, "protective"),
        PLAYER_ATTACK("player combat", true, 45, "alert"),
        PLAYER_KILL("player victory", false, 68, "happy"),
        PLAYER_COMMAND("player command", false, 58, "curious"),
        ADVANCEMENT("advancement completed", false, 72, "happy"),
        EXPLORATION("biome change", true, 42, "curious"),
        AMBIENT_TRAVEL("travel observation", true, 34, "curious"),
        AMBIENT_IDLE("quiet moment", true, 28, "calm"),
        DANGER("nearby danger", false, 78, "alert"),
        HAND_HOLDING("hand holding", false, 60, "happy"),
        HAND_RELEASE("hand release", false, 45, "calm"),
        SHOULDER_CARRY("shoulder carry", false, 60, "happy"),
        SHOULDER_CARRY_STOPPED("shoulder carry stopped", false, 45, "calm"),
        KISS("mutual kiss", false, 70, "happy"),
        CHOKER("choker put on", false, 75, "alert"),
        CHOKER_RELEASE("choker released", false, 55, "calm"),
        PLAYER_LEAD_PULL("player lead pull", false, 82, "protective"),
        COMPANION_HUNGRY("companion hungry", false, 62, "tired"),
        COMPANION_FULL("companion full", false, 46, "calm"),
        DAMAGE("damage", false, 90, "hurt"),
        HEARING("heard sound", true, 72, "alert"),
        VISION("vision observation", true, 40, "curious"),
        SUGGESTION("companion suggestion", true, 50, "curious"),
        GIFT("companion gift", false, 64, "happy");

        private final String promptLabel;
        private final boolean allowSkip;
        private final int priority;
        private final String defaultMood;

        PassiveEvent(String promptLabel, boolean allowSkip, int priority, String defaultMood) {
            this.promptLabel = promptLabel;
            this.allowSkip = allowSkip;
            this.priority = priority;
            this.defaultMood = defaultMood;
        }
    }

    /**
     * A blank text means nothing is spoken. The three Optionals hold the parsed hidden directives
     * and are applied whether or not there is text.
     */
    private record PassiveReply(
            String text,
            Optional<CompanionExpression> expression,
            Optional<String> goalUpdate,
            Optional<CompanionActionParser.MoodUpdate> moodUpdate
    ) {
        /**
         * Used when the model returned null or blank output, so no directive can be applied
         * either.
         */
        private static PassiveReply empty() {
            return new PassiveReply("", Optional.empty(), Optional.empty(), Optional.empty());
        }
    }

    /**
     * Pairs the expression set right away with the command detail sent to the model.
     */
    private record CommandReaction(CompanionExpression expression, String detail) {
    }

    /** Per-player state teardown (biome/ambient/observation/reaction caches). */
    public static void clearForPlayer(UUID playerUuid, UUID companionUuid) {
        // Maps keyed directly by the player UUID are removed outright. Removing a pending key does
        // not stop a generation already in flight: its completion still runs on the server thread
        // and removes the key again.
        LAST_REACTED_BIOME.remove(playerUuid);
        AMBIENT_STATES.remove(playerUuid);
        NEXT_SUGGESTION_AT.remove(playerUuid);
        NEXT_GIFT_AT.remove(playerUuid);
        NEXT_FELL_BEHIND_AT.remove(playerUuid);
        RECENT_EVENTS.remove(playerUuid);
        String playerPrefix = playerUuid + ":";
        String companionPrefix = companionUuid + ":";
        // Observation counts are matched by the player prefix, while cooldown and pending keys are
        // matched by the companion prefix, because request builds its keys from the companion's
        // UUID.
        OBSERVATION_COUNTS.keySet().removeIf(key -> key.startsWith(playerPrefix));
        NEXT_ALLOWED_REACTIONS.keySet().removeIf(key -> key.startsWith(companionPrefix));
        PENDING_REACTIONS.removeIf(key -> key.startsWith(companionPrefix));
    }
}
