/*
 * Turns a companion goal, requested in one of three ways, into a running planner task. Free chat
 * text goes through detectPlayerRequest, a chain of whole-word keyword tests over a normalized
 * copy of the message. COMPANION_PLAN directive bodies go through parseDirective, which accepts a
 * bare goal id or a JSON object. reasonedRequest builds a request straight from a goal type and
 * amount. All three produce a GoalRequest; start runs its checks, then createGoal builds the Goal
 * and the companion's executor runs it. The class holds no mutable state and its only fields are
 * constants.
 */
package com.rentaren.corecompanion.planner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.RelationshipPerks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_3222;

public final class GoalPlanner {
	/**
	 * One shared Gson instance, used here only to read directive bodies into a JsonElement tree in
	 * parseDirective.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Upper bound that clampAmount applies to amounts read from chat text and from JSON
	 * directives, so a request for 300 becomes 256.
	 */
	private static final int MAX_PLANNER_AMOUNT = 256;
	/**
	 * Verbs that mark a message as a task request. hasRequestVerb looks for any of them as a whole
	 * word, startsWithRequestVerb looks for one as the first word, and hasPlayerDirectedCue looks
	 * for one after " you ". Entries must be lowercase to match normalized text. Set.of throws
	 * when the class loads if any element is duplicated.
	 */
	private static final Set<String> REQUEST_VERBS = Set.of(
		"get",
		"bring",
		"gather",
		"collect",
		"fetch",
		"grab",
		"mine",
		"chop",
		"cut",
		"harvest",
		"replant",
		"tend",
		"prepare",
		"prep",
		"pack",
		"build",
		"make",
		"craft",
		"maintain",
		"restock",
		"patrol",
		"light",
		"place",
		"guard",
		"stash",
		"store",
		"clean",
		"sort",
		"smelt",
		"cook",
		"breed",
		"shear",
		"milk",
		"feed",
		"fish",
		"fishing"
	);

	private GoalPlanner() {
	}

	/**
	 * Returns fixed prompt text that teaches the model the COMPANION_PLAN JSON shape that
	 * parseDirective reads. Its goal, amount, output and food keys are among the names that
	 * stringField and intField look up there. A goal id named in this text starts nothing unless
	 * GoalType.parse accepts it.
	 */
	public static String promptInstructions() {
		return """
			Deterministic companion plans:
			Use this only for high-level goals that the Java planner knows how to run. Do not invent steps.
			Current supported plan:
			COMPANION_PLAN: {\"goal\":\"get_wood\",\"amount\":4,\"output\":\"planks\"}
			COMPANION_PLAN: {\"goal\":\"get_wood\",\"amount\":4,\"output\":\"logs\"}
			COMPANION_PLAN: {\"goal\":\"get_food\",\"amount\":4}
			COMPANION_PLAN: {\"goal\":\"get_food\",\"amount\":4,\"food\":\"melon\"}
			COMPANION_PLAN: {\"goal\":\"get_torches\",\"amount\":16}
			COMPANION_PLAN: {\"goal\":\"farm_cycle\",\"amount\":16}
			COMPANION_PLAN: {\"goal\":\"prepare_mining_trip\",\"amount\":16}
			COMPANION_PLAN: {\"goal\":\"build_shelter\"}
			COMPANION_PLAN: {\"goal\":\"make_camp\"}
			COMPANION_PLAN: {\"goal\":\"wood_run\",\"amount\":8}
			COMPANION_PLAN: {\"goal\":\"mining_expedition\",\"amount\":4}
			COMPANION_PLAN: {\"goal\":\"return_and_deposit\"}
			COMPANION_PLAN: {\"goal\":\"farm_cycle_deposit\",\"amount\":16}
			COMPANION_PLAN: {\"goal\":\"patrol_base\"}
			COMPANION_PLAN: {\"goal\":\"torch_path\",\"amount\":8}
			COMPANION_PLAN: {\"goal\":\"prepare_toolkit\",\"amount\":16}
			COMPANION_PLAN: {\"goal\":\"maintain_base\"}
			COMPANION_PLAN: {\"goal\":\"restock_base\"}
			COMPANION_PLAN: {\"goal\":\"tend_remembered_farm\",\"amount\":16}
			COMPANION_PLAN: {\"goal\":\"light_area\",\"amount\":8}
			Use output=logs for requests like "bring logs". Use output=planks for requests like "get me wood" or "get planks". The Java planner handles mining logs, collecting drops, crafting planks when needed, and giving the requested form.
			Use get_food for requests to bring food. For melon or melon slice requests, set food=melon so the Java planner mines melon blocks and gives melon slices. Use get_torches for torch requests, torch_path for placing a short line of carried torches, light_area to place carried torches around the current area, farm_cycle to harvest and replant nearby crops, tend_remembered_farm to go to a remembered farm first, farm_cycle_deposit to farm and then stash items, prepare_mining_trip to hand over packed torches/food, prepare_toolkit to collect mining supplies and give a pickaxe, build_shelter only when Build template readiness says tiny_house is ready, make_camp to set up a starter base in one command (crafting table, furnace, chest, torches, and a bed from the camp template) when she is carrying those items, wood_run for a longer log run, mining_expedition for a short coal/iron sweep, return_and_deposit or restock_base to go to a remembered base and stash items in nearby storage, maintain_base to return home, sort/deposit, and light the base, patrol_base to return to base and patrol nearby, smelt_ores to take her raw iron/gold/copper to a nearby furnace and smelt them into ingots, tend_livestock to milk nearby cows (if she has buckets), shear sheep (if she has shears), and feed ready adult pairs their breeding food to start babies, and fish to sit by nearby water and reel in some fish.
			Do not combine COMPANION_PLAN with COMPANION_BARITONE for the same request.
			""";
	}

