/*
 * Turns companion action text into typed Request records wrapped in a ParseResult. The text can be
 * compact JSON, a few natural-language phrasings, or plain tokens. parse strips command prefixes,
 * then sends input that starts with "{" to parseStructuredCommand, which maps an action alias to a
 * per-action parser. Any other input goes first to parseNaturalCommand and, if that matches
 * nothing, to CompanionActionRegistry.parseTokens. The per-action parsers share stringField,
 * boundedInt and blockPos to read fields under several accepted names, fill defaults and reject
 * numbers outside the DEFAULT_/MAX_ limits. Id strings pass through cleanTarget and the alias
 * tables before class_2960.method_12829 and, for items, entities and placed blocks, a class_7923
 * registry check.
 */
package com.rentaren.corecompanion.action;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.rentaren.corecompanion.CoreCompanionMod;

import java.util.Arrays;
import java.util.Locale;
import java.util.OptionalInt;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class CompanionActionCatalog {
    /**
     * One shared Gson instance; it is used only to turn structured commands into a JsonElement
     * tree, which the helpers below then read field by field.
     */
    private static final Gson GSON = new Gson();
    /**
     * Mine limits. boundedInt rejects JSON values outside 1..MAX, while natural text is capped by
     * naturalAmount instead. So prose like "mine 20 logs" becomes 8 logs rather than failing.
     */
    public static final int DEFAULT_MINE_AMOUNT = 1;
    public static final int DEFAULT_MINE_RADIUS = 24;
    public static final int MAX_MINE_AMOUNT = 8;
    public static final int MAX_MINE_RADIUS = 96;
    /**
     * Combat limits, shared by defend, attack_hostiles and hunt in both the JSON and the natural
     * hunt paths.
     */
    public static final int DEFAULT_COMBAT_AMOUNT = 1;
    public static final int DEFAULT_COMBAT_RADIUS = 16;
    public static final int MAX_COMBAT_AMOUNT = 6;
    public static final int MAX_COMBAT_RADIUS = 32;
    /**
     * Farm limits, shared by harvest and replant.
     */
    public static final int DEFAULT_FARM_AMOUNT = 8;
    public static final int DEFAULT_FARM_RADIUS = 16;
    public static final int MAX_FARM_AMOUNT = 32;
    public static final int MAX_FARM_RADIUS = 32;
    /**
     * There is no default line length: parseStructuredBuildLine passes 0 as the default, which
     * fails the 1..16 check. A build line without a length is therefore rejected.
     */
    public static final int MAX_BUILD_LINE_LENGTH = 16;
    public static final int DEFAULT_FOLLOW_DISTANCE = 4;
    public static final int MAX_FOLLOW_DISTANCE = 24;
    /**
     * Explore radius has its own floor of 4 in parseStructuredExplore, unlike the floor of 1 used
     * for the other radii.
     */
    public static final int DEFAULT_EXPLORE_RADIUS = 24;
    public static final int DEFAULT_EXPLORE_STOPS = 3;
    public static final int MAX_EXPLORE_RADIUS = 64;
    public static final int MAX_EXPLORE_STOPS = 12;
    public static final int DEFAULT_COLLECT_AMOUNT = 16;
    public static final int DEFAULT_COLLECT_RADIUS = 16;
    public static final int MAX_COLLECT_AMOUNT = 64;
    public static final int MAX_COLLECT_RADIUS = 32;
    /**
     * Give and drop limits, applied through parseStructuredItemAmount.
     */
    public static final int DEFAULT_ITEM_TRANSFER_AMOUNT = 1;
    public static final int MAX_ITEM_TRANSFER_AMOUNT = 64;
    /**
     * Deposit search radius, used only by parseStructuredDepositItems.
     */
    public static final int DEFAULT_LOGISTICS_RADIUS = 8;
    public static final int MAX_LOGISTICS_RADIUS = 24;
    /**
     * Absolute limit that parseStructuredGoto applies to the two coordinates its error message
     * calls x and z. The remaining coordinate is not bounded there.
     */
    public static final int MAX_GOTO_HORIZONTAL = 30_000_000;

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private CompanionActionCatalog() {
    }

    /**
     * Builds the model-facing instructions by joining two text blocks around
     * CompanionActionRegistry.formatForPrompt(). The JSON examples use the action names and field
     * names that parseStructuredCommand and its helpers read. If an alias or field name changes
     * below, these examples need the same change or the model will emit lines that fail to parse.
     */
    public static String promptInstructions() {
        return """
                Companion Baritone tools:
                Use this only for physical actions done by your companion body: moving, mining, fighting, defending, farming, placing, stopping, recalling, or reporting location.
                If you visibly say you will do an allowed physical action, add the matching hidden line.
                Prefer compact JSON because it is less ambiguous:
                COMPANION_BARITONE: {"action":"goto","x":100,"y":64,"z":-200}
                COMPANION_BARITONE: {"action":"mine","block":"minecraft:iron_ore","amount":4,"radius":32}
                COMPANION_BARITONE: {"action":"mine","block":"minecraft:spruce_log","amount":4,"radius":24}
                COMPANION_BARITONE: {"action":"hunt","entity":"minecraft:pig","amount":1,"radius":16}
                COMPANION_BARITONE: {"action":"inventory_intent","mode":"protect","item":"minecraft:diamond"}
                COMPANION_BARITONE: {"action":"inventory_intent","mode":"throwaway","item":"minecraft:dirt"}
                COMPANION_BARITONE: {"action":"combat_mode","mode":"defend"}
                COMPANION_BARITONE: {"action":"care_mode","mode":"guard"}
                COMPANION_BARITONE: {"action":"role","mode":"guard"}
                COMPANION_BARITONE: {"action":"goto_memory","name":"base"}
                COMPANION_BARITONE: {"action":"goto_memory","name":"the mine"}
                COMPANION_BARITONE: {"action":"locate_village"}
                COMPANION_BARITONE: {"action":"locations"}
                COMPANION_BARITONE: {"action":"remember_location","kind":"base","name":"home"}
                COMPANION_BARITONE: {"action":"remember_location","kind":"waypoint","name":"the mine"}
                COMPANION_BARITONE: {"action":"deposit_items","item":"all","radius":8}
                COMPANION_BARITONE: {"action":"sort_inventory"}
                COMPANION_BARITONE: {"action":"preview_template","template":"tiny_house","x":100,"y":64,"z":-200,"direction":"north"}
                COMPANION_BARITONE: {"action":"bridge","block":"auto","x":100,"y":64,"z":-200,"direction":"north","length":8}
                COMPANION_BARITONE: {"action":"sleep_routine"}
                COMPANION_BARITONE: {"action":"follow","distance":4}
                Plain text is still accepted for compatibility: COMPANION_BARITONE: mine minecraft:iron_ore 4 32
                For natural requests like "help me get spruce logs", emit the mine JSON above, not a Baritone help command.
                For natural requests like "kill a pig" or "you hunt a cow", emit the hunt JSON above. Do not substitute follow, mine, or explore for a specific mob-kill request.
                For melon blocks or melon slice requests, mine minecraft:melon. Never mine minecraft:melon_slice or plural minecraft:melons.
                You keep personal named waypoints. To save the spot you are standing at under any name, emit remember_location with kind "waypoint" and that name (for example "the mine", "the village", "home"). To travel to one you saved, emit goto_memory with that name. So for "go to the mine", "head to the village", or "meet me at home", emit goto_memory with the matching saved name; if you have not saved that place yet, say so and offer to remember it when you are standing there. Names are matched loosely, so "the mine" and "mine" refer to the same waypoint.
                For sleep, bedtime, bed sharing, or camp setup requests, emit COMPANION_BARITONE: {"action":"sleep_routine"}. Preferred setup is the player in one bed with the companion in her own adjacent bed; fallback setup is sharing the player's one bed from the opposite side when only one bed is available. If the player says there is only one bed or asks to share one bed, agree to share and run the sleep routine rather than claiming one bed is not enough.
                Multiple COMPANION_BARITONE lines chain in order. Check Companion activity first; avoid replacing a running action unless the player asked to change it. If a recent result failed, change target/parameters or explain instead of repeating it.
                For requests like "you can eat", "you should eat", or "eat some of this", emit COMPANION_BARITONE: {"action":"eat"}. The companion is the one eating; do not offer the food back to the player. Never emit "eat it" or "eat that".
                Never use COMPANION_ACTION, XML/tool tags, raw slash commands, raw `>`/`#` command lines, or stock player Baritone commands.

                """
                + CompanionActionRegistry.formatForPrompt()
                + """

                Use exact inventory ids for give/drop/place/build/eat. Log ids are singular: minecraft:oak_log, not minecraft:oak_logs.
                For bridge requests, prefer {"action":"bridge","block":"auto",...}; Java will pick a carried stable block or gather dirt/cobblestone/deepslate/netherrack first, while Baritone handles movement.
                For exact place and build_template, use only carried block ids from Companion inventory context. Check Build template readiness before build_template; if a template is missing blocks, say what is missing instead of starting it.
                Prefer low-risk self-actions: follow, stay, recall, surface, collect_items, eat, defend, harvest, replant. Only self-initiate risky/specific jobs when context clearly supports it.
                Do not control the player with COMPANION_BARITONE; player-lead uses COMPANION_SOCIAL_ACTION. If no physical action is needed, add no action note and never write "No physical actions requested".
                """;
    }

    /**
     * Produces one "- signature - description" line per registry entry, in the order
     * CompanionActionRegistry.entries() yields them, under a fixed header.
     */
    public static String playerHelp() {
        StringBuilder builder = new StringBuilder("Allowed companion actions:");
        for (CompanionActionRegistry.Entry entry : CompanionActionRegistry.entries()) {
            builder.append("\n- ").append(entry.signature()).append(" - ").append(entry.description());
        }
        return builder.toString();
    }

    /**
     * Entry point for every command form. Null or blank input fails at once. Otherwise the first
     * successful parser wins: structured JSON, then natural phrasing, then registry tokens. For
     * example, "/#baritone mine iron_ore 4" is reduced by normalizeCommand to "mine iron_ore 4".
     * That text fails the natural parser and reaches parseTokens.
     */
    public static ParseResult parse(String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank()) {
            return ParseResult.invalid("No companion action was provided.");
        }

        String command = normalizeCommand(rawCommand);
        // The JSON check runs after prefix stripping, so "># {...}" is still parsed as JSON. Text
        // that starts with "{" never reaches the natural or token parsers, even if the JSON is
        // malformed.
        if (command.startsWith("{")) {
            return parseStructuredCommand(command);
        }

        // A failed natural parse only means "not recognized here". Its message is dropped and the
        // token parser gives the final answer.
        ParseResult naturalCommand = parseNaturalCommand(command);
        if (naturalCommand.valid()) {
            return naturalCommand;
        }

        // Tokens keep their original case and punctuation, because only the natural parser works
        // on the lowercased naturalText form.
        return CompanionActionRegistry.parseTokens(command.split("\\s+"));
    }

    /**
     * Tries each natural pattern in a fixed order and returns the first valid match, so the order
     * decides overlaps. "kill a pig and get wood" becomes a hunt because hunting is checked before
     * log gathering. "go to bed" becomes the sleep routine because no goto-memory phrase matches
     * it. A blank input after naturalText, such as "!!!", fails before any pattern is tried.
     */
    private static ParseResult parseNaturalCommand(String command) {
        String normalized = naturalText(command);
        if (normalized.isBlank()) {
            return ParseResult.invalid("No companion action was provided.");
        }

        ParseResult gotoMemoryCommand = parseNaturalGotoMemoryCommand(normalized);
        if (gotoMemoryCommand.valid()) {
            return gotoMemoryCommand;
        }

        if (mentionsSleepRoutine(normalized)) {
            return ParseResult.valid(new SleepRoutineRequest());
        }

        ParseResult eatCommand = parseNaturalEatCommand(normalized);
        if (eatCommand.valid()) {
            return eatCommand;
        }

        ParseResult huntCommand = parseNaturalHuntCommand(normalized);
        if (huntCommand.valid()) {
            return huntCommand;
        }

        // Log gathering needs both a gather verb and a log word. Worked example: "> Go chop 4
        // Spruce-Logs!" normalizes to "go chop 4 spruce logs". "chop" and "logs" match,
        // naturalLogTarget gives "minecraft:spruce_log", and naturalAmount finds 4. The result is
        // MineRequest(spruce_log, 4, 24, false).
        if (hasNaturalGatherVerb(normalized) && hasNaturalLogTarget(normalized)) {
            String target = naturalLogTarget(normalized);
            if (target.isBlank()) {
                return ParseResult.invalid("No natural companion action matched.");
            }
            class_2960 blockId = parseBlockId(target);
            if (blockId == null) {
                return ParseResult.invalid("`" + target + "` is not a valid block id.");
            }
            // The fallback is 4 when no number is given, and naturalAmount caps any number at
            // MAX_MINE_AMOUNT, so "get 50 logs" asks for 8.
            int amount = naturalAmount(normalized, 4);
            // The tag flag is set when naturalLogTarget fell back to "#minecraft:logs" because no
            // species word was found. parseBlockId strips the "#" from the id itself.
            return ParseResult.valid(new MineRequest(blockId, amount, DEFAULT_MINE_RADIUS, target.startsWith("#")));
        }

        return ParseResult.invalid("No natural companion action matched.");
    }

    /**
     * Parses the JSON, finds the action name, and dispatches to a per-action parser. Gson syntax
     * errors become an invalid result carrying Gson's message instead of an exception. A value
     * that is not an object, such as a bare string, is rejected.
     */
    private static ParseResult parseStructuredCommand(String rawCommand) {
        JsonElement parsed;
        try {
            parsed = GSON.fromJson(rawCommand, JsonElement.class);
        } catch (JsonSyntaxException error) {
            return ParseResult.invalid("Malformed COMPANION_BARITONE JSON: " + error.getMessage());
        }
        if (parsed == null || !parsed.isJsonObject()) {
            return ParseResult.invalid("Structured COMPANION_BARITONE must be a JSON object.");
        }

        JsonObject json = parsed.getAsJsonObject();
        // The action may be under "action" or "verb". If both are blank and "command" holds a
        // primitive, its string is parsed again from the top. So {"command":"mine iron_ore 4"}
        // behaves like the plain text "mine iron_ore 4".
        String action = stringField(json, "action", "verb");
        if (action.isBlank() && hasPrimitive(json, "command")) {
            return parse(json.get("command").getAsString());
        }
        // normalizeActionName folds case, dashes and spaces, so "Go-To", "go to" and
        // "baritone_goto" become "go_to" and "goto", which are both goto aliases.
        action = normalizeActionName(action.isBlank() ? stringField(json, "command") : action);
        if (action.isBlank()) {
            return ParseResult.invalid("Structured COMPANION_BARITONE needs an `action` field.");
        }

        // Each case groups the accepted aliases of one action. No-argument actions build their
        // record directly; the others delegate to a helper that reads and validates fields. Any
        // name not listed here is rejected with the normalized name quoted.
        return switch (action) {
            case "stop", "cancel" -> ParseResult.valid(new StopRequest());
            case "stay", "wait" -> ParseResult.valid(new StayRequest());
            case "recall", "come" -> ParseResult.valid(new RecallRequest());
            case "where", "pos", "position" -> ParseResult.valid(new WhereRequest());
            case "status" -> ParseResult.valid(new StatusRequest());
            case "role", "set_role", "mode", "job_mode" -> parseStructuredRole(json);
            case "care_mode", "self_care", "safety_mode" -> parseStructuredCareMode(json);
            case "locate_village", "nearest_village", "find_village", "village" -> ParseResult.valid(new LocateVillageRequest());
            case "surface" -> ParseResult.valid(new SurfaceRequest());
            case "sleep_routine", "sleep", "set_up_camp", "camp" -> ParseResult.valid(new SleepRoutineRequest());
            case "structures", "templates" -> ParseResult.valid(new StructuresRequest());
            case "follow" -> parseStructuredFollow(json);
            case "explore" -> parseStructuredExplore(json);
            case "collect_items", "collect", "pickup", "pick_up" -> parseStructuredCollectItems(json);
            case "eat", "consume", "snack" -> parseStructuredEat(json);
            case "goto", "go_to", "move", "move_to", "navigate", "navigate_to" -> parseStructuredGoto(json);
            // These aliases pass the normalized action name along, so a name-less "go_farm" can
            // default to the "farm" memory.
            case "goto_memory", "go_memory", "go_home", "return_home", "return_to_base", "go_to_base",
                    "go_farm", "go_to_farm" -> parseStructuredGotoMemory(action, json);
            case "locations", "remembered_locations", "list_locations", "list_memories", "memory_map", "map" ->
                    parseStructuredLocations(json);
            case "remember_location", "remember_here", "mark_location", "mark_here" ->
                    parseStructuredRememberLocation(json);
            case "mine" -> parseStructuredMine(json);
            case "defend", "guard", "protect" -> parseStructuredDefend(json);
            case "attack_hostiles", "attack", "attack_mobs", "fight" -> parseStructuredAttackHostiles(json);
            case "hunt", "hunt_entity", "hunt_mob", "kill", "kill_entity", "kill_mob", "slay", "attack_entity" -> parseStructuredHuntEntity(json);
            case "combat_mode", "combat_rules", "combat_policy", "combat" -> parseStructuredCombatMode(json);
            case "harvest" -> parseStructuredHarvest(json);
            case "replant", "plant" -> parseStructuredReplant(json);
            case "give_item", "give", "hand", "return_item" -> parseStructuredGiveItem(json);
            case "drop_item", "drop", "discard" -> parseStructuredDropItem(json);
            case "inventory_intent", "inventory", "intent" -> parseStructuredInventoryIntent(json);
            case "place" -> parseStructuredPlace(json);
            case "preview_template", "blueprint", "blueprint_preview", "preview_structure", "structure_check", "check_structure", "materials" -> parseStructuredPreviewTemplate(json);
            case "build_line", "line", "bridge", "bridge_line" -> parseStructuredBuildLine(json);
            case "build_template", "template", "build_structure", "structure" -> parseStructuredBuildTemplate(json);
            case "deposit_items", "deposit", "stash", "store_items", "store" -> parseStructuredDepositItems(json);
            case "sort_inventory", "sort_backpack", "sort" -> ParseResult.valid(new SortInventoryRequest());
            default -> ParseResult.invalid("`" + action + "` is not in the companion action list.");
        };
    }

    /**
     * Distance is read from "distance" or "range", defaults to 4 and must be in 1..24. A value of
     * 0 or 25 is rejected, not clamped.
     */
    private static ParseResult parseStructuredFollow(JsonObject json) {
        ParsedInt distance = boundedInt(json, "Follow distance", DEFAULT_FOLLOW_DISTANCE, 1, MAX_FOLLOW_DISTANCE, "distance", "range");
        if (!distance.valid()) {
            return ParseResult.invalid(distance.error());
        }
        return ParseResult.valid(new FollowRequest(distance.value()));
    }

    /**
     * Only blankness is checked. Any non-blank normalized mode, even one outside the list in the
     * error text, is passed on in a RoleRequest.
     */
    private static ParseResult parseStructuredRole(JsonObject json) {
        String mode = normalizeActionName(stringField(json, "mode", "role", "job", "target"));
        if (mode.isBlank()) {
            return ParseResult.invalid("Structured `role` needs a mode: idle, guard, farmer, miner, or hauler.");
        }
        return ParseResult.valid(new RoleRequest(mode));
    }

    /**
     * A missing mode becomes "status", so a bare care_mode action acts as a query rather than an
     * error.
     */
    private static ParseResult parseStructuredCareMode(JsonObject json) {
        String mode = normalizeActionName(stringField(json, "mode", "value", "state", "target"));
        return ParseResult.valid(new CareModeRequest(mode.isBlank() ? "status" : mode));
    }

    /**
     * Radius is checked before stops, so when both are out of range only the radius error is
     * reported.
     */
    private static ParseResult parseStructuredExplore(JsonObject json) {
        ParsedInt radius = boundedInt(
                json,
                "Explore radius",
                DEFAULT_EXPLORE_RADIUS,
                4,
                MAX_EXPLORE_RADIUS,
                "radius",
                "range"
        );
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        ParsedInt stops = boundedInt(
                json,
                "Explore stops",
                DEFAULT_EXPLORE_STOPS,
                1,
                MAX_EXPLORE_STOPS,
                "stops",
                "count"
        );
        if (!stops.valid()) {
            return ParseResult.invalid(stops.error());
        }
        return ParseResult.valid(new ExploreRequest(radius.value(), stops.value()));
    }

    /**
     * Amount defaults to 16 (1..64) and radius to 16 (1..32). Each number is validated on its own,
     * and the amount error wins if both are bad.
     */
    private static ParseResult parseStructuredCollectItems(JsonObject json) {
        ParsedInt amount = boundedInt(
                json,
                "Collect amount",
                DEFAULT_COLLECT_AMOUNT,
                1,
                MAX_COLLECT_AMOUNT,
                "amount",
                "count"
        );
        if (!amount.valid()) {
            return ParseResult.invalid(amount.error());
        }
        ParsedInt radius = boundedInt(
                json,
                "Collect radius",
                DEFAULT_COLLECT_RADIUS,
                1,
                MAX_COLLECT_RADIUS,
                "radius",
                "range"
        );
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new CollectItemsRequest(amount.value(), radius.value()));
    }

    /**
     * Words such as "it", "that", "food", or the companion's own name count as no particular item,
     * giving EatRequest(null). For example, {"action":"eat","item":"that"} yields a null itemId,
     * while "bread" must pass parseItemId's registry check.
     */
    private static ParseResult parseStructuredEat(JsonObject json) {
        String itemTarget = stringField(json, "item_id", "item", "food", "target");
        class_2960 itemId = null;
        if (!itemTarget.isBlank() && !isImplicitEatTarget(itemTarget)) {
            itemId = parseItemId(itemTarget);
            if (itemId == null) {
                return ParseResult.invalid("`" + itemTarget + "` is not a valid item id.");
            }
        }
        return ParseResult.valid(new EatRequest(itemId));
    }

    /**
     * blockPos accepts top-level x/y/z or a pos/position/target/anchor/start object or
     * three-element array. Only the bounds check below is applied after that.
     */
    private static ParseResult parseStructuredGoto(JsonObject json) {
        class_2338 target = blockPos(json);
        if (target == null) {
            return ParseResult.invalid("Structured `goto` needs integer x, y, and z fields, or a target/pos object.");
        }
        if (Math.abs(target.method_10263()) > MAX_GOTO_HORIZONTAL || Math.abs(target.method_10260()) > MAX_GOTO_HORIZONTAL) {
            return ParseResult.invalid("Those coordinates are outside the world; keep x and z within +/-30000000.");
        }
        return ParseResult.valid(new GotoRequest(target));
    }

    /**
     * Fields are read in the order name, memory, location, target, id. A name-less request goes to
     * "farm" for the farm aliases and to "base" otherwise. The name is then passed through
     * cleanMemoryName, so "The Mine" becomes "the_mine".
     */
    private static ParseResult parseStructuredGotoMemory(String action, JsonObject json) {
        String name = stringField(json, "name", "memory", "location", "target", "id");
        if (name.isBlank()) {
            name = switch (action) {
                case "go_farm", "go_to_farm" -> "farm";
                case "go_home", "return_home", "return_to_base", "go_to_base" -> "base";
                default -> "base";
            };
        }
        return ParseResult.valid(new GotoMemoryRequest(cleanMemoryName(name)));
    }

    /**
     * A missing kind means "all". A given kind is cleaned like a memory name, so it is lowercased
     * with spaces turned into underscores.
     */
    private static ParseResult parseStructuredLocations(JsonObject json) {
        String kind = stringField(json, "kind", "type", "target");
        return ParseResult.valid(new LocationsRequest(kind.isBlank() ? "all" : cleanMemoryName(kind)));
    }

    /**
     * Kind defaults to "coordinate". A blank name still yields a request, because cleanMemoryName
     * turns blank into "base".
     */
    private static ParseResult parseStructuredRememberLocation(JsonObject json) {
        String kind = stringField(json, "kind", "type");
        String name = stringField(json, "name", "location", "target", "id");
        return ParseResult.valid(new RememberLocationRequest(
                kind.isBlank() ? "coordinate" : cleanMemoryName(kind),
                cleanMemoryName(name)
        ));
    }

    /**
     * Block words are first mapped by normalizeMineTarget, then turned into an id; the error
     * quotes what the caller wrote. Worked example: "Trees" cleans to "trees", maps to
     * "#minecraft:logs", and parseBlockId strips the "#". The result is minecraft:logs with tag
     * true, 1 block by default, within 24.
     */
    private static ParseResult parseStructuredMine(JsonObject json) {
        String rawTarget = stringField(json, "block_id", "block", "target", "id");
        if (rawTarget.isBlank()) {
            return ParseResult.invalid("Structured `mine` needs a block or block_id field.");
        }
        String blockTarget = normalizeMineTarget(rawTarget);
        class_2960 blockId = parseBlockId(blockTarget);
        if (blockId == null) {
            return ParseResult.invalid("`" + rawTarget + "` is not a valid block id.");
        }
        ParsedInt amount = boundedInt(
                json,
                "Mine amount",
                DEFAULT_MINE_AMOUNT,
                1,
                MAX_MINE_AMOUNT,
                "amount",
                "count"
        );
        if (!amount.valid()) {
            return ParseResult.invalid(amount.error());
        }
        ParsedInt radius = boundedInt(
                json,
                "Mine radius",
                DEFAULT_MINE_RADIUS,
                1,
                MAX_MINE_RADIUS,
                "radius",
                "range"
        );
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new MineRequest(blockId, amount.value(), radius.value(), blockTarget.startsWith("#")));
    }

    /**
     * A defend request carries only a radius, 16 by default and 1..32.
     */
    private static ParseResult parseStructuredDefend(JsonObject json) {
        ParsedInt radius = boundedInt(json, "Defend radius", DEFAULT_COMBAT_RADIUS, 1, MAX_COMBAT_RADIUS, "radius", "range");
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new DefendRequest(radius.value()));
    }

    /**
     * The amount is checked first (default 1, max 6), then the radius (default 16, max 32). The
     * first failure is returned.
     */
    private static ParseResult parseStructuredAttackHostiles(JsonObject json) {
        ParsedInt amount = boundedInt(json, "Attack amount", DEFAULT_COMBAT_AMOUNT, 1, MAX_COMBAT_AMOUNT, "amount", "count");
        if (!amount.valid()) {
            return ParseResult.invalid(amount.error());
        }
        ParsedInt radius = boundedInt(json, "Attack radius", DEFAULT_COMBAT_RADIUS, 1, MAX_COMBAT_RADIUS, "radius", "range");
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new AttackHostilesRequest(amount.value(), radius.value()));
    }

    /**
     * The entity text goes through parseEntityId, so plurals like "cows" and unprefixed names
     * resolve, but the result must pass the class_7923.field_41177 check. Amount and radius then
     * follow the same combat limits as attack_hostiles.
     */
    private static ParseResult parseStructuredHuntEntity(JsonObject json) {
        String rawTarget = stringField(json, "entity_id", "entity", "mob", "target", "id");
        if (rawTarget.isBlank()) {
            return ParseResult.invalid("Structured `hunt` needs an entity or entity_id field.");
        }
        class_2960 entityId = parseEntityId(rawTarget);
        if (entityId == null) {
            return ParseResult.invalid("`" + rawTarget + "` is not a valid entity id.");
        }
        ParsedInt amount = boundedInt(json, "Hunt amount", DEFAULT_COMBAT_AMOUNT, 1, MAX_COMBAT_AMOUNT, "amount", "count");
        if (!amount.valid()) {
            return ParseResult.invalid(amount.error());
        }
        ParsedInt radius = boundedInt(json, "Hunt radius", DEFAULT_COMBAT_RADIUS, 1, MAX_COMBAT_RADIUS, "radius", "range");
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new HuntEntityRequest(entityId, amount.value(), radius.value()));
    }

    /**
     * Unlike care_mode, the mode is normalized only when present; blank becomes "status".
     */
    private static ParseResult parseStructuredCombatMode(JsonObject json) {
        String mode = stringField(json, "mode", "policy", "state", "target");
        return ParseResult.valid(new CombatModeRequest(mode.isBlank() ? "status" : normalizeActionName(mode)));
    }

    /**
     * Harvest and replant share the farm limits: amount 8 by default and 1..32, radius 16 by
     * default and 1..32.
     */
    private static ParseResult parseStructuredHarvest(JsonObject json) {
        ParsedInt amount = boundedInt(json, "Harvest amount", DEFAULT_FARM_AMOUNT, 1, MAX_FARM_AMOUNT, "amount", "count");
        if (!amount.valid()) {
            return ParseResult.invalid(amount.error());
        }
        ParsedInt radius = boundedInt(json, "Harvest radius", DEFAULT_FARM_RADIUS, 1, MAX_FARM_RADIUS, "radius", "range");
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new HarvestRequest(amount.value(), radius.value()));
    }

    private static ParseResult parseStructuredReplant(JsonObject json) {
        ParsedInt amount = boundedInt(json, "Replant amount", DEFAULT_FARM_AMOUNT, 1, MAX_FARM_AMOUNT, "amount", "count");
        if (!amount.valid()) {
            return ParseResult.invalid(amount.error());
        }
        ParsedInt radius = boundedInt(json, "Replant radius", DEFAULT_FARM_RADIUS, 1, MAX_FARM_RADIUS, "radius", "range");
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new ReplantRequest(amount.value(), radius.value()));
    }

    /**
     * Give and drop differ only in the record built, so each passes its constructor as the
     * ItemAmountBuilder. The command name ends up in error texts such as "give_item amount must be
     * from 1 to 64."
     */
    private static ParseResult parseStructuredGiveItem(JsonObject json) {
        return parseStructuredItemAmount(json, "give_item", GiveItemRequest::new);
    }

    private static ParseResult parseStructuredDropItem(JsonObject json) {
        return parseStructuredItemAmount(json, "drop_item", DropItemRequest::new);
    }

    /**
     * protect, unprotect and throwaway require a valid registered item. status and clear ignore
     * any item and leave itemId null. Any other mode is rejected, and a missing mode becomes
     * status.
     */
    private static ParseResult parseStructuredInventoryIntent(JsonObject json) {
        String mode = normalizeActionName(stringField(json, "mode", "intent", "operation"));
        if (mode.isBlank()) {
            mode = "status";
        }
        class_2960 itemId = null;
        if (mode.equals("protect") || mode.equals("unprotect") || mode.equals("throwaway")) {
            String rawItem = stringField(json, "item_id", "item", "target", "id");
            if (rawItem.isBlank()) {
                return ParseResult.invalid("Structured `inventory_intent` needs an item for protect, unprotect, or throwaway.");
            }
            itemId = parseItemId(rawItem);
            if (itemId == null) {
                return ParseResult.invalid("`" + rawItem + "` is not a valid item id.");
            }
        } else if (!mode.equals("status") && !mode.equals("clear")) {
            return ParseResult.invalid("Inventory intent mode must be status, protect, unprotect, throwaway, or clear.");
        }
        return ParseResult.valid(new InventoryIntentRequest(mode, itemId));
    }

    /**
     * The block is resolved with parsePlaceBlockId, so loose words such as "planks" or
     * "spruce_logs" are mapped to real block ids. Because stringField skips non-primitive members,
     * an object under "target" is not mistaken for the block name and is still read by blockPos as
     * the position.
     */
    private static ParseResult parseStructuredPlace(JsonObject json) {
        String rawBlock = stringField(json, "block_id", "block", "target", "id");
        if (rawBlock.isBlank()) {
            return ParseResult.invalid("Structured `place` needs a block or block_id field.");
        }
        class_2960 blockId = parsePlaceBlockId(rawBlock);
        if (blockId == null) {
            return ParseResult.invalid("`" + rawBlock + "` is not a valid block id.");
        }
        class_2338 pos = blockPos(json);
        if (pos == null) {
            return ParseResult.invalid("Structured `place` needs integer x, y, and z fields, or a target/pos object.");
        }
        return ParseResult.valid(new PlaceRequest(blockId, pos));
    }

    /**
     * The anchor is optional here: a null from blockPos is passed through unchanged, unlike
     * build_template, which requires one.
     */
    private static ParseResult parseStructuredPreviewTemplate(JsonObject json) {
        String template = stringField(json, "template", "template_name", "name");
        if (template.isBlank()) {
            return ParseResult.invalid("Structured `preview_template` needs a template or template_name field.");
        }
        class_2338 anchor = blockPos(json);
        class_2350 direction = CompanionStructureTemplates.DEFAULT_FACING;
        String rawDirection = stringField(json, "direction", "facing");
        if (!rawDirection.isBlank()) {
            direction = parseDirection(rawDirection);
            // parseDirection also accepts up and down, so the two values it returns for them are
            // refused here. Templates only face the four horizontal ways.
            if (direction == null || direction == class_2350.field_11036 || direction == class_2350.field_11033) {
                return ParseResult.invalid("Preview template direction must be north, south, east, or west.");
            }
        }
        return ParseResult.valid(new PreviewTemplateRequest(template, anchor, direction));
    }

    /**
     * A missing block, or one of the auto words, leaves blockId null for the caller to choose. A
     * start, a direction and a length of 1..16 are all required; up and down are allowed for
     * lines.
     */
    private static ParseResult parseStructuredBuildLine(JsonObject json) {
        String rawBlock = stringField(json, "block_id", "block", "target", "id");
        class_2960 blockId = null;
        if (!rawBlock.isBlank() && !isAutoBuildBlock(rawBlock)) {
            blockId = parsePlaceBlockId(rawBlock);
            if (blockId == null) {
                return ParseResult.invalid("`" + rawBlock + "` is not a valid block id.");
            }
        }
        class_2338 start = blockPos(json);
        if (start == null) {
            return ParseResult.invalid("Structured `build_line` needs integer x, y, and z fields, or a start/pos object.");
        }
        String rawDirection = stringField(json, "direction", "facing");
        class_2350 direction = rawDirection.isBlank() ? null : parseDirection(rawDirection);
        if (direction == null) {
            return ParseResult.invalid("Build direction must be north, south, east, west, up, or down.");
        }
        ParsedInt length = boundedInt(json, "Build line length", 0, 1, MAX_BUILD_LINE_LENGTH, "length", "blocks");
        if (!length.valid()) {
            return ParseResult.invalid(length.error());
        }
        return ParseResult.valid(new BuildLineRequest(blockId, start, direction, length.value()));
    }

    /**
     * Recognizes the words that mean "pick a block for me"; matching ignores case and surrounding
     * spaces.
     */
    private static boolean isAutoBuildBlock(String rawBlock) {
        String normalized = rawBlock == null ? "" : rawBlock.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("auto") || normalized.equals("any") || normalized.equals("best") || normalized.equals("bridge");
    }

    /**
     * Like preview_template, but an anchor is required, and a scaffold flag is read.
     */
    private static ParseResult parseStructuredBuildTemplate(JsonObject json) {
        String template = stringField(json, "template", "template_name", "name");
        if (template.isBlank()) {
            return ParseResult.invalid("Structured `build_template` needs a template or template_name field.");
        }
        class_2338 anchor = blockPos(json);
        if (anchor == null) {
            return ParseResult.invalid("Structured `build_template` needs integer x, y, and z fields, or an anchor/pos object.");
        }
        class_2350 direction = CompanionStructureTemplates.DEFAULT_FACING;
        String rawDirection = stringField(json, "direction", "facing");
        if (!rawDirection.isBlank()) {
            direction = parseDirection(rawDirection);
            if (direction == null || direction == class_2350.field_11036 || direction == class_2350.field_11033) {
                return ParseResult.invalid("Build template direction must be north, south, east, or west.");
            }
        }
        // Only a real JSON boolean true turns scaffolding on; the string "true" or the number 1
        // leaves it false.
        boolean scaffold = json.has("scaffold") && json.get("scaffold").isJsonPrimitive()
                && json.getAsJsonPrimitive("scaffold").isBoolean()
                && json.get("scaffold").getAsBoolean();
        return ParseResult.valid(new BuildTemplateRequest(template, anchor, direction, scaffold));
    }

    /**
     * Matches whole-word phrases in the normalized text, so "please go home now" matches, but "go
     * homeward" does not.
     */
    private static ParseResult parseNaturalGotoMemoryCommand(String normalized) {
        if (!containsPhrase(normalized, "go home")
                && !containsPhrase(normalized, "come home")
                && !containsPhrase(normalized, "return home")
                && !containsPhrase(normalized, "go to base")
                && !containsPhrase(normalized, "return to base")
                && !containsPhrase(normalized, "head to base")
                && !containsPhrase(normalized, "go to farm")
                && !containsPhrase(normalized, "head to farm")) {
            return ParseResult.invalid("No natural remembered-location action matched.");
        }
        // "farm" is chosen only when "base" is not also mentioned. "go to farm" gives farm; "go
        // home" and "return to base" give base.
        String target = containsPhrase(normalized, "farm") && !containsPhrase(normalized, "base")
                ? "farm"
                : "base";
        return ParseResult.valid(new GotoMemoryRequest(target));
    }

    /**
     * Phrases are matched on naturalText output, where apostrophes have become spaces. That is why
     * "let s sleep" is listed alongside "lets sleep". Any single match triggers the sleep routine,
     * including a bare mention of "one bed".
     */
    private static boolean mentionsSleepRoutine(String normalized) {
        return containsPhrase(normalized, "sleep routine")
                || containsPhrase(normalized, "set up camp")
                || containsPhrase(normalized, "setup camp")
                || containsPhrase(normalized, "make camp")
                || containsPhrase(normalized, "place bed")
                || containsPhrase(normalized, "bed beside")
                || containsPhrase(normalized, "share bed")
                || containsPhrase(normalized, "share a bed")
                || containsPhrase(normalized, "share one bed")
                || containsPhrase(normalized, "share the bed")
                || containsPhrase(normalized, "same bed")
                || containsPhrase(normalized, "one bed")
                || containsPhrase(normalized, "only one bed")
                || containsPhrase(normalized, "enough for one")
                || containsPhrase(normalized, "go to sleep")
                || containsPhrase(normalized, "want to sleep")
                || containsPhrase(normalized, "wanna sleep")
                || containsPhrase(normalized, "can we sleep")
                || containsPhrase(normalized, "could we sleep")
                || containsPhrase(normalized, "lets sleep")
                || containsPhrase(normalized, "let s sleep")
                || containsPhrase(normalized, "we should sleep")
                || containsPhrase(normalized, "we need to sleep")
                || containsPhrase(normalized, "go to bed")
                || containsPhrase(normalized, "ready for bed")
                || containsPhrase(normalized, "time for bed")
                || containsPhrase(normalized, "bedtime");
    }

    /**
     * A blank item, "all" in any case, or "*" deposits everything with itemId null. Anything else
     * must be a registered item. The radius defaults to 8 and must be in 1..24.
     */
    private static ParseResult parseStructuredDepositItems(JsonObject json) {
        String rawItem = stringField(json, "item_id", "item", "target", "id");
        class_2960 itemId = null;
        boolean allItems = rawItem.isBlank() || rawItem.equalsIgnoreCase("all") || rawItem.equals("*");
        if (!allItems) {
            itemId = parseItemId(rawItem);
            if (itemId == null) {
                return ParseResult.invalid("`" + rawItem + "` is not a valid item id.");
            }
        }
        ParsedInt radius = boundedInt(
                json,
                "Deposit radius",
                DEFAULT_LOGISTICS_RADIUS,
                1,
                MAX_LOGISTICS_RADIUS,
                "radius",
                "range"
        );
        if (!radius.valid()) {
            return ParseResult.invalid(radius.error());
        }
        return ParseResult.valid(new DepositItemsRequest(itemId, allItems, radius.value()));
    }

    /**
     * Shared by give_item and drop_item. The item is required and must be registered, and the
     * amount defaults to 1 and must be in 1..64. The builder receives only values that passed
     * validation.
     */
    private static ParseResult parseStructuredItemAmount(
            JsonObject json,
            String commandName,
            ItemAmountBuilder builder
    ) {
        String rawItem = stringField(json, "item_id", "item", "target", "id");
        if (rawItem.isBlank()) {
            return ParseResult.invalid("Structured `" + commandName + "` needs an item or item_id field.");
        }
        class_2960 itemId = parseItemId(rawItem);
        if (itemId == null) {
            return ParseResult.invalid("`" + rawItem + "` is not a valid item id.");
        }
        ParsedInt amount = boundedInt(
                json,
                commandName + " amount",
                DEFAULT_ITEM_TRANSFER_AMOUNT,
                1,
                MAX_ITEM_TRANSFER_AMOUNT,
                "amount",
                "count"
        );
        if (!amount.valid()) {
            return ParseResult.invalid(amount.error());
        }
        return ParseResult.valid(builder.build(itemId, amount.value()));
    }

    /**
     * Reduces free text to lowercase words separated by single spaces, for phrase matching.
     * Example: "> Don't EAT the-bread!" loses the leading ">", has the apostrophe and "!" replaced
     * by spaces and the dash turned into a space, and ends as "don t eat the bread". Digits and
     * underscores are kept.
     */
    private static String naturalText(String rawCommand) {
        if (rawCommand == null) {
            return "";
        }
        return rawCommand.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("^[>/#\\s]+", "")
                .replaceAll("[^a-z0-9_\\s-]+", " ")
                .replace('-', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Three gates must all pass: the text is not a negation or question, it has an eat verb, and
     * it has a request cue. The target is then resolved by naturalEatTarget, where an empty string
     * means any food and null means no match.
     */
    private static ParseResult parseNaturalEatCommand(String normalized) {
        if (isNaturalEatNonRequest(normalized) || !hasNaturalEatVerb(normalized) || !hasNaturalEatRequestCue(normalized)) {
            return ParseResult.invalid("No natural eat action matched.");
        }
        // naturalText turns "eat minecraft:bread" into "eat minecraft bread". That text is handed
        // back so the token parser can read the exact namespaced id.
        if (containsPhrase(normalized, "minecraft")) {
            return ParseResult.invalid("Explicit item id should use the token parser.");
        }
        String target = naturalEatTarget(normalized);
        if (target == null) {
            return ParseResult.invalid("No natural eat target matched.");
        }
        if (target.isBlank()) {
            return ParseResult.valid(new EatRequest(null));
        }
        class_2960 itemId = parseItemId(target);
        if (itemId == null) {
            return ParseResult.invalid("`" + target + "` is not a valid item id.");
        }
        return ParseResult.valid(new EatRequest(itemId));
    }

    /**
     * "eating" counts as a verb here, but naturalEatTarget scans only for "eat", "consume" and
     * "snack". "start eating" is therefore handled by its last line.
     */
    private static boolean hasNaturalEatVerb(String normalized) {
        return hasWord(normalized, "eat")
                || hasWord(normalized, "eating")
                || hasWord(normalized, "consume")
                || hasWord(normalized, "snack");
    }

    /**
     * Negations and questions about eating are not orders. "can you eat" is tested as a prefix
     * here, while "you can eat" is a cue in hasNaturalEatRequestCue. So word order separates a
     * question from permission.
     */
    private static boolean isNaturalEatNonRequest(String normalized) {
        return containsPhrase(normalized, "do not eat")
                || containsPhrase(normalized, "don t eat")
                || containsPhrase(normalized, "dont eat")
                || containsPhrase(normalized, "stop eating")
                || containsPhrase(normalized, "quit eating")
                || startsWithAny(
                normalized,
                "can you eat",
                "could you eat",
                "would you eat",
                "will you eat",
                "do you eat",
                "did you eat",
                "are you eating",
                "what can you eat",
                "what do you eat",
                "what will you eat"
        );
    }

    /**
     * Prefix cues use plain startsWith, so "eats" and "eaten" also pass the "eat" prefix. They
     * still need the whole-word verb check in hasNaturalEatVerb to succeed.
     */
    private static boolean hasNaturalEatRequestCue(String normalized) {
        return startsWithAny(
                normalized,
                "eat",
                "consume",
                "snack",
                "please eat",
                "please consume",
                "please snack",
                "go eat",
                "start eating",
                "start to eat",
                "try to eat",
                "yes eat",
                "yeah eat",
                "yep eat",
                "sure eat",
                "ok eat",
                "okay eat"
        )
                || containsPhrase(normalized, "you should eat")
                || containsPhrase(normalized, "you can eat")
                || containsPhrase(normalized, "you may eat")
                || containsPhrase(normalized, "you need to eat")
                || containsPhrase(normalized, "you gotta eat")
                || containsPhrase(normalized, "you have to eat")
                || containsPhrase(normalized, "feed yourself");
    }

    /**
     * Returns "" for any food, an id string for a known food word, or null for an unresolved
     * target. Implicit words win over food names, so "eat this bread" gives "". For "eat cake",
     * the first eat verb is followed by "cake", which is neither empty nor the companion's name,
     * so null is returned. The request then falls through to the token parser.
     */
    private static String naturalEatTarget(String normalized) {
        if (hasImplicitEatTarget(normalized)) {
            return "";
        }
        String alias = naturalFoodAlias(normalized);
        if (alias != null) {
            return alias;
        }
        String[] words = normalized.split("\\s+");
        for (int index = 0; index < words.length; index++) {
            if (words[index].equals("eat") || words[index].equals("consume") || words[index].equals("snack")) {
                // Everything after the first eat verb counts as the target, so "eat please"
                // returns null, while "you should eat" (nothing after the verb) returns "".
                String trailingTarget = index + 1 >= words.length
                        ? ""
                        : String.join(" ", Arrays.copyOfRange(words, index + 1, words.length));
                return trailingTarget.isBlank() || isCompanionNameTarget(trailingTarget) ? "" : null;
            }
        }
        return containsPhrase(normalized, "start eating") || containsPhrase(normalized, "feed yourself") ? "" : null;
    }

    /**
     * "snack" is both a verb and an implicit target, so "have a snack" means any food.
     */
    private static boolean hasImplicitEatTarget(String normalized) {
        return hasWord(normalized, "it")
                || hasWord(normalized, "that")
                || hasWord(normalized, "this")
                || hasWord(normalized, "food")
                || hasWord(normalized, "snack")
                || containsPhrase(normalized, "something to eat")
                || containsPhrase(normalized, "some food");
    }

    /**
     * Package-visible so parseStructuredEat can apply the same rules to a JSON item string. Blank
     * text, implicit words or the companion's configured name all count as "no particular item".
     */
    static boolean isImplicitEatTarget(String rawTarget) {
        String normalized = naturalText(rawTarget);
        return normalized.isBlank()
                || hasImplicitEatTarget(normalized)
                || isCompanionNameTarget(normalized);
    }

    /**
     * The whole normalized target must equal the normalized configured name. Any runtime failure
     * while reading the config is treated as "not the name", so eat parsing never throws from
     * here.
     */
    private static boolean isCompanionNameTarget(String normalizedTarget) {
        if (normalizedTarget == null || normalizedTarget.isBlank()) {
            return false;
        }
        try {
            if (CoreCompanionMod.config() == null) {
                return false;
            }
            String companionName = naturalText(CoreCompanionMod.config().companionName());
            return !companionName.isBlank() && normalizedTarget.equals(companionName);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Multi-word and cooked forms are tested before the bare meat word. Otherwise "cooked chicken"
     * would hit the plain "chicken" check and resolve to the raw item. The returned ids are still
     * checked against the item registry by parseItemId.
     */
    private static String naturalFoodAlias(String normalized) {
        if (containsPhrase(normalized, "cooked beef") || hasWord(normalized, "steak")) {
            return "minecraft:cooked_beef";
        }
        if (containsPhrase(normalized, "raw beef")) {
            return "minecraft:beef";
        }
        if (containsPhrase(normalized, "baked potato")) {
            return "minecraft:baked_potato";
        }
        if (containsPhrase(normalized, "golden apple")) {
            return "minecraft:golden_apple";
        }
        if (containsPhrase(normalized, "cooked porkchop")) {
            return "minecraft:cooked_porkchop";
        }
        if (containsPhrase(normalized, "raw porkchop") || hasWord(normalized, "porkchop")) {
            return "minecraft:porkchop";
        }
        if (containsPhrase(normalized, "cooked chicken")) {
            return "minecraft:cooked_chicken";
        }
        if (containsPhrase(normalized, "raw chicken") || hasWord(normalized, "chicken")) {
            return "minecraft:chicken";
        }
        if (containsPhrase(normalized, "cooked mutton")) {
            return "minecraft:cooked_mutton";
        }
        if (containsPhrase(normalized, "raw mutton") || hasWord(normalized, "mutton")) {
            return "minecraft:mutton";
        }
        if (containsPhrase(normalized, "cooked salmon")) {
            return "minecraft:cooked_salmon";
        }
        if (containsPhrase(normalized, "raw salmon") || hasWord(normalized, "salmon")) {
            return "minecraft:salmon";
        }
        if (containsPhrase(normalized, "cooked cod")) {
            return "minecraft:cooked_cod";
        }
        if (containsPhrase(normalized, "raw cod") || hasWord(normalized, "cod")) {
            return "minecraft:cod";
        }
        if (hasWord(normalized, "apple")) {
            return "minecraft:apple";
        }
        if (hasWord(normalized, "bread")) {
            return "minecraft:bread";
        }
        // For eating, melons mean the slice item. normalizeMineTarget maps the same words to the
        // minecraft:melon block for mining.
        if (hasWord(normalized, "melon") || hasWord(normalized, "melons")) {
            return "minecraft:melon_slice";
        }
        if (hasWord(normalized, "carrot")) {
            return "minecraft:carrot";
        }
        if (hasWord(normalized, "potato")) {
            return "minecraft:potato";
        }
        return null;
    }

    /**
     * Any of these whole words counts as gathering. The word "mine" is included, so "mine some
     * logs" reaches the log branch.
     */
    private static boolean hasNaturalGatherVerb(String normalized) {
        return hasWord(normalized, "get")
                || hasWord(normalized, "gather")
                || hasWord(normalized, "collect")
                || hasWord(normalized, "mine")
                || hasWord(normalized, "chop")
                || hasWord(normalized, "cut")
                || hasWord(normalized, "bring")
                || hasWord(normalized, "fetch")
                || hasWord(normalized, "grab");
    }

    private static boolean hasNaturalLogTarget(String normalized) {
        return hasWord(normalized, "log")
                || hasWord(normalized, "logs")
                || hasWord(normalized, "wood")
                || hasWord(normalized, "woods")
                || hasWord(normalized, "tree")
                || hasWord(normalized, "trees");
    }

    /**
     * Needs a hunt verb, a request cue, and an entity found somewhere in the text. Worked example:
     * "kill 2 zombies within 20 blocks" gives amount 2, because 20 is marked as a radius and
     * skipped. The radius is 20, inside 1..32. The entity is whichever word window parseEntityId
     * accepts first; the plural is folded by entityAlias.
     */
    private static ParseResult parseNaturalHuntCommand(String normalized) {
        if (!hasNaturalHuntVerb(normalized) || !hasNaturalHuntRequestCue(normalized)) {
            return ParseResult.invalid("No natural hunt action matched.");
        }
        class_2960 entityId = naturalEntityTarget(normalized);
        if (entityId == null) {
            return ParseResult.invalid("No natural hunt target matched.");
        }
        int amount = naturalAmount(normalized, DEFAULT_COMBAT_AMOUNT, MAX_COMBAT_AMOUNT);
        // naturalRadius takes a number marked by "within", "radius" or a following "block..."
        // word, or else the second bare number. The result is clamped, not rejected.
        int radius = naturalRadius(normalized, DEFAULT_COMBAT_RADIUS, 1, MAX_COMBAT_RADIUS);
        return ParseResult.valid(new HuntEntityRequest(entityId, amount, radius));
    }

    private static boolean hasNaturalHuntVerb(String normalized) {
        return hasWord(normalized, "kill")
                || hasWord(normalized, "hunt")
                || hasWord(normalized, "slay")
                || hasWord(normalized, "attack");
    }

    private static boolean hasNaturalHuntRequestCue(String normalized) {
        // The trailing spaces on the prefix cues keep words like "killer" from counting as a
        // command start.
        return startsWithAny(normalized, "kill ", "hunt ", "slay ", "attack ")
                || containsPhrase(normalized, "you kill")
                || containsPhrase(normalized, "you hunt")
                || containsPhrase(normalized, "you slay")
                || containsPhrase(normalized, "you attack")
                || containsPhrase(normalized, "go kill")
                || containsPhrase(normalized, "go hunt")
                || containsPhrase(normalized, "please kill")
                || containsPhrase(normalized, "please hunt")
                || containsPhrase(normalized, "can you kill")
                || containsPhrase(normalized, "can you hunt")
                || containsPhrase(normalized, "could you kill")
                || containsPhrase(normalized, "could you hunt");
    }

    /**
     * Joins word windows with underscores, longest first (3 words, then 2, then 1) and left to
     * right within each length. The first registered entity wins. For "kill an iron golem", the
     * two-word window "iron_golem" is tried before the single word "golem". Command words such as
     * "kill" are tried too and only skipped because parseEntityId rejects them.
     */
    private static class_2960 naturalEntityTarget(String normalized) {
        String[] words = normalized.split("\\s+");
        for (int length = Math.min(3, words.length); length >= 1; length--) {
            for (int start = 0; start <= words.length - length; start++) {
                StringBuilder target = new StringBuilder(words[start]);
                for (int index = start + 1; index < start + length; index++) {
                    target.append('_').append(words[index]);
                }
                class_2960 entityId = parseEntityId(target.toString());
                if (entityId != null) {
                    return entityId;
                }
            }
        }
        return null;
    }

    /**
     * A species gives its log id, and nether species give their stem id. Without a species the
     * "#minecraft:logs" tag is used, which marks the later MineRequest as a tag.
     */
    private static String naturalLogTarget(String normalized) {
        String species = naturalWoodSpecies(normalized);
        if (!species.isBlank()) {
            if (species.endsWith("_stem")) {
                return "minecraft:" + species;
            }
            return "minecraft:" + species + "_log";
        }
        return "#minecraft:logs";
    }

    /**
     * "dark oak" and "pale oak" are checked before "oak", so they are not read as plain oak logs.
     */
    private static String naturalWoodSpecies(String normalized) {
        if (containsPhrase(normalized, "dark oak")) {
            return "dark_oak";
        }
        if (containsPhrase(normalized, "pale oak")) {
            return "pale_oak";
        }
        if (hasWord(normalized, "oak")) {
            return "oak";
        }
        if (hasWord(normalized, "spruce")) {
            return "spruce";
        }
        if (hasWord(normalized, "birch")) {
            return "birch";
        }
        if (hasWord(normalized, "jungle")) {
            return "jungle";
        }
        if (hasWord(normalized, "acacia")) {
            return "acacia";
        }
        if (hasWord(normalized, "mangrove")) {
            return "mangrove";
        }
        if (hasWord(normalized, "cherry")) {
            return "cherry";
        }
        if (hasWord(normalized, "crimson")) {
            return "crimson_stem";
        }
        if (hasWord(normalized, "warped")) {
            return "warped_stem";
        }
        return "";
    }

    /**
     * Natural mining amounts are capped at MAX_MINE_AMOUNT.
     */
    private static int naturalAmount(String normalized, int fallback) {
        return naturalAmount(normalized, fallback, MAX_MINE_AMOUNT);
    }

    /**
     * The first word that is a positive integer or a number word wins and is capped at max.
     * Numbers marked as radii are skipped. Examples: "chop two birch logs" gives 2; "get a log"
     * gives 1, because "a" counts as one; "get logs" gives the fallback, clamped to 1..max. A "0"
     * is not a positive integer and is skipped.
     */
    private static int naturalAmount(String normalized, int fallback, int max) {
        String[] parts = normalized.split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            if (isRadiusNumber(parts, i)) {
                continue;
            }
            if (isPositiveInt(parts[i], 1, Integer.MAX_VALUE)) {
                return Math.min(Integer.parseInt(parts[i]), max);
            }
            int wordAmount = numberWord(parts[i]);
            if (wordAmount >= 1) {
                return Math.min(wordAmount, max);
            }
        }
        return Math.max(1, Math.min(max, fallback));
    }

    /**
     * Scans only digit tokens, not number words. A radius-marked number is returned at once.
     * Otherwise the first bare number is treated as the amount and the second as the radius. With
     * no match, the fallback is used. Every result is clamped to min..max, so "within 500" becomes
     * 32 for hunting.
     */
    private static int naturalRadius(String normalized, int fallback, int min, int max) {
        String[] parts = normalized.split("\\s+");
        boolean consumedAmount = false;
        for (int i = 0; i < parts.length; i++) {
            if (!isPositiveInt(parts[i], 1, Integer.MAX_VALUE)) {
                continue;
            }
            int parsed = Integer.parseInt(parts[i]);
            if (isRadiusNumber(parts, i)) {
                return Math.max(min, Math.min(max, parsed));
            }
            // The first bare number is the amount; a second one is taken as the radius.
            if (consumedAmount) {
                return Math.max(min, Math.min(max, parsed));
            }
            consumedAmount = true;
        }
        return Math.max(min, Math.min(max, fallback));
    }

    /**
     * A number counts as a radius when it directly follows "within" or "radius", or when the next
     * word starts with "block" ("block" or "blocks").
     */
    private static boolean isRadiusNumber(String[] parts, int index) {
        if (!isPositiveInt(parts[index], 1, Integer.MAX_VALUE)) {
            return false;
        }
        if (index > 0 && ("within".equals(parts[index - 1]) || "radius".equals(parts[index - 1]))) {
            return true;
        }
        return index + 1 < parts.length && parts[index + 1].startsWith("block");
    }

    /**
     * Only one to eight are spelled out, matching MAX_MINE_AMOUNT. Unknown words return 0, which
     * callers treat as "not a number".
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
     * Padding both sides with spaces turns a substring test into a whole-word test. "eat" does not
     * match inside "meat", but "go home" matches at the start or end of the text.
     */
    private static boolean containsPhrase(String normalized, String phrase) {
        return (" " + normalized + " ").contains(" " + phrase + " ");
    }

    private static boolean hasWord(String normalized, String word) {
        return containsPhrase(normalized, word);
    }

    /**
     * Plain prefix test with no word boundary: "eat" matches "eaten" unless the prefix itself ends
     * with a space.
     */
    private static boolean startsWithAny(String normalized, String... prefixes) {
        for (String prefix : prefixes) {
            if (normalized.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips, in this order, one leading ">" or "/", then one "#", then a "baritone " word,
     * ignoring case. Runs of whitespace are collapsed first. "/#Baritone  goto 1 2 3" becomes
     * "goto 1 2 3"; a "#" placed before the "/" is left in place.
     */
    private static String normalizeCommand(String rawCommand) {
        String command = rawCommand.trim().replaceAll("\\s+", " ");
        if (command.startsWith(">") || command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        if (command.startsWith("#")) {
            command = command.substring(1).trim();
        }
        if (command.toLowerCase(Locale.ROOT).startsWith("baritone ")) {
            command = command.substring("baritone ".length()).trim();
        }
        return command;
    }

    /**
     * Lowercases, turns dashes and whitespace into underscores, drops any other character, and
     * removes one "baritone_" prefix. "Baritone-Mine!" becomes "mine", and null or blank gives "".
     */
    private static String normalizeActionName(String rawAction) {
        if (rawAction == null || rawAction.isBlank()) {
            return "";
        }
        String normalized = rawAction.trim()
                .toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replaceAll("\\s+", "_")
                .replaceAll("[^a-z0-9_]+", "");
        if (normalized.startsWith("baritone_")) {
            normalized = normalized.substring("baritone_".length());
        }
        return normalized;
    }

    /**
     * Returns the trimmed string of the first listed member holding a JSON primitive, so numbers
     * and booleans come back as text. Objects and arrays are skipped, and the result is "" rather
     * than null, which lets callers use isBlank without a null check.
     */
    private static String stringField(JsonObject json, String... names) {
        for (String name : names) {
            if (hasPrimitive(json, name)) {
                return json.get(name).getAsString().trim();
            }
        }
        return "";
    }

    private static boolean hasPrimitive(JsonObject json, String name) {
        return json.has(name) && json.get(name).isJsonPrimitive();
    }

    /**
     * Reads the first listed member that holds an integer. If some member is present but none
     * parses, the result is an "integer" error instead of the default. The final value, including
     * the default, must lie in min..max. For example, {"amount":"lots","count":3} uses 3,
     * {"amount":"lots"} fails, and a missing amount uses the default.
     */
    private static ParsedInt boundedInt(
            JsonObject json,
            String label,
            int defaultValue,
            int min,
            int max,
            String... names
    ) {
        OptionalInt parsed = optionalIntField(json, names);
        if (parsed.isEmpty() && hasAnyField(json, names)) {
            return ParsedInt.invalid(label + " must be an integer.");
        }
        int value = parsed.orElse(defaultValue);
        if (value < min || value > max) {
            return ParsedInt.invalid(label + " must be from " + min + " to " + max + ".");
        }
        return ParsedInt.valid(value);
    }

    /**
     * Any present key counts, including one holding JSON null, so {"radius":null} is reported as
     * not an integer rather than defaulting.
     */
    private static boolean hasAnyField(JsonObject json, String... names) {
        for (String name : names) {
            if (json.has(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A present but unparsable member does not stop the search; the next listed name is still
     * tried.
     */
    private static OptionalInt optionalIntField(JsonObject json, String... names) {
        for (String name : names) {
            if (json.has(name)) {
                OptionalInt parsed = intValue(json.get(name));
                if (parsed.isPresent()) {
                    return parsed;
                }
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Gson's getAsInt handles JSON numbers and numeric strings, truncating fractions such as 4.5
     * to 4. The second attempt parses the trimmed string, so " 12 " also works. Booleans, objects
     * and arrays give empty.
     */
    private static OptionalInt intValue(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return OptionalInt.empty();
        }
        try {
            return OptionalInt.of(element.getAsInt());
        } catch (NumberFormatException | UnsupportedOperationException ignored) {
        }
        try {
            return OptionalInt.of(Integer.parseInt(element.getAsString().trim()));
        } catch (NumberFormatException | UnsupportedOperationException ignored) {
            return OptionalInt.empty();
        }
    }

    /**
     * Top-level x, y and z win only when all three parse. Otherwise the nested keys are tried in
     * order pos, position, target, anchor, start, and the first that yields a position is used. A
     * nested object can itself use any of these forms.
     */
    private static class_2338 blockPos(JsonObject json) {
        OptionalInt x = optionalIntField(json, "x");
        OptionalInt y = optionalIntField(json, "y");
        OptionalInt z = optionalIntField(json, "z");
        if (x.isPresent() && y.isPresent() && z.isPresent()) {
            return new class_2338(x.getAsInt(), y.getAsInt(), z.getAsInt());
        }

        for (String name : new String[] { "pos", "position", "target", "anchor", "start" }) {
            if (!json.has(name)) {
                continue;
            }
            class_2338 parsed = blockPos(json.get(name));
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * Accepts either an object, read by recursion into the object form, or an array of exactly
     * three integer-like values such as [100, 64, -200]. Null, primitives and other array sizes
     * give null.
     */
    private static class_2338 blockPos(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return blockPos(element.getAsJsonObject());
        }
        if (!element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() != 3) {
            return null;
        }
        OptionalInt x = intValue(array.get(0));
        OptionalInt y = intValue(array.get(1));
        OptionalInt z = intValue(array.get(2));
        if (x.isEmpty() || y.isEmpty() || z.isEmpty()) {
            return null;
        }
        return new class_2338(x.getAsInt(), y.getAsInt(), z.getAsInt());
    }

    /**
     * Strips one leading "#", adds the "minecraft:" namespace when none is given, and lowercases.
     * The id is not checked against any registry, so unknown block names pass as long as
     * method_12829 returns non-null. Tag detection is left to the caller.
     */
    public static class_2960 parseBlockId(String rawBlockId) {
        if (rawBlockId == null || rawBlockId.isBlank()) {
            return null;
        }
        String target = rawBlockId.startsWith("#") ? rawBlockId.substring(1) : rawBlockId;
        String normalized = target.contains(":") ? target : "minecraft:" + target;
        return class_2960.method_12829(normalized.toLowerCase(Locale.ROOT));
    }

    /**
     * Cleans quotes and punctuation, applies item aliases, then adds the namespace. The id must
     * pass the class_7923.field_41178 check, so "Raw Beef." becomes "raw beef" and then
     * minecraft:beef, while an unknown name returns null.
     */
    public static class_2960 parseItemId(String rawItemId) {
        String cleaned = cleanTarget(rawItemId);
        if (cleaned.isBlank()) {
            return null;
        }
        cleaned = itemAlias(cleaned);
        String normalized = cleaned.contains(":") ? cleaned : "minecraft:" + cleaned;
        class_2960 itemId = class_2960.method_12829(normalized);
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
            return null;
        }
        return itemId;
    }

    /**
     * Spaces become underscores only here, and a "minecraft:" prefix is kept. So "minecraft:raw
     * beef" gives "minecraft:beef". Bare melon words map to the slice, and only "melon_block(s)"
     * map to the melon block.
     */
    private static String itemAlias(String target) {
        String comparable = target.startsWith("minecraft:") ? target.substring("minecraft:".length()) : target;
        comparable = comparable.replace(' ', '_');
        comparable = switch (comparable) {
            case "steak", "cooked_beef" -> "cooked_beef";
            case "raw_beef" -> "beef";
            case "raw_porkchop" -> "porkchop";
            case "raw_chicken" -> "chicken";
            case "raw_mutton" -> "mutton";
            case "raw_salmon" -> "salmon";
            case "raw_cod" -> "cod";
            case "melon", "melons", "melon_slice", "melon_slices" -> "melon_slice";
            case "melon_block", "melon_blocks" -> "melon";
            default -> comparable;
        };
        return target.startsWith("minecraft:") ? "minecraft:" + comparable : comparable;
    }

    /**
     * Spaces become underscores before aliasing, so "iron golems" becomes "iron_golems" and then
     * "iron_golem". The final id must pass the class_7923.field_41177 check.
     */
    public static class_2960 parseEntityId(String rawEntityId) {
        String cleaned = cleanTarget(rawEntityId).replace(' ', '_');
        if (cleaned.isBlank()) {
            return null;
        }
        cleaned = entityAlias(cleaned);
        String normalized = cleaned.contains(":") ? cleaned : "minecraft:" + cleaned;
        class_2960 entityId = class_2960.method_12829(normalized);
        if (entityId == null || !class_7923.field_41177.method_10250(entityId)) {
            return null;
        }
        return entityId;
    }

    /**
     * The table handles common plurals. Other words ending in a single "s" lose it only if the
     * singular under the minecraft namespace passes the same registry check. For example, "goats"
     * becomes "goat" only when minecraft:goat is registered, and words ending in "ss" keep their
     * ending.
     */
    private static String entityAlias(String target) {
        String comparable = target.startsWith("minecraft:") ? target.substring("minecraft:".length()) : target;
        comparable = switch (comparable) {
            case "endermen" -> "enderman";
            case "zombies" -> "zombie";
            case "skeletons" -> "skeleton";
            case "spiders" -> "spider";
            case "creepers" -> "creeper";
            case "cows" -> "cow";
            case "pigs" -> "pig";
            case "chickens" -> "chicken";
            case "sheeps" -> "sheep";
            case "villagers" -> "villager";
            case "iron_golems" -> "iron_golem";
            case "snow_golems" -> "snow_golem";
            default -> comparable;
        };
        // Fall back to stripping a plural "s" when the singular form is a registered entity.
        if (comparable.endsWith("s") && comparable.length() > 2 && !comparable.endsWith("ss")) {
            String singular = comparable.substring(0, comparable.length() - 1);
            class_2960 singularId = class_2960.method_12829("minecraft:" + singular);
            if (singularId != null && class_7923.field_41177.method_10250(singularId)) {
                comparable = singular;
            }
        }
        return target.startsWith("minecraft:") ? "minecraft:" + comparable : comparable;
    }

    /**
     * Returns the direct id when it is in class_7923.field_41175. If not, it tries placeAlias on
     * the namespace-free text. If no alias applies, the unchecked direct id (or null) is returned.
     * So "planks" resolves to minecraft:oak_planks, while "spruce_logs" becomes
     * minecraft:spruce_log.
     */
    static class_2960 parsePlaceBlockId(String rawBlockId) {
        String cleaned = cleanTarget(rawBlockId);
        class_2960 direct = parseBlockId(cleaned);
        if (direct != null && class_7923.field_41175.method_10250(direct)) {
            return direct;
        }
        String comparable = cleaned;
        if (comparable.startsWith("minecraft:")) {
            comparable = comparable.substring("minecraft:".length());
        }
        String alias = placeAlias(comparable);
        if (alias != null) {
            class_2960 resolved = parseBlockId(alias);
            if (resolved != null) {
                return resolved;
            }
        }
        return direct;
    }

    /**
     * Trailing plural "s" is dropped from "_logs" and "_woods" names before the fixed table is
     * consulted. Generic wood words all map to oak logs. The table holds only these few words;
     * anything else yields null.
     */
    private static String placeAlias(String target) {
        if (target.endsWith("_logs")) {
            return target.substring(0, target.length() - 1);
        }
        if (target.endsWith("_woods")) {
            return target.substring(0, target.length() - 1);
        }
        return switch (target) {
            case "log", "logs", "wood", "woods", "tree", "trees" -> "minecraft:oak_log";
            case "plank", "planks" -> "minecraft:oak_planks";
            case "stonebrick", "stone_brick" -> "minecraft:stone_bricks";
            case "brick_block" -> "minecraft:bricks";
            default -> null;
        };
    }

    /**
     * Melon words in any namespace or spacing map to the "minecraft:melon" block, since slices
     * cannot be mined. Generic log words map to the "#minecraft:logs" tag, whether written with or
     * without "#" or "minecraft:". Any other text is returned cleaned, keeping a leading "#" so
     * the caller can detect a tag.
     */
    static String normalizeMineTarget(String rawTarget) {
        if (rawTarget == null) {
            return "";
        }
        String normalized = cleanTarget(rawTarget);
        String comparable = normalized.startsWith("#") ? normalized.substring(1) : normalized;
        String unnamespacedComparable = comparable.startsWith("minecraft:")
                ? comparable.substring("minecraft:".length())
                : comparable;
        unnamespacedComparable = unnamespacedComparable.replace(' ', '_');
        if (Arrays.asList(
                "melon",
                "melons",
                "melon_block",
                "melon_blocks",
                "melon_slice",
                "melon_slices"
        ).contains(unnamespacedComparable)) {
            return "minecraft:melon";
        }
        if (Arrays.asList(
                "tree",
                "trees",
                "log",
                "logs",
                "wood",
                "woods",
                "minecraft:tree",
                "minecraft:trees",
                "minecraft:log",
                "minecraft:logs",
                "minecraft:wood",
                "minecraft:woods"
        ).contains(comparable)) {
            return "#minecraft:logs";
        }
        return normalized;
    }

    /**
     * Lowercases and trims, removes leading quotes or backticks, and removes trailing quotes or
     * sentence punctuation. "`Diamond.`" becomes "diamond". Inner spaces are kept for the alias
     * helpers to handle.
     */
    private static String cleanTarget(String rawTarget) {
        if (rawTarget == null) {
            return "";
        }
        return rawTarget.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("^[`'\"]+", "")
                .replaceAll("[`'\".,;!?]+$", "");
    }

    /**
     * True only for text that Integer.parseInt accepts, so values outside the int range count as
     * not an integer.
     */
    static boolean isInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Inclusive range check. Non-numeric or overflowing text returns false instead of throwing,
     * which lets the natural parsers test every word safely.
     */
    static boolean isPositiveInt(String value, int min, int max) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= min && parsed <= max;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Accepts full names or single letters, ignoring case. Up and down are included, so callers
     * that need horizontal directions must reject those two values themselves. The input must be
     * non-null; the callers pass stringField results, which never are.
     */
    static class_2350 parseDirection(String rawDirection) {
        return switch (rawDirection.toLowerCase(Locale.ROOT)) {
            case "north", "n" -> class_2350.field_11043;
            case "south", "s" -> class_2350.field_11035;
            case "east", "e" -> class_2350.field_11034;
            case "west", "w" -> class_2350.field_11039;
            case "up", "u" -> class_2350.field_11036;
            case "down", "d" -> class_2350.field_11033;
            default -> null;
        };
    }

    /**
     * Lowercases, trims surrounding quotes and punctuation, and joins words with underscores.
     * Blank or null input becomes "base", so a memory request always carries a name.
     */
    static String cleanMemoryName(String rawName) {
        if (rawName == null) {
            return "base";
        }
        String cleaned = rawName.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("^[`'\"]+", "")
                .replaceAll("[`'\".,;!?]+$", "")
                .replaceAll("\\s+", "_");
        return cleaned.isBlank() ? "base" : cleaned;
    }

    /**
     * The closed set of parsed requests; the permits list must grow with every new record so that
     * exhaustive switches over Request keep compiling.
     */
    public sealed interface Request permits StopRequest, StayRequest, RecallRequest, WhereRequest, StatusRequest,
            RoleRequest, CareModeRequest, LocateVillageRequest, FollowRequest, SurfaceRequest, SleepRoutineRequest, ExploreRequest,
            CollectItemsRequest, EatRequest, GotoRequest, GotoMemoryRequest, LocationsRequest, RememberLocationRequest,
            MineRequest, DefendRequest, AttackHostilesRequest, HuntEntityRequest, CombatModeRequest, HarvestRequest,
            ReplantRequest, GiveItemRequest, DropItemRequest, InventoryIntentRequest, PlaceRequest,
            PreviewTemplateRequest, BuildLineRequest, StructuresRequest, BuildTemplateRequest, DepositItemsRequest,
            SortInventoryRequest {
    }

    public record StopRequest() implements Request {
    }

    public record StayRequest() implements Request {
    }

    public record RecallRequest() implements Request {
    }

    public record WhereRequest() implements Request {
    }

    public record StatusRequest() implements Request {
    }

    public record RoleRequest(String mode) implements Request {
    }

    public record CareModeRequest(String mode) implements Request {
    }

    public record LocateVillageRequest() implements Request {
    }

    public record FollowRequest(int distance) implements Request {
    }

    public record SurfaceRequest() implements Request {
    }

    public record SleepRoutineRequest() implements Request {
    }

    public record ExploreRequest(int radius, int stops) implements Request {
    }

    public record CollectItemsRequest(int amount, int radius) implements Request {
    }

    /**
     * A null itemId means no particular food was named.
     */
    public record EatRequest(class_2960 itemId) implements Request {
    }

    public record GotoRequest(class_2338 target) implements Request {
    }

    public record GotoMemoryRequest(String name) implements Request {
    }

    public record LocationsRequest(String kind) implements Request {
    }

    public record RememberLocationRequest(String kind, String name) implements Request {
    }

    /**
     * tag is true when the target was written as a "#" tag, so blockId then names a tag rather
     * than a single block.
     */
    public record MineRequest(class_2960 blockId, int amount, int radius, boolean tag) implements Request {
    }

    public record DefendRequest(int radius) implements Request {
    }

    public record AttackHostilesRequest(int amount, int radius) implements Request {
    }

    public record HuntEntityRequest(class_2960 entityId, int amount, int radius) implements Request {
    }

    public record CombatModeRequest(String mode) implements Request {
    }

    public record HarvestRequest(int amount, int radius) implements Request {
    }

    public record ReplantRequest(int amount, int radius) implements Request {
    }

    public record GiveItemRequest(class_2960 itemId, int amount) implements Request {
    }

    public record DropItemRequest(class_2960 itemId, int amount) implements Request {
    }

    /**
     * itemId is non-null only for protect, unprotect and throwaway.
     */
    public record InventoryIntentRequest(String mode, class_2960 itemId) implements Request {
    }

    public record PlaceRequest(class_2960 blockId, class_2338 pos) implements Request {
    }

    /**
     * anchor may be null, because preview_template does not require a position.
     */
    public record PreviewTemplateRequest(String templateName, class_2338 anchor, class_2350 direction) implements Request {
    }

    /**
     * A null blockId means the block was omitted or given as auto/any/best/bridge.
     */
    public record BuildLineRequest(class_2960 blockId, class_2338 start, class_2350 direction, int length)
            implements Request {
    }

    public record StructuresRequest() implements Request {
    }

    public record BuildTemplateRequest(String templateName, class_2338 anchor, class_2350 direction, boolean scaffold)
            implements Request {
    }

    /**
     * When allItems is true, itemId is null.
     */
    public record DepositItemsRequest(class_2960 itemId, boolean allItems, int radius) implements Request {
    }

    public record SortInventoryRequest() implements Request {
    }

    /**
     * On success message is "" and request is set; on failure request is null and message explains
     * why. Callers branch on valid() rather than on a null check.
     */
    public record ParseResult(boolean valid, Request request, String message) {
        public static ParseResult valid(Request request) {
            return new ParseResult(true, request, "");
        }

        public static ParseResult invalid(String message) {
            return new ParseResult(false, null, message);
        }
    }

    /**
     * Lets parseStructuredItemAmount build either a give or a drop request from the same validated
     * item and amount.
     */
    @FunctionalInterface
    private interface ItemAmountBuilder {
        Request build(class_2960 itemId, int amount);
    }

    /**
     * Result of boundedInt. A blank or null error means success. Failed values carry 0, which
     * callers never read because they return the error first.
     */
    private record ParsedInt(int value, String error) {
        private static ParsedInt valid(int value) {
            return new ParsedInt(value, "");
        }

        private static ParsedInt invalid(String error) {
            return new ParsedInt(0, error);
        }

        private boolean valid() {
            return error == null || error.isBlank();
        }
    }
}
