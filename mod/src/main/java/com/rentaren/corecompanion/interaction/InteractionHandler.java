/*
 * Builds and serves a companion's interaction menu, then runs whichever interaction the player
 * picks. openMenuFor sorts every registered interaction into an available list and a list disabled
 * only by cooldown, and handleChoice re-checks the same availability rules before dispatching by
 * interaction id. Interactions that need consent (diary and consent-tier emotes) return early and
 * finish later in an AffectionConsentService callback. The static PENDING_CONSENT set lets only
 * one request per player and interaction wait at a time. A completed interaction starts its
 * cooldown and feeds InteractionRelationshipTracker, which can announce a level-up and, at FRIEND
 * or above, bond an unowned companion to the player.
 */
package com.rentaren.corecompanion.interaction;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.action.CompanionInventoryIntentService;
import com.rentaren.corecompanion.action.CompanionStructureTemplates;
import com.rentaren.corecompanion.affection.AffectionConsentService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.emote.EmoteDefinition;
import com.rentaren.corecompanion.emote.EmoteRegistry;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.network.ActionQueuePanelPayload;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.network.EmoteSyncPayload;
import com.rentaren.corecompanion.network.JobBoardPayload;
import com.rentaren.corecompanion.network.OpenGatherPanelPayload;
import com.rentaren.corecompanion.network.OpenInteractionMenuPayload;
import com.rentaren.corecompanion.network.RelationshipPanelPayload;
import com.rentaren.corecompanion.network.StructureBrowserPayload;
import com.rentaren.corecompanion.network.WaypointPanelPayload;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.ollama.CoreCompanionResponder;
import com.rentaren.corecompanion.planner.GoalPlanner;
import com.rentaren.corecompanion.planner.GoalRequest;
import com.rentaren.corecompanion.planner.GoalType;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

/**
 * Static-only class; the private constructor blocks instances, and its only mutable static state
 * is the consent-key set and the busy predicate.
 */
public final class InteractionHandler {
    /**
     * Holds "playerUuid:interactionId" keys for consent requests still waiting on an answer. A key
     * is added before AffectionConsentService.request and removed at the start of its callback, so
     * a failed add means a request is already open.
     */
    private static final Set<String> PENDING_CONSENT = ConcurrentHashMap.newKeySet();
    // Interactions that are never listed in the menu.
    private static final Set<String> HIDDEN_FROM_MENU = Set.of("action_status");

    /**
     * The default predicate returns false for every UUID, so menus and choices are not blocked
     * until setBusyCheck installs a real check.
     */
    private static Predicate<UUID> busyCheck = uuid -> false;

    /**
     * A null argument restores the permissive default instead of storing null, so the
     * busyCheck.test calls below don't need a null guard.
     */
    public static void setBusyCheck(Predicate<UUID> check) {
        busyCheck = check != null ? check : uuid -> false;
    }

    private InteractionHandler() {}

    /**
     * Sends the menu payload only when the companion's world is a class_3218 and the player is not
     * busy; nothing is sent otherwise.
     */
    public static void openMenuFor(class_3222 player, CompanionEntity companion) {
        if (!(companion.method_73183() instanceof class_3218)) {
            return;
        }
        // Don't open the menu while the player is busy (see setBusyCheck).
        if (busyCheck.test(player.method_5667())) {
            return;
        }
        // tryFollowAsFriendIfReady runs before relationshipLevelFor, and relationshipLevelFor
        // computes its own key, so the menu reflects any ownership change the bond makes.
        companion.markVillageMet();
        UUID playerUuid = player.method_5667();
        long currentTick = companion.method_73183().method_75260();
        UUID relationshipKey = relationshipKey(companion, player);
        tryFollowAsFriendIfReady(player, companion, relationshipKey);
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        List<OpenInteractionMenuPayload.MenuInteraction> available = new ArrayList<>();
        List<OpenInteractionMenuPayload.MenuInteraction> disabled = new ArrayList<>();
        List<String> disabledReasons = new ArrayList<>();
        for (InteractionDefinition def : InteractionRegistry.all()) {
            if (HIDDEN_FROM_MENU.contains(def.id())) {
                continue;
            }
            // The full check includes the cooldown; an interaction that passes it goes straight to
            // the available list.
            if (isAvailable(def, player, companion, playerUuid, currentTick, relationship)) {
                available.add(OpenInteractionMenuPayload.MenuInteraction.from(def));
                continue;
            }
            // Re-checks with the cooldown skipped, so an interaction reaches the disabled list
            // only if it would pass every other rule and has a positive cooldown. Interactions
            // blocked by range, relationship, owner or config don't appear in either list.
            if (isAvailable(def, player, companion, playerUuid, currentTick, relationship, false) && def.cooldownTicks() > 0) {
                long remainingTicks = InteractionCooldowns.remainingTicks(playerUuid, def.id(), currentTick);
                if (remainingTicks > 0L) {
                    disabled.add(OpenInteractionMenuPayload.MenuInteraction.from(def));
                    // Converts remaining ticks to whole seconds, rounding up. For example, 35
                    // ticks gives 1.75, which becomes "2s", and 1 tick gives 0.05, which becomes
                    // "1s". The list stays index-aligned with disabled.
                    disabledReasons.add(Math.max(1L, (long) Math.ceil(remainingTicks / 20.0D)) + "s");
                }
            }
        }
        String companionName = companion.method_5476().getString();
        // A client that cannot receive this payload type gets no menu, and nothing is reported
        // back.
        if (ServerPlayNetworking.canSend(player, OpenInteractionMenuPayload.ID)) {
            ServerPlayNetworking.send(
                    player,
                    new OpenInteractionMenuPayload(companion.method_5628(), companionName, available, disabled, disabledReasons)
            );
        }
    }