	/**
	 * Finds a task request in free chat text and maps it to one goal, or returns empty. The
	 * message must not be blank, negated or an information question, and it must contain both a
	 * request verb and a player-directed cue. After that, keyword tests run in a fixed order and
	 * the first hit wins. Trace for "get me 3 logs": "get" supplies both the verb and the leading
	 * cue, every earlier test fails, mentionsWood matches "logs", and the result is GET_WOOD with
	 * amount 3 and LOGS output.
	 */
	public static Optional<GoalRequest> detectPlayerRequest(String message) {
		String normalized = normalize(message);
		// This is computed for every branch, but of the goals createGoal builds, only GET_WOOD
		// reads the wood output, and WOOD_RUN overrides it.
		GoalRequest.WoodOutput output = outputFromNaturalRequest(normalized);
		// Questions are filtered by their first word, so "how do i get wood" and "should you get
		// logs" return empty even though both contain request verbs.
		if (normalized.isBlank() || isNegatedRequest(normalized) || isInformationQuestion(normalized)) {
			return Optional.empty();
		}

		// Both are required. "i like logs" has no verb. "we mine here" has a verb but no cue such
		// as a leading verb, please, for me, or " you <verb>".
		if (!hasRequestVerb(normalized) || !hasPlayerDirectedCue(normalized)) {
			return Optional.empty();
		}

		// Compound goals are tested before the simpler goals that share their keywords, so this
		// order decides the result. "please harvest the farm and stash it" becomes
		// FARM_CYCLE_DEPOSIT here, although mentionsFarmCycle alone would also accept it.
		if (mentionsFarmCycleDeposit(normalized)) {
			return Optional.of(new GoalRequest(GoalType.FARM_CYCLE_DEPOSIT, amountFrom(normalized, FarmCycleDepositGoal.defaultAmount()), "natural", output));
		}
		if (mentionsReturnAndDeposit(normalized)) {
			// Base-centred and one-shot goals get a fixed amount of 1 instead of reading a number
			// from the text.
			return Optional.of(new GoalRequest(GoalType.RETURN_AND_DEPOSIT, 1, "natural", output));
		}
		if (mentionsMaintainBase(normalized)) {
			return Optional.of(new GoalRequest(GoalType.MAINTAIN_BASE, 1, "natural", output));
		}
		if (mentionsRestockBase(normalized)) {
			return Optional.of(new GoalRequest(GoalType.RESTOCK_BASE, 1, "natural", output));
		}
		if (mentionsSmelt(normalized)) {
			return Optional.of(new GoalRequest(GoalType.SMELT_ORES, 1, "natural", output));
		}
		// Livestock is tested long before food, so "please feed the chicken" becomes
		// TEND_LIVESTOCK even though mentionsFood also accepts "chicken".
		if (mentionsTendLivestock(normalized)) {
			return Optional.of(new GoalRequest(GoalType.TEND_LIVESTOCK, 1, "natural", output));
		}
		if (mentionsFishing(normalized)) {
			return Optional.of(new GoalRequest(GoalType.FISH, amountFrom(normalized, FishGoal.defaultAmount()), "natural", output));
		}
		if (mentionsRememberedFarm(normalized)) {
			return Optional.of(new GoalRequest(GoalType.TEND_REMEMBERED_FARM, amountFrom(normalized, FarmCycleGoal.defaultAmount()), "natural", output));
		}
		if (mentionsPatrolBase(normalized)) {
			return Optional.of(new GoalRequest(GoalType.PATROL_BASE, 1, "natural", output));
		}
		// Torch path and light area are tested before mentionsTorches, which accepts any message
		// containing torch or light. As a result, "please place torches around here" becomes
		// LIGHT_AREA through the exclusion inside mentionsTorchPath.
		if (mentionsTorchPath(normalized)) {
			return Optional.of(new GoalRequest(GoalType.TORCH_PATH, amountFrom(normalized, TorchPathGoal.defaultAmount()), "natural", output));
		}
		if (mentionsLightArea(normalized)) {
			return Optional.of(new GoalRequest(GoalType.LIGHT_AREA, amountFrom(normalized, LightAreaGoal.defaultAmount()), "natural", output));
		}
		if (mentionsToolkitPrep(normalized)) {
			return Optional.of(new GoalRequest(GoalType.PREPARE_TOOLKIT, amountFrom(normalized, PrepareToolkitGoal.defaultAmount()), "natural", output));
		}
		// Runs are tested before plain wood. "get me a wood run" becomes WOOD_RUN, and its amount
		// is 1 because numberWord counts "a" as one.
		if (mentionsMiningExpedition(normalized)) {
			return Optional.of(new GoalRequest(GoalType.MINING_EXPEDITION, amountFrom(normalized, MiningExpeditionGoal.defaultAmount()), "natural", output));
		}
		// WOOD_RUN always delivers logs and ignores the output guessed from the message.
		if (mentionsWoodRun(normalized)) {
			return Optional.of(new GoalRequest(GoalType.WOOD_RUN, amountFrom(normalized, WoodRunGoal.defaultAmount()), "natural", GoalRequest.WoodOutput.LOGS));
		}
		if (mentionsWood(normalized)) {
			return Optional.of(new GoalRequest(GoalType.GET_WOOD, amountFrom(normalized, GetWoodGoal.defaultAmount()), "natural", output));
		}
		if (mentionsFood(normalized)) {
			// This is the only branch that works out a food target from the text.
			return Optional.of(new GoalRequest(GoalType.GET_FOOD, amountFrom(normalized, GetFoodGoal.defaultAmount()), "natural", output, foodTargetFromNaturalRequest(normalized)));
		}
		if (mentionsTorches(normalized)) {
			return Optional.of(new GoalRequest(GoalType.GET_TORCHES, amountFrom(normalized, GetTorchesGoal.defaultAmount()), "natural", output));
		}
		if (mentionsFarmCycle(normalized)) {
			return Optional.of(new GoalRequest(GoalType.FARM_CYCLE, amountFrom(normalized, FarmCycleGoal.defaultAmount()), "natural", output));
		}
		if (mentionsMiningPrep(normalized)) {
			return Optional.of(new GoalRequest(GoalType.PREPARE_MINING_TRIP, amountFrom(normalized, PrepareMiningTripGoal.defaultAmount()), "natural", output));
		}
		// Camp is tested before shelter, so "build a camp house" becomes MAKE_CAMP rather than
		// BUILD_SHELTER.
		if (mentionsMakeCamp(normalized)) {
			return Optional.of(new GoalRequest(GoalType.MAKE_CAMP, 1, "natural", output));
		}
		if (mentionsShelterBuild(normalized)) {
			return Optional.of(new GoalRequest(GoalType.BUILD_SHELTER, 1, "natural", output));
		}
		// Reached when a verb and a cue are present but no goal keyword matched, as in "please
		// clean my sword".
		return Optional.empty();
	}

