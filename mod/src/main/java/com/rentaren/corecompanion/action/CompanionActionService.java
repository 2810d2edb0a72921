/*
 * Static entry points that turn a player's text commands into actions for that player's companion,
 * plus inventory and placement helpers used by those actions. A command is parsed by
 * CompanionActionCatalog, the player's companion is looked up through CompanionManager, the
 * request is checked against the player's dimension, and it is then handed to
 * CompanionActionRegistry. The companion's planner (goal task executor) is coordinated around each
 * dispatch: some requests cancel it first, others only after they succeed. The helpers move item
 * stacks between the companion's backpack and equipment, the player, nearby storage blocks and the
 * ground, and check whether block or template placements can be carried out. The class holds no
 * mutable state; all state lives in the companion's controllers and inventories.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.ModEntities;
import com.rentaren.corecompanion.role.CompanionRoleService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class CompanionActionService {
    /**
     * The six sides that hasPlacementSurface tests around a position; since all six are tested,
     * their order only decides which supporting neighbour is found first, not the result.
     */
    private static final class_2350[] PLACEMENT_SIDES = {
            class_2350.field_11036,
            class_2350.field_11043,
            class_2350.field_11035,
            class_2350.field_11039,
            class_2350.field_11034,
            class_2350.field_11033
    };

    private CompanionActionService() {
    }

    /**
     * Runs a command at once: an invalid parse returns the parser's own message unchanged, and a
     * valid request goes through the private execute, never through the action queue.
     */
    public static Result execute(class_3222 player, String rawCommand) {
        CompanionActionCatalog.ParseResult parseResult = CompanionActionCatalog.parse(rawCommand);
        if (!parseResult.valid()) {
            return Result.failure(parseResult.message());
        }
        return execute(player, parseResult.request());
    }

    /**
     * Order of decisions: parse, find the companion, check the dimension, then run now if the
     * planner is running and the request leaves it alone, refuse if the request would cancel a
     * running planner, run now if the action controller is idle, and only otherwise queue.
     */
    public static Result enqueue(class_3222 player, String rawCommand) {
        CompanionActionCatalog.ParseResult parseResult = CompanionActionCatalog.parse(rawCommand);
        if (!parseResult.valid()) {
            return Result.failure(parseResult.message());
        }
        Optional<CompanionEntity> companion = CompanionManager.getFor(player);
        if (companion.isEmpty()) {
            return Result.failure("No active companion found. Use /corecompanion spawn first.");
        }
        // The dimension check is made here as well as in the private execute, so a request that
        // cannot run in this dimension fails now instead of being queued and failing later.
        if (requiresSameWorld(parseResult.request()) && companion.get().method_73183() != player.method_51469()) {
            return Result.failure(companion.get().method_5476().getString() + " is in another dimension. Use recall first, then try that action again.");
        }
        CompanionEntity found = companion.get();
        if (found.getGoalTaskExecutor().isRunning()) {
            // Requests that leave the planner running (status, where, role and similar) run
            // straight away; every other request is refused here rather than queued behind a
            // planner goal.
            if (!shouldCancelPlannerFor(parseResult.request())) {
                return execute(player, parseResult.request());
            }
            return Result.failure("Cannot queue `" + rawCommand + "` while a planner goal is running. Use status to inspect it, stop to cancel it, or run the action directly if you want to interrupt the planner.");
        }
        if (!found.getActionController().isBusy()) {
            return execute(player, parseResult.request());
        }
        // The trimmed raw command is the queue label shown by queueStatus; a null command gets a
        // fixed label.
        String label = rawCommand == null ? "next action" : rawCommand.trim();
        // The deferred supplier calls the private execute when it runs, so the companion lookup,
        // the dimension check and the planner handling are all redone at that moment, not when the
        // command was queued.
        boolean queued = found.getActionController().enqueueDeferredResult(label, () -> {
            Result result = execute(player, parseResult.request());
            return new CompanionActionController.DeferredStartResult(result.success(), result.message());
        });
        // Both outcomes are successes; the messages treat a false return from
        // enqueueDeferredResult as the action having started at once instead of waiting.
        return queued
                ? Result.success(label + " (will run after current action finishes).")
                : Result.success(label + " (started).");
    }

    public static Result gotoTarget(class_3222 player, class_2338 target) {
        return execute(player, new CompanionActionCatalog.GotoRequest(target));
    }

    public static Result mine(class_3222 player, class_2960 blockId, int amount, int radius) {
        return execute(player, new CompanionActionCatalog.MineRequest(blockId, amount, radius, false));
    }

    public static Result stop(class_3222 player) {
        return execute(player, new CompanionActionCatalog.StopRequest());
    }

    /**
     * Null arguments or a non-positive hit count do nothing, so the controller only ever receives
     * a target and at least one hit.
     */
    public static void startRetaliation(CompanionEntity companion, class_3222 target, int hits) {
        if (companion == null || target == null || hits <= 0) {
            return;
        }
        companion.getActionController().startRetaliate(target, hits);
    }

    public static Result recall(class_3222 player) {
        return execute(player, new CompanionActionCatalog.RecallRequest());
    }

    /**
     * Reads the location straight from CompanionManager without going through execute, so no
     * dimension or planner handling applies.
     */
    public static Result where(class_3222 player) {
        return CompanionManager.locationFor(player)
                .map(Result::success)
                .orElseGet(() -> Result.failure("No active loaded companion found. Try /corecompanion spawn, or use /tp @e[type=" + ModEntities.COMPANION_ID + ",limit=1,sort=nearest] @p if she is loaded nearby."));
    }

    public static Result status(class_3222 player) {
        Optional<CompanionEntity> companion = CompanionManager.getFor(player);
        if (companion.isEmpty()) {
            return Result.failure("No active companion found. Use /corecompanion spawn first.");
        }
        CompanionEntity found = companion.get();
        String role = CompanionRoleService.describe(found);
        // The care-mode line is taken from the care-mode service's reply to the "status" mode.
        String care = CompanionCareModeService.apply(player, found, "status").message();
        // The planner's status line is included only while a planner goal runs; the action
        // controller's status is always the last line.
        if (found.getGoalTaskExecutor().isRunning()) {
            return Result.success(role + "\n" + care + "\n" + found.getGoalTaskExecutor().status() + "\n" + found.getActionController().status());
        }
        return Result.success(role + "\n" + care + "\n" + found.getActionController().status());
    }

    public static Result backendStatus(class_3222 player) {
        Optional<CompanionEntity> companion = CompanionManager.getFor(player);
        if (companion.isEmpty()) {
            return Result.failure("No active companion found. Use /corecompanion spawn first.");
        }
        return Result.success(companion.get().getActionController().backendStatus());
    }

    public static Result queueStatus(class_3222 player) {
        Optional<CompanionEntity> companion = CompanionManager.getFor(player);
        if (companion.isEmpty()) {
            return Result.failure("No active companion found. Use /corecompanion spawn first.");
        }
        CompanionEntity found = companion.get();
        // While a planner goal runs, the planner's queue is reported instead of the action
        // controller's queue, even if the latter holds entries.
        if (found.getGoalTaskExecutor().isRunning()) {
            String queue = found.getGoalTaskExecutor().hudQueueLine();
            if (queue.isBlank()) {
                return Result.success("Companion planner goal is running with no queued planner tasks waiting.");
            }
            return Result.success("Companion planner queue: " + queue + ".");
        }
        List<String> queued = found.getActionController().queuedLabels();
        if (queued.isEmpty()) {
            return Result.success("Companion action queue is empty.");
        }
        return Result.success("Companion action queue: " + String.join(" -> ", queued) + ".");
    }

    public static Result clearQueue(class_3222 player) {
        Optional<CompanionEntity> companion = CompanionManager.getFor(player);
        if (companion.isEmpty()) {
            return Result.failure("No active companion found. Use /corecompanion spawn first.");
        }
        // Clearing an empty queue is still reported as success, just with a different message.
        boolean cleared = companion.get().getActionController().clearQueue();
        return Result.success(cleared ? "Cleared companion action queue." : "Companion action queue is already empty.");
    }

    public static Result inventoryIntent(class_3222 player, String mode, class_2960 itemId) {
        Optional<CompanionEntity> companion = CompanionManager.getFor(player);
        if (companion.isEmpty()) {
            return Result.failure("No active companion found. Use /corecompanion spawn first.");
        }
        // The intent service returns only text, so failure is told apart by message prefix:
        // messages starting with "Unknown" or "Use " are failures, everything else is success.
        String message = CompanionInventoryIntentService.apply(companion.get(), mode, itemId);
        return message.startsWith("Unknown") || message.startsWith("Use ")
                ? Result.failure(message)
                : Result.success(message);
    }

    /**
     * Common dispatch path for every request: companion lookup, dimension check, planner
     * cancellation before or after dispatch, then the registry call.
     */
    private static Result execute(class_3222 player, CompanionActionCatalog.Request request) {
        Optional<CompanionEntity> foundCompanion = CompanionManager.getFor(player);
        if (foundCompanion.isEmpty()) {
            return Result.failure("No active companion found. Use /corecompanion spawn first.");
        }

        CompanionEntity companion = foundCompanion.get();
        if (requiresSameWorld(request) && companion.method_73183() != player.method_51469()) {
            return Result.failure(companion.method_5476().getString() + " is in another dimension. Use recall first, then try that action again.");
        }
        // Requests in the before-dispatch list stop the planner first, so the registry runs them
        // with no planner goal active.
        boolean cancelledBeforeDispatch = shouldCancelPlannerBeforeDispatch(request);
        if (cancelledBeforeDispatch) {
            companion.getGoalTaskExecutor().cancel("direct action requested");
        }
        Result result = CompanionActionRegistry.execute(player, companion, request);
        // Other planner-cancelling requests stop the planner only after they succeed; the flag
        // keeps a pre-cancelled planner from being cancelled a second time. For example, a
        // RecallRequest is in neither exclusion list of shouldCancelPlannerFor nor in the
        // before-dispatch list, so the planner keeps running if the recall fails and is cancelled
        // only once it succeeds.
        if (result.success() && shouldCancelPlannerFor(request) && !cancelledBeforeDispatch) {
            companion.getGoalTaskExecutor().cancel("direct action completed");
        }
        return result;
    }

    /**
     * Movement, gathering, combat and building requests, which would compete with the planner for
     * control of the companion.
     */
    private static boolean shouldCancelPlannerBeforeDispatch(CompanionActionCatalog.Request request) {
        return request instanceof CompanionActionCatalog.StayRequest
                || request instanceof CompanionActionCatalog.FollowRequest
                || request instanceof CompanionActionCatalog.SurfaceRequest
                || request instanceof CompanionActionCatalog.SleepRoutineRequest
                || request instanceof CompanionActionCatalog.ExploreRequest
                || request instanceof CompanionActionCatalog.CollectItemsRequest
                || request instanceof CompanionActionCatalog.EatRequest
                || request instanceof CompanionActionCatalog.GotoRequest
                || request instanceof CompanionActionCatalog.GotoMemoryRequest
                || request instanceof CompanionActionCatalog.MineRequest
                || request instanceof CompanionActionCatalog.DefendRequest
                || request instanceof CompanionActionCatalog.AttackHostilesRequest
                || request instanceof CompanionActionCatalog.HuntEntityRequest
                || request instanceof CompanionActionCatalog.HarvestRequest
                || request instanceof CompanionActionCatalog.ReplantRequest
                || request instanceof CompanionActionCatalog.PlaceRequest
                || request instanceof CompanionActionCatalog.BuildLineRequest
                || request instanceof CompanionActionCatalog.BuildTemplateRequest;
    }

    /**
     * The excluded requests are informational or settings requests; any request type not listed
     * here cancels the planner. PreviewTemplateRequest is excluded here but still needs the same
     * world, while RecallRequest cancels the planner yet is allowed across dimensions.
     */
    private static boolean shouldCancelPlannerFor(CompanionActionCatalog.Request request) {
        return !(request instanceof CompanionActionCatalog.StopRequest)
                && !(request instanceof CompanionActionCatalog.StatusRequest)
                && !(request instanceof CompanionActionCatalog.WhereRequest)
                && !(request instanceof CompanionActionCatalog.RoleRequest)
                && !(request instanceof CompanionActionCatalog.CareModeRequest)
                && !(request instanceof CompanionActionCatalog.LocationsRequest)
                && !(request instanceof CompanionActionCatalog.LocateVillageRequest)
                && !(request instanceof CompanionActionCatalog.RememberLocationRequest)
                && !(request instanceof CompanionActionCatalog.InventoryIntentRequest)
                && !(request instanceof CompanionActionCatalog.CombatModeRequest)
                && !(request instanceof CompanionActionCatalog.StructuresRequest)
                && !(request instanceof CompanionActionCatalog.PreviewTemplateRequest)
                && !(request instanceof CompanionActionCatalog.SortInventoryRequest);
    }

    /**
     * Requests listed here may run while the companion is in another dimension than the player;
     * all others fail with the "Use recall first" message.
     */
    private static boolean requiresSameWorld(CompanionActionCatalog.Request request) {
        return !(request instanceof CompanionActionCatalog.StopRequest)
                && !(request instanceof CompanionActionCatalog.StatusRequest)
                && !(request instanceof CompanionActionCatalog.WhereRequest)
                && !(request instanceof CompanionActionCatalog.RecallRequest)
                && !(request instanceof CompanionActionCatalog.RoleRequest)
                && !(request instanceof CompanionActionCatalog.CareModeRequest)
                && !(request instanceof CompanionActionCatalog.LocationsRequest)
                && !(request instanceof CompanionActionCatalog.LocateVillageRequest)
                && !(request instanceof CompanionActionCatalog.RememberLocationRequest)
                && !(request instanceof CompanionActionCatalog.InventoryIntentRequest)
                && !(request instanceof CompanionActionCatalog.CombatModeRequest)
                && !(request instanceof CompanionActionCatalog.StructuresRequest)
                && !(request instanceof CompanionActionCatalog.SortInventoryRequest);
    }

    /**
     * Takes up to amount matching items from the companion, backpack first, and hands them to the
     * player. When nothing was taken and the creative-mode config flag is on, fresh stacks are
     * made instead. Any part the player's inventory does not accept is dropped at the player.
     */
    static Result giveItem(class_3222 player, CompanionEntity companion, class_2960 itemId, int amount) {
        class_1792 item = itemForTransfer(itemId);
        if (item == null) {
            return Result.failure("Unknown item id `" + itemId + "`.");
        }
        List<class_1799> extracted = takeFromCompanion(companion, item, amount);
        if (extracted.isEmpty()) {
            // The creative fallback applies only when the companion holds none of the item; a
            // partial extraction is given as is and is never topped up.
            if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
                extracted = conjureStacks(item, amount);
            }
            if (extracted.isEmpty()) {
                return Result.failure(companion.method_5476().getString() + " is not carrying `" + itemId + "`.");
            }
        }

        int given = 0;
        int dropped = 0;
        boolean insertedAll = true;
        for (class_1799 stack : extracted) {
            // A copy is offered to the player's inventory, so the extracted stack keeps its
            // original count for the arithmetic below. For example, with 64 extracted and 40
            // accepted, the copy is left with 24: given grows by 40, dropped by 24, and
            // insertedAll becomes false.
            class_1799 remaining = stack.method_7972();
            boolean inserted = player.method_31548().method_7394(remaining);
            insertedAll &= inserted && remaining.method_7960();
            given += stack.method_7947() - remaining.method_7947();
            if (!remaining.method_7960()) {
                dropped += remaining.method_7947();
                spawnItem(player, remaining, player.method_73189().method_1031(0.0, 0.4, 0.0));
            }
        }
        // Called once, after every stack has been given or dropped.
        player.field_7512.method_7623();
        if (insertedAll) {
            return Result.success(companion.method_5476().getString() + " gave you " + given + " " + itemId + ".");
        }
        return Result.success(companion.method_5476().getString() + " gave you " + given + " " + itemId + " and dropped " + dropped + " more because your inventory is full.");
    }

    /**
     * Amount is clamped to 1..64 before splitting, so requests of 0 or below still make one item
     * and larger ones make at most 64. For example, amount 100 with a per-stack maximum of 16
     * becomes 64 and yields four stacks of 16.
     */
    private static List<class_1799> conjureStacks(class_1792 item, int amount) {
        List<class_1799> stacks = new ArrayList<>();
        int max = Math.max(1, new class_1799(item).method_7914());
        int remaining = Math.min(Math.max(1, amount), 64);
        while (remaining > 0) {
            int take = Math.min(remaining, max);
            stacks.add(new class_1799(item, take));
            remaining -= take;
        }
        return stacks;
    }

    /**
     * Unlike giveItem there is no creative fallback; every taken stack is spawned as an item 0.4
     * above the companion's position.
     */
    static Result dropItem(CompanionEntity companion, class_2960 itemId, int amount) {
        class_1792 item = itemForTransfer(itemId);
        if (item == null) {
            return Result.failure("Unknown item id `" + itemId + "`.");
        }
        List<class_1799> extracted = takeFromCompanion(companion, item, amount);
        if (extracted.isEmpty()) {
            return Result.failure(companion.method_5476().getString() + " is not carrying `" + itemId + "`.");
        }
        int dropped = 0;
        class_243 dropPos = companion.method_73189().method_1031(0.0, 0.4, 0.0);
        for (class_1799 stack : extracted) {
            dropped += stack.method_7947();
            spawnItem(companion, stack, dropPos);
        }
        return Result.success(companion.method_5476().getString() + " dropped " + dropped + " " + itemId + ".");
    }

    /**
     * Works only when the companion's world is a class_3218; otherwise it fails without touching
     * any inventory.
     */
    public static Result depositItems(class_3222 player, CompanionEntity companion, class_2960 itemId, boolean allItems, int radius) {
        if (companion.method_73183() instanceof class_3218 world) {
            // A radius below 1 is raised to 1 for the search, while the failure message still
            // shows the radius as given.
            class_1263 target = findNearestStorage(world, companion.method_24515(), Math.max(1, radius), player);
            if (target == null) {
                return Result.failure("No chest, barrel, shulker box, or ender chest found within " + radius + " blocks.");
            }
            // With allItems every non-empty stack matches; otherwise a stack matches when its
            // item's registry id equals itemId.
            Predicate<class_1799> filter = allItems
                    ? stack -> !stack.method_7960()
                    : stack -> !stack.method_7960() && class_7923.field_41178.method_10221(stack.method_7909()).equals(itemId);
            // Backpack slots are emptied into the target first, then the hand slots; moved counts
            // items, not stacks, across both.
            int moved = moveMatching(companion.getBackpackInventory(), target, filter);
            moved += moveMatchingEquipmentHands(companion, target, filter);
            if (moved <= 0) {
                return Result.failure(allItems
                        ? companion.method_5476().getString() + " has no backpack or hand items to deposit."
                        : companion.method_5476().getString() + " is not carrying `" + itemId + "` in her backpack or hands.");
            }
            player.field_7512.method_7623();
            return Result.success(companion.method_5476().getString() + " deposited " + moved + " item(s) into the nearest storage block.");
        }
        return Result.failure("Companion can only deposit items on the server.");
    }

    /**
     * Empties every backpack slot, sorts the removed stacks by the string form of their item's
     * registry id, and reinserts them. Because reinsertion merges into matching stacks first,
     * partial stacks of the same item are combined: stacks of 10 and 20 become one stack of 30
     * when the slot limit is at least 30.
     */
    public static Result sortInventory(CompanionEntity companion) {
        class_1263 backpack = companion.getBackpackInventory();
        List<class_1799> stacks = new ArrayList<>();
        int moved = 0;
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            class_1799 removed = backpack.method_5441(slot);
            if (!removed.method_7960()) {
                moved += removed.method_7947();
                stacks.add(removed);
            }
        }
        // List.sort is stable, so stacks with the same id keep their previous slot order.
        stacks.sort(Comparator.comparing(stack -> class_7923.field_41178.method_10221(stack.method_7909()).toString()));
        for (class_1799 stack : stacks) {
            class_1799 remainder = insertIntoInventory(backpack, stack);
            if (!remainder.method_7960()) {
                // Whatever insertIntoInventory cannot place is spawned as an item at the companion
                // rather than lost.
                spawnItem(companion, remainder, companion.method_73189().method_1031(0.0, 0.4, 0.0));
            }
        }
        backpack.method_5431();
        return Result.success(moved == 0
                ? companion.method_5476().getString() + "'s backpack is empty."
                : "Sorted " + companion.method_5476().getString() + "'s backpack.");
    }

    /**
     * Returns the storage nearest to origin within the search box, or null when there is none.
     */
    private static class_1263 findNearestStorage(class_3218 world, class_2338 origin, int radius, class_3222 player) {
        class_1263 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Vertical search range is half the horizontal radius.
        for (class_2338 pos : class_2338.method_25996(origin, radius, radius / 2, radius)) {
            class_2338 candidate = pos.method_10062();
            // Positions outside the build limit or in unloaded chunks are skipped before their
            // block state is read.
            if (!world.method_24794(candidate) || !world.method_37116(class_1923.method_37232(candidate))) {
                continue;
            }
            class_2680 state = world.method_8320(candidate);
            if (!isStorageBlock(state)) {
                continue;
            }
            class_1263 candidateStorage;
            // One storage block type is served from the given player (player.method_7274())
            // instead of a block entity; with a null player such blocks are skipped.
            if (state.method_26204() == class_2246.field_10443) {
                if (player == null) {
                    continue;
                }
                candidateStorage = player.method_7274();
            } else {
                class_2586 blockEntity = world.method_8321(candidate);
                // Any other matching block counts only if its block entity is a class_1263.
                if (!(blockEntity instanceof class_1263 blockInventory)) {
                    continue;
                }
                candidateStorage = blockInventory;
            }
            // The comparison is strict, so on equal distances the first candidate in iteration
            // order is kept.
            double distance = candidate.method_10262(origin);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidateStorage;
            }
        }
        return nearest;
    }

    /**
     * Matches four specific blocks plus any block that is a class_2480.
     */
    private static boolean isStorageBlock(class_2680 state) {
        class_2248 block = state.method_26204();
        return block == class_2246.field_10034
                || block == class_2246.field_10380
                || block == class_2246.field_16328
                || block == class_2246.field_10443
                || block instanceof class_2480;
    }

    private static int moveMatchingEquipmentHands(CompanionEntity companion, class_1263 target, Predicate<class_1799> filter) {
        class_1263 equipment = companion.getEquipmentInventory();
        int moved = 0;
        // Slots 4 and 5 hold the hand items.
        for (int slot = 4; slot <= 5 && slot < equipment.method_5439(); slot++) {
            moved += moveSlot(equipment, target, slot, filter);
        }
        return moved;
    }

    /**
     * Walks every source slot in order; the total counts items moved, not stacks.
     */
    private static int moveMatching(class_1263 source, class_1263 target, Predicate<class_1799> filter) {
        int moved = 0;
        for (int slot = 0; slot < source.method_5439(); slot++) {
            moved += moveSlot(source, target, slot, filter);
        }
        return moved;
    }

    /**
     * Moves as much of one slot as the target accepts. For example, a slot of 40 with room for 25
     * in the target gives remainder 15, so moved is 25 and the slot is left with 15.
     */
    private static int moveSlot(class_1263 source, class_1263 target, int slot, Predicate<class_1799> filter) {
        class_1799 stack = source.method_5438(slot);
        if (stack.method_7960() || !filter.test(stack)) {
            return 0;
        }
        // The target only sees a copy, so the source stack changes only by the count actually
        // moved.
        class_1799 moving = stack.method_7972();
        class_1799 remainder = insertIntoInventory(target, moving);
        int moved = stack.method_7947() - remainder.method_7947();
        if (moved > 0) {
            stack.method_7934(moved);
            // An emptied slot is reset to the empty stack; a slot that was only reduced is marked
            // changed with method_5431 instead.
            if (stack.method_7960()) {
                source.method_5447(slot, class_1799.field_8037);
            } else {
                source.method_5431();
            }
            target.method_5431();
        }
        return moved;
    }

    /**
     * Inserts a copy of stack and returns what did not fit; the argument itself is never changed.
     * The first pass tops up matching non-empty slots and the second fills empty slots, so
     * existing stacks fill up before new slots are used.
     */
    private static class_1799 insertIntoInventory(class_1263 inventory, class_1799 stack) {
        class_1799 remaining = stack.method_7972();
        if (remaining.method_7960()) {
            return class_1799.field_8037;
        }
        for (int slot = 0; slot < inventory.method_5439() && !remaining.method_7960(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            // A slot is topped up only if it is non-empty, accepts the stack by method_5437, and
            // matches it by method_31577.
            if (current.method_7960() || !inventory.method_5437(slot, remaining) || !class_1799.method_31577(current, remaining)) {
                continue;
            }
            // The limit is the smaller of the stack's own method_7914 value and the inventory's
            // method_58350 limit for it. For example, 100 items with a limit of 64 and one
            // matching slot holding 50: 14 go there, then 64 into the first empty slot and 22 into
            // the next.
            int limit = Math.min(current.method_7914(), inventory.method_58350(current));
            int room = limit - current.method_7947();
            if (room <= 0) {
                continue;
            }
            int moved = Math.min(room, remaining.method_7947());
            current.method_7933(moved);
            remaining.method_7934(moved);
            inventory.method_5431();
        }
        for (int slot = 0; slot < inventory.method_5439() && !remaining.method_7960(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            if (!current.method_7960() || !inventory.method_5437(slot, remaining)) {
                continue;
            }
            // Each empty slot receives at most one full stack under the same two limits.
            int moved = Math.min(remaining.method_7947(), Math.min(remaining.method_7914(), inventory.method_58350(remaining)));
            inventory.method_5447(slot, remaining.method_46651(moved));
            remaining.method_7934(moved);
            inventory.method_5431();
        }
        return remaining;
    }

    /**
     * Returns null for ids not in the item registry and for the one item constant that is
     * rejected, so callers have a single null check.
     */
    private static class_1792 itemForTransfer(class_2960 itemId) {
        if (!class_7923.field_41178.method_10250(itemId)) {
            return null;
        }
        class_1792 item = class_7923.field_41178.method_63535(itemId);
        return item == class_1802.field_8162 ? null : item;
    }

    /**
     * The backpack is searched first; equipment is searched only for the shortfall, with the same
     * extracted list, so its first stack still sets the match template.
     */
    private static List<class_1799> takeFromCompanion(CompanionEntity companion, class_1792 item, int amount) {
        List<class_1799> extracted = new ArrayList<>();
        int remainingAmount = takeFromInventory(companion.getBackpackInventory(), item, amount, extracted);
        if (remainingAmount > 0) {
            takeFromInventory(companion.getEquipmentInventory(), item, remainingAmount, extracted);
        }
        return extracted;
    }

    /**
     * Returns how many of amount could not be taken. For example, asking for 20 from slots of 8
     * and 30 removes 8 and then 12 and returns 0.
     */
    private static int takeFromInventory(class_1263 inventory, class_1792 item, int amount, List<class_1799> extracted) {
        int remaining = amount;
        for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            // The first extracted stack becomes the template, so every later stack must match it
            // by method_31577 as well as by item; stacks of the same item that differ from it are
            // skipped.
            class_1799 matchTemplate = extracted.isEmpty() ? class_1799.field_8037 : extracted.getFirst();
            if (stack.method_7960() || !isTransferMatch(stack, item, matchTemplate)) {
                continue;
            }
            int take = Math.min(remaining, stack.method_7947());
            class_1799 removed = inventory.method_5434(slot, take);
            if (!removed.method_7960()) {
                extracted.add(removed);
                remaining -= removed.method_7947();
            }
        }
        return remaining;
    }

    /**
     * With an empty template only the item is compared; once something has been extracted, the
     * stack must also match that template.
     */
    private static boolean isTransferMatch(class_1799 stack, class_1792 item, class_1799 template) {
        return stack.method_31574(item)
                && (template.method_7960() || class_1799.method_31577(stack, template));
    }

    /**
     * Empty stacks are ignored; a copy is spawned, so the caller's stack is never owned by the
     * item entity.
     */
    private static void spawnItem(class_1297 source, class_1799 stack, class_243 pos) {
        if (stack.method_7960()) {
            return;
        }
        class_1542 itemEntity = new class_1542(source.method_73183(), pos.field_1352, pos.field_1351, pos.field_1350, stack.method_7972());
        itemEntity.method_6982(10);
        source.method_73183().method_8649(itemEntity);
    }

    /**
     * Every position is checked against the build limit and for a loaded chunk before any block
     * state is read; then the first failing placement ends the check. An empty string means every
     * position passed.
     */
    public static String validateTemplatePlacement(class_3218 world, CompanionEntity companion, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
        for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
            class_2338 pos = placement.pos();
            if (!world.method_24794(pos)) {
                return "The structure would leave the build limit at " + format(pos) + ".";
            }
            if (!world.method_37116(class_1923.method_37232(pos))) {
                return "The structure target includes an unloaded chunk near " + format(pos) + ". Move closer first.";
            }
        }
        // Support is worked out once over all positions, so a placement that rests only on another
        // planned placement passes the surface check below.
        Set<class_2338> supported = supportedPositions(world, placements.stream().map(CompanionStructureTemplates.ResolvedPlacement::pos).toList());
        for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
            BlockStateCheckResult stateResult = canPlaceTemplateBlock(world, companion, placement, supported);
            if (!stateResult.ok()) {
                return stateResult.message();
            }
        }
        return "";
    }

    /**
     * Same two-phase check as validateTemplatePlacement, but one block type for every position,
     * and messages say "block placement"; returns an empty string when all pass.
     */
    static String validateBlockPlacement(class_3218 world, CompanionEntity companion, class_2248 block, List<class_2338> positions) {
        for (class_2338 pos : positions) {
            if (!world.method_24794(pos)) {
                return "The block placement would leave the build limit at " + format(pos) + ".";
            }
            if (!world.method_37116(class_1923.method_37232(pos))) {
                return "The block placement target includes an unloaded chunk near " + format(pos) + ". Move closer first.";
            }
        }
        Set<class_2338> supported = supportedPositions(world, positions);
        for (class_2338 pos : positions) {
            BlockStateCheckResult stateResult = canPlaceBlock(world, companion, block, pos, "block", supported);
            if (!stateResult.ok()) {
                return stateResult.message();
            }
        }
        return "";
    }

    private static BlockStateCheckResult canPlaceTemplateBlock(class_3218 world, CompanionEntity companion, CompanionStructureTemplates.ResolvedPlacement placement, Set<class_2338> supported) {
        return canPlaceBlock(world, companion, placement.block(), placement.pos(), "structure", supported);
    }

    /**
     * Checks run in a fixed order and the first failure wins: same block already there, occupied
     * space, permission, placeable item, placement surface.
     */
    private static BlockStateCheckResult canPlaceBlock(class_3218 world, CompanionEntity companion, class_2248 block, class_2338 pos, String label, Set<class_2338> supported) {
        class_2680 current = world.method_8320(pos);
        // A position that already holds the requested block passes at once, so a partly finished
        // build still validates.
        if (current.method_27852(block)) {
            return BlockStateCheckResult.success();
        }
        if (!current.method_45474()) {
            return BlockStateCheckResult.failure("The " + label + " space is blocked at " + format(pos) + ".");
        }
        // The permission check is made only when a companion is given; with null it is skipped.
        if (companion != null && !world.method_8505(companion, pos)) {
            return BlockStateCheckResult.failure("I am not allowed to place the " + label + " at " + format(pos) + ".");
        }
        // The block's item must be a class_1747, so blocks without such an item fail even where
        // the space is free.
        if (!(block.method_8389() instanceof class_1747)) {
            return BlockStateCheckResult.failure("The " + label + " cannot place " + class_7923.field_41175.method_10221(block) + ".");
        }
        if (!hasPlacementSurface(world, pos, current, supported)) {
            return BlockStateCheckResult.failure("The " + label + " needs an adjacent placement surface at " + format(pos) + ".");
        }
        return BlockStateCheckResult.success();
    }

    /**
     * The positions of one placement list that stand on the world as it is, directly or through
     * other positions of the same list that do.
     */
    private static Set<class_2338> supportedPositions(class_3218 world, List<class_2338> positions) {
        // Repeats whole passes until one adds nothing, since a position can become supported only
        // after a neighbour has. For example, a column listed top, middle, bottom above solid
        // ground adds the bottom in the first pass, the middle in the second and the top in the
        // third; the fourth pass adds nothing and ends the loop.
        Set<class_2338> supported = new HashSet<>();
        for (boolean grew = true; grew; ) {
            grew = false;
            for (class_2338 pos : positions) {
                if (!supported.contains(pos) && hasPlacementSurface(world, pos, world.method_8320(pos), supported)) {
                    grew = supported.add(pos);
                }
            }
        }
        return supported;
    }

    private static boolean hasPlacementSurface(class_3218 world, class_2338 pos, class_2680 current, Set<class_2338> supported) {
        // A replaceable non-air block at the spot counts as its own support. Air needs at least
        // one non-air, non-replaceable neighbour, or a neighbour that is another supported position
        // of the same placement list (it is placed too). All six sides are checked, so the
        // opposite-side lookup does not change the result.
        if (!current.method_26215() && current.method_45474()) {
            return true;
        }
        for (class_2350 side : PLACEMENT_SIDES) {
            class_2338 neighbour = pos.method_10093(side.method_10153());
            class_2680 support = world.method_8320(neighbour);
            // Java evaluates this as supported.contains(neighbour) || (!support.method_26215() &&
            // !support.method_45474()), so a supported neighbour counts whatever block currently
            // stands there.
            if (supported.contains(neighbour) || !support.method_26215() && !support.method_45474()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Internal pass or fail result of one placement check; on success the message is empty.
     */
    private record BlockStateCheckResult(boolean ok, String message) {
        private static BlockStateCheckResult success() {
            return new BlockStateCheckResult(true, "");
        }

        private static BlockStateCheckResult failure(String message) {
            return new BlockStateCheckResult(false, message);
        }
    }

    /**
     * Returns null for unknown ids, for three specific excluded blocks, and for any block whose
     * item is the same constant that itemForTransfer rejects.
     */
    static class_2248 blockForPlacement(class_2960 blockId) {
        if (!class_7923.field_41175.method_10250(blockId)) {
            return null;
        }
        class_2248 block = class_7923.field_41175.method_63535(blockId);
        if (block == class_2246.field_10124 || block == class_2246.field_10543 || block == class_2246.field_10243 || block.method_8389() == class_1802.field_8162) {
            return null;
        }
        return block;
    }

    /**
     * Three block coordinates joined by single spaces, as used in every placement message.
     */
    static String format(class_2338 pos) {
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    /**
     * Outcome of every public entry point: a flag and the message shown to the player; both
     * factories keep the message exactly as given.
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