    /**
     * Server-side handler for a menu pick. It resolves the companion by its network id in the
     * player's world and quietly ignores stale ids, dead companions and unknown interaction ids.
     */
    public static void handleChoice(class_3222 player, int companionId, String interactionId) {
        if (!(player.method_51469() instanceof class_3218 serverWorld)) {
            return;
        }
        // Ignore menu choices while the player is busy (see setBusyCheck).
        if (busyCheck.test(player.method_5667())) {
            return;
        }
        class_1297 entity = serverWorld.method_8469(companionId);
        if (!(entity instanceof CompanionEntity companion) || !companion.method_5805()) {
            return;
        }
        InteractionDefinition def = InteractionRegistry.get(interactionId).orElse(null);
        if (def == null) {
            return;
        }
        UUID playerUuid = player.method_5667();
        long currentTick = companion.method_73183().method_75260();
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        // Checked before isAvailable, which also rejects emotes while one is playing, so the
        // player gets the animation-specific message instead of the generic one.
        if (def.emoteId() != null && companion.isEmoting()) {
            player.method_7353(class_2561.method_43470("Wait for the current animation to finish."), true);
            return;
        }
        if (!isAvailable(def, player, companion, playerUuid, currentTick, relationship)) {
            player.method_7353(class_2561.method_43470("That interaction isn't available right now."), true);
            return;
        }
        // A false result covers both failures and the consent flows, which return false on purpose
        // and handle cooldown and relationship recording in their own callbacks.
        boolean executed = executeInteraction(player, companion, def);
        if (!executed) {
            return;
        }

        // Hand holding and shoulder carry don't start the menu cooldown here.
        boolean selfConsenting = "hand_hold".equals(def.id()) || "shoulder_carry".equals(def.id());
        // These two ids are also left out of the relationship recording below.
        if (!selfConsenting) {
            startCooldown(playerUuid, def, companion.method_73183().method_75260());
        }
        // Skips consent interactions (their callbacks record them), offer_food (which records its
        // own sentiment-weighted entry), and the other listed ids, so each interaction is counted
        // once at most.
        if (!def.requiresConsent() && !"relationship_panel".equals(def.id()) && !"talk".equals(def.id()) && !"offer_food".equals(def.id())
                && !"hand_hold".equals(def.id()) && !"shoulder_carry".equals(def.id())) {
            recordRelationshipInteraction(player, companion, def);
        }
    }

    /**
     * For callers that obtained consent outside this class. An unknown id does nothing. The
     * boolean from startCooldown is not checked, so the relationship is recorded whether or not
     * the cooldown could be consumed.
     */
    public static void recordConsentedInteraction(class_3222 player, CompanionEntity companion, String interactionId) {
        if (player == null || companion == null) {
            return;
        }
        InteractionRegistry.get(interactionId).ifPresent(def -> {
            startCooldown(player.method_5667(), def, companion.method_73183().method_75260());
            recordRelationshipInteraction(player, companion, def);
        });
    }

    /**
     * Returning true means the interaction finished now, so handleChoice should start its cooldown
     * and may record it. Diary and consent emotes return false and finish later.
     */
    private static boolean executeInteraction(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        return switch (def.id()) {
            case "talk" -> {
                talk(player, companion);
                yield true;
            }
            // Returns false when no food is held or the backpack can't take it, so no cooldown is
            // spent.
            case "offer_food" -> offerFood(player, companion);
            case "diary" -> requestDiary(player, companion, def);
            case "relationship_panel" -> {
                openRelationshipPanel(player, companion);
                yield true;
            }
            case "job_board" -> {
                openJobBoard(player, companion);
                yield true;
            }
            case "structure_browser" -> {
                openStructureBrowser(player, companion);
                yield true;
            }
            case "action_queue_panel" -> {
                openActionQueuePanel(player, companion);
                yield true;
            }
            case "waypoints_panel" -> {
                openWaypointsPanel(player, companion);
                yield true;
            }
            case "gather_panel" -> {
                CoreCompanionNetworking.sendOpenGatherPanel(player, new OpenGatherPanelPayload(companion.method_5628(), companion.method_5476().getString()));
                yield true;
            }
            case "follow_me" -> {
                setStaying(companion, player, false);
                yield true;
            }
            case "stay_here" -> {
                setStaying(companion, player, true);
                yield true;
            }
            // The planner result decides the return value, so a rejected goal does not start the
            // cooldown.
            case "farm_deposit" -> startPlanner(player, GoalType.FARM_CYCLE_DEPOSIT, "Started farm cycle and deposit.");
            case "patrol_base" -> startPlanner(player, GoalType.PATROL_BASE, "Started base patrol.");
            case "shoulder_carry" -> {
                companion.toggleShoulderCarryFromInteraction(player);
                yield true;
            }
            case "hand_hold" -> {
                if (CompanionEntity.isHandHoldingDisabledForNow()) {
                    player.method_7353(class_2561.method_43470("Hand holding isn't available yet."), true);
                    yield false;
                }
                // Sends the hand-hold state to clients right after the request so they see the
                // change without waiting.
                companion.requestHandHolding(player, null);
                CoreCompanionNetworking.sendHandholdState(companion);
                yield true;
            }
            // An action command takes priority over an emote on the same definition. An entry with
            // neither yields false and starts no cooldown.
            default -> {
                if (def.actionCommand() != null && !def.actionCommand().isBlank()) {
                    yield executeActionCommand(player, def);
                }
                if (def.emoteId() != null) {
                    yield executeEmote(player, companion, def);
                }
                yield false;
            }
        };
    }

