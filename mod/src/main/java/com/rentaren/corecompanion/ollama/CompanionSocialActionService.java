/*
 * Turns hidden social-action lines from the companion AI into companion behaviour: emotes,
 * handholding and a lead placed on the owner. `execute` parses the payload into a `SocialAction`,
 * runs config, target and companion checks, then dispatches to a start, release or reject handler.
 * Each handler checks live state before acting, and every outcome goes through `audit` to the log
 * and persistent memory. Close emotes can be deferred twice: by an asynchronous consent prompt, or
 * by one move-closer step. The move-closer step queues a retry that re-enters `execute` with a
 * rebuilt payload, so all checks run again.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.affection.AffectionConsentService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.HoldBreakReason;
import com.rentaren.corecompanion.interaction.InteractionCooldowns;
import com.rentaren.corecompanion.interaction.InteractionDefinition;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.InteractionRegistry;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;

/**
 * Stateless holder of static entry points; the private constructor means callers never instantiate
 * it.
 */
public final class CompanionSocialActionService {
	/**
	 * Shared by `socialActionJson` for reading payloads and `retryPayload` for writing the rebuilt
	 * retry JSON.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Kept squared (25.0) so it can be compared directly against the squared companion-to-player
	 * distance without a square root.
	 */
	private static final double MAX_HANDHOLD_START_DISTANCE_SQUARED = 5.0D * 5.0D;
	private static final double MAX_SOCIAL_EMOTE_START_DISTANCE = 2.0D;
	/**
	 * Squared form of the 2-block close-emote radius, i.e. 4.0; used both by the start checks and
	 * by the approach-spot search.
	 */
	private static final double MAX_SOCIAL_EMOTE_START_DISTANCE_SQUARED = MAX_SOCIAL_EMOTE_START_DISTANCE * MAX_SOCIAL_EMOTE_START_DISTANCE;
	/**
	 * Every emote the runtime can start; `socialEmoteRequestPayload` falls back to "wave" for
	 * anything outside this set.
	 */
	private static final java.util.Set<String> SOCIAL_EMOTES = Set.of("hug", "kiss", "wave", "lean");
	/**
	 * Emotes held to the fixed 2-block radius and eligible for a move-closer retry; "wave" is left
	 * out, so it is held to its definition's own range instead.
	 */
	private static final java.util.Set<String> CLOSE_SOCIAL_EMOTES = Set.of("hug", "kiss", "lean");
	/**
	 * Canonical action names after alias normalization; `parse` rejects anything else, and
	 * `bareSocialActionJson` only accepts these names.
	 */
	private static final java.util.Set<String> ACTIONS = Set.of("handhold", "release_handhold", "reject_handhold", "player_lead", "release_player_lead", "reject_player_lead", "hug", "kiss", "wave", "lean");
	/**
	 * Any of these action names is rewritten to "player_lead" before validation, regardless of
	 * other fields.
	 */
	private static final java.util.Set<String> PLAYER_LEAD_ACTION_ALIASES = Set.of("apply_lead", "attach_lead", "clip_lead", "hook_lead", "put_lead", "tie_lead", "use_lead");
	/**
	 * Any of these is rewritten to "release_player_lead" unconditionally.
	 */
	private static final java.util.Set<String> PLAYER_LEAD_RELEASE_ALIASES = Set.of("detach_lead", "release_lead", "remove_lead", "take_lead_off", "unclip_lead", "unleash", "untie_lead");
	/**
	 * Ambiguous verbs: `normalizeAction` resolves them from extra JSON fields and from live
	 * lead/handhold state, and leaves them unchanged, and so rejected, if nothing matches.
	 */
	private static final java.util.Set<String> CONTEXTUAL_RELEASE_ALIASES = Set.of("detach", "release", "remove", "take_off", "unclip", "untie");
	private static final java.util.Set<String> HANDS = Set.of("auto", "left", "right");
	private static final java.util.Set<String> STYLES = Set.of("gentle", "steady", "playful", "protective");
	private static final java.util.Set<String> REASONS = Set.of("player_requested", "companion_offered", "comfort", "safety", "release_requested", "unsafe_context", "companion_choice");

	private CompanionSocialActionService() {
	}

	/**
	 * Canned request for the player-initiated lead; its fields all pass `parse` as written.
	 */
	public static String playerLeadRequestPayload() {
		return "{\"action\":\"player_lead\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"steady\",\"reason\":\"player_requested\",\"requires_ack\":false}";
	}

	/**
	 * Canned release request matching the fields `parse` accepts for "release_player_lead".
	 */
	public static String releasePlayerLeadRequestPayload() {
		return "{\"action\":\"release_player_lead\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"gentle\",\"reason\":\"release_requested\",\"requires_ack\":false}";
	}

	public static String socialEmoteRequestPayload(String emoteId) {
		return socialEmoteRequestPayload(emoteId, "player_requested");
	}

	/**
	 * Normalizes both inputs before building the JSON, so the result always passes `parse`. For
	 * example, "  HUG " becomes "hug", "dance" falls back to "wave", and a null or unknown reason
	 * becomes "player_requested".
	 */
	public static String socialEmoteRequestPayload(String emoteId, String reason) {
		String normalized = emoteId == null ? "" : emoteId.trim().toLowerCase(Locale.ROOT);
		if (!SOCIAL_EMOTES.contains(normalized)) {
			normalized = "wave";
		}
		String normalizedReason = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
		if (!REASONS.contains(normalizedReason)) {
			normalizedReason = "player_requested";
		}
		return "{\"action\":\"" + normalized + "\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"gentle\",\"reason\":\"" + normalizedReason + "\",\"requires_ack\":false}";
	}