	/**
	 * Reads a directive body in one of two shapes: a bare goal id or a JSON object. Null or blank
	 * input and unknown goals give empty. Malformed JSON is logged and also gives empty, so a
	 * syntax error does not propagate to the caller.
	 */
	public static Optional<GoalRequest> parseDirective(String directive) {
		if (directive == null || directive.isBlank()) {
			return Optional.empty();
		}
		String trimmed = directive.trim();
		// A body that does not start with a brace is treated as a bare id. It gets the type's
		// default amount, and its wood output comes from the id text alone.
		if (!trimmed.startsWith("{")) {
			return GoalType.parse(trimmed).map(type -> new GoalRequest(type, defaultAmount(type), "directive", outputFromDirectiveName(trimmed)));
		}

		try {
			JsonElement parsed = GSON.fromJson(trimmed, JsonElement.class);
			// Valid JSON that is not an object, such as an array or a bare number, is rejected
			// here.
			if (parsed == null || !parsed.isJsonObject()) {
				return Optional.empty();
			}
			JsonObject json = parsed.getAsJsonObject();
			// The goal id is the first primitive among goal, type and name. If none is present,
			// the empty string is passed to GoalType.parse.
			String rawGoal = stringField(json, "goal", "type", "name");
			Optional<GoalType> type = GoalType.parse(rawGoal);
			if (type.isEmpty()) {
				return Optional.empty();
			}
			// "amount" is tried before "count", and an absent value falls back to the type
			// default. A present but unreadable amount gives the default without falling through
			// to count. The result is clamped, so an amount of 999 becomes 256.
			int amount = clampAmount(intField(json, "amount", "count").orElse(defaultAmount(type.get())));
			// Output and food are read from separate key lists that both include "item", so one
			// item key can set both the wood output and the food target.
			GoalRequest.WoodOutput output = outputFromDirective(rawGoal, json);
			GoalRequest.FoodTarget foodTarget = foodTargetFromDirective(json);
			return Optional.of(new GoalRequest(type.get(), amount, "directive", output, foodTarget));
		} catch (JsonSyntaxException error) {
			CoreCompanionMod.LOGGER.warn("Malformed COMPANION_PLAN directive: {}", directive, error);
			return Optional.empty();
		}
	}

	/**
	 * True when the player's message is a vague "get ready" style prep
	 * request, matched by a fixed list of phrasings.
	 */
	public static boolean detectVaguePrepRequest(String message) {
		String normalized = normalize(message);
		if (normalized.isBlank()) {
			return false;
		}
		// These are plain substring tests, unlike hasWord, so a phrase also matches inside longer
		// text. This method only flags the message and does not choose a goal.
		return normalized.contains("get ready")
			|| normalized.contains("getting ready")
			|| normalized.contains("get me ready")
			|| normalized.contains("prepare for")
			|| normalized.contains("prepare to")
			|| normalized.contains("prep for")
			|| normalized.contains("prepare me")
			|| normalized.contains("set me up")
			|| normalized.contains("gear up")
			|| normalized.contains("gear me up")
			|| normalized.contains("ready for")
			|| normalized.contains("kit me out")
			|| normalized.contains("stock up for");
	}

	/** Every selectable goal id, taken from the enum itself. */
	public static List<String> selectableGoalIds() {
		// Builds a new list in enum declaration order on each call. It leaves out
		// RECOVER_DEATH_DROPS, which reasonedRequest and buildGoal also refuse.
		List<String> ids = new ArrayList<>();
		for (GoalType type : GoalType.values()) {
			if (type == GoalType.RECOVER_DEATH_DROPS) {
				continue;
			}
			ids.add(type.id());
		}
		return ids;
	}

	public static Optional<GoalRequest> reasonedRequest(GoalType type, int amount) {
		// RECOVER_DEATH_DROPS is started internally on owner death, never through the planner.
		if (type == null || type == GoalType.RECOVER_DEATH_DROPS) {
			return Optional.empty();
		}
		// Zero or negative amounts take the type default. Positive amounts are used as given,
		// without the 1 to 256 clamp applied to chat text and JSON directives.
		int amt = amount > 0 ? amount : defaultAmount(type);
		return Optional.of(new GoalRequest(type, amt, "reasoner"));
	}