    /**
     * Routes the trimmed command by prefix. For example, "plan patrol" passes "patrol" to
     * GoalPlanner.parseDirective, and an empty Optional becomes "Unknown planner goal `patrol`."
     */
    private static boolean executeActionCommand(class_3222 player, InteractionDefinition def) {
        String command = def.actionCommand().trim();
        CompanionActionService.Result result;
        if ("clear_queue".equals(command)) {
            result = CompanionActionService.clearQueue(player);
        } else if (command.startsWith("plan ")) {
            result = GoalPlanner.parseDirective(command.substring("plan ".length()))
                    .map(request -> GoalPlanner.start(player, request))
                    .orElseGet(() -> CompanionActionService.Result.failure(
                            "Unknown planner goal `" + command.substring("plan ".length()).trim() + "`."));
        } else if (command.startsWith("remember ")) {
            // The whole command, "remember " prefix included, is passed on, and saveIfDirty
            // persists the memory right away instead of waiting for a later save.
            CompanionPersistentMemory.MemoryCommandResult memoryResult = CompanionPersistentMemory.rememberIntentional(player, command);
            CompanionPersistentMemory.saveIfDirty();
            result = memoryResult.success()
                    ? CompanionActionService.Result.success("Memory: " + memoryResult.message() + ".")
                    : CompanionActionService.Result.failure("Could not remember: " + memoryResult.message() + ".");
        } else {
            // Any other command goes to the generic action service.
            result = CompanionActionService.execute(player, command);
        }
        // On success, a blank message shows nothing. On failure, the message is shown as given and
        // the caller receives false, so no cooldown starts.
        if (result.success()) {
            if (!result.message().isBlank()) {
                player.method_7353(class_2561.method_43470(result.message()), true);
            }
            return true;
        }
        player.method_7353(class_2561.method_43470(result.message()), true);
        return false;
    }

    /**
     * Builds the job board as one string per display line. The action status has its newlines
     * replaced by spaces so it stays on a single line.
     */
    private static void openJobBoard(class_3222 player, CompanionEntity companion) {
        List<String> lines = new ArrayList<>();
        lines.add("Current:");
        lines.add(companion.getGoalTaskExecutor().status());
        lines.add(companion.getActionController().status().replace('\n', ' '));

        // The queue, last-outcome and recent-event lines are added only when non-blank, so idle
        // companions get a shorter board.
        String queue = queueLine(companion);
        if (!queue.isBlank()) {
            lines.add("Queue: " + queue);
        }
        String last = companion.getActionController().hudLastOutcomeLine();
        if (!last.isBlank()) {
            lines.add("Last: " + last);
        }
        String recent = companion.recentCompanionEventForPrompt();
        if (!recent.isBlank()) {
            lines.add("Recent: " + recent);
        }

        lines.add("Inventory:");
        lines.add(CompanionInventoryIntentService.describe(companion));
        lines.add("Templates:");
        // Only the first four template summaries fit on the board; the structure browser shows the
        // full list.
        CompanionStructureTemplates.templateSummaries(companion).stream().limit(4).forEach(lines::add);

        CoreCompanionNetworking.sendJobBoard(player, new JobBoardPayload(companion.method_5476().getString(), lines));
    }

    private static void openStructureBrowser(class_3222 player, CompanionEntity companion) {
        CoreCompanionNetworking.sendStructureBrowser(
                player,
                new StructureBrowserPayload(companion.method_5476().getString(), CompanionStructureTemplates.templateSummaries(companion))
        );
    }

    /**
     * Prefers the goal planner's HUD line and falls back to the action controller's line when the
     * planner reports a blank one.
     */
    private static void openActionQueuePanel(class_3222 player, CompanionEntity companion) {
        String plannerStatus = companion.getGoalTaskExecutor().hudStatusLine();
        String currentJob = plannerStatus.isBlank() ? companion.getActionController().hudStatusLine() : plannerStatus;
        CoreCompanionNetworking.sendActionQueuePanel(player, new ActionQueuePanelPayload(
                companion.method_5628(),
                companion.method_5476().getString(),
                currentJob,
                queueLine(companion),
                companion.getActionController().hudLastOutcomeLine()
        ));
    }

    /**
     * Shows the planner's queue while a goal is running and the action controller's queue
     * otherwise, so the board and the panel show the same queue.
     */
    private static String queueLine(CompanionEntity companion) {
        return companion.getGoalTaskExecutor().isRunning()
                ? companion.getGoalTaskExecutor().hudQueueLine()
                : companion.getActionController().hudQueueLine();
    }

    /**
     * Starts a goal with a fixed "interaction" source. Success shows the caller's fixed message,
     * failure shows the planner's own message, and the result becomes the interaction's success
     * flag.
     */
    private static boolean startPlanner(class_3222 player, GoalType type, String successMessage) {
        CompanionActionService.Result result = GoalPlanner.start(player, new GoalRequest(type, 0, "interaction"));
        player.method_7353(class_2561.method_43470(result.success() ? successMessage : result.message()), true);
        return result.success();
    }