	/**
	 * Instruction text for the model; the JSON shape and value lists given here must stay in step
	 * with `ACTIONS`, `HANDS`, `STYLES`, `REASONS` and the field names read by `parse`.
	 */
	public static String promptInstructions() {
		return "Social actions are hidden lines for body/social interactions.\n" +
			"Handholding is temporarily disabled; if asked, explain gently instead of using a handhold action.\n" +
			"Use exactly this one-line JSON shape when you actually start/release/reject a supported social action:\n" +
			"COMPANION_SOCIAL_ACTION: {\"action\":\"hug|kiss|wave|lean|handhold|release_handhold|reject_handhold|player_lead|release_player_lead|reject_player_lead\",\"target\":\"owner\",\"hand\":\"auto|left|right\",\"style\":\"gentle|steady|playful|protective\",\"reason\":\"player_requested|companion_offered|comfort|safety|release_requested|unsafe_context|companion_choice\",\"requires_ack\":false}\n" +
			"If you visibly say you are doing one of these, include the hidden line in the same reply.\n" +
			"Lean can start at Friend. Hug and kiss require Dating or deeper; before Dating, respond with warmth or a boundary but do not start those actions. Close social emotes lock the player, require the owner within 2 blocks, and the runtime will move closer and retry once if too far. Wave is a casual non-locking greeting emote and only needs the owner within normal interaction range.\n" +
			"Player-lead/choker means: walk to owner, put the lead/choker on them, hold the other end, and pull them back if they go too far. Requires same world, both alive, and a lead in your inventory/equipment.\n" +
			"Use player_lead when the player asks and you accept, or sparingly by companion choice. Use release_player_lead to remove it. Use reject_player_lead if unsafe/unwanted and explain visibly.\n" +
			"Examples:\n" +
			"Okay, I'll come give you a hug.\n" +
			"COMPANION_SOCIAL_ACTION: {\"action\":\"hug\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"gentle\",\"reason\":\"player_requested\",\"requires_ack\":false}\n" +
			"I'll wave.\n" +
			"COMPANION_SOCIAL_ACTION: {\"action\":\"wave\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"playful\",\"reason\":\"companion_choice\",\"requires_ack\":false}\n" +
			"Okay, I'll clip it on.\n" +
			"COMPANION_SOCIAL_ACTION: {\"action\":\"player_lead\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"steady\",\"reason\":\"player_requested\",\"requires_ack\":false}\n" +
			"Stay close to me for a bit.\n" +
			"COMPANION_SOCIAL_ACTION: {\"action\":\"player_lead\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"protective\",\"reason\":\"companion_choice\",\"requires_ack\":false}\n" +
			"Okay, I'll take it off.\n" +
			"COMPANION_SOCIAL_ACTION: {\"action\":\"release_player_lead\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"gentle\",\"reason\":\"release_requested\",\"requires_ack\":false}\n" +
			"I can't do that right now.\n" +
			"COMPANION_SOCIAL_ACTION: {\"action\":\"reject_player_lead\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"gentle\",\"reason\":\"unsafe_context\",\"requires_ack\":false}\n" +
			"Always use the JSON object shape above. Do not write COMPANION_SOCIAL_ACTION: kiss, COMPANION_SOCIAL_ACTION: hug, or a quoted single action name.\n" +
			"Never output bare JSON, markdown fences, legacy COMPANION_LEAD_USED, XML/tool tags, or code/pathfinding instructions.\n" +
			"Do not combine COMPANION_SOCIAL_ACTION with COMPANION_BARITONE in the same reply.\n";
	}

	/**
	 * Single entry point for AI and canned payloads, and also the re-entry point for deferred
	 * approach retries. Parse errors come first, then the global config switch, the "owner"
	 * target, `requires_ack`, and an active companion, so only a well-formed payload reaches the
	 * per-action handlers.
	 */
	public static Result execute(class_3222 player, String rawPayload) {
		ParseResult parsed = parse(player, rawPayload);
		if (!parsed.valid()) {
			// Parse failures are audited here directly rather than through `fail`, because no
			// `SocialAction` exists to take the raw JSON from.
			audit(player, rawPayload, parsed.message(), false);
			return Result.failure(parsed.message());
		}

		SocialAction action = parsed.action();
		if (!CoreCompanionMod.config().companionAiActionsEnabled()) {
			return fail(player, action, "companionAiActions is disabled in config.");
		}
		// `parse` defaults a missing target to "owner" but does not check it, so any other target
		// value is refused here.
		if (!"owner".equals(action.target())) {
			return fail(player, action, "social action target must be owner.");
		}
		if (action.requiresAck()) {
			return fail(player, action, "requires_ack social actions are not supported in this runtime yet.");
		}

		Optional<CompanionEntity> foundCompanion = CompanionManager.getFor(player);
		if (foundCompanion.isEmpty()) {
			return fail(player, action, "No active companion found. Spawn or recall her first.");
		}

		CompanionEntity companion = foundCompanion.get();
		// The switch mirrors `ACTIONS`; the default branch is reached only if a name is added to
		// `ACTIONS` without a case here.
		return switch (action.action()) {
			case "hug", "kiss", "wave", "lean" -> startSocialEmote(player, companion, action);
			case "handhold" -> startHandhold(player, companion, action);
			case "release_handhold" -> releaseHandhold(player, companion, action);
			case "reject_handhold" -> rejectHandhold(player, action);
			case "player_lead" -> startPlayerLead(player, companion, action);
			case "release_player_lead" -> releasePlayerLead(player, companion, action);
			case "reject_player_lead" -> rejectPlayerLead(player, action);
			default -> fail(player, action, "Unsupported social action `" + action.action() + "`.");
		};
	}