	/**
	 * Builds a Goal without starting it and without the config, companion and readiness checks
	 * that start performs. A RuntimeException from a goal factory and a null result both become
	 * empty.
	 */
	public static Optional<Goal> buildGoal(GoalRequest request) {
		if (request == null || request.type() == GoalType.RECOVER_DEATH_DROPS) {
			return Optional.empty();
		}
		try {
			return Optional.ofNullable(createGoal(request));
		} catch (RuntimeException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Runs its checks in order and returns the first failure as a message for the player. The
	 * checks are: actions enabled in config, an active companion for this player, the dimension
	 * comparison, and template readiness for shelter or camp. Only when all of them pass is the
	 * goal built and handed to the companion's executor.
	 */
	public static CompanionActionService.Result start(class_3222 player, GoalRequest request) {
		if (!CoreCompanionMod.config().companionAiActionsEnabled()) {
			return CompanionActionService.Result.failure("Companion actions are disabled in config, so I cannot start a planner goal.");
		}

		Optional<CompanionEntity> foundCompanion = CompanionManager.getFor(player);
		if (foundCompanion.isEmpty()) {
			return CompanionActionService.Result.failure("No active companion found. Use /corecompanion spawn first.");
		}
		// Compares the value from method_73183 on the companion with the value from method_51469
		// on the player by reference. Any mismatch is reported as the companion being in another
		// dimension.
		if (foundCompanion.get().method_73183() != player.method_51469()) {
			return CompanionActionService.Result.failure(foundCompanion.get().method_5476().getString() + " is in another dimension. Use recall first, then start the planner goal again.");
		}

		// Perks may rewrite the request, so the readiness checks and createGoal below use the
		// adjusted type and amount, not the caller's.
		GoalRequest adjustedRequest = RelationshipPerks.adjustPlannerRequest(player, request);
		if (adjustedRequest.type() == GoalType.BUILD_SHELTER) {
			String readinessProblem = BuildShelterGoal.readinessProblem(player, foundCompanion.get());
			if (!readinessProblem.isBlank()) {
				return CompanionActionService.Result.failure(readinessProblem);
			}
		}
		if (adjustedRequest.type() == GoalType.MAKE_CAMP) {
			String readinessProblem = MakeCampGoal.readinessProblem(player, foundCompanion.get());
			if (!readinessProblem.isBlank()) {
				return CompanionActionService.Result.failure(readinessProblem);
			}
		}
		// This is null only if a goal factory returns null, since every config and readiness
		// failure has already returned above.
		Goal goal = createGoal(adjustedRequest);
		if (goal == null) {
			return CompanionActionService.Result.failure("Unsupported planner goal: " + adjustedRequest.type().id());
		}
		// The executor receives the player along with the goal. The success text shows the built
		// goal's display name, not the raw id.
		foundCompanion.get().getGoalTaskExecutor().start(goal, player);
		return CompanionActionService.Result.success("Started planner goal: " + goal.displayName() + ".");
	}

	/**
	 * Maps each GoalType to its goal factory. Because it is a switch expression over the enum, it
	 * must cover every constant, so adding a GoalType will not compile until a case is added here
	 * and in defaultAmount. RECOVER_DEATH_DROPS throws; buildGoal catches that, but start makes
	 * this call with no catch around it.
	 */
	private static Goal createGoal(GoalRequest request) {
		return switch (request.type()) {
			case GET_WOOD -> GetWoodGoal.create(request.amount(), request.woodOutput());
			case GET_FOOD -> GetFoodGoal.create(request.amount(), request.foodTarget());
			case GET_TORCHES -> GetTorchesGoal.create(request.amount());
			case FARM_CYCLE -> FarmCycleGoal.create(request.amount());
			case PREPARE_MINING_TRIP -> PrepareMiningTripGoal.create(request.amount());
			case PREPARE_TOOLKIT -> PrepareToolkitGoal.create(request.amount());
			case BUILD_SHELTER -> BuildShelterGoal.create();
			case WOOD_RUN -> WoodRunGoal.create(request.amount());
			case MINING_EXPEDITION -> MiningExpeditionGoal.create(request.amount());
			case RETURN_AND_DEPOSIT -> ReturnAndDepositGoal.create();
			case FARM_CYCLE_DEPOSIT -> FarmCycleDepositGoal.create(request.amount());
			case PATROL_BASE -> PatrolBaseGoal.create();
			case TORCH_PATH -> TorchPathGoal.create(request.amount());
			case MAINTAIN_BASE -> BaseChoreGoals.maintainBase();
			case RESTOCK_BASE -> BaseChoreGoals.restockBase();
			case TEND_REMEMBERED_FARM -> TendRememberedFarmGoal.create(request.amount());
			case LIGHT_AREA -> LightAreaGoal.create(request.amount());
			case SMELT_ORES -> SmeltOresGoal.create();
			case TEND_LIVESTOCK -> TendLivestockGoal.create();
			case FISH -> FishGoal.create(request.amount());
			case MAKE_CAMP -> MakeCampGoal.create();
			case RECOVER_DEATH_DROPS -> throw new IllegalArgumentException("recover_death_drops is started internally on owner death, not through the goal planner");
		};
	}

	/**
	 * Default amount for each goal when none is given. Goals that do one fixed job use 1, and
	 * TEND_REMEMBERED_FARM shares the farm-cycle default.
	 */
	private static int defaultAmount(GoalType type) {
		return switch (type) {
			case GET_WOOD -> GetWoodGoal.defaultAmount();
			case GET_FOOD -> GetFoodGoal.defaultAmount();
			case GET_TORCHES -> GetTorchesGoal.defaultAmount();
			case FARM_CYCLE -> FarmCycleGoal.defaultAmount();
			case PREPARE_MINING_TRIP -> PrepareMiningTripGoal.defaultAmount();
			case PREPARE_TOOLKIT -> PrepareToolkitGoal.defaultAmount();
			case BUILD_SHELTER -> 1;
			case WOOD_RUN -> WoodRunGoal.defaultAmount();
			case MINING_EXPEDITION -> MiningExpeditionGoal.defaultAmount();
			case RETURN_AND_DEPOSIT -> 1;
			case FARM_CYCLE_DEPOSIT -> FarmCycleDepositGoal.defaultAmount();
			case PATROL_BASE -> 1;
			case TORCH_PATH -> TorchPathGoal.defaultAmount();
			case MAINTAIN_BASE, RESTOCK_BASE -> 1;
			case TEND_REMEMBERED_FARM -> FarmCycleGoal.defaultAmount();
			case SMELT_ORES, TEND_LIVESTOCK, MAKE_CAMP, RECOVER_DEATH_DROPS -> 1;
			case LIGHT_AREA -> LightAreaGoal.defaultAmount();
			case FISH -> FishGoal.defaultAmount();
		};
	}

	/**
	 * Lowercases with the root locale and turns every character other than a to z, digits,
	 * underscore, whitespace and hyphen into a space. It then splits hyphens, collapses runs of
	 * spaces and trims. For example, "Don't stop!" becomes "don t stop", which is why
	 * isNegatedRequest also checks "don t". Null becomes the empty string.
	 */
	private static String normalize(String message) {
		if (message == null) {
			return "";
		}
		return message.toLowerCase(Locale.ROOT)
			.replaceAll("[^a-z0-9_\\s-]+", " ")
			.replace('-', ' ')
			.replaceAll("\\s+", " ")
			.trim();
	}

	/**
	 * Singular and plural forms are listed separately because hasWord matches whole tokens only,
	 * so "woody" does not count as wood.
	 */
	private static boolean mentionsWood(String normalized) {
		return hasWord(normalized, "wood")
			|| hasWord(normalized, "woods")
			|| hasWord(normalized, "log")
			|| hasWord(normalized, "logs")
			|| hasWord(normalized, "plank")
			|| hasWord(normalized, "planks")
			|| hasWord(normalized, "tree")
			|| hasWord(normalized, "trees");
	}

	/**
	 * Accepts general food words and specific items. The melon forms also make
	 * foodTargetFromNaturalRequest choose MELON. "fish" is not in this list.
	 */
	private static boolean mentionsFood(String normalized) {
		return hasWord(normalized, "food")
			|| hasWord(normalized, "snack")
			|| hasWord(normalized, "snacks")
			|| hasWord(normalized, "bread")
			|| hasWord(normalized, "meat")
			|| hasWord(normalized, "melon")
			|| hasWord(normalized, "melons")
			|| hasWord(normalized, "melon_slice")
			|| hasWord(normalized, "melon_slices")
			|| hasWord(normalized, "beef")
			|| hasWord(normalized, "pork")
			|| hasWord(normalized, "chicken")
			|| hasWord(normalized, "mutton")
			|| hasWord(normalized, "carrot")
			|| hasWord(normalized, "potato");
	}

	/**
	 * "light" counts as a torch word, so mentionsTorchPath and mentionsLightArea, which build on
	 * this test, also react to "light".
	 */
	private static boolean mentionsTorches(String normalized) {
		return hasWord(normalized, "torch")
			|| hasWord(normalized, "torches")
			|| hasWord(normalized, "light")
			|| hasWord(normalized, "lights");
	}

	/**
	 * Needs both a farm noun and a work verb; "farm" on its own is not enough.
	 */
	private static boolean mentionsFarmCycle(String normalized) {
		return (hasWord(normalized, "farm") || hasWord(normalized, "crops") || hasWord(normalized, "crop"))
			&& (hasWord(normalized, "tend")
				|| hasWord(normalized, "harvest")
				|| hasWord(normalized, "replant")
				|| hasWord(normalized, "cycle")
				|| hasWord(normalized, "work"));
	}

	/**
	 * A farm cycle plus a deposit word. This must be tested before mentionsReturnAndDeposit and
	 * mentionsRestockBase, which also react to "stash" and "store".
	 */
	private static boolean mentionsFarmCycleDeposit(String normalized) {
		return mentionsFarmCycle(normalized)
			&& (hasWord(normalized, "deposit") || hasWord(normalized, "stash") || hasWord(normalized, "store"));
	}

	/**
	 * A mining word plus a packing word. Because "trip" counts, "prepare a mining trip" lands here
	 * once the expedition test has failed.
	 */
	private static boolean mentionsMiningPrep(String normalized) {
		return (hasWord(normalized, "mine") || hasWord(normalized, "mining") || hasWord(normalized, "cave"))
			&& (hasWord(normalized, "prepare")
				|| hasWord(normalized, "prep")
				|| hasWord(normalized, "pack")
				|| hasWord(normalized, "supplies")
				|| hasWord(normalized, "trip"));
	}

	/**
	 * Needs a tool noun and an acquisition verb. Since "get" is accepted, "get me a pickaxe"
	 * becomes PREPARE_TOOLKIT.
	 */
	private static boolean mentionsToolkitPrep(String normalized) {
		return (hasWord(normalized, "toolkit") || hasWord(normalized, "tools") || hasWord(normalized, "pickaxe"))
			&& (hasWord(normalized, "prepare") || hasWord(normalized, "prep") || hasWord(normalized, "make") || hasWord(normalized, "craft") || hasWord(normalized, "bring") || hasWord(normalized, "get"));
	}

	/**
	 * Matches either a fixed phrase or a mining word paired with expedition, sweep or run.
	 */
	private static boolean mentionsMiningExpedition(String normalized) {
		return containsPhrase(normalized, "mining expedition")
			|| containsPhrase(normalized, "mining run")
			|| containsPhrase(normalized, "ore run")
			|| containsPhrase(normalized, "short mining")
			|| ((hasWord(normalized, "mine") || hasWord(normalized, "mining"))
				&& (hasWord(normalized, "expedition") || hasWord(normalized, "sweep") || hasWord(normalized, "run")));
	}

	/**
	 * Built on mentionsWood, so any wood word plus run or sweep qualifies, as in "chop trees in a
	 * sweep".
	 */
	private static boolean mentionsWoodRun(String normalized) {
		return containsPhrase(normalized, "wood run")
			|| containsPhrase(normalized, "log run")
			|| containsPhrase(normalized, "lumber run")
			|| (mentionsWood(normalized) && (hasWord(normalized, "run") || hasWord(normalized, "sweep")));
	}

	/**
	 * Unless a fixed phrase matched, a deposit word must appear together with a place word or
	 * "return". "please stash this" alone is not enough.
	 */
	private static boolean mentionsReturnAndDeposit(String normalized) {
		return containsPhrase(normalized, "return and deposit")
			|| containsPhrase(normalized, "go home and deposit")
			|| containsPhrase(normalized, "go home and stash")
			|| containsPhrase(normalized, "deposit run")
			|| containsPhrase(normalized, "stash run")
			|| ((hasWord(normalized, "deposit") || hasWord(normalized, "stash"))
				&& (hasWord(normalized, "home") || hasWord(normalized, "base") || hasWord(normalized, "return")));
	}

	/**
	 * "clean" counts only when base or home also appears.
	 */
	private static boolean mentionsMaintainBase(String normalized) {
		return containsPhrase(normalized, "maintain base")
			|| containsPhrase(normalized, "maintain home")
			|| containsPhrase(normalized, "base chores")
			|| containsPhrase(normalized, "home chores")
			|| ((hasWord(normalized, "maintain") || hasWord(normalized, "chores") || hasWord(normalized, "clean"))
				&& (hasWord(normalized, "base") || hasWord(normalized, "home")));
	}

	/**
	 * Overlaps mentionsReturnAndDeposit on stash plus base or home. Since that test runs first,
	 * only restock and store phrasings reach RESTOCK_BASE.
	 */
	private static boolean mentionsRestockBase(String normalized) {
		return containsPhrase(normalized, "restock base")
			|| containsPhrase(normalized, "restock home")
			|| containsPhrase(normalized, "stash at base")
			|| containsPhrase(normalized, "store at base")
			|| ((hasWord(normalized, "restock") || hasWord(normalized, "stash") || hasWord(normalized, "store"))
				&& (hasWord(normalized, "base") || hasWord(normalized, "home")));
	}

	/**
	 * The word "smelt" matches on its own. "cook" needs an ore or metal word, so "please cook some
	 * beef" stays a food request.
	 */
	private static boolean mentionsSmelt(String normalized) {
		return hasWord(normalized, "smelt")
			|| containsPhrase(normalized, "cook the ore")
			|| containsPhrase(normalized, "cook my ore")
			|| (hasWord(normalized, "cook") && (hasWord(normalized, "ore") || hasWord(normalized, "ores")
				|| hasWord(normalized, "iron") || hasWord(normalized, "gold") || hasWord(normalized, "copper")));
	}

	/**
	 * Breed and shear match on their own. Milk needs a cow word, and tend or feed needs an animal
	 * word.
	 */
	private static boolean mentionsTendLivestock(String normalized) {
		return hasWord(normalized, "breed")
			|| hasWord(normalized, "shear")
			|| (hasWord(normalized, "milk") && (hasWord(normalized, "cow") || hasWord(normalized, "cows")))
			|| containsPhrase(normalized, "tend the animals")
			|| containsPhrase(normalized, "tend animals")
			|| containsPhrase(normalized, "tend the livestock")
			|| containsPhrase(normalized, "tend livestock")
			|| ((hasWord(normalized, "tend") || hasWord(normalized, "feed"))
				&& (hasWord(normalized, "animal") || hasWord(normalized, "animals") || hasWord(normalized, "livestock")
					|| hasWord(normalized, "cow") || hasWord(normalized, "cows") || hasWord(normalized, "sheep")
					|| hasWord(normalized, "pig") || hasWord(normalized, "pigs") || hasWord(normalized, "chicken")
					|| hasWord(normalized, "chickens")));
	}

	/**
	 * The single whole word fish or fishing is enough to match.
	 */
	private static boolean mentionsFishing(String normalized) {
		return hasWord(normalized, "fish")
			|| hasWord(normalized, "fishing")
			|| containsPhrase(normalized, "catch some fish")
			|| containsPhrase(normalized, "go fish");
	}

	/**
	 * A farm cycle plus a place word. Because base and home count here, "tend the farm at home"
	 * goes to the remembered-farm goal rather than the nearby farm cycle.
	 */
	private static boolean mentionsRememberedFarm(String normalized) {
		return mentionsFarmCycle(normalized)
			&& (hasWord(normalized, "remembered")
				|| hasWord(normalized, "saved")
				|| hasWord(normalized, "known")
				|| hasWord(normalized, "base")
				|| hasWord(normalized, "home"));
	}

	/**
	 * Patrol needs base or home alongside it; "patrol" on its own matches no goal.
	 */
	private static boolean mentionsPatrolBase(String normalized) {
		return containsPhrase(normalized, "patrol base")
			|| containsPhrase(normalized, "base patrol")
			|| containsPhrase(normalized, "patrol home")
			|| (hasWord(normalized, "patrol") && (hasWord(normalized, "base") || hasWord(normalized, "home")));
	}

	/**
	 * The "place torches" phrase is skipped when the text also reads as lighting an area. This
	 * test runs before mentionsLightArea and would otherwise take "place torches around".
	 */
	private static boolean mentionsTorchPath(String normalized) {
		return containsPhrase(normalized, "torch path")
			|| containsPhrase(normalized, "light path")
			|| (containsPhrase(normalized, "place torches") && !mentionsLightArea(normalized))
			|| containsPhrase(normalized, "light trail")
			|| (mentionsTorches(normalized) && (hasWord(normalized, "path") || hasWord(normalized, "line") || hasWord(normalized, "trail")));
	}

	/**
	 * "light up" counts as an area request, and so does any torch word together with area, around
	 * or nearby.
	 */
	private static boolean mentionsLightArea(String normalized) {
		return containsPhrase(normalized, "light area")
			|| containsPhrase(normalized, "light up")
			|| containsPhrase(normalized, "place lights")
			|| containsPhrase(normalized, "place torches around")
			|| (mentionsTorches(normalized) && (hasWord(normalized, "area") || hasWord(normalized, "around") || hasWord(normalized, "nearby")));
	}

	/**
	 * A shelter noun plus a build verb. start still refuses BUILD_SHELTER until its readiness
	 * check passes.
	 */
	private static boolean mentionsShelterBuild(String normalized) {
		return (hasWord(normalized, "shelter") || hasWord(normalized, "house") || hasWord(normalized, "hut"))
			&& (hasWord(normalized, "build") || hasWord(normalized, "make") || hasWord(normalized, "place"));
	}

	/**
	 * Any camp word matches on its own. Otherwise a setup verb, "starter" and "base" must all
	 * appear, as in "build a starter base".
	 */
	private static boolean mentionsMakeCamp(String normalized) {
		if (hasWord(normalized, "camp") || hasWord(normalized, "basecamp") || hasWord(normalized, "campsite")) {
			return true;
		}
		boolean setupVerb = hasWord(normalized, "make") || hasWord(normalized, "build") || hasWord(normalized, "set")
			|| hasWord(normalized, "setup") || hasWord(normalized, "start");
		return setupVerb && hasWord(normalized, "starter") && hasWord(normalized, "base");
	}

	/**
	 * Planks win when both forms are named, trees imply logs, and anything else defaults to
	 * planks.
	 */
	private static GoalRequest.WoodOutput outputFromNaturalRequest(String normalized) {
		if (hasWord(normalized, "plank") || hasWord(normalized, "planks")) {
			return GoalRequest.WoodOutput.PLANKS;
		}
		if (hasWord(normalized, "log") || hasWord(normalized, "logs") || hasWord(normalized, "tree") || hasWord(normalized, "trees")) {
			return GoalRequest.WoodOutput.LOGS;
		}
		return GoalRequest.WoodOutput.PLANKS;
	}

	private static GoalRequest.FoodTarget foodTargetFromNaturalRequest(String normalized) {
		if (hasWord(normalized, "melon") || hasWord(normalized, "melons") || hasWord(normalized, "melon_slice") || hasWord(normalized, "melon_slices")) {
			return GoalRequest.FoodTarget.MELON;
		}
		return GoalRequest.FoodTarget.GENERIC;
	}

	/**
	 * Normalizes the value, then joins the words with underscores. For example,
	 * "minecraft:melon_slice" becomes minecraft_melon_slice and selects MELON. Any other value, or
	 * no value, gives GENERIC.
	 */
	private static GoalRequest.FoodTarget foodTargetFromDirective(JsonObject json) {
		String rawTarget = stringField(json, "food", "food_target", "item", "target");
		String normalized = normalize(rawTarget).replace(' ', '_');
		if (normalized.equals("melon")
			|| normalized.equals("melons")
			|| normalized.equals("melon_slice")
			|| normalized.equals("melon_slices")
			|| normalized.equals("minecraft_melon")
			|| normalized.equals("minecraft_melon_slice")) {
			return GoalRequest.FoodTarget.MELON;
		}
		return GoalRequest.FoodTarget.GENERIC;
	}

	/**
	 * Underscores become spaces so that values like oak_logs split into words. If no output key
	 * holds a log or plank word, the goal id decides.
	 */
	private static GoalRequest.WoodOutput outputFromDirective(String rawGoal, JsonObject json) {
		String rawOutput = stringField(json, "output", "item", "result", "deliver");
		String normalized = normalize(rawOutput).replace('_', ' ');
		if (hasWord(normalized, "log") || hasWord(normalized, "logs")) {
			return GoalRequest.WoodOutput.LOGS;
		}
		if (hasWord(normalized, "plank") || hasWord(normalized, "planks")) {
			return GoalRequest.WoodOutput.PLANKS;
		}
		return outputFromDirectiveName(rawGoal);
	}

	/**
	 * Only a whole word log or logs in the id selects LOGS. "get_wood" reads as "get wood" and
	 * gives planks.
	 */
	private static GoalRequest.WoodOutput outputFromDirectiveName(String rawGoal) {
		String normalized = normalize(rawGoal).replace('_', ' ');
		if (hasWord(normalized, "log") || hasWord(normalized, "logs")) {
			return GoalRequest.WoodOutput.LOGS;
		}
		return GoalRequest.WoodOutput.PLANKS;
	}

	private static boolean hasRequestVerb(String normalized) {
		return REQUEST_VERBS.stream().anyMatch(verb -> hasWord(normalized, verb));
	}

	/**
	 * Detects that the speaker is asking the companion: a leading verb, please, for me, me wood,
	 * me log, or " you " followed by a verb. That last check is a substring test, so "could you
	 * bring logs" passes through " you bring".
	 */
	private static boolean hasPlayerDirectedCue(String normalized) {
		return startsWithRequestVerb(normalized)
			|| hasWord(normalized, "please")
			|| normalized.contains(" for me ")
			|| normalized.endsWith(" for me")
			|| normalized.contains(" me wood")
			|| normalized.contains(" me log")
			|| REQUEST_VERBS.stream().anyMatch(verb -> normalized.contains(" you " + verb));
	}

	private static boolean startsWithRequestVerb(String normalized) {
		return REQUEST_VERBS.stream().anyMatch(verb -> startsWithWord(normalized, verb));
	}

	/**
	 * Substring tests padded with spaces, so the word must stand alone or start the message.
	 * "please stop chopping trees" is negated through " stop ".
	 */
	private static boolean isNegatedRequest(String normalized) {
		return normalized.contains(" do not ")
			|| normalized.startsWith("do not ")
			|| normalized.contains(" dont ")
			|| normalized.startsWith("dont ")
			|| normalized.contains(" don t ")
			|| normalized.startsWith("don t ")
			|| normalized.contains(" stop ")
			|| normalized.startsWith("stop ");
	}

	/**
	 * Only the first word is checked. "do" must be followed by a space or nothing, so a message
	 * starting with "dont" is not treated as a question.
	 */
	private static boolean isInformationQuestion(String normalized) {
		return startsWithWord(normalized, "what")
			|| startsWithWord(normalized, "where")
			|| startsWithWord(normalized, "when")
			|| startsWithWord(normalized, "why")
			|| startsWithWord(normalized, "how")
			|| startsWithWord(normalized, "do")
			|| startsWithWord(normalized, "did")
			|| startsWithWord(normalized, "are")
			|| startsWithWord(normalized, "should");
	}

	/**
	 * Pads both sides with a space so that only whole tokens match; "logs" does not match "log".
	 * This relies on normalize having collapsed whitespace to single spaces.
	 */
	private static boolean hasWord(String normalized, String word) {
		return (" " + normalized + " ").contains(" " + word + " ");
	}

	/**
	 * Uses the same padding as hasWord, so a multi-word phrase must appear with single spaces
	 * between its words.
	 */
	private static boolean containsPhrase(String normalized, String phrase) {
		return (" " + normalized + " ").contains(" " + phrase + " ");
	}

	/**
	 * Checks only the first token, so "getting" does not count as starting with "get".
	 */
	private static boolean startsWithWord(String normalized, String word) {
		return normalized.equals(word) || normalized.startsWith(word + " ");
	}

	/**
	 * Reads tokens from left to right and returns the first positive number, written as digits or
	 * as a word; if none is found it returns the fallback. The result is clamped in both cases.
	 * Digit strings too large for an int fail to parse, are tried as words, get 0 and are skipped.
	 * "get me two stacks of 64 logs" gives 2.
	 */
	private static int amountFrom(String normalized, int fallback) {
		for (String part : normalized.split("\\s+")) {
			try {
				int parsed = Integer.parseInt(part);
				if (parsed > 0) {
					return clampAmount(parsed);
				}
			} catch (NumberFormatException ignored) {
				int wordAmount = numberWord(part);
				if (wordAmount > 0) {
					return clampAmount(wordAmount);
				}
			}
		}
		return clampAmount(fallback);
	}

	/**
	 * Forces an amount into the range 1 to 256: 0 becomes 1 and 500 becomes 256.
	 */
	private static int clampAmount(int amount) {
		return Math.max(1, Math.min(MAX_PLANNER_AMOUNT, amount));
	}

	/**
	 * Covers the words one to eight, and the articles a and an count as one, so "get me a torch"
	 * asks for 1. Any other word returns 0 and is skipped.
	 */
	private static int numberWord(String word) {
		return switch (word) {
			case "one", "a", "an" -> 1;
			case "two" -> 2;
			case "three" -> 3;
			case "four" -> 4;
			case "five" -> 5;
			case "six" -> 6;
			case "seven" -> 7;
			case "eight" -> 8;
			default -> 0;
		};
	}

	/**
	 * Returns the trimmed text of the first key whose value is a primitive, so a number is read as
	 * its text. Objects, arrays and JSON null are skipped, and the empty string is returned when
	 * nothing matches.
	 */
	private static String stringField(JsonObject json, String... names) {
		for (String name : names) {
			if (json.has(name) && json.get(name).isJsonPrimitive()) {
				return json.get(name).getAsString().trim();
			}
		}
		return "";
	}

	/**
	 * Uses the first key whose value is a primitive. If that value cannot be read as an int, it
	 * returns empty without trying the later keys.
	 */
	private static Optional<Integer> intField(JsonObject json, String... names) {
		for (String name : names) {
			if (!json.has(name) || !json.get(name).isJsonPrimitive()) {
				continue;
			}
			try {
				return Optional.of(json.get(name).getAsInt());
			} catch (NumberFormatException | UnsupportedOperationException ignored) {
				return Optional.empty();
			}
		}
		return Optional.empty();
	}
}