    /**
     * Unlocked lists up to 12 interaction names at or below the current level, followed by every
     * current perk line. The perks are appended after the cap, so they are not limited by it.
     */
    private static void openRelationshipPanel(class_3222 player, CompanionEntity companion) {
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        InteractionRelationshipTracker.RelationshipProgress progress =
                InteractionRelationshipTracker.progress(relationshipKey(companion, player), relationship);
        // Copied into an ArrayList because Stream.toList returns an unmodifiable list and perk
        // lines are appended afterwards.
        List<String> unlocked = new ArrayList<>(interactionNamesAtOrBelow(progress.level()));
        RelationshipPerks.perkLines(progress.level()).stream()
                .map(line -> "Perk: " + line)
                .forEach(unlocked::add);
        // At the top tier nextLevel is null, so next unlocks stay an empty immutable list and no
        // perk lines are added.
        List<String> nextUnlocks = progress.nextLevel() == null ? List.of() : new ArrayList<>(interactionNamesAt(progress.nextLevel()));
        if (progress.nextLevel() != null) {
            RelationshipPerks.nextPerkLines(progress.nextLevel()).stream()
                    .map(line -> "Perk: " + line)
                    .forEach(nextUnlocks::add);
        }
        // A null next level is sent as an empty label alongside the tracker's
        // interactionsUntilNext value.
        CoreCompanionNetworking.sendRelationshipPanel(player, new RelationshipPanelPayload(
                companion.method_5476().getString(),
                relationshipLabel(progress.level()),
                progress.interactionCount(),
                progress.nextLevel() == null ? "" : relationshipLabel(progress.nextLevel()),
                progress.interactionsUntilNext(),
                progress.recentEvents(),
                unlocked,
                nextUnlocks
        ));
    }

    /**
     * Copies each remembered location's kind, name, dimension and the three components of its pos
     * into a waypoint, keeping the order returned by listRememberedLocations.
     */
    public static void openWaypointsPanel(class_3222 player, CompanionEntity companion) {
        List<WaypointPanelPayload.Waypoint> waypoints = new ArrayList<>();
        for (CompanionPersistentMemory.RememberedLocationView view : CompanionPersistentMemory.listRememberedLocations(player)) {
            waypoints.add(new WaypointPanelPayload.Waypoint(
                    view.kind(),
                    view.name(),
                    view.dimension(),
                    view.pos().method_10263(),
                    view.pos().method_10264(),
                    view.pos().method_10260()
            ));
        }
        CoreCompanionNetworking.sendWaypointPanel(player,
                new WaypointPanelPayload(companion.method_5628(), companion.method_5476().getString(), waypoints));
    }

    /**
     * Opens the conversation by sending the fixed line "Hi." to the responder on the player's
     * behalf.
     */
    private static void talk(class_3222 player, CompanionEntity companion) {
        CoreCompanionResponder.ask(player, companion, "Hi.", true);
    }

    /**
     * The main hand is checked before the off hand. The held stack is reduced only after the
     * backpack accepts the derived one-count stack, so a full backpack leaves the player's item
     * untouched.
     */
    private static boolean offerFood(class_3222 player, CompanionEntity companion) {
        OfferedFood offered = offeredFood(player);
        if (offered == null) {
            player.method_7353(class_2561.method_43470("Hold food in your main hand or off hand to offer it."), true);
            return false;
        }

        class_1799 single = offered.stack().method_46651(1);
        String foodName = single.method_7964().getString();
        // A one-element array lets the lambda hand the insertion remainder back, since a lambda
        // cannot assign a local variable. It starts as class_1799.field_8037.
        class_1799[] remainderHolder = {class_1799.field_8037};
        // The insertion runs inside runWithoutInventoryReactions; the lambda's return value of
        // true is not used here.
        companion.runWithoutInventoryReactions(() -> {
            remainderHolder[0] = companion.getBackpackInventory().addStack(single);
            return true;
        });
        class_1799 remainder = remainderHolder[0];
        // Any remainder counts as a refusal, so no food is taken, no reaction is spoken and
        // nothing is recorded.
        if (!remainder.method_7960()) {
            player.method_7353(class_2561.method_43470(companion.method_5476().getString() + "'s backpack is full."), true);
            return false;
        }
        // The held stack is decremented only when field_7477 of method_31549 is false.
        if (!player.method_31549().field_7477) {
            offered.stack().method_7934(1);
        }

        CompanionFoodPreferences.Sentiment sentiment = CompanionFoodPreferences.sentiment(companion, single);
        // Food weights of 14, 7 and 3 exceed every menu interaction's weight, which runs from 1 to
        // 5 in interactionWeight.
        int weight = switch (sentiment) {
            case FAVORITE -> 14;
            case NEUTRAL -> 7;
            case DISLIKED -> 3;
        };
        CoreCompanionResponder.speakFoodReaction(player, companion, foodName, sentiment);
        // Recorded under "Offered " plus the item name, which also lets the companion bond as a
        // friend once the level is reached.
        recordConversation(player, companion, "Offered " + foodName, weight);
        return true;
    }