	/**
	 * Check order matters: static eligibility first, then distance, then cooldown, then consent. A
	 * too-far close emote therefore moves the companion before any cooldown or consent check. Wave
	 * is held to its own range with no move-closer retry.
	 */
	private static Result startSocialEmote(class_3222 player, CompanionEntity companion, SocialAction action) {
		Result validation = validateCanStartSocialEmote(player, companion, action);
		if (!validation.success()) {
			audit(player, action.rawJson(), "rejected: " + validation.message(), false);
			return validation;
		}

		InteractionDefinition def = InteractionRegistry.get(action.action()).orElse(null);
		if (def == null) {
			return fail(player, action, "Unsupported social emote `" + action.action() + "`.");
		}

		// Example: a companion 3 blocks away gives a squared distance of 9, which is above 4, so a
		// hug starts an approach instead of failing.
		if (CLOSE_SOCIAL_EMOTES.contains(action.action()) && companion.method_5858(player) > MAX_SOCIAL_EMOTE_START_DISTANCE_SQUARED) {
			return moveCloserAndRetrySocialEmote(player, companion, action);
		}

		if (!CLOSE_SOCIAL_EMOTES.contains(action.action()) && companion.method_5858(player) > def.range() * def.range()) {
			return fail(player, action, "`" + action.action() + "` needs the companion within " + def.range() + " blocks.");
		}

		// The current tick is read from the companion's world, and the same tick source is used
		// again when the cooldown is consumed.
		long currentTick = companion.method_73183().method_75260();
		if (def.cooldownTicks() > 0 && !InteractionCooldowns.isReady(player.method_5667(), def.id(), currentTick)) {
			return fail(player, action, "`" + action.action() + "` is still on cooldown.");
		}

		// The consent path returns at once with a success result; the emote itself starts later,
		// inside the consent callback.
		if (def.requiresConsent()) {
			return requestConsentAndStartSocialEmote(player, companion, action, def);
		}

		return startValidatedSocialEmote(player, companion, action, def);
	}

	/**
	 * The callback can run long after this returns, so the player, companion, distance and
	 * cooldown may all have changed. It re-runs `validateCanStartSocialEmote` and
	 * `validateReadyToStartSocialEmote` against a fresh registry lookup before starting. Failures
	 * there only notify and audit, because no caller is waiting for a `Result`.
	 */
	private static Result requestConsentAndStartSocialEmote(class_3222 player, CompanionEntity companion, SocialAction action, InteractionDefinition def) {
		AffectionConsentService.request(player, companion, consentKind(def), decision -> {
			if (player.method_14239()) {
				return;
			}
			// The decision's message is shown whether consent was accepted or denied, as long as
			// it is not blank.
			if (!decision.message().isBlank()) {
				player.method_7353(class_2561.method_43470(decision.message()), false);
			}
			if (!decision.accepted()) {
				audit(player, action.rawJson(), "consent denied: " + decision.message(), false);
				return;
			}

			Result validation = validateCanStartSocialEmote(player, companion, action);
			if (!validation.success()) {
				rejectDeferredSocialEmote(player, action, validation.message());
				return;
			}

			InteractionDefinition liveDef = InteractionRegistry.get(action.action()).orElse(null);
			if (liveDef == null) {
				rejectDeferredSocialEmote(player, action, "Unsupported social emote `" + action.action() + "`.");
				return;
			}
			// No approach retry is possible here: a companion that drifted beyond 2 blocks during
			// the prompt simply fails.
			Result readiness = validateReadyToStartSocialEmote(player, companion, action, liveDef);
			if (!readiness.success()) {
				rejectDeferredSocialEmote(player, action, readiness.message());
				return;
			}

			// Passing true makes `startValidatedSocialEmote` use the consented trigger, so consent
			// is not asked for a second time.
			Result started = startValidatedSocialEmote(player, companion, action, liveDef, true);
			if (!started.success()) {
				player.method_7353(class_2561.method_43470("Companion social action skipped: " + started.message()), false);
			}
		});
		return Result.success("Asked consent for `" + action.action() + "` emote.");
	}

	/**
	 * Maps a definition id to the consent prompt kind: "hug" gets HUG, and every other id,
	 * including "kiss", gets KISS.
	 */
	private static AffectionConsentService.AffectionKind consentKind(InteractionDefinition def) {
		return switch (def.id()) {
			case "hug" -> AffectionConsentService.AffectionKind.HUG;
			case "kiss" -> AffectionConsentService.AffectionKind.KISS;
			default -> AffectionConsentService.AffectionKind.KISS;
		};
	}

	/**
	 * The audit log records the detailed reason, while the player only gets a generic notice.
	 */
	private static void rejectDeferredSocialEmote(class_3222 player, SocialAction action, String message) {
		audit(player, action.rawJson(), "rejected after consent: " + message, false);
		player.method_7353(class_2561.method_43470("That interaction isn't available anymore."), true);
	}

