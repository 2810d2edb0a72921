/*
 * Turns short text commands for a companion into typed request objects, and then runs the code
 * that carries each request out. Each command is one Definition holding its verb, aliases, help
 * text, request class, a parser from tokens to a request, and an executor from request to a
 * result. The static DEFINITIONS list is built once and indexed two ways: by lowercased verb or
 * alias for parseTokens, and by request class for execute. A caller splits input into tokens and
 * calls parseTokens, then passes a valid result's request to execute together with the player and
 * companion. formatForPrompt and entries render the same list as help text.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.EatResult;
import com.rentaren.corecompanion.event.CompanionSleepRoutineService;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.role.CompanionRoleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7045;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Static-only holder; the private constructor keeps it from being instantiated, so all state lives
 * in the three static fields below.
 */
public final class CompanionActionRegistry {
    private CompanionActionRegistry() {
    }

    /**
     * Help row returned by entries(); it carries only the display fields of a Definition, without
     * its parser, executor or request class.
     */
    public record Entry(String signature, String description, List<String> examples) {
    }

    /**
     * Turns the whole token array, with the verb still at index 0, into a ParseResult; parsers
     * read their arguments from index 1 and report bad input as an invalid result instead of
     * throwing.
     */
    @FunctionalInterface
    public interface ParserFn {
        CompanionActionCatalog.ParseResult parse(String[] parts);
    }

    /**
     * Runs a parsed request of type R for a player and their companion; the executors in this
     * registry report expected problems as failure results rather than exceptions.
     */
    @FunctionalInterface
    public interface ExecutorFn<R extends CompanionActionCatalog.Request> {
        CompanionActionService.Result execute(class_3222 player, CompanionEntity companion, R req);
    }

    /**
     * Constructor callback used by parseAmountRadius, so harvest and replant share one parser
     * while each still builds its own request type.
     */
    @FunctionalInterface
    private interface AmountRadiusBuilder<R extends CompanionActionCatalog.Request> {
        R build(int amount, int radius);
    }

    /**
     * Constructor callback used by parseItemAmount, letting give_item and drop_item share the
     * item-and-amount parsing.
     */
    @FunctionalInterface
    private interface ItemAmountBuilder<R extends CompanionActionCatalog.Request> {
        R build(class_2960 itemId, int amount);
    }

    /**
     * One command. verb and aliases become the lookup keys for parsing, requestClass becomes the
     * key for execution, and signature, description and examples feed the help output. The type
     * parameter ties the executor to requestClass, so the unchecked call in execute holds as long
     * as the parser builds requests of exactly that class.
     */
    public record Definition<R extends CompanionActionCatalog.Request>(
            String verb,
            List<String> aliases,
            String signature,
            String description,
            List<String> examples,
            Class<R> requestClass,
            ParserFn parser,
            ExecutorFn<R> executor
    ) {
    }

    /**
     * Declaration order matters: BY_VERB and BY_CLASS read DEFINITIONS during class
     * initialization, so moving this field below them would hand them null. The list order is also
     * the order of all help output.
     */
    private static final List<Definition<?>> DEFINITIONS = buildDefinitions();
    /**
     * Keys are lowercased verbs and aliases. A key claimed by two definitions throws in register,
     * which fails class initialization instead of letting one command silently shadow another.
     */
    private static final Map<String, Definition<?>> BY_VERB = indexByVerb(DEFINITIONS);
    /**
     * Maps each request class to its definition, so execute can dispatch on the runtime class of a
     * request without any verb text.
     */
    private static final Map<Class<?>, Definition<?>> BY_CLASS = indexByClass(DEFINITIONS);

    /**
     * Copies each definition's signature, description and examples into an Entry, in DEFINITIONS
     * order; the list returned by Stream.toList cannot be modified.
     */
    public static List<Entry> entries() {
        return DEFINITIONS.stream()
                .map(definition -> new Entry(
                        definition.signature(),
                        definition.description(),
                        definition.examples()
                ))
                .toList();
    }