    /**
     * Speaks the level change, plays a tier emote, and stores a memory of the milestone.
     */
    private static void announceRelationshipMilestone(class_3222 player, CompanionEntity companion,
            InteractionRelationshipTracker.RelationshipMilestone milestone) {
        CoreCompanionResponder.speakRelationshipShift(player, companion, milestone.level());
        String emoteId = RelationshipMilestoneFlavor.emoteForTier(milestone.level());
        // The tier emotes kiss and hug are swapped for "lean", so a milestone doesn't play them
        // without going through consent.
        if ("kiss".equals(emoteId) || "hug".equals(emoteId)) {
            emoteId = "lean";
        }
        // A blank emote id or an emote already playing skips the animation. A duration missing
        // from the registry falls back to 60 ticks.
        if (!emoteId.isBlank() && !companion.isEmoting()) {
            int ticks = EmoteRegistry.get(emoteId).map(EmoteDefinition::durationTicks).orElse(60);
            companion.startEmote(emoteId, ticks);
        }
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "relationship milestone",
                RelationshipMilestoneFlavor.firstMemoryDetail(companion.method_5476().getString(), milestone.level()), 80);
    }

    private static void recordRelationshipInteraction(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        recordConversation(player, companion, def.displayName(), interactionWeight(def));
    }

    /**
     * The weight follows the definition's minimum tier, plus one for the "physical" category. For
     * example, a CLOSE physical interaction gives 3 + 1 = 4, and a BONDED physical one gives 5.
     * Adding a RelationshipLevel constant will fail to compile here until it is given a case.
     */
    private static int interactionWeight(InteractionDefinition def) {
        int weight = switch (def.minRelationship()) {
            case STRANGER, ACQUAINTANCE -> 1;
            case FRIEND -> 2;
            case CLOSE -> 3;
            case DATING, BONDED -> 4;
        };
        if ("physical".equals(def.category())) {
            weight++;
        }
        return weight;
    }

    /**
     * Records an interaction between the player and this companion, advancing
     * the relationship and announcing any level-up that results.
     */
    public static void recordConversation(class_3222 player, CompanionEntity companion, String interactionName, int weight) {
        // A null player or companion, or a dead companion, records nothing.
        if (player == null || companion == null || !companion.method_5805()) {
            return;
        }
        // An owned companion only counts interactions with her owner.
        UUID ownerUuid = companion.getOwnerUuid();
        if (ownerUuid != null && !ownerUuid.equals(player.method_5667())) {
            return;
        }
        // The interaction is dropped when the two are in different worlds or the companion's
        // method_5858 value for the player exceeds 256.0.
        if (player.method_51469() != companion.method_73183() || companion.method_5858(player) > 256.0D) {
            return;
        }
        companion.markVillageMet();
        UUID key = relationshipKey(companion, player);
        InteractionRelationshipTracker.RelationshipMilestone milestone =
                InteractionRelationshipTracker.recordInteraction(key, interactionName, weight);
        // recordInteraction may return null. Only a milestone flagged as a level-up is announced.
        if (milestone != null && milestone.levelUp()) {
            announceRelationshipMilestone(player, companion, milestone);
        }
        // Runs after recording, so an interaction that lifts the level to FRIEND can bond an
        // unowned companion in the same call.
        tryFollowAsFriendIfReady(player, companion, key);
    }

    /**
     * Builds prompt text describing the relationship. A null player or companion gets a fixed
     * "unknown" line instead.
     */
    public static String relationshipPromptContext(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null) {
            return "Relationship state: unknown.";
        }
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        InteractionRelationshipTracker.RelationshipProgress progress =
                InteractionRelationshipTracker.progress(relationshipKey(companion, player), relationship);
        // Uses the role-based partner label only when this player owns the companion; anyone else
        // sees "potential partner" in the BONDED style text.
        String partner = companion.getOwnerUuid() != null && companion.isOwnedBy(player.method_5667())
                ? partnerLabel(companion)
                : "potential partner";
        String style = switch (relationship) {
            case STRANGER -> "Reserved and cautious. She can show curiosity or a small smile, but keeps clear boundaries and avoids romantic certainty.";
            case ACQUAINTANCE -> "Warmer but still guarded. She may tease lightly, notice details, and admit small interest without promising herself yet.";
            case FRIEND -> "Trusting and expressive. She can show concern, warmth, pride, and playful attachment, but should still avoid instant soulmate intensity.";
            case CLOSE -> "Very close friends. She can be affectionate, loyal, protective, and a little vulnerable, but she is not dating the player yet.";
            case DATING -> "Dating is believable now. She can be romantic, flustered, playful, protective, and emotionally specific, while still having her own boundaries.";
            case BONDED -> "She is the player's " + partner + ". She should sound emotionally present, comfortable with affection, and personally invested, not generic or assistant-like.";
        };
        // At the top tier the text states that no higher tier remains; otherwise it gives the next
        // label and the count from interactionsUntilNext.
        String next = progress.nextLevel() == null
                ? "No higher relationship tier remains."
                : "Next relationship tier: " + relationshipLabel(progress.nextLevel())
                        + " in " + progress.interactionsUntilNext() + " interaction(s).";
        // The configured gender instruction is placed first, followed by a space, only when it is
        // non-blank.
        String gender = CoreCompanionMod.config().genderInstruction();
        String genderPrefix = gender.isBlank() ? "" : gender + " ";
        return genderPrefix + "Relationship state: " + relationshipLabel(relationship)
                + " after " + progress.interactionCount() + " shared interaction(s). "
                + style + " " + next
                + " Emotional rule: scale warmth with this tier. If the player is affectionate, answer with a real feeling or boundary first, then at most one question. "
                + "Avoid flat approvals like \"sounds nice\" when a more personal reaction fits. For mild flirting, do not jump straight to love, dating, rejection, or formal consent language; "
                + "let interest build through curiosity, teasing, and Minecraft-world details.";
    }

    /**
     * Both directions cancel the goal executor with a reason and stop the action controller before
     * setting the flag, so any running job ends whether the companion stays or follows.
     */
    private static void setStaying(CompanionEntity companion, class_3222 player, boolean stay) {
        companion.getGoalTaskExecutor().cancel(stay ? "stay here interaction" : "follow me interaction");
        companion.getActionController().stop();
        companion.setStaying(stay);
        String msg = stay
                ? companion.method_5476().getString() + " will sit and stay here."
                : companion.method_5476().getString() + " will follow you.";
        player.method_7353(class_2561.method_43470(msg), true);
    }

    /**
     * An emote id missing from EmoteRegistry fails at once. Non-consent emotes play immediately
     * and leave cooldown and recording to handleChoice.
     */
    private static boolean executeEmote(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        EmoteDefinition emote = EmoteRegistry.get(def.emoteId()).orElse(null);
        if (emote == null) {
            return false;
        }
        // Consent emotes return false right away, so handleChoice neither starts a cooldown nor
        // records anything. The callback does both only if the player accepts.
        if (def.requiresConsent()) {
            String consentKey = player.method_5667() + ":" + def.id();
            if (!PENDING_CONSENT.add(consentKey)) {
                player.method_7353(class_2561.method_43470("Give her a moment to answer."), true);
                return false;
            }
            AffectionConsentService.request(player, companion, consentKind(def), decision -> {
                // The key is removed first, so every path through the callback frees the slot for
                // a new request.
                PENDING_CONSENT.remove(consentKey);
                if (!decision.message().isBlank()) {
                    player.method_7353(class_2561.method_43470(decision.message()), false);
                }
                if (decision.accepted()) {
                    // Conditions may have changed while waiting for an answer, so the full
                    // availability check, cooldown included, runs again.
                    if (!canTriggerAfterConsent(player, companion, def)) {
                        player.method_7353(class_2561.method_43470("That interaction isn't available anymore."), true);
                        return;
                    }
                    // Consuming the cooldown can fail if another path started it meanwhile, and in
                    // that case the emote does not play.
                    if (!startCooldown(player.method_5667(), def, companion.method_73183().method_75260())) {
                        player.method_7353(class_2561.method_43470("That interaction is still on cooldown."), true);
                        return;
                    }
                    // The interaction is recorded only if the emote actually starts.
                    if (triggerEmote(player, companion, emote, def)) {
                        recordRelationshipInteraction(player, companion, def);
                    }
                }
            });
            return false;
        }
        return triggerEmote(player, companion, emote, def);
    }

    /**
     * Plays an emote requested by the AI. Consent-tier emotes are always
     * refused here; they must go through the consent flow.
     */
    public static boolean triggerAiEmote(class_3222 player, CompanionEntity companion, String interactionId) {
        // This path starts no cooldown and records no relationship interaction. If the companion
        // is already emoting it returns false silently, so triggerEmote's chat message is not
        // shown.
        InteractionDefinition def = InteractionRegistry.get(interactionId).orElse(null);
        if (def == null || def.emoteId() == null) {
            return false;
        }
        if (def.requiresConsent()) {
            CoreCompanionMod.LOGGER.warn("triggerAiEmote refused consent-tier emote '{}' without prior consent.", interactionId);
            return false;
        }
        EmoteDefinition emote = EmoteRegistry.get(def.emoteId()).orElse(null);
        if (emote == null || companion.isEmoting()) {
            return false;
        }
        return triggerEmote(player, companion, emote, def);
    }

    /**
     * For AI-driven emotes that already have consent. canTriggerAfterConsent checks that the
     * cooldown is ready but does not consume it, and nothing is recorded here.
     */
    public static boolean triggerConsentedAiEmote(class_3222 player, CompanionEntity companion, String interactionId) {
        if (player == null || companion == null || !companion.method_5805()) {
            return false;
        }
        InteractionDefinition def = InteractionRegistry.get(interactionId).orElse(null);
        if (def == null || def.emoteId() == null || !canTriggerAfterConsent(player, companion, def)) {
            return false;
        }
        EmoteDefinition emote = EmoteRegistry.get(def.emoteId()).orElse(null);
        return emote != null && triggerEmote(player, companion, emote, def);
    }

    /**
     * Runs an interaction the companion started after the player agreed. The cooldown is consumed
     * before dispatch, so it is spent even when shoulder carry, hand holding or the emote then
     * fails to start.
     */
    public static boolean runInitiatedAction(class_3222 player, CompanionEntity companion, String interactionId) {
        if (player == null || companion == null || !companion.method_5805()) {
            return false;
        }
        InteractionDefinition def = InteractionRegistry.get(interactionId).orElse(null);
        if (def == null || !canTriggerAfterConsent(player, companion, def)) {
            return false;
        }
        if (!startCooldown(player.method_5667(), def, companion.method_73183().method_75260())) {
            return false;
        }
        return switch (interactionId) {
            case "shoulder_carry" -> companion.startShoulderCarry(player);
            case "hand_hold" -> {
                if (CompanionEntity.isHandHoldingDisabledForNow()) {
                    yield false;
                }
                // The hand-hold state is sent to clients whether or not starting succeeded.
                boolean started = companion.startAiHandholding(player, null, "She asked the player to hold hands and they said yes.");
                CoreCompanionNetworking.sendHandholdState(companion);
                yield started;
            }
            default -> {
                // Ids other than the two special cases need an emote and an idle companion;
                // otherwise the result is false.
                if (def.emoteId() != null && !companion.isEmoting()) {
                    EmoteDefinition emote = EmoteRegistry.get(def.emoteId()).orElse(null);
                    yield emote != null && triggerEmote(player, companion, emote, def);
                }
                yield false;
            }
        };
    }

    /**
     * Maps an interaction id to the consent kind shown to the player. Any id other than hug or
     * diary falls back to KISS.
     */
    private static AffectionConsentService.AffectionKind consentKind(InteractionDefinition def) {
        return switch (def.id()) {
            case "hug" -> AffectionConsentService.AffectionKind.HUG;
            case "kiss" -> AffectionConsentService.AffectionKind.KISS;
            case "diary" -> AffectionConsentService.AffectionKind.DIARY;
            default -> AffectionConsentService.AffectionKind.KISS;
        };
    }

    /**
     * Returns false on every path. Without any diary text the companion says so and no consent is
     * requested; otherwise consent is requested with the same pending-key rule as emotes.
     */
    private static boolean requestDiary(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        if (!CompanionDiaryService.hasWrittenAnything(player)) {
            CompanionDiaryService.speakNothingWritten(player, companion);
            return false;
        }
        String consentKey = player.method_5667() + ":" + def.id();
        if (!PENDING_CONSENT.add(consentKey)) {
            player.method_7353(class_2561.method_43470("Give her a moment to answer."), true);
            return false;
        }
        AffectionConsentService.request(player, companion, consentKind(def), decision -> {
            PENDING_CONSENT.remove(consentKey);
            if (!decision.message().isBlank()) {
                player.method_7353(class_2561.method_43470(decision.message()), false);
            }
            if (!decision.accepted()) {
                return;
            }
            if (!canTriggerAfterConsent(player, companion, def)) {
                player.method_7353(class_2561.method_43470("That interaction isn't available anymore."), true);
                return;
            }
            if (!startCooldown(player.method_5667(), def, companion.method_73183().method_75260())) {
                player.method_7353(class_2561.method_43470("That interaction is still on cooldown."), true);
                return;
            }
            // Relationship credit is given only when the diary is actually handed over.
            if (CompanionDiaryService.giveAfterConsent(player, companion)) {
                recordRelationshipInteraction(player, companion, def);
            }
        });
        return false;
    }

    /**
     * Starts the companion's emote and any paired lock, then syncs the result to clients.
     */
    private static boolean triggerEmote(class_3222 player, CompanionEntity companion, EmoteDefinition emote, InteractionDefinition def) {
        if (companion.isEmoting()) {
            player.method_7353(class_2561.method_43470("Wait for the current animation to finish."), true);
            return false;
        }
        // When the emote locks movement, method_6340 is called on the companion's method_5942
        // before the emote starts.
        if (emote.lockMovement()) {
            companion.method_5942().method_6340();
        }
        companion.startEmote(emote.id(), emote.durationTicks());
        // The paired player id from PairedEmoteLock is included in the sync payload, so clients
        // know whether the emote is paired.
        int pairedPlayerId = PairedEmoteLock.startIfPaired(player, companion, emote.id(), emote.durationTicks());
        EmoteSyncPayload payload = new EmoteSyncPayload(
                companion.method_5628(),
                emote.id(),
                emote.durationTicks(),
                pairedPlayerId);
        for (class_3222 recipient : PlayerLookup.tracking(companion)) {
            if (ServerPlayNetworking.canSend(recipient, EmoteSyncPayload.ID)) {
                ServerPlayNetworking.send(recipient, payload);
            }
        }
        // Also sends the payload straight to the requester, so they get it whether or not they are
        // among the players tracking the companion.
        if (ServerPlayNetworking.canSend(player, EmoteSyncPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
        // Builds the chat line from the emote id, so "head_pat" becomes "<name> head pats!".
        String displayId = emote.id().replace('_', ' ');
        player.method_7353(class_2561.method_43470(companion.method_5476().getString() + " " + displayId + "s!"), true);
        // Matched on the interaction id, not the emote id, so only the kiss interaction triggers
        // the passive reaction.
        if ("kiss".equals(def.id())) {
            PassiveReactionService.kissed(companion);
        }
        return true;
    }

    /**
     * Rejects a null or dead party, a player whose method_14239 is true, and players in another
     * world, then runs the full availability check with the cooldown included.
     */
    private static boolean canTriggerAfterConsent(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        if (player == null || companion == null || player.method_14239() || !player.method_5805() || !companion.method_5805()) {
            return false;
        }
        if (player.method_51469() != companion.method_73183()) {
            return false;
        }
        UUID playerUuid = player.method_5667();
        long currentTick = companion.method_73183().method_75260();
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        return isAvailable(def, player, companion, playerUuid, currentTick, relationship, true);
    }

    /**
     * A zero or negative cooldown returns true without touching InteractionCooldowns. Otherwise
     * the result comes from consume, so a false return means the cooldown was not started.
     */
    private static boolean startCooldown(UUID playerUuid, InteractionDefinition def, long currentTick) {
        return def.cooldownTicks() <= 0 || InteractionCooldowns.consume(playerUuid, def.id(), currentTick, def.cooldownTicks());
    }

    private static boolean isAvailable(
            InteractionDefinition def,
            class_1657 player,
            CompanionEntity companion,
            UUID playerUuid,
            long currentTick,
            RelationshipLevel relationship
    ) {
        return isAvailable(def, player, companion, playerUuid, currentTick, relationship, true);
    }

    /**
     * Checks run in order: owner match, the global hand-hold switch, range, relationship tier,
     * config toggle, the cooldown when requested, and finally whether an emote is already playing.
     * The first failure returns false.
     */
    private static boolean isAvailable(
            InteractionDefinition def,
            class_1657 player,
            CompanionEntity companion,
            UUID playerUuid,
            long currentTick,
            RelationshipLevel relationship,
            boolean checkCooldown
    ) {
        UUID ownerUuid = companion.getOwnerUuid();
        if (ownerUuid != null && !ownerUuid.equals(playerUuid)) {
            return false;
        }
        if ("hand_hold".equals(def.id()) && CompanionEntity.isHandHoldingDisabledForNow()) {
            return false;
        }
        // Compared against the square of the range, so a range of 4 allows a method_5858 value of
        // up to 16.
        if (companion.method_5858(player) > def.range() * def.range()) {
            return false;
        }
        if (!relationship.isAtLeast(def.minRelationship())) {
            return false;
        }
        if (def.configToggle() != null && !isConfigToggleEnabled(def.configToggle())) {
            return false;
        }
        if (checkCooldown && def.cooldownTicks() > 0 && !InteractionCooldowns.isReady(playerUuid, def.id(), currentTick)) {
            return false;
        }
        if (def.emoteId() != null && companion.isEmoting()) {
            return false;
        }
        return true;
    }

    /**
     * Unknown toggle names count as enabled, so a definition with an unrecognized toggle is never
     * hidden by it.
     */
    private static boolean isConfigToggleEnabled(String configToggle) {
        return switch (configToggle) {
            case "kissing" -> CoreCompanionMod.config().kissingEnabled();
            case "handHolding" -> CoreCompanionMod.config().handHoldingEnabled();
            default -> true;
        };
    }

    public static RelationshipLevel relationshipLevelFor(CompanionEntity companion, class_1657 player) {
        return InteractionRelationshipTracker.getLevel(relationshipKey(companion, player));
    }

    public static UUID relationshipKeyFor(CompanionEntity companion, class_1657 player) {
        return relationshipKey(companion, player);
    }

    /**
     * An owner of a companion that was not village-spawned is keyed by their own UUID. Everyone
     * else, including owners of village-spawned companions, gets a name-based UUID from a seed of
     * the player and companion UUIDs, which stays the same across restarts and differs for each
     * player and companion pair.
     */
    private static UUID relationshipKey(CompanionEntity companion, class_1657 player) {
        UUID playerUuid = player.method_5667();
        UUID ownerUuid = companion.getOwnerUuid();
        if (ownerUuid != null && ownerUuid.equals(playerUuid) && !companion.isVillageSpawned()) {
            return playerUuid;
        }
        String seed = "corecompanion-village-relationship:" + playerUuid + ":" + companion.method_5667();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only unowned companions at FRIEND or above try to bond. If CompanionManager.bondWithPlayer
     * refuses, nothing is spoken or remembered.
     */
    private static void tryFollowAsFriendIfReady(class_3222 player, CompanionEntity companion, UUID relationshipKey) {
        if (companion.getOwnerUuid() != null) {
            return;
        }
        if (!InteractionRelationshipTracker.getLevel(relationshipKey).isAtLeast(RelationshipLevel.FRIEND)) {
            return;
        }
        if (!CompanionManager.bondWithPlayer(player, companion)) {
            return;
        }
        CompanionLineGenerator.speakIntent(player, companion,
                "you have come to trust them enough to travel together with them now, "
                        + "and you want to say so warmly — you two are friends first");
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "relationship friend follow",
                companion.method_5476().getString() + " trusted the player enough to follow them as a friend.", 85);
    }

    /**
     * Prefers the main hand; returns null when neither hand holds food.
     */
    private static OfferedFood offeredFood(class_3222 player) {
        class_1799 mainHand = player.method_5998(class_1268.field_5808);
        if (isFood(mainHand)) {
            return new OfferedFood(mainHand);
        }
        class_1799 offHand = player.method_5998(class_1268.field_5810);
        if (isFood(offHand)) {
            return new OfferedFood(offHand);
        }
        return null;
    }

    /**
     * Food means a non-null, non-empty stack whose class_9334.field_50075 component lookup is
     * non-null.
     */
    private static boolean isFood(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_58694(class_9334.field_50075) != null;
    }

    /**
     * The village role is matched case-insensitively: "male" gives boyfriend, "female" gives
     * girlfriend, and any other role gives the neutral "partner".
     */
    private static String partnerLabel(CompanionEntity companion) {
        String role = companion.getVillageRole().toLowerCase(Locale.ROOT);
        if ("male".equals(role)) {
            return "boyfriend";
        }
        if ("female".equals(role)) {
            return "girlfriend";
        }
        return "partner";
    }

    /**
     * Sorted by minimum tier in enum order, then by display name, and capped at twelve names.
     */
    private static List<String> interactionNamesAtOrBelow(RelationshipLevel level) {
        return InteractionRegistry.all().stream()
                .filter(def -> level.isAtLeast(def.minRelationship()))
                .sorted(Comparator.comparing(InteractionDefinition::minRelationship)
                        .thenComparing(InteractionDefinition::displayName))
                .map(InteractionDefinition::displayName)
                .limit(12)
                .toList();
    }

    /**
     * Only interactions whose minimum tier equals the given level, sorted by name and capped at
     * eight.
     */
    private static List<String> interactionNamesAt(RelationshipLevel level) {
        return InteractionRegistry.all().stream()
                .filter(def -> def.minRelationship() == level)
                .sorted(Comparator.comparing(InteractionDefinition::displayName))
                .map(InteractionDefinition::displayName)
                .limit(8)
                .toList();
    }

    /**
     * A null level gives an empty label. CLOSE and BONDED have custom labels, and the other levels
     * are lowercased with only the first letter capitalized, so ACQUAINTANCE becomes
     * "Acquaintance".
     */
    private static String relationshipLabel(RelationshipLevel level) {
        if (level == null) {
            return "";
        }
        if (level == RelationshipLevel.CLOSE) {
            return "Close friend";
        }
        if (level == RelationshipLevel.BONDED) {
            return "Partner";
        }
        String name = level.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    /**
     * Keeps a reference to the held stack so offerFood can decrement the player's actual item once
     * the backpack accepts the offering.
     */
    private record OfferedFood(class_1799 stack) {
    }
}