	/**
	 * Repeats the distance and cooldown checks from `startSocialEmote` as a pure check that fails
	 * instead of moving the companion; used after consent is granted.
	 */
	private static Result validateReadyToStartSocialEmote(class_3222 player, CompanionEntity companion, SocialAction action, InteractionDefinition def) {
		if (CLOSE_SOCIAL_EMOTES.contains(action.action()) && companion.method_5858(player) > MAX_SOCIAL_EMOTE_START_DISTANCE_SQUARED) {
			return Result.failure("`" + action.action() + "` needs the companion within 2.0 blocks.");
		}
		if (!CLOSE_SOCIAL_EMOTES.contains(action.action()) && companion.method_5858(player) > def.range() * def.range()) {
			return Result.failure("`" + action.action() + "` needs the companion within " + def.range() + " blocks.");
		}
		long currentTick = companion.method_73183().method_75260();
		if (def.cooldownTicks() > 0 && !InteractionCooldowns.isReady(player.method_5667(), def.id(), currentTick)) {
			return Result.failure("`" + action.action() + "` is still on cooldown.");
		}
		return Result.success("Social emote is ready.");
	}

	private static Result startValidatedSocialEmote(class_3222 player, CompanionEntity companion, SocialAction action, InteractionDefinition def) {
		return startValidatedSocialEmote(player, companion, action, def, false);
	}