    /**
     * Builds a plain-text command list, one line per definition, showing aliases when present and
     * only the first example. For follow this gives "  - follow [distance] e.g. follow 3"; for
     * stop it gives "  - stop (aliases: cancel)".
     */
    public static String formatForPrompt() {
        StringBuilder builder = new StringBuilder();
        builder.append("Allowed commands (exact forms; bracketed params are optional):\n");
        for (Definition<?> definition : DEFINITIONS) {
            builder.append("  - ").append(definition.signature());
            if (!definition.aliases().isEmpty()) {
                builder.append(" (aliases: ").append(String.join(", ", definition.aliases())).append(")");
            }
            if (!definition.examples().isEmpty()) {
                // getFirst is the sequenced-collection List method; the examples list is checked
                // non-empty just above, so this call cannot hit an empty list.
                builder.append(" e.g. ").append(definition.examples().getFirst());
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Entry point for text input. Only the first token is lowercased here; the remaining tokens
     * reach the parser as typed, so each parser decides its own case handling.
     */
    public static CompanionActionCatalog.ParseResult parseTokens(String[] parts) {
        // An empty array has no verb to look up, so it is rejected before parts[0] is read.
        if (parts.length == 0) {
            return CompanionActionCatalog.ParseResult.invalid("No companion action was provided.");
        }
        // Lowercasing with Locale.ROOT matches how register stored the keys, so "Follow" and
        // "FOLLOW" find the same definition whatever the default locale is.
        String verb = parts[0].toLowerCase(Locale.ROOT);
        Definition<?> definition = BY_VERB.get(verb);
        if (definition == null) {
            return CompanionActionCatalog.ParseResult.invalid("`" + verb + "` is not in the companion action list.");
        }
        // The full array is passed on, so a parser can still see which alias was typed;
        // goto_memory relies on this to pick its default name.
        return definition.parser().parse(parts);
    }

    /**
     * Looks up the definition by the exact runtime class of the request; a HashMap get on Class
     * does not search supertypes, so only a class registered as requestClass is found. Raw types
     * are used because a wildcard definition's executor cannot accept a plain Request without a
     * cast.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompanionActionService.Result execute(class_3222 player, CompanionEntity companion, CompanionActionCatalog.Request request) {
        Definition definition = BY_CLASS.get(request.getClass());
        // A request whose class has no definition becomes a failure result naming that class, not
        // an exception.
        if (definition == null) {
            return CompanionActionService.Result.failure("Unknown companion action: " + request.getClass().getSimpleName());
        }
        return definition.executor().execute(player, companion, request);
    }

    /**
     * This order fixes the order of entries() and formatForPrompt. List.of rejects null elements
     * and returns an immutable list, so every factory below must return a definition.
     */
    private static List<Definition<?>> buildDefinitions() {
        return List.of(
                stop(),
                stay(),
                recall(),
                where(),
                status(),
                role(),
                careMode(),
                follow(),
                surface(),
                sleepRoutine(),
                explore(),
                collectItems(),
                eat(),
                gotoTarget(),
                gotoMemory(),
                locations(),
                rememberLocation(),
                locateVillage(),
                mine(),
                defend(),
                attackHostiles(),
                huntEntity(),
                combatMode(),
                harvest(),
                replant(),
                giveItem(),
                dropItem(),
                inventoryIntent(),
                depositItems(),
                sortInventory(),
                place(),
                previewTemplate(),
                buildLine(),
                structures(),
                buildTemplate()
        );
    }

    /**
     * stop, alias cancel: takes no arguments, clears both the goal task executor and the action
     * controller, and leaves stay mode.
     */
    private static Definition<CompanionActionCatalog.StopRequest> stop() {
        return new Definition<>(
                "stop",
                List.of("cancel"),
                "stop",
                "Cancel any current action and any queued actions.",
                List.of(),
                CompanionActionCatalog.StopRequest.class,
                parts -> requireNoArgs(parts, "stop", new CompanionActionCatalog.StopRequest()),
                (player, companion, request) -> {
                    // Read before anything is cancelled, so the reply reflects the state the
                    // command found.
                    boolean wasStaying = companion.isStaying();
                    // cancel and stop are separate statements so both always run; folding them
                    // into one || expression would skip stop whenever cancel returned true.
                    boolean stoppedGoal = companion.getGoalTaskExecutor().cancel("stop requested");
                    boolean stoppedAction = companion.getActionController().stop();
                    if (companion.isStaying()) {
                        companion.setStaying(false);
                    }
                    // The reply is "already idle" only when nothing was cancelled, stopped or
                    // staying; both branches are success results.
                    return CompanionActionService.Result.success(stoppedGoal || stoppedAction || wasStaying
                            ? "Stopped companion action."
                            : "Companion is already idle.");
                }
        );
    }

    /**
     * stay, alias wait: takes no arguments and starts the stay action on the companion's action
     * controller.
     */
    private static Definition<CompanionActionCatalog.StayRequest> stay() {
        return new Definition<>(
                "stay",
                List.of("wait"),
                "stay",
                "Stay in place until told otherwise.",
                List.of(),
                CompanionActionCatalog.StayRequest.class,
                parts -> requireNoArgs(parts, "stay", new CompanionActionCatalog.StayRequest()),
                (player, companion, request) -> {
                    companion.getActionController().startStay();
                    return CompanionActionService.Result.success("Companion is sitting and staying where she is. Use /corecompanion action follow to make her follow again.");
                }
        );
    }

    /**
     * recall, alias come: the executor ignores the companion argument and asks CompanionManager to
     * recall for the player; an empty Optional becomes a failure.
     */
    private static Definition<CompanionActionCatalog.RecallRequest> recall() {
        return new Definition<>(
                "recall",
                List.of("come"),
                "recall",
                "Teleport back to the player. Aliases: come.",
                List.of(),
                CompanionActionCatalog.RecallRequest.class,
                parts -> requireNoArgs(parts, "recall", new CompanionActionCatalog.RecallRequest()),
                (player, companion, request) -> CompanionManager.recallFor(player)
                        .map(recalled -> CompanionActionService.Result.success("Recalled " + recalled.method_5476().getString() + "."))
                        .orElseGet(() -> CompanionActionService.Result.failure("No active loaded companion found to recall."))
        );
    }

    /**
     * where, aliases pos and position: the location text comes from CompanionManager.locationFor
     * and is returned unchanged as the success message.
     */
    private static Definition<CompanionActionCatalog.WhereRequest> where() {
        return new Definition<>(
                "where",
                List.of("pos", "position"),
                "where",
                "Report current location.",
                List.of(),
                CompanionActionCatalog.WhereRequest.class,
                parts -> requireNoArgs(parts, "where", new CompanionActionCatalog.WhereRequest()),
                (player, companion, request) -> CompanionManager.locationFor(player)
                        .map(CompanionActionService.Result::success)
                        .orElseGet(() -> CompanionActionService.Result.failure("No active loaded companion found."))
        );
    }

    /**
     * status: takes no aliases and no arguments; the report is delegated to
     * CompanionActionService.status for the player.
     */
    private static Definition<CompanionActionCatalog.StatusRequest> status() {
        return new Definition<>(
                "status",
                List.of(),
                "status",
                "Report what she is currently doing.",
                List.of(),
                CompanionActionCatalog.StatusRequest.class,
                parts -> requireNoArgs(parts, "status", new CompanionActionCatalog.StatusRequest()),
                (player, companion, request) -> CompanionActionService.status(player)
        );
    }

    /**
     * role takes exactly one token, lowercased. The parser does not compare it with the modes
     * listed in the signature, so any word reaches CompanionRoleService.apply. Example: "role
     * Guard" yields a RoleRequest with mode "guard".
     */
    private static Definition<CompanionActionCatalog.RoleRequest> role() {
        return new Definition<>(
                "role",
                List.of("set_role", "mode", "job_mode"),
                "role <idle|guard|farmer|miner|hauler>",
                "Set a lightweight autonomous role that runs when no direct action or planner goal is active.",
                List.of("role guard", "role farmer", "role idle"),
                CompanionActionCatalog.RoleRequest.class,
                parts -> {
                    if (parts.length != 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `role <idle|guard|farmer|miner|hauler>`.");
                    }

                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.RoleRequest(parts[1].toLowerCase(Locale.ROOT)));
                },
                (player, companion, request) -> CompanionRoleService.apply(player, companion, request.mode())
        );
    }

    /**
     * care_mode takes zero or one token. With no token the mode is "status", so the bare command
     * becomes a query; "care_mode Retreat" becomes mode "retreat".
     */
    private static Definition<CompanionActionCatalog.CareModeRequest> careMode() {
        return new Definition<>(
                "care_mode",
                List.of("self_care", "safety_mode"),
                "care_mode [status|passive|balanced|guard|retreat|full]",
                "Set self-care behavior: passive, balanced, guard, early retreat, or full.",
                List.of("care_mode guard", "care_mode retreat"),
                CompanionActionCatalog.CareModeRequest.class,
                parts -> {
                    if (parts.length > 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `care_mode [status|passive|balanced|guard|retreat|full]`.");
                    }

                    String mode = parts.length == 2 ? parts[1].toLowerCase(Locale.ROOT) : "status";
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.CareModeRequest(mode));
                },
                (player, companion, request) -> CompanionCareModeService.apply(player, companion, request.mode())
        );
    }

    /**
     * follow takes an optional distance, default 4, with bounds 1 and 24 passed to isPositiveInt.
     * Example: "follow 3" gives distance 3, "follow 30" and "follow 0" are rejected, and "follow"
     * alone gives 4.
     */
    private static Definition<CompanionActionCatalog.FollowRequest> follow() {
        return new Definition<>(
                "follow",
                List.of(),
                "follow [distance]",
                "Follow the player at the given block distance (default 4, max 24).",
                List.of("follow 3"),
                CompanionActionCatalog.FollowRequest.class,
                parts -> {
                    if (parts.length > 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `follow [distance]`.");
                    }
                    int distance = 4;
                    if (parts.length == 2) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[1], 1, 24)) {
                            return CompanionActionCatalog.ParseResult.invalid("Follow distance must be from 1 to 24.");
                        }
                        // Parsing is safe here because isPositiveInt has already accepted the
                        // token.
                        distance = Integer.parseInt(parts[1]);
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.FollowRequest(distance));
                },
                (player, companion, request) -> {
                    companion.getActionController().startFollow(request.distance());
                    return CompanionActionService.Result.success("Companion is following you from about " + request.distance() + " block(s) away. Use /corecompanion action stop to cancel.");
                }
        );
    }

    /**
     * surface: takes no arguments and starts the surface action.
     */
    private static Definition<CompanionActionCatalog.SurfaceRequest> surface() {
        return new Definition<>(
                "surface",
                List.of(),
                "surface",
                "Path up to a safe outdoor surface tile.",
                List.of(),
                CompanionActionCatalog.SurfaceRequest.class,
                parts -> requireNoArgs(parts, "surface", new CompanionActionCatalog.SurfaceRequest()),
                (player, companion, request) -> {
                    companion.getActionController().startSurface();
                    return CompanionActionService.Result.success("Companion is looking for a safe loaded route to the surface.");
                }
        );
    }

    /**
     * sleep_routine, aliases sleep, set_up_camp and camp: takes no arguments; the whole behavior
     * is CompanionSleepRoutineService.start, whose result is returned as is.
     */
    private static Definition<CompanionActionCatalog.SleepRoutineRequest> sleepRoutine() {
        return new Definition<>(
                "sleep_routine",
                List.of("sleep", "set_up_camp", "camp"),
                "sleep_routine",
                "Set up or use the sleep routine: place carried beds near the player, place a companion bed beside the player's bed, or head to remembered home.",
                List.of("sleep_routine"),
                CompanionActionCatalog.SleepRoutineRequest.class,
                parts -> requireNoArgs(parts, "sleep_routine", new CompanionActionCatalog.SleepRoutineRequest()),
                (player, companion, request) -> CompanionSleepRoutineService.start(player, companion)
        );
    }

    /**
     * explore takes an optional radius (default 24, bounds 4 and 64) and then optional stops
     * (default 3, bounds 1 and 12). The arguments are positional, so stops can only be given after
     * a radius: "explore 30" gives radius 30 and stops 3, while "explore 30 5" gives radius 30 and
     * stops 5.
     */
    private static Definition<CompanionActionCatalog.ExploreRequest> explore() {
        return new Definition<>(
                "explore",
                List.of(),
                "explore [radius] [stops]",
                "Wander within radius (max 64), stopping at up to N spots (max 12).",
                List.of("explore 24 3"),
                CompanionActionCatalog.ExploreRequest.class,
                parts -> {
                    if (parts.length > 3) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `explore [radius] [stops]`.");
                    }
                    int radius = 24;
                    int stops = 3;
                    if (parts.length >= 2) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[1], 4, 64)) {
                            return CompanionActionCatalog.ParseResult.invalid("Explore radius must be from 4 to 64.");
                        }
                        radius = Integer.parseInt(parts[1]);
                    }
                    if (parts.length == 3) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, 12)) {
                            return CompanionActionCatalog.ParseResult.invalid("Explore stops must be from 1 to 12.");
                        }
                        stops = Integer.parseInt(parts[2]);
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.ExploreRequest(radius, stops));
                },
                (player, companion, request) -> {
                    companion.getActionController().startExplore(request.radius(), request.stops());
                    return CompanionActionService.Result.success("Companion is exploring " + request.stops() + " nearby spot(s) within " + request.radius() + " blocks.");
                }
        );
    }

    /**
     * goto takes exactly three integer tokens. Each one is checked with isInt before
     * Integer.parseInt, and any failed check gives the same usage message. Example: "goto 100 64
     * -200" builds class_2338(100, 64, -200).
     */
    private static Definition<CompanionActionCatalog.GotoRequest> gotoTarget() {
        return new Definition<>(
                "goto",
                List.of(),
                "goto <x> <y> <z>",
                "Navigate to the given coordinate.",
                List.of("goto 100 64 -200"),
                CompanionActionCatalog.GotoRequest.class,
                parts -> {
                    if (parts.length != 4 || !CompanionActionCatalog.isInt(parts[1]) || !CompanionActionCatalog.isInt(parts[2]) || !CompanionActionCatalog.isInt(parts[3])) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `goto <x> <y> <z>`.");
                    }

                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.GotoRequest(new class_2338(
                            Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[3])
                    )));
                },
                (player, companion, request) -> {
                    companion.getActionController().startGoto(request.target());
                    return CompanionActionService.Result.success("Companion is going to " + CompanionActionService.format(request.target()) + ".");
                }
        );
    }

    /**
     * goto_memory and its aliases share one parser. With a name token, that token is used. Without
     * one, the default depends on the alias typed: go_farm and go_to_farm give "farm", and every
     * other form, including goto_memory and go_home, gives "base". Either way the name passes
     * through cleanMemoryName.
     */
    private static Definition<CompanionActionCatalog.GotoMemoryRequest> gotoMemory() {
        return new Definition<>(
                "goto_memory",
                List.of("go_memory", "go_home", "return_home", "return_to_base", "go_to_base", "go_farm", "go_to_farm"),
                "goto_memory [name]",
                "Navigate to a remembered base, farm, or coordinate. Use base/home for the first remembered base, farm for the first remembered farm.",
                List.of("goto_memory base", "go_home", "goto_memory starter_farm"),
                CompanionActionCatalog.GotoMemoryRequest.class,
                parts -> {
                    if (parts.length > 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `goto_memory [name]`, `go_home`, or `go_farm [name]`.");
                    }
                    String rawName;
                    if (parts.length == 2) {
                        rawName = parts[1];
                    } else {
                        // parts[0] is lowercased again because parseTokens only lowercased its own
                        // copy for the lookup; the array still holds the verb as typed.
                        rawName = switch (parts[0].toLowerCase(Locale.ROOT)) {
                            case "go_farm", "go_to_farm" -> "farm";
                            default -> "base";
                        };
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.GotoMemoryRequest(CompanionActionCatalog.cleanMemoryName(rawName)));
                },
                (player, companion, request) -> {
                    // The lookup happens at execution time against the player's persistent memory,
                    // so a name that parsed fine can still fail here if nothing matches.
                    Optional<CompanionPersistentMemory.RememberedLocationView> found = CompanionPersistentMemory.findRememberedLocation(player, request.name());
                    if (found.isEmpty()) {
                        return CompanionActionService.Result.failure("No remembered base, farm, or coordinate matched `" + request.name() + "`. Ask me to remember one first, like: remember base home.");
                    }
                    CompanionPersistentMemory.RememberedLocationView location = found.get();
                    // The textual id of the player's current world, compared below with the
                    // dimension stored on the memory.
                    String currentDimension = player.method_51469().method_27983().method_29177().toString();
                    // A blank stored dimension skips the check and navigation goes ahead.
                    // Otherwise a mismatch fails, instead of sending the companion toward
                    // coordinates in another dimension.
                    if (!location.dimension().isBlank() && !location.dimension().equals(currentDimension)) {
                        return CompanionActionService.Result.failure("`" + location.name() + "` is in " + location.dimension() + ". Recall or travel there first, then try again.");
                    }
                    companion.getActionController().startGoto(location.pos());
                    return CompanionActionService.Result.success("Companion is going to remembered " + location.kind() + " `" + location.name() + "` at " + CompanionActionService.format(location.pos()) + ".");
                }
        );
    }

    /**
     * locations takes an optional kind filter, default "all"; a given kind is passed through
     * cleanMemoryName. The listing text comes from describeRememberedLocations and is always
     * returned as a success.
     */
    private static Definition<CompanionActionCatalog.LocationsRequest> locations() {
        return new Definition<>(
                "locations",
                List.of("remembered_locations", "list_locations", "list_memories", "memory_map"),
                "locations [all|base|farm|coordinate]",
                "List remembered bases, farms, and coordinates.",
                List.of("locations", "locations farm"),
                CompanionActionCatalog.LocationsRequest.class,
                parts -> {
                    if (parts.length > 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `locations [all|base|farm|coordinate]`.");
                    }
                    String kind = parts.length == 2 ? CompanionActionCatalog.cleanMemoryName(parts[1]) : "all";
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.LocationsRequest(kind));
                },
                (player, companion, request) -> CompanionActionService.Result.success(CompanionPersistentMemory.describeRememberedLocations(player, request.kind()))
        );
    }

    /**
     * locate_village takes no arguments. It searches from the player's position, reports a rounded
     * horizontal distance and a compass word, and records the message as a meaningful event in
     * persistent memory.
     */
    private static Definition<CompanionActionCatalog.LocateVillageRequest> locateVillage() {
        return new Definition<>(
                "locate_village",
                List.of("nearest_village", "find_village"),
                "locate_village",
                "Locate the nearest village from the player's current position.",
                List.of("locate_village"),
                CompanionActionCatalog.LocateVillageRequest.class,
                parts -> requireNoArgs(parts, "locate_village", new CompanionActionCatalog.LocateVillageRequest()),
                (player, companion, request) -> {
                    class_3218 level = player.method_51469();
                    // The local already has type class_3218, so this pattern match fails only when
                    // the level is null.
                    if (!(level instanceof class_3218 world)) {
                        return CompanionActionService.Result.failure("I can only locate villages from a server world.");
                    }
                    class_2338 origin = player.method_24515();
                    class_2338 village = world.method_8487(class_7045.field_37045, origin, 100, false);
                    // A null from the search is the not-found case; it is reported as a failure
                    // without touching memory.
                    if (village == null) {
                        return CompanionActionService.Result.failure("I could not locate a village within about 1600 blocks from here.");
                    }
                    // Only the x and z offsets are used, so height differences do not affect the
                    // reported distance or direction.
                    int dx = village.method_10263() - origin.method_10263();
                    int dz = village.method_10260() - origin.method_10260();
                    // The offsets are widened to double before squaring, so large offsets do not
                    // overflow int. Example: dx 300 and dz -400 give sqrt(90000 + 160000) = 500,
                    // and horizontalDirection gives "north-east".
                    int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
                    String direction = horizontalDirection(dx, dz);
                    String message = "Nearest village is about " + distance + " blocks " + direction + " at " + CompanionActionService.format(village) + ".";
                    // The value 60 is passed through to rememberMeaningfulEvent as given.
                    CompanionPersistentMemory.rememberMeaningfulEvent(player, "located village", message, 60);
                    return CompanionActionService.Result.success(message);
                }
        );
    }

    /**
     * remember_location needs a kind and takes an optional name; both are cleaned with
     * cleanMemoryName, and a missing name defaults to the kind. Example: "remember_location farm"
     * gives kind farm and name farm; "remember_here base home" gives kind base and name home.
     */
    private static Definition<CompanionActionCatalog.RememberLocationRequest> rememberLocation() {
        return new Definition<>(
                "remember_location",
                List.of("remember_here", "mark_location", "mark_here"),
                "remember_location <base|farm|coordinate> [name]",
                "Remember the player's current position as a base, farm, or important coordinate.",
                List.of("remember_location base home", "remember_here farm starter_farm"),
                CompanionActionCatalog.RememberLocationRequest.class,
                parts -> {
                    if (parts.length < 2 || parts.length > 3) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `remember_location <base|farm|coordinate> [name]`.");
                    }
                    String kind = CompanionActionCatalog.cleanMemoryName(parts[1]);
                    String name = parts.length == 3 ? CompanionActionCatalog.cleanMemoryName(parts[2]) : kind;
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.RememberLocationRequest(kind, name));
                },
                (player, companion, request) -> {
                    // Saving uses the player's current position. The MemoryCommandResult flag
                    // chooses success or failure, and its message is reused either way.
                    CompanionPersistentMemory.MemoryCommandResult result = CompanionPersistentMemory.rememberCurrentLocation(player, request.kind(), request.name());
                    return result.success()
                            ? CompanionActionService.Result.success(result.message())
                            : CompanionActionService.Result.failure(result.message());
                }
        );
    }

    /**
     * collect_items takes an optional amount (default 16, bounds 1 and 64) and then an optional
     * radius (default 16, bounds 1 and 32). As with explore, the second value can only be given
     * after the first.
     */
    private static Definition<CompanionActionCatalog.CollectItemsRequest> collectItems() {
        return new Definition<>(
                "collect_items",
                List.of("collect", "pickup", "pick_up"),
                "collect_items [amount] [radius]",
                "Pick up nearby drops. Amount max 64, radius max 32.",
                List.of("collect_items 16 16"),
                CompanionActionCatalog.CollectItemsRequest.class,
                parts -> {
                    if (parts.length > 3) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `collect_items [amount] [radius]`.");
                    }
                    int amount = 16;
                    int radius = 16;
                    if (parts.length >= 2) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[1], 1, 64)) {
                            return CompanionActionCatalog.ParseResult.invalid("Collect amount must be from 1 to 64.");
                        }
                        amount = Integer.parseInt(parts[1]);
                    }
                    if (parts.length == 3) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, 32)) {
                            return CompanionActionCatalog.ParseResult.invalid("Collect radius must be from 1 to 32.");
                        }
                        radius = Integer.parseInt(parts[2]);
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.CollectItemsRequest(amount, radius));
                },
                (player, companion, request) -> {
                    companion.getActionController().startCollectItems(request.amount(), request.radius());
                    return CompanionActionService.Result.success("Companion is collecting up to " + request.amount() + " nearby dropped item(s) within " + request.radius() + " blocks.");
                }
        );
    }

    /**
     * eat takes an optional food token. A missing token, or one that isImplicitEatTarget accepts,
     * leaves itemId null so the action controller picks carried food; any other token must parse
     * as an item id.
     */
    private static Definition<CompanionActionCatalog.EatRequest> eat() {
        return new Definition<>(
                "eat",
                List.of("consume", "snack"),
                "eat [item_id]",
                "Eat a specific food id, or omit to choose the best carried food.",
                List.of("eat", "eat minecraft:cooked_beef"),
                CompanionActionCatalog.EatRequest.class,
                parts -> {
                    if (parts.length > 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `eat [item_id]`.");
                    }
                    class_2960 itemId = null;
                    if (parts.length == 2) {
                        // Implicit targets skip parseItemId entirely, so they never produce an
                        // item id even if they would parse as one.
                        if (!CompanionActionCatalog.isImplicitEatTarget(parts[1])) {
                            itemId = CompanionActionCatalog.parseItemId(parts[1]);
                        }
                        // This rejects only a token that is neither implicit nor a valid id; an
                        // implicit token with a null id is the choose-for-me case.
                        if (itemId == null && !CompanionActionCatalog.isImplicitEatTarget(parts[1])) {
                            return CompanionActionCatalog.ParseResult.invalid("`" + parts[1] + "` is not a valid item id.");
                        }
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.EatRequest(itemId));
                },
                (player, companion, request) -> {
                    // startEat both starts the action and reports whether it could, so the outcome
                    // is known before the reply is built.
                    EatResult result = companion.getActionController().startEat(request.itemId());
                    if (!result.success()) {
                        // A failed EatResult with a blank message is turned into a success with
                        // empty text, so only failures that carry a message reach the caller as
                        // failures.
                        return result.message().isBlank()
                                ? CompanionActionService.Result.success("")
                                : CompanionActionService.Result.failure(result.message());
                    }
                    return CompanionActionService.Result.success(request.itemId() == null
                            ? "Companion is eating carried food."
                            : "Companion is eating " + request.itemId() + ".");
                }
        );
    }

    /**
     * mine takes a block id, or a tag written with a leading '#', then an optional amount (default
     * 1, bounds 1 and 8) and an optional radius (default 24, bounds 1 and 96). The tag flag is
     * decided from the normalized target, not the raw token.
     */
    private static Definition<CompanionActionCatalog.MineRequest> mine() {
        return new Definition<>(
                "mine",
                List.of(),
                "mine <block_id> [amount] [radius]",
                "Break up to <amount> matching blocks within radius. Amount max 8, radius max 96. Use #minecraft:logs to mine any log type. Log ids are singular (oak_log, not oak_logs).",
                List.of("mine minecraft:iron_ore 4 32", "mine #minecraft:logs 8 32"),
                CompanionActionCatalog.MineRequest.class,
                parts -> {
                    if (parts.length < 2 || parts.length > 4) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `mine <block_id> [amount] [radius]`.");
                    }

                    // Normalization runs before the id is parsed, so both parseBlockId and the '#'
                    // check at the end see the normalized form.
                    String blockTarget = CompanionActionCatalog.normalizeMineTarget(parts[1]);
                    class_2960 blockId = CompanionActionCatalog.parseBlockId(blockTarget);
                    if (blockId == null) {
                        return CompanionActionCatalog.ParseResult.invalid("`" + parts[1] + "` is not a valid block id.");
                    }
                    int amount = 1;
                    int radius = 24;
                    if (parts.length >= 3) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, 8)) {
                            return CompanionActionCatalog.ParseResult.invalid("Mine amount must be from 1 to 8.");
                        }
                        amount = Integer.parseInt(parts[2]);
                    }
                    if (parts.length == 4) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[3], 1, 96)) {
                            return CompanionActionCatalog.ParseResult.invalid("Mine radius must be from 1 to 96.");
                        }
                        radius = Integer.parseInt(parts[3]);
                    }
                    // Example: "mine #minecraft:logs 8 32" yields tag true, amount 8 and radius
                    // 32, provided normalization keeps the leading '#'.
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.MineRequest(blockId, amount, radius, blockTarget.startsWith("#")));
                },
                (player, companion, request) -> {
                    // Tag requests build a class_6862 key from the id and start tag mining
                    // directly; they skip the registry lookup and the block check used for single
                    // ids.
                    if (request.tag()) {
                        class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, request.blockId());
                        companion.getActionController().startMineTag(tag, "#" + request.blockId(), request.amount(), request.radius());
                        return CompanionActionService.Result.success("Companion is mining " + request.amount() + " #" + request.blockId() + " within " + request.radius() + " blocks.");
                    }
                    // An id that parses but is not in the class_7923.field_41175 registry is
                    // rejected here at execution time, not at parse time.
                    if (!class_7923.field_41175.method_10250(request.blockId())) {
                        return CompanionActionService.Result.failure("Unknown block id `" + request.blockId() + "`.");
                    }

                    class_2248 block = class_7923.field_41175.method_63535(request.blockId());
                    // These three class_2246 blocks are refused with the "cannot mine air" message
                    // before any mining starts.
                    if (block == class_2246.field_10124 || block == class_2246.field_10543 || block == class_2246.field_10243) {
                        return CompanionActionService.Result.failure("The companion cannot mine air.");
                    }

                    companion.getActionController().startMine(request.blockId(), block, request.amount(), request.radius());
                    return CompanionActionService.Result.success("Companion is mining " + request.amount() + " " + request.blockId() + " within " + request.radius() + " blocks.");
                }
        );
    }

    /**
     * defend, aliases guard and protect, takes an optional radius (default 16, bounds 1 and 32).
     */
    private static Definition<CompanionActionCatalog.DefendRequest> defend() {
        return new Definition<>(
                "defend",
                List.of("guard", "protect"),
                "defend [radius]",
                "Stay near the player and attack hostiles that come within radius (max 32).",
                List.of("defend 16"),
                CompanionActionCatalog.DefendRequest.class,
                parts -> {
                    if (parts.length > 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `defend [radius]`.");
                    }
                    int radius = 16;
                    if (parts.length == 2) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[1], 1, 32)) {
                            return CompanionActionCatalog.ParseResult.invalid("Defend radius must be from 1 to 32.");
                        }
                        radius = Integer.parseInt(parts[1]);
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.DefendRequest(radius));
                },
                (player, companion, request) -> {
                    companion.getActionController().startDefend(request.radius());
                    return CompanionActionService.Result.success("Companion is defending you within " + request.radius() + " blocks. Use /corecompanion action stop to cancel.");
                }
        );
    }

    /**
     * attack_hostiles takes an optional amount (default 1, bounds 1 and 6) and then an optional
     * radius (default 16, bounds 1 and 32). "attack_hostiles 3" means three targets within 16
     * blocks.
     */
    private static Definition<CompanionActionCatalog.AttackHostilesRequest> attackHostiles() {
        return new Definition<>(
                "attack_hostiles",
                List.of("attack", "attack_mobs", "fight"),
                "attack_hostiles [amount] [radius]",
                "Hunt up to <amount> hostiles within radius. Amount max 6, radius max 32.",
                List.of("attack_hostiles 1 16"),
                CompanionActionCatalog.AttackHostilesRequest.class,
                parts -> {
                    if (parts.length > 3) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `attack_hostiles [amount] [radius]`.");
                    }
                    int amount = 1;
                    int radius = 16;
                    if (parts.length >= 2) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[1], 1, 6)) {
                            return CompanionActionCatalog.ParseResult.invalid("Attack amount must be from 1 to 6.");
                        }
                        amount = Integer.parseInt(parts[1]);
                    }
                    if (parts.length == 3) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, 32)) {
                            return CompanionActionCatalog.ParseResult.invalid("Attack radius must be from 1 to 32.");
                        }
                        radius = Integer.parseInt(parts[2]);
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.AttackHostilesRequest(amount, radius));
                },
                (player, companion, request) -> {
                    companion.getActionController().startAttackHostiles(request.amount(), request.radius());
                    return CompanionActionService.Result.success("Companion is attacking up to " + request.amount() + " hostile mob(s) within " + request.radius() + " blocks.");
                }
        );
    }

    /**
     * hunt needs an entity id checked by parseEntityId, then takes an optional amount (default 1,
     * bounds 1 and 6) and an optional radius (default 16, bounds 1 and 32). Unlike mine, the
     * executor does no registry check before starting the hunt.
     */
    private static Definition<CompanionActionCatalog.HuntEntityRequest> huntEntity() {
        return new Definition<>(
                "hunt",
                List.of("hunt_entity", "hunt_mob", "kill", "kill_entity", "kill_mob", "slay", "attack_entity"),
                "hunt <entity_id> [amount] [radius]",
                "Hunt a specific living entity type such as minecraft:pig. Amount max 6, radius max 32.",
                List.of("hunt minecraft:pig 1 16"),
                CompanionActionCatalog.HuntEntityRequest.class,
                parts -> {
                    if (parts.length < 2 || parts.length > 4) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `hunt <entity_id> [amount] [radius]`.");
                    }
                    class_2960 entityId = CompanionActionCatalog.parseEntityId(parts[1]);
                    if (entityId == null) {
                        return CompanionActionCatalog.ParseResult.invalid("`" + parts[1] + "` is not a valid entity id.");
                    }
                    int amount = 1;
                    int radius = 16;
                    if (parts.length >= 3) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, 6)) {
                            return CompanionActionCatalog.ParseResult.invalid("Hunt amount must be from 1 to 6.");
                        }
                        amount = Integer.parseInt(parts[2]);
                    }
                    if (parts.length == 4) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[3], 1, 32)) {
                            return CompanionActionCatalog.ParseResult.invalid("Hunt radius must be from 1 to 32.");
                        }
                        radius = Integer.parseInt(parts[3]);
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.HuntEntityRequest(entityId, amount, radius));
                },
                (player, companion, request) -> {
                    companion.getActionController().startHuntEntity(request.entityId(), request.amount(), request.radius());
                    return CompanionActionService.Result.success("Companion is hunting up to " + request.amount() + " " + request.entityId() + " within " + request.radius() + " blocks.");
                }
        );
    }

    /**
     * combat_mode takes zero or one token and defaults to "status".
     * CompanionCombatPolicyService.apply returns text that is always wrapped as a success, so any
     * refusal has to be expressed in that text.
     */
    private static Definition<CompanionActionCatalog.CombatModeRequest> combatMode() {
        return new Definition<>(
                "combat_mode",
                List.of("combat_rules", "combat_policy"),
                "combat_mode [status|passive|defend|assist]",
                "Set how relationship perks may auto-defend. Direct combat commands still require a command.",
                List.of("combat_mode defend", "combat_mode passive"),
                CompanionActionCatalog.CombatModeRequest.class,
                parts -> {
                    if (parts.length > 2) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `combat_mode [status|passive|defend|assist]`.");
                    }
                    String mode = parts.length == 2 ? parts[1].toLowerCase(Locale.ROOT) : "status";
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.CombatModeRequest(mode));
                },
                (player, companion, request) -> CompanionActionService.Result.success(
                        CompanionCombatPolicyService.apply(companion, request.mode())
                )
        );
    }

    /**
     * harvest shares parseAmountRadius with replant: amount defaults to 8, radius to 16, and both
     * are capped at 32. "harvest 12" gives amount 12 and radius 16.
     */
    private static Definition<CompanionActionCatalog.HarvestRequest> harvest() {
        return new Definition<>(
                "harvest",
                List.of(),
                "harvest [amount] [radius]",
                "Harvest mature crops. Amount max 32, radius max 32.",
                List.of("harvest 8 16"),
                CompanionActionCatalog.HarvestRequest.class,
                parts -> parseAmountRadius(parts, "harvest", 8, 16, 32, 32,
                        (amount, radius) -> new CompanionActionCatalog.HarvestRequest(amount, radius)),
                (player, companion, request) -> {
                    companion.getActionController().startHarvest(request.amount(), request.radius());
                    return CompanionActionService.Result.success("Companion is harvesting up to " + request.amount() + " mature crop(s) within " + request.radius() + " blocks.");
                }
        );
    }

    /**
     * replant, alias plant, uses the same limits and defaults as harvest through
     * parseAmountRadius.
     */
    private static Definition<CompanionActionCatalog.ReplantRequest> replant() {
        return new Definition<>(
                "replant",
                List.of("plant"),
                "replant [amount] [radius]",
                "Replant seeds in nearby empty farmland. Amount max 32, radius max 32.",
                List.of("replant 8 16"),
                CompanionActionCatalog.ReplantRequest.class,
                parts -> parseAmountRadius(parts, "replant", 8, 16, 32, 32,
                        (amount, radius) -> new CompanionActionCatalog.ReplantRequest(amount, radius)),
                (player, companion, request) -> {
                    companion.getActionController().startReplant(request.amount(), request.radius());
                    return CompanionActionService.Result.success("Companion is replanting up to " + request.amount() + " crop(s) within " + request.radius() + " blocks.");
                }
        );
    }

    /**
     * give_item needs an item id and takes an optional amount from 1 to 64, default 1, through
     * parseItemAmount; the transfer itself is done by CompanionActionService.giveItem.
     */
    private static Definition<CompanionActionCatalog.GiveItemRequest> giveItem() {
        return new Definition<>(
                "give_item",
                List.of("give", "hand", "return_item"),
                "give_item <item_id> [amount]",
                "Hand back items already in companion inventory. Amount max 64.",
                List.of("give_item minecraft:iron_ingot 4"),
                CompanionActionCatalog.GiveItemRequest.class,
                parts -> parseItemAmount(parts, "give_item",
                        (itemId, amount) -> new CompanionActionCatalog.GiveItemRequest(itemId, amount)),
                (player, companion, request) -> CompanionActionService.giveItem(player, companion, request.itemId(), request.amount())
        );
    }

    /**
     * drop_item has the same syntax as give_item, but its executor gets only the companion, not
     * the player.
     */
    private static Definition<CompanionActionCatalog.DropItemRequest> dropItem() {
        return new Definition<>(
                "drop_item",
                List.of("drop", "discard"),
                "drop_item <item_id> [amount]",
                "Drop items already in companion inventory on the ground. Amount max 64.",
                List.of("drop_item minecraft:cobblestone 16"),
                CompanionActionCatalog.DropItemRequest.class,
                parts -> parseItemAmount(parts, "drop_item",
                        (itemId, amount) -> new CompanionActionCatalog.DropItemRequest(itemId, amount)),
                (player, companion, request) -> CompanionActionService.dropItem(companion, request.itemId(), request.amount())
        );
    }

    /**
     * inventory_intent needs a mode. protect, unprotect and throwaway require an item id as the
     * third token, status and clear forbid one, and any other mode is rejected. Example:
     * "inventory_intent protect minecraft:diamond" is valid, but "inventory_intent clear
     * minecraft:dirt" is not.
     */
    private static Definition<CompanionActionCatalog.InventoryIntentRequest> inventoryIntent() {
        return new Definition<>(
                "inventory_intent",
                List.of("inventory", "intent"),
                "inventory_intent status|protect|unprotect|throwaway|clear [item_id]",
                "Set inventory-use preferences: protect valuables/food, mark safe throwaway blocks, clear overrides, or show status.",
                List.of("inventory_intent protect minecraft:diamond", "inventory_intent throwaway minecraft:dirt"),
                CompanionActionCatalog.InventoryIntentRequest.class,
                parts -> {
                    if (parts.length < 2 || parts.length > 3) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `inventory_intent status|protect|unprotect|throwaway|clear [item_id]`.");
                    }
                    String mode = parts[1].toLowerCase(Locale.ROOT);
                    class_2960 itemId = null;
                    // The mode is already lowercased, so "PROTECT" lands in this branch too.
                    if (mode.equals("protect") || mode.equals("unprotect") || mode.equals("throwaway")) {
                        if (parts.length != 3) {
                            return CompanionActionCatalog.ParseResult.invalid("inventory_intent " + mode + " needs an item id.");
                        }
                        itemId = CompanionActionCatalog.parseItemId(parts[2]);
                        if (itemId == null) {
                            return CompanionActionCatalog.ParseResult.invalid("`" + parts[2] + "` is not a valid item id.");
                        }
                    } else if (mode.equals("status") || mode.equals("clear")) {
                        if (parts.length != 2) {
                            return CompanionActionCatalog.ParseResult.invalid("inventory_intent " + mode + " does not take an item id.");
                        }
                    } else {
                        return CompanionActionCatalog.ParseResult.invalid("Inventory intent mode must be status, protect, unprotect, throwaway, or clear.");
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.InventoryIntentRequest(mode, itemId));
                },
                (player, companion, request) -> CompanionActionService.inventoryIntent(player, request.mode(), request.itemId())
        );
    }

    /**
     * deposit_items reads its first argument three ways, in this order: a number from 1 to 24 is a
     * radius, "all" in any case or "*" keeps allItems true, and anything else must be an item id
     * and turns allItems off. A third token, if present, is the radius and overrides any radius
     * taken from the second. The defaults are all items and radius 8.
     */
    private static Definition<CompanionActionCatalog.DepositItemsRequest> depositItems() {
        return new Definition<>(
                "deposit_items",
                List.of("deposit", "stash", "store_items", "store"),
                "deposit_items [item_id|all] [radius]",
                "Deposit backpack/hand items into the nearest storage block: chest, barrel, shulker box, or an ender chest. An ender chest stows into the player's shared storage they can retrieve from anywhere, so prefer it for hauling keepsakes the player will want back. Radius max 24.",
                List.of("deposit_items all 8", "deposit_items minecraft:cobblestone 8"),
                CompanionActionCatalog.DepositItemsRequest.class,
                parts -> {
                    if (parts.length > 3) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `deposit_items [item_id|all] [radius]`.");
                    }
                    class_2960 itemId = null;
                    boolean allItems = true;
                    int radius = 8;
                    if (parts.length >= 2) {
                        // Radius is tried before item id, so a numeric first token is never read
                        // as an item. Example: "deposit_items 12" gives all items within 12, and
                        // "deposit_items minecraft:cobblestone 8" gives only cobblestone within 8.
                        if (CompanionActionCatalog.isPositiveInt(parts[1], 1, 24)) {
                            radius = Integer.parseInt(parts[1]);
                        } else if (parts[1].equalsIgnoreCase("all") || parts[1].equals("*")) {
                            allItems = true;
                        } else {
                            allItems = false;
                            itemId = CompanionActionCatalog.parseItemId(parts[1]);
                            if (itemId == null) {
                                return CompanionActionCatalog.ParseResult.invalid("`" + parts[1] + "` is not a valid item id.");
                            }
                        }
                    }
                    // Example: "deposit_items 5 10" first takes 5 as the radius, then 10 replaces
                    // it, while allItems stays true.
                    if (parts.length == 3) {
                        if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, 24)) {
                            return CompanionActionCatalog.ParseResult.invalid("Deposit radius must be from 1 to 24.");
                        }
                        radius = Integer.parseInt(parts[2]);
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.DepositItemsRequest(itemId, allItems, radius));
                },
                (player, companion, request) -> CompanionActionService.depositItems(player, companion, request.itemId(), request.allItems(), request.radius())
        );
    }

    /**
     * sort_inventory, aliases sort_backpack and sort: takes no arguments and delegates to
     * CompanionActionService.sortInventory for the companion.
     */
    private static Definition<CompanionActionCatalog.SortInventoryRequest> sortInventory() {
        return new Definition<>(
                "sort_inventory",
                List.of("sort_backpack", "sort"),
                "sort_inventory",
                "Compact and sort the companion backpack.",
                List.of(),
                CompanionActionCatalog.SortInventoryRequest.class,
                parts -> requireNoArgs(parts, "sort_inventory", new CompanionActionCatalog.SortInventoryRequest()),
                (player, companion, request) -> CompanionActionService.sortInventory(companion)
        );
    }

    /**
     * place takes exactly five tokens: a block id and three integer coordinates. The id is checked
     * with parsePlaceBlockId at parse time; the block itself is resolved and checked at execution.
     */
    private static Definition<CompanionActionCatalog.PlaceRequest> place() {
        return new Definition<>(
                "place",
                List.of(),
                "place <block_id> <x> <y> <z>",
                "Place a single block from companion inventory at the coordinate.",
                List.of("place minecraft:torch 100 64 -200"),
                CompanionActionCatalog.PlaceRequest.class,
                parts -> {
                    if (parts.length != 5 || !CompanionActionCatalog.isInt(parts[2]) || !CompanionActionCatalog.isInt(parts[3]) || !CompanionActionCatalog.isInt(parts[4])) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `place <block_id> <x> <y> <z>`.");
                    }

                    class_2960 blockId = CompanionActionCatalog.parsePlaceBlockId(parts[1]);
                    if (blockId == null) {
                        return CompanionActionCatalog.ParseResult.invalid("`" + parts[1] + "` is not a valid block id.");
                    }

                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.PlaceRequest(blockId, new class_2338(
                            Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[3]),
                            Integer.parseInt(parts[4])
                    )));
                },
                (player, companion, request) -> {
                    // The checks run in this order: block lookup, server world, placement validity
                    // at the single position, then carried resources. The action starts only after
                    // all four pass.
                    class_2248 block = CompanionActionService.blockForPlacement(request.blockId());
                    if (block == null) {
                        return CompanionActionService.Result.failure("Unknown or unplaceable block id `" + request.blockId() + "`.");
                    }
                    // Placement needs a class_3218 world; on any other world type the command
                    // fails.
                    class_1937 world = companion.method_73183();
                    if (!(world instanceof class_3218 serverLevel)) {
                        return CompanionActionService.Result.failure("Companion can only place blocks on the server.");
                    }
                    String placementProblem = CompanionActionService.validateBlockPlacement(serverLevel, companion, block, List.of(request.pos()));
                    if (!placementProblem.isBlank()) {
                        return CompanionActionService.Result.failure(placementProblem);
                    }
                    // The single position is wrapped as a one-element placement list, so the
                    // template resource check can be reused for one block.
                    List<CompanionStructureTemplates.ResolvedPlacement> placements = List.of(new CompanionStructureTemplates.ResolvedPlacement(block, request.pos()));
                    String missing = CompanionStructureTemplates.missingResources(companion, serverLevel, placements);
                    if (!missing.isBlank()) {
                        return CompanionActionService.Result.failure("I need more blocks for that placement: " + missing + ". Carried placeable blocks: " + CompanionStructureTemplates.carriedBlockResources(companion) + ".");
                    }

                    companion.getActionController().startPlace(request.blockId(), block, request.pos());
                    return CompanionActionService.Result.success("Companion is placing " + request.blockId() + " at " + CompanionActionService.format(request.pos()) + ".");
                }
        );
    }

    /**
     * preview_template accepts 2, 3, 5 or 6 tokens: name alone, name and direction, name and
     * coordinates, or name, coordinates and direction. When a direction is given it is always the
     * last token, and anchor stays null without coordinates. Nothing is placed; the executor only
     * reports.
     */
    private static Definition<CompanionActionCatalog.PreviewTemplateRequest> previewTemplate() {
        return new Definition<>(
                "preview_template",
                List.of("blueprint", "blueprint_preview", "preview_structure", "structure_check", "check_structure", "materials"),
                "preview_template <name> [x y z] [direction]",
                "Preview a structure template placement and material requirements without placing blocks.",
                List.of("preview_template tiny_house", "preview_template tiny_house 100 64 -200 north"),
                CompanionActionCatalog.PreviewTemplateRequest.class,
                parts -> {
                    // These four lengths are the only combinations of the optional groups; 4
                    // tokens would be a partial coordinate.
                    if (parts.length != 2 && parts.length != 3 && parts.length != 5 && parts.length != 6) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `preview_template <template> [x y z] [direction]`.");
                    }
                    class_2338 anchor = null;
                    class_2350 direction = CompanionStructureTemplates.DEFAULT_FACING;
                    if (parts.length >= 5) {
                        if (!CompanionActionCatalog.isInt(parts[2]) || !CompanionActionCatalog.isInt(parts[3]) || !CompanionActionCatalog.isInt(parts[4])) {
                            return CompanionActionCatalog.ParseResult.invalid("Preview coordinates must be integer x y z values.");
                        }
                        anchor = new class_2338(
                                Integer.parseInt(parts[2]),
                                Integer.parseInt(parts[3]),
                                Integer.parseInt(parts[4])
                        );
                    }
                    if (parts.length == 3 || parts.length == 6) {
                        direction = CompanionActionCatalog.parseDirection(parts[parts.length - 1]);
                        // Null, field_11036 and field_11033 of class_2350 are rejected here,
                        // matching the message that only north, south, east or west are allowed.
                        if (direction == null || direction == class_2350.field_11036 || direction == class_2350.field_11033) {
                            return CompanionActionCatalog.ParseResult.invalid("Preview direction must be north, south, east, or west.");
                        }
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.PreviewTemplateRequest(parts[1], anchor, direction));
                },
                (player, companion, request) -> {
                    Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(request.templateName());
                    if (template.isEmpty()) {
                        return CompanionActionService.Result.failure("Unknown structure template `" + request.templateName() + "`. Available templates:\n" + CompanionStructureTemplates.help());
                    }
                    class_1937 world = companion.method_73183();
                    if (!(world instanceof class_3218 serverLevel)) {
                        return CompanionActionService.Result.failure("Companion can only preview structures on the server.");
                    }
                    // The same three values are replaced here by the player's method_5735 result,
                    // so a request that arrives with one of them still gets a usable facing.
                    class_2350 direction = request.direction();
                    if (direction == null || direction == class_2350.field_11036 || direction == class_2350.field_11033) {
                        direction = player.method_5735();
                    }
                    // Without explicit coordinates, the anchor is taken from the player's
                    // method_24515 position through method_10079(direction, 3), so it depends on
                    // the facing chosen just above.
                    class_2338 anchor = request.anchor() == null
                            ? player.method_24515().method_10079(direction, 3)
                            : request.anchor();
                    List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(template.get(), anchor, direction);
                    // Unlike build_template, neither placement problems nor missing materials stop
                    // the preview; all three reports are computed and folded into one success
                    // message.
                    String placementProblem = CompanionActionService.validateTemplatePlacement(serverLevel, companion, placements);
                    String missing = CompanionStructureTemplates.missingResources(companion, serverLevel, placements);
                    String required = CompanionStructureTemplates.requiredResources(placements);
                    StringBuilder message = new StringBuilder();
                    // Example message shape: "Blueprint `tiny_house` at <pos> facing north: N
                    // block(s). Required: ...", with Missing and Placement issue appended only
                    // when they are not blank.
                    message.append("Blueprint `").append(template.get().name())
                            .append("` at ").append(CompanionActionService.format(anchor))
                            .append(" facing ").append(direction.name().toLowerCase(Locale.ROOT))
                            .append(": ").append(placements.size()).append(" block(s). Required: ")
                            .append(required).append('.');
                    if (!missing.isBlank()) {
                        message.append(" Missing: ").append(missing).append('.');
                    }
                    if (!placementProblem.isBlank()) {
                        message.append(" Placement issue: ").append(placementProblem);
                    }
                    return CompanionActionService.Result.success(message.toString());
                }
        );
    }

    /**
     * build_line takes seven tokens: a block id or an auto word, three integer coordinates, a
     * direction that may be any of the six class_2350 values parseDirection accepts, and a length
     * from 1 to 16. An auto word leaves blockId null, so the material is chosen at execution.
     */
    private static Definition<CompanionActionCatalog.BuildLineRequest> buildLine() {
        return new Definition<>(
                "build_line",
                List.of("line", "bridge", "bridge_line"),
                "build_line <block_id|auto> <x> <y> <z> <direction> <length>",
                "Build or bridge a line of blocks. Use auto for bridge material selection; direction is north|south|east|west|up|down. Length max 16.",
                List.of("build_line auto 100 64 -200 north 8", "bridge minecraft:cobblestone 100 64 -200 north 8"),
                CompanionActionCatalog.BuildLineRequest.class,
                parts -> {
                    if (parts.length != 7 || !CompanionActionCatalog.isInt(parts[2]) || !CompanionActionCatalog.isInt(parts[3]) || !CompanionActionCatalog.isInt(parts[4])) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `build_line <block_id|auto> <x> <y> <z> <direction> <length>`.");
                    }

                    class_2960 blockId = null;
                    // Auto words are checked before parsePlaceBlockId, so "auto" or "bridge" are
                    // never treated as block ids.
                    if (!isAutoBuildBlock(parts[1])) {
                        blockId = CompanionActionCatalog.parsePlaceBlockId(parts[1]);
                        if (blockId == null) {
                            return CompanionActionCatalog.ParseResult.invalid("`" + parts[1] + "` is not a valid block id.");
                        }
                    }

                    class_2350 direction = CompanionActionCatalog.parseDirection(parts[5]);
                    if (direction == null) {
                        return CompanionActionCatalog.ParseResult.invalid("Build direction must be north, south, east, west, up, or down.");
                    }

                    // This check only validates the length; the value is parsed again when the
                    // request is built below.
                    if (!CompanionActionCatalog.isPositiveInt(parts[6], 1, 16)) {
                        return CompanionActionCatalog.ParseResult.invalid("Build line length must be from 1 to 16.");
                    }

                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.BuildLineRequest(
                            blockId,
                            new class_2338(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4])),
                            direction,
                            Integer.parseInt(parts[6])
                    ));
                },
                (player, companion, request) -> {
                    // An explicit id is confirmed placeable up front. A null id skips this check
                    // because the material is chosen later.
                    if (request.blockId() != null && CompanionActionService.blockForPlacement(request.blockId()) == null) {
                        return CompanionActionService.Result.failure("Unknown or unplaceable block id `" + request.blockId() + "`.");
                    }

                    class_1937 world = companion.method_73183();
                    if (!(world instanceof class_3218 serverLevel)) {
                        return CompanionActionService.Result.failure("Companion can only build lines on the server.");
                    }

                    // The positions are computed once and reused for material choice, validation
                    // and counting, so all three look at the same cells.
                    List<class_2338> positions = linePositions(request.start(), request.direction(), request.length());
                    class_2960 requestedBlockId = request.blockId();
                    // For auto requests, the first of the companion's selected build blocks,
                    // converted to its registry id, becomes the preferred material. With no
                    // selection, the request goes to material choice as null.
                    if (requestedBlockId == null && !companion.getSelectedBuildBlocks().isEmpty()) {
                        requestedBlockId = class_7923.field_41175.method_10221(companion.getSelectedBuildBlocks().get(0));
                    }
                    // chooseForBridgeLine may return a different block than the one requested,
                    // along with an optional gatherable source; null means there are neither
                    // carried blocks nor a mineable source.
                    CompanionBuildMaterialService.Choice material = CompanionBuildMaterialService.chooseForBridgeLine(serverLevel, companion, requestedBlockId, positions);
                    if (material == null) {
                        return CompanionActionService.Result.failure("I need bridge blocks, but I do not have enough carried blocks and I cannot find mineable dirt, stone, deepslate, or netherrack nearby.");
                    }

                    class_2248 block = material.block();
                    class_2960 blockId = material.blockId();
                    // Validation uses the chosen block, not the requested one, because the chosen
                    // block is what will be placed.
                    String placementProblem = CompanionActionService.validateBlockPlacement(serverLevel, companion, block, positions);
                    if (!placementProblem.isBlank()) {
                        return CompanionActionService.Result.failure(placementProblem);
                    }
                    int requiredBlocks = CompanionBuildMaterialService.requiredPlacements(serverLevel, block, positions);
                    int carriedBlocks = CompanionBuildMaterialService.countCarriedBlock(companion, block);
                    // The missing count cannot go negative. Example: 8 required and 3 carried give
                    // 5 missing; 8 required and 10 carried give 0, and the line starts right away.
                    int missingBlocks = Math.max(0, requiredBlocks - carriedBlocks);
                    if (missingBlocks > 0) {
                        CompanionBuildMaterialService.GatherableMaterial gatherable = material.gatherable();
                        if (gatherable != null) {
                            // Mines exactly the shortfall within radius 24, keeping only drops
                            // whose item matches the gatherable's dropItem via method_31574.
                            companion.getActionController().startMineCollectingDrops(gatherable.mineId(), gatherable.mineBlock(), missingBlocks, 24,
                                    stack -> stack.method_31574(gatherable.dropItem()));
                            // The build is registered with enqueueDeferred after the gathering
                            // action is started. Its label spells out the equivalent build_line
                            // command using the chosen block id.
                            companion.getActionController().enqueueDeferred(
                                    "build_line " + blockId + " " + CompanionActionService.format(request.start()) + " " + request.direction().name().toLowerCase(Locale.ROOT) + " " + request.length(),
                                    () -> companion.getActionController().startBuildLine(blockId, block, request.start(), request.direction(), request.length())
                            );
                            // The switch note appears only when an explicit id was requested and
                            // the chosen material differs from it.
                            String requestedNote = request.blockId() == null || request.blockId().equals(blockId)
                                    ? ""
                                    : " I do not have enough " + request.blockId() + ", so I am switching to " + blockId + ".";
                            return CompanionActionService.Result.success("I need " + missingBlocks + " more " + blockId + " for that bridge." + requestedNote + " I am gathering " + gatherable.mineId() + " first, then I will build the line.");
                        }
                        // If blocks are short and there is no gatherable source, the command fails
                        // and lists what the companion carries, instead of starting a partial
                        // line.
                        return CompanionActionService.Result.failure("I need more blocks for that line: " + blockId + " x" + missingBlocks + ". Carried placeable blocks: " + CompanionStructureTemplates.carriedBlockResources(companion) + ".");
                    }

                    companion.getActionController().startBuildLine(blockId, block, request.start(), request.direction(), request.length());
                    return CompanionActionService.Result.success("Companion is building a " + request.length() + "-block " + request.direction().name().toLowerCase(Locale.ROOT) + " line of " + blockId + ".");
                }
        );
    }

    /**
     * structures, alias templates: takes no arguments and joins
     * CompanionStructureTemplates.templateSummaries for this companion with newlines.
     */
    private static Definition<CompanionActionCatalog.StructuresRequest> structures() {
        return new Definition<>(
                "structures",
                List.of("templates"),
                "structures",
                "List the structure templates available to build_template.",
                List.of(),
                CompanionActionCatalog.StructuresRequest.class,
                parts -> requireNoArgs(parts, "structures", new CompanionActionCatalog.StructuresRequest()),
                (player, companion, request) -> CompanionActionService.Result.success("Available companion structures:\n" + String.join("\n", CompanionStructureTemplates.templateSummaries(companion)))
        );
    }

    /**
     * build_template takes a template name, three integer coordinates and an optional horizontal
     * direction that defaults to DEFAULT_FACING. This parser always sets scaffold to false, so the
     * scaffolded branch in the executor runs only for requests built somewhere else.
     */
    private static Definition<CompanionActionCatalog.BuildTemplateRequest> buildTemplate() {
        return new Definition<>(
                "build_template",
                List.of("template", "build_structure", "structure"),
                "build_template <name> <x> <y> <z> [direction]",
                "Build a built-in or config-defined structure from companion inventory. Add \"scaffold\":true in the JSON form to build it via Baritone's BuilderProcess, which can scaffold up to place blocks above her reach (use for tall structures; experimental).",
                List.of("build_template tiny_house 100 64 -200 north"),
                CompanionActionCatalog.BuildTemplateRequest.class,
                parts -> {
                    // Exactly 5 or 6 tokens are accepted, with tokens 2 to 4 as integers. The name
                    // at index 1 is kept as typed and matched later by
                    // CompanionStructureTemplates.find.
                    if ((parts.length != 5 && parts.length != 6) || !CompanionActionCatalog.isInt(parts[2]) || !CompanionActionCatalog.isInt(parts[3]) || !CompanionActionCatalog.isInt(parts[4])) {
                        return CompanionActionCatalog.ParseResult.invalid("Use `build_template <template> <x> <y> <z> [direction]`.");
                    }
                    class_2350 direction = CompanionStructureTemplates.DEFAULT_FACING;
                    if (parts.length == 6) {
                        direction = CompanionActionCatalog.parseDirection(parts[5]);
                        // The same horizontal-only rule as preview_template: null and the two
                        // vertical class_2350 values are refused.
                        if (direction == null || direction == class_2350.field_11036 || direction == class_2350.field_11033) {
                            return CompanionActionCatalog.ParseResult.invalid("Build template direction must be north, south, east, or west.");
                        }
                    }
                    return CompanionActionCatalog.ParseResult.valid(new CompanionActionCatalog.BuildTemplateRequest(
                            parts[1],
                            new class_2338(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4])),
                            direction,
                            false
                    ));
                },
                (player, companion, request) -> {
                    Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(request.templateName());
                    if (template.isEmpty()) {
                        return CompanionActionService.Result.failure("Unknown structure template `" + request.templateName() + "`. Available templates:\n" + CompanionStructureTemplates.help());
                    }
                    class_1937 world = companion.method_73183();
                    if (!(world instanceof class_3218 serverLevel)) {
                        return CompanionActionService.Result.failure("Companion can only build structures on the server.");
                    }
                    // Placements are resolved from the template, anchor and direction. Placement
                    // validity is then checked before resources, so a blocked site is reported
                    // even when materials are also short.
                    List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(template.get(), request.anchor(), request.direction());
                    String placementProblem = CompanionActionService.validateTemplatePlacement(serverLevel, companion, placements);
                    if (!placementProblem.isBlank()) {
                        return CompanionActionService.Result.failure(placementProblem);
                    }
                    // Resources are checked only after the site validates, and the failure lists
                    // both what is missing and what is carried.
                    String missing = CompanionStructureTemplates.missingResources(companion, serverLevel, placements);
                    if (!missing.isBlank()) {
                        return CompanionActionService.Result.failure("I need more blocks for " + template.get().name() + ": " + missing + ". Carried placeable blocks: " + CompanionStructureTemplates.carriedBlockResources(companion) + ".");
                    }

                    // Both branches start from the same validated placements and differ only in
                    // which controller method receives them.
                    if (request.scaffold()) {
                        companion.getActionController().startBuildTemplateScaffolded(template.get().name(), placements);
                        return CompanionActionService.Result.success("Companion is scaffold-building " + template.get().name() + " at " + CompanionActionService.format(request.anchor()) + ".");
                    }
                    companion.getActionController().startBuildTemplate(template.get().name(), placements);
                    return CompanionActionService.Result.success("Companion is building " + template.get().name() + " at " + CompanionActionService.format(request.anchor()) + ".");
                }
        );
    }

    /**
     * Shared parser for commands without arguments: it accepts exactly one token, the verb or
     * alias, and returns the prebuilt request instance as is.
     */
    private static CompanionActionCatalog.ParseResult requireNoArgs(String[] parts, String verb, CompanionActionCatalog.Request request) {
        if (parts.length != 1) {
            return CompanionActionCatalog.ParseResult.invalid("Use `" + verb + "` with no extra arguments.");
        }
        return CompanionActionCatalog.ParseResult.valid(request);
    }

    /**
     * Returns length positions starting at start itself, each offset from start by its index via
     * method_10079. Example: length 3 gives offsets 0, 1 and 2 along direction; the parser keeps
     * length at 1 or more, so the list is never empty here.
     */
    private static List<class_2338> linePositions(class_2338 start, class_2350 direction, int length) {
        List<class_2338> positions = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            positions.add(start.method_10079(direction, index));
        }
        return positions;
    }

    /**
     * Accepts auto, any, best and bridge in any case and with surrounding whitespace; a null token
     * counts as not auto.
     */
    private static boolean isAutoBuildBlock(String rawBlock) {
        String normalized = rawBlock == null ? "" : rawBlock.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("auto") || normalized.equals("any") || normalized.equals("best") || normalized.equals("bridge");
    }

    /**
     * Turns an x/z offset into a compass word. Offsets under 8 on both axes count as "from here",
     * and an axis contributes a word only past 8 blocks, with negative z as north and positive x
     * as east. Example: dx 20 and dz -30 give "north-east"; dx -50 and dz 4 give "west".
     */
    private static String horizontalDirection(int dx, int dz) {
        if (Math.abs(dx) < 8 && Math.abs(dz) < 8) {
            return "from here";
        }
        String northSouth = dz < -8 ? "north" : dz > 8 ? "south" : "";
        String eastWest = dx > 8 ? "east" : dx < -8 ? "west" : "";
        if (!northSouth.isBlank() && !eastWest.isBlank()) {
            return northSouth + "-" + eastWest;
        }
        return northSouth.isBlank() ? eastWest : northSouth;
    }

    /**
     * Parser shared by harvest and replant: up to two positional numbers, amount first, each
     * checked against 1 and its max, with defaults when absent. Example with harvest's values:
     * "harvest 12 20" gives 12 and 20, while "harvest 40" fails with "harvest amount must be from
     * 1 to 32.".
     */
    private static <R extends CompanionActionCatalog.Request> CompanionActionCatalog.ParseResult parseAmountRadius(
            String[] parts,
            String commandName,
            int defaultAmount,
            int defaultRadius,
            int maxAmount,
            int maxRadius,
            AmountRadiusBuilder<R> builder
    ) {
        if (parts.length > 3) {
            return CompanionActionCatalog.ParseResult.invalid("Use `" + commandName + " [amount] [radius]`.");
        }
        int amount = defaultAmount;
        int radius = defaultRadius;
        if (parts.length >= 2) {
            if (!CompanionActionCatalog.isPositiveInt(parts[1], 1, maxAmount)) {
                return CompanionActionCatalog.ParseResult.invalid(commandName + " amount must be from 1 to " + maxAmount + ".");
            }
            amount = Integer.parseInt(parts[1]);
        }
        if (parts.length == 3) {
            if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, maxRadius)) {
                return CompanionActionCatalog.ParseResult.invalid(commandName + " radius must be from 1 to " + maxRadius + ".");
            }
            radius = Integer.parseInt(parts[2]);
        }
        // The builder is called only after both values are validated, so request constructors
        // never see out-of-range input from this path.
        return CompanionActionCatalog.ParseResult.valid(builder.build(amount, radius));
    }

    /**
     * Parser shared by give_item and drop_item: a required item id, then an optional amount from 1
     * to 64 with default 1. "give_item minecraft:iron_ingot" gives amount 1.
     */
    private static <R extends CompanionActionCatalog.Request> CompanionActionCatalog.ParseResult parseItemAmount(
            String[] parts,
            String commandName,
            ItemAmountBuilder<R> builder
    ) {
        // One or two arguments only. The item id is parsed before the amount, so an invalid id is
        // reported even when the amount is also wrong.
        if (parts.length < 2 || parts.length > 3) {
            return CompanionActionCatalog.ParseResult.invalid("Use `" + commandName + " <item_id> [amount]`.");
        }
        class_2960 itemId = CompanionActionCatalog.parseItemId(parts[1]);
        if (itemId == null) {
            return CompanionActionCatalog.ParseResult.invalid("`" + parts[1] + "` is not a valid item id.");
        }
        int amount = 1;
        if (parts.length == 3) {
            if (!CompanionActionCatalog.isPositiveInt(parts[2], 1, 64)) {
                return CompanionActionCatalog.ParseResult.invalid(commandName + " amount must be from 1 to 64.");
            }
            amount = Integer.parseInt(parts[2]);
        }
        return CompanionActionCatalog.ParseResult.valid(builder.build(itemId, amount));
    }

    /**
     * Every verb and alias goes through register, so a single duplicate anywhere aborts building
     * the map. The result is wrapped unmodifiable, so the static index cannot change after
     * initialization.
     */
    private static Map<String, Definition<?>> indexByVerb(List<Definition<?>> definitions) {
        Map<String, Definition<?>> map = new HashMap<>();
        for (Definition<?> definition : definitions) {
            register(map, definition.verb(), definition);
            for (String alias : definition.aliases()) {
                register(map, alias, definition);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    private static void register(Map<String, Definition<?>> map, String key, Definition<?> definition) {
        // Keys are stored lowercased to match the lowercased verb in parseTokens. The same
        // definition registering one key twice is tolerated, but two different definitions
        // claiming one key throw IllegalStateException.
        Definition<?> previous = map.put(key.toLowerCase(Locale.ROOT), definition);
        if (previous != null && previous != definition) {
            throw new IllegalStateException("Duplicate companion action verb: " + key);
        }
    }

    /**
     * Holds one entry per request class; if two definitions named the same class, the later one in
     * the list would take its place.
     */
    private static Map<Class<?>, Definition<?>> indexByClass(List<Definition<?>> definitions) {
        Map<Class<?>, Definition<?>> map = new HashMap<>();
        for (Definition<?> definition : definitions) {
            map.put(definition.requestClass(), definition);
        }
        return Collections.unmodifiableMap(map);
    }
}