	/**
	 * Cancels the goal task and stops the action controller first, so no running navigation or
	 * task competes with the emote. The cooldown is consumed and the relationship interaction is
	 * recorded only after the trigger reports success, so a failed start costs neither.
	 */
	private static Result startValidatedSocialEmote(class_3222 player, CompanionEntity companion, SocialAction action, InteractionDefinition def, boolean consentAccepted) {
		companion.getGoalTaskExecutor().cancel("AI social emote started");
		companion.getActionController().stop();
		boolean started = consentAccepted
			? InteractionHandler.triggerConsentedAiEmote(player, companion, action.action())
			: InteractionHandler.triggerAiEmote(player, companion, action.action());
		if (!started) {
			return fail(player, action, "Could not start `" + action.action() + "` right now.");
		}
		// Definitions with zero cooldown are never written to `InteractionCooldowns`, matching the
		// `cooldownTicks() > 0` guard on the readiness checks.
		if (def.cooldownTicks() > 0) {
			InteractionCooldowns.consume(player.method_5667(), def.id(), companion.method_73183().method_75260(), def.cooldownTicks());
		}
		InteractionRelationshipTracker.recordInteraction(InteractionHandler.relationshipKeyFor(companion, player));
		String message = "Started `" + action.action() + "` emote.";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	/**
	 * Allows one approach per request. The queued retry calls `execute` with `retryPayload`, which
	 * carries `approach_attempted: true`, so a second "too far" result fails at the top instead of
	 * looping. Because the retry re-enters `execute`, every config, ownership, relationship and
	 * cooldown check runs again once the move finishes.
	 */
	private static Result moveCloserAndRetrySocialEmote(class_3222 player, CompanionEntity companion, SocialAction action) {
		if (action.approachAttempted()) {
			return fail(player, action, "Still farther than 2.0 blocks after moving closer.");
		}
		Optional<class_2338> target = socialApproachTarget(player, companion);
		if (target.isEmpty()) {
			return fail(player, action, "No safe nearby spot found to move closer before `" + action.action() + "`.");
		}
		// The goal task is cancelled before `startGoto`, so the approach movement is not
		// overridden by an older goal.
		companion.getGoalTaskExecutor().cancel("AI social emote approach started");
		companion.getActionController().startGoto(target.get());
		// The deferred result reports the retry's success and message back to the action
		// controller under the label "social <action>".
		companion.getActionController().enqueueDeferredResult("social " + action.action(), () -> {
			Result result = execute(player, retryPayload(action));
			return new CompanionActionController.DeferredStartResult(result.success(), result.message());
		});
		String message = "Moving closer before `" + action.action() + "`.";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	/**
	 * The hand preference maps "left" to true, "right" to false, and "auto" to null for no
	 * preference. Validation can also succeed with "Already holding hands" for the same player, in
	 * which case the start call is still made. The final `isHoldingHands` check confirms the
	 * attachment actually took effect.
	 */
	private static Result startHandhold(class_3222 player, CompanionEntity companion, SocialAction action) {
		Result validation = validateCanStartHandhold(player, companion);
		if (!validation.success()) {
			audit(player, action.rawJson(), "rejected: " + validation.message(), false);
			return validation;
		}

		Boolean preferLeftHand = switch (action.hand()) {
			case "left" -> true;
			case "right" -> false;
			default -> null;
		};
		companion.startAiHandholding(player, preferLeftHand, "AI social action accepted handholding with style " + action.style() + ".");
		if (!companion.isHoldingHands()) {
			return fail(player, action, "Handhold request passed validation but did not attach.");
		}
		String message = "Accepted handhold action (" + action.style() + ", " + action.hand() + ").";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	/**
	 * Idempotent: releasing while not holding hands is reported as success with no state change. A
	 * handhold owned by a different entity id is refused, so one player cannot break another's
	 * hold.
	 */
	private static Result releaseHandhold(class_3222 player, CompanionEntity companion, SocialAction action) {
		if (!companion.isHoldingHands()) {
			String message = "Release requested while not holding hands; no state change needed.";
			audit(player, action.rawJson(), message, true);
			return Result.success(message);
		}
		if (companion.getHandHoldingOwnerId() != player.method_5628()) {
			return fail(player, action, "Cannot release a handhold owned by someone else.");
		}
		companion.releaseAiHandholding(player, HoldBreakReason.AI_OVERRIDE, "AI social action released the companion's hand.");
		String message = "Released handhold action.";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	/**
	 * Reject actions change no state; they only audit the model's reason and report success.
	 */
	private static Result rejectHandhold(class_3222 player, SocialAction action) {
		String message = "Rejected handhold action with reason " + action.reason() + ".";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	/**
	 * Validation returns success both for a lead that is already active and for one being
	 * attached. The two checks that follow turn those cases into idempotent successes, so
	 * `requestPlayerLead` is only called when no lead exists.
	 */
	private static Result startPlayerLead(class_3222 player, CompanionEntity companion, SocialAction action) {
		Result validation = validateCanStartPlayerLead(player, companion);
		if (!validation.success()) {
			audit(player, action.rawJson(), "rejected: " + validation.message(), false);
			return validation;
		}
		if (companion.isPlayerLeadAttachedTo(player)) {
			String message = "Player lead is already attached.";
			audit(player, action.rawJson(), message, true);
			return Result.success(message);
		}
		if (companion.isLeadingPlayer()) {
			String message = "Player lead is already being attached.";
			audit(player, action.rawJson(), message, true);
			return Result.success(message);
		}
		// Both the return value and `isLeadingPlayer` must hold, so a request that returns true
		// without entering the leading state is still reported as a failure.
		boolean started = companion.requestPlayerLead(player);
		if (!started || !companion.isLeadingPlayer()) {
			return fail(player, action, "Player lead request did not start. The companion may need a lead item first.");
		}
		String message = "Started player lead action (" + action.style() + ", " + action.reason() + ").";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	/**
	 * Counts both an attached lead and one still being attached as active, so a release also
	 * cancels an attachment in progress. The message reflects whether `releasePlayerLead` actually
	 * reported a release.
	 */
	private static Result releasePlayerLead(class_3222 player, CompanionEntity companion, SocialAction action) {
		if (!companion.isPlayerLeadAttachedTo(player) && !companion.isLeadingPlayer()) {
			String message = "Release requested while no player lead was active; no state change needed.";
			audit(player, action.rawJson(), message, true);
			return Result.success(message);
		}
		boolean released = companion.releasePlayerLead(player, true);
		String message = released ? "Released player lead action." : "Player lead was already released.";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	private static Result rejectPlayerLead(class_3222 player, SocialAction action) {
		String message = "Rejected player lead action with reason " + action.reason() + ".";
		audit(player, action.rawJson(), message, true);
		return Result.success(message);
	}

	/**
	 * Cheap entity-state checks run before the registry lookup, then the relationship minimum,
	 * then the kissing toggle. A definition without an emote id is treated the same as a missing
	 * definition.
	 */
	private static Result validateCanStartSocialEmote(class_3222 player, CompanionEntity companion, SocialAction action) {
		if (!SOCIAL_EMOTES.contains(action.action())) {
			return Result.failure("Unsupported social emote `" + action.action() + "`.");
		}
		if (!player.method_5805() || !companion.method_5805()) {
			return Result.failure("Social emotes need both the player and companion alive.");
		}
		if (player.method_7325()) {
			return Result.failure("Social emotes cannot lock a spectator.");
		}
		if (companion.method_73183() != player.method_51469()) {
			return Result.failure("Social emotes need the companion in the same world as the player.");
		}
		if (!companion.isOwnedBy(player.method_5667())) {
			return Result.failure("Only the companion's owner can start AI social emotes.");
		}
		if (companion.isEmoting()) {
			return Result.failure("The companion is already emoting.");
		}
		if (companion.isHoldingHands()) {
			return Result.failure("Social emotes are unsafe while holding hands.");
		}
		if (companion.isShoulderCarried() || companion.method_5765() || player.method_5765()) {
			return Result.failure("Social emotes are unsafe while someone is riding or being carried.");
		}
		if (companion.method_30230() || player.method_30230()) {
			return Result.failure("Social emotes are unsafe during portal transitions.");
		}
		InteractionDefinition def = InteractionRegistry.get(action.action()).orElse(null);
		if (def == null || def.emoteId() == null) {
			return Result.failure("Unsupported social emote `" + action.action() + "`.");
		}
		if (!InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(def.minRelationship())) {
			return Result.failure("The relationship is not close enough for `" + action.action() + "` yet.");
		}
		// Only definitions whose config toggle is exactly "kissing" are affected by the
		// `kissingEnabled` setting.
		if ("kissing".equals(def.configToggle()) && !CoreCompanionMod.config().kissingEnabled()) {
			return Result.failure("Kissing is disabled in CoreCompanion config.");
		}
		return Result.success("Social emote start is valid.");
	}

	/**
	 * The global disable switch and the config flag come first, so while either is off no other
	 * handhold condition is evaluated. Handholding has a fixed DATING minimum rather than a
	 * registry definition, and a 5-block start radius.
	 */
	private static Result validateCanStartHandhold(class_3222 player, CompanionEntity companion) {
		if (CompanionEntity.isHandHoldingDisabledForNow()) {
			return Result.failure("Hand holding is disabled for now while it gets reworked.");
		}
		if (!CoreCompanionMod.config().handHoldingEnabled()) {
			return Result.failure("Hand holding is disabled in CoreCompanion config.");
		}
		if (!player.method_5805() || !companion.method_5805()) {
			return Result.failure("Handholding needs both the player and companion alive.");
		}
		if (companion.method_73183() != player.method_51469()) {
			return Result.failure("Handholding needs the companion in the same world as the player.");
		}
		if (!companion.isOwnedBy(player.method_5667())) {
			return Result.failure("Only the companion's owner can start AI handholding.");
		}
		if (!InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(RelationshipLevel.DATING)) {
			return Result.failure("The relationship is not close enough for handholding yet.");
		}
		// An existing hold by the same player returns success early, which skips the riding,
		// portal, water, busy and distance checks below.
		if (companion.isHoldingHands()) {
			return companion.getHandHoldingOwnerId() == player.method_5628()
				? Result.success("Already holding hands.")
				: Result.failure("The companion is already holding someone else's hand.");
		}
		if (companion.isShoulderCarried() || companion.method_5765() || player.method_5765()) {
			return Result.failure("Handholding is unsafe while someone is riding or being carried.");
		}
		if (companion.method_30230() || player.method_30230()) {
			return Result.failure("Handholding is unsafe during portal transitions.");
		}
		if (companion.method_5799() || player.method_5799()) {
			return Result.failure("Handholding is unsafe in water.");
		}
		if (companion.isBusyWithAction()) {
			return Result.failure("The companion is busy with another action.");
		}
		if (companion.method_5858(player) > MAX_HANDHOLD_START_DISTANCE_SQUARED) {
			return Result.failure("The companion is too far away to start holding hands.");
		}
		return Result.success("Handhold start is valid.");
	}

	/**
	 * Unlike the emote and handhold checks, this one has no relationship or distance requirement;
	 * it only needs shared world, ownership, no other lead holder, no portal transition, and a
	 * non-spectator player.
	 */
	private static Result validateCanStartPlayerLead(class_3222 player, CompanionEntity companion) {
		if (!player.method_5805() || !companion.method_5805()) {
			return Result.failure("Player lead needs both the player and companion alive.");
		}
		if (companion.method_73183() != player.method_51469()) {
			return Result.failure("Player lead needs the companion in the same world as the player.");
		}
		if (!companion.isOwnedBy(player.method_5667())) {
			return Result.failure("Only the companion's owner can start AI player lead.");
		}
		if (companion.isPlayerLeadAttachedTo(player)) {
			return Result.success("Player lead is already active.");
		}
		// The attached-to-this-player case was already handled above, so a non-negative lead owner
		// id here means the lead belongs to someone else.
		if (companion.getPlayerLeadOwnerId() >= 0) {
			return Result.failure("The companion is already leading another player.");
		}
		if (companion.isLeadingPlayer()) {
			return Result.success("Player lead is already being attached.");
		}
		if (companion.method_30230() || player.method_30230()) {
			return Result.failure("Player lead is unsafe during portal transitions.");
		}
		if (player.method_7325()) {
			return Result.failure("Player lead cannot attach to a spectator.");
		}
		return Result.success("Player lead start is valid.");
	}

	/**
	 * Scans the box reaching 2 blocks from the player's block on each axis (5×5×5 = 125
	 * positions). It skips the player's own block, non-standable spots, and spots whose centre is
	 * over 2 blocks from the player. Example: a spot 1 block from the player (squared 1) and 3
	 * blocks from the companion (squared 9) scores 9 + 0.25 = 9.25.
	 */
	private static java.util.Optional<class_2338> socialApproachTarget(class_3222 player, CompanionEntity companion) {
		// Returns no spot when the player's world is not a `class_3218`, since `isStandable` needs
		// that type.
		if (!(player.method_51469() instanceof class_3218 world)) {
			return java.util.Optional.empty();
		}
		class_2338 playerBlock = player.method_24515();
		class_243 playerPos = player.method_73189();
		class_243 companionPos = companion.method_73189();
		class_2338 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_2338 pos : class_2338.method_25996(playerBlock, 2, 2, 2)) {
			class_2338 candidate = pos.method_10062();
			if (candidate.equals(playerBlock) || !isStandable(world, candidate)) {
				continue;
			}
			class_243 center = candidate.method_46558();
			double playerDistanceSquared = center.method_1025(playerPos);
			if (playerDistanceSquared > MAX_SOCIAL_EMOTE_START_DISTANCE_SQUARED) {
				continue;
			}
			// Prefer the spot the companion reaches fastest, with a slight pull toward the player.
			double score = center.method_1025(companionPos) + (playerDistanceSquared * 0.25D);
			// Strict less-than keeps the first candidate found when two scores tie.
			if (score < bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return java.util.Optional.ofNullable(best);
	}

	/**
	 * Feet, head and floor positions, plus the feet's chunk, must all pass the world's checks
	 * before any block state is read. The feet and head shapes must pass `method_1110` while the
	 * floor shape must fail it, so the open space and the support below are told apart by the same
	 * test. None of the three blocks may be in the unsafe list.
	 */
	private static boolean isStandable(class_3218 world, class_2338 feet) {
		if (!world.method_24794(feet) || !world.method_24794(feet.method_10084()) || !world.method_24794(feet.method_10074())) {
			return false;
		}
		if (!world.method_37116(class_1923.method_37232(feet))) {
			return false;
		}
		class_2680 feetState = world.method_8320(feet);
		class_2680 headState = world.method_8320(feet.method_10084());
		class_2680 floorState = world.method_8320(feet.method_10074());
		return feetState.method_26220(world, feet).method_1110()
			&& headState.method_26220(world, feet.method_10084()).method_1110()
			&& !floorState.method_26220(world, feet.method_10074()).method_1110()
			&& !isUnsafeApproachBlock(feetState)
			&& !isUnsafeApproachBlock(headState)
			&& !isUnsafeApproachBlock(floorState);
	}

	/**
	 * A position is rejected if its fluid matches either of the two fluid tags or its block is any
	 * of the listed blocks; extending the avoidance list means adding another clause here.
	 */
	private static boolean isUnsafeApproachBlock(class_2680 state) {
		return state.method_26227().method_15767(class_3486.field_15517)
			|| state.method_26227().method_15767(class_3486.field_15518)
			|| state.method_27852(class_2246.field_10164)
			|| state.method_27852(class_2246.field_10036)
			|| state.method_27852(class_2246.field_22089)
			|| state.method_27852(class_2246.field_10092)
			|| state.method_27852(class_2246.field_10029)
			|| state.method_27852(class_2246.field_17350)
			|| state.method_27852(class_2246.field_23860)
			|| state.method_27852(class_2246.field_16999)
			|| state.method_27852(class_2246.field_10606)
			|| state.method_27852(class_2246.field_27879)
			|| state.method_27852(class_2246.field_10343);
	}

	/**
	 * Rebuilds the payload from the already-normalized fields instead of reusing the raw text, so
	 * aliases and bare names arrive at the retry in canonical form. The retry's audited raw JSON
	 * is therefore this rebuilt object.
	 */
	private static String retryPayload(SocialAction action) {
		JsonObject json = new JsonObject();
		json.addProperty("action", action.action());
		json.addProperty("target", action.target());
		json.addProperty("hand", action.hand());
		json.addProperty("style", action.style());
		json.addProperty("reason", action.reason());
		json.addProperty("requires_ack", action.requiresAck());
		json.addProperty("approach_attempted", true);
		return GSON.toJson(json);
	}

	/**
	 * Every rejection after parsing goes through here, so audit lines carry the "rejected: "
	 * prefix and the raw payload.
	 */
	private static Result fail(class_3222 player, SocialAction action, String message) {
		audit(player, action.rawJson(), "rejected: " + message, false);
		return Result.failure(message);
	}

	/**
	 * Newlines are flattened so each audit stays on one log line, and a null payload is logged as
	 * an empty string. Accepted outcomes are stored in memory with weight 55 and rejected ones
	 * with 70.
	 */
	private static void audit(class_3222 player, String payload, String result, boolean accepted) {
		String cleanPayload = payload == null ? "" : payload.replace('\n', ' ').replace('\r', ' ').trim();
		CoreCompanionMod.LOGGER.info("AI social action {}: {} -> {}", accepted ? "accepted" : "rejected", cleanPayload, result);
		CompanionPersistentMemory.rememberMeaningfulEvent(
			player,
			"social action",
			cleanPayload + " -> " + result,
			accepted ? 55 : 70
		);
	}

	/**
	 * Missing fields get defaults (target "owner", hand "auto", style "gentle", reason
	 * "player_requested"), but a missing action defaults to "" and is rejected. The two boolean
	 * flags are true only when present as primitives. Normalization runs after all fields are
	 * read, because the contextual aliases look at other fields of the same object.
	 */
	private static ParseResult parse(class_3222 player, String rawPayload) {
		if (rawPayload == null || rawPayload.isBlank()) {
			return ParseResult.invalid("Empty social action payload.");
		}
		JsonObject json = socialActionJson(rawPayload.trim());
		if (json == null) {
			return ParseResult.invalid("Malformed social action JSON.");
		}

		String action = field(json, "action", "");
		String target = field(json, "target", "owner");
		String hand = field(json, "hand", "auto");
		String style = field(json, "style", "gentle");
		String reason = field(json, "reason", "player_requested");
		boolean requiresAck = json.has("requires_ack") && json.get("requires_ack").isJsonPrimitive() && json.get("requires_ack").getAsBoolean();
		boolean approachAttempted = json.has("approach_attempted") && json.get("approach_attempted").isJsonPrimitive() && json.get("approach_attempted").getAsBoolean();
		// This step depends on live companion state, so the same payload can normalize differently
		// depending on whether a lead or handhold is active.
		action = normalizeAction(player, json, action);

		if (!ACTIONS.contains(action)) {
			return ParseResult.invalid("Unsupported social action `" + action + "`.");
		}
		if (!HANDS.contains(hand)) {
			return ParseResult.invalid("Unsupported hand value `" + hand + "`.");
		}
		if (!STYLES.contains(style)) {
			return ParseResult.invalid("Unsupported handhold style `" + style + "`.");
		}
		if (!REASONS.contains(reason)) {
			return ParseResult.invalid("Unsupported social action reason `" + reason + "`.");
		}

		// The stored raw JSON is the trimmed original text, so a bare name like "hug" is audited
		// exactly as the model wrote it.
		return ParseResult.valid(new SocialAction(rawPayload.trim(), action, target, hand, style, reason, requiresAck, approachAttempted));
	}

	/**
	 * Every input that is not a JSON object ends up in `bareSocialActionJson`: a JSON string uses
	 * its contents, while a syntax error or another JSON kind (number, array) uses the whole
	 * trimmed text. A null result means neither path produced a known action.
	 */
	private static JsonObject socialActionJson(String payload) {
		String trimmed = payload == null ? "" : payload.trim();
		if (trimmed.isBlank()) {
			return null;
		}
		try {
			JsonElement parsed = GSON.fromJson(trimmed, JsonElement.class);
			if (parsed != null && parsed.isJsonObject()) {
				return parsed.getAsJsonObject();
			}
			if (parsed != null && parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isString()) {
				return bareSocialActionJson(parsed.getAsString());
			}
		} catch (JsonSyntaxException ignored) {
			return bareSocialActionJson(trimmed);
		}
		return bareSocialActionJson(trimmed);
	}

	/**
	 * Builds the full default object for a bare action name. The reason is "companion_choice" for
	 * emotes and "player_requested" for everything else, and `requires_ack` is always false.
	 */
	private static JsonObject bareSocialActionJson(String actionName) {
		String action = cleanBareAction(actionName);
		if (!ACTIONS.contains(action)) {
			return null;
		}
		JsonObject json = new JsonObject();
		json.addProperty("action", action);
		json.addProperty("target", "owner");
		json.addProperty("hand", "auto");
		json.addProperty("style", "gentle");
		json.addProperty("reason", SOCIAL_EMOTES.contains(action) ? "companion_choice" : "player_requested");
		json.addProperty("requires_ack", false);
		return json;
	}

	/**
	 * Strips an optional social-action prefix, leading quotes and trailing punctuation, then
	 * lowercases and turns hyphens and whitespace runs into underscores. Example: "`Give-you a
	 * hug!`" becomes "Give-you a hug", then "give_you_a_hug", which maps to "hug".
	 */
	private static String cleanBareAction(String value) {
		if (value == null) {
			return "";
		}
		String cleaned = value.trim()
			.replaceAll("(?i)^companion_social(?:_action)?\\s*:\\s*", "")
			.replaceAll("^[`\"']+", "")
			.replaceAll("[`\"'.,;!?]+$", "")
			.trim()
			.toLowerCase(Locale.ROOT)
			.replace('-', '_')
			.replaceAll("\\s+", "_")
			.replaceAll("[^a-z0-9_]+", "");
		// Only these exact phrasings are mapped; any other cleaned text is returned as-is and must
		// already be a name in `ACTIONS`.
		return switch (cleaned) {
			case "give_you_a_hug", "hug_you", "soft_hug" -> "hug";
			case "give_you_a_kiss", "kiss_you", "soft_kiss" -> "kiss";
			case "wave_at_you", "wave_at_owner" -> "wave";
			case "lean_on_you", "lean_against_you", "lean_into_you" -> "lean";
			default -> cleaned;
		};
	}

	/**
	 * Fixed aliases are resolved first. A contextual verb becomes a lead release when the extra
	 * fields mention a lead or a lead is active; otherwise it becomes a handhold release when a
	 * handhold is active. Example: {"action":"release","item":"leash"} becomes
	 * "release_player_lead".
	 */
	private static String normalizeAction(class_3222 player, JsonObject json, String action) {
		if (PLAYER_LEAD_ACTION_ALIASES.contains(action)) {
			return "player_lead";
		}
		if (PLAYER_LEAD_RELEASE_ALIASES.contains(action)) {
			return "release_player_lead";
		}
		if (!CONTEXTUAL_RELEASE_ALIASES.contains(action)) {
			return action;
		}
		// Missing fields join as empty strings, so the subject may be only spaces;
		// `containsPlayerLeadTerm` treats that as blank.
		String subject = String.join(" ",
			field(json, "object", ""),
			field(json, "item", ""),
			field(json, "interaction", ""),
			field(json, "context", ""));
		if (containsPlayerLeadTerm(subject) || hasActivePlayerLead(player)) {
			return "release_player_lead";
		}
		if (hasActiveHandhold(player)) {
			return "release_handhold";
		}
		return action;
	}

	private static boolean containsPlayerLeadTerm(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		String lower = value.toLowerCase(Locale.ROOT);
		// A plain substring test, so any text containing one of the three words counts, wherever
		// it appears.
		return lower.contains("lead") || lower.contains("leash") || lower.contains("choker");
	}

	private static boolean hasActivePlayerLead(class_3222 player) {
		if (player == null) {
			return false;
		}
		return CompanionManager.getFor(player)
			.map(companion -> companion.isPlayerLeadAttachedTo(player) || companion.isLeadingPlayer())
			.orElse(false);
	}

	private static boolean hasActiveHandhold(class_3222 player) {
		if (player == null) {
			return false;
		}
		return CompanionManager.getFor(player)
			.map(CompanionEntity::isHoldingHands)
			.orElse(false);
	}

	/**
	 * Non-primitive or missing values use the fallback, which is returned unchanged. Primitive
	 * values are read as strings, trimmed and lowercased, so a number becomes its text form and
	 * then fails the set checks.
	 */
	private static String field(JsonObject json, String name, String fallback) {
		if (!json.has(name) || !json.get(name).isJsonPrimitive()) {
			return fallback;
		}
		return json.get(name).getAsString().trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Normalized request; `rawJson` feeds audits, and `approachAttempted` limits the move-closer
	 * retry to one attempt.
	 */
	private record SocialAction(String rawJson, String action, String target, String hand, String style, String reason, boolean requiresAck, boolean approachAttempted) {
	}

	/**
	 * The action is null exactly when `valid` is false; callers must check `valid()` before
	 * reading it.
	 */
	private record ParseResult(boolean valid, SocialAction action, String message) {
		private static ParseResult valid(SocialAction action) {
			return new ParseResult(true, action, "");
		}

		private static ParseResult invalid(String message) {
			return new ParseResult(false, null, message);
		}
	}

	/**
	 * Success does not always mean state changed: asking consent, queueing an approach, idempotent
	 * releases and reject actions all report success.
	 */
	public record Result(boolean success, String message) {
		public static Result success(String message) {
			return new Result(true, message);
		}

		public static Result failure(String message) {
			return new Result(false, message);
		}
	}
}
