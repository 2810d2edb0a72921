/*
 * Wires the mod's server-side behaviour into Fabric events: entity loading, player join and
 * disconnect, dimension changes, block breaking and use, attacks, damage, kills, deaths, the end
 * of each server tick, world saves and server shutdown. Most callbacks hand off to companion,
 * memory, reaction and persistence services. This class itself keeps only a shared tick counter
 * and two per-player maps, which together drive village population. A join queues a delayed
 * population attempt, each tick counts it down and retries it, and a separate pass every 200 ticks
 * rescans when the player has moved chunk or enough time has passed. Each call to register adds
 * another full set of listeners, so it is meant to run once.
 */
package com.rentaren.corecompanion.event;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.companion.CompanionCharacterSetupService;
import com.rentaren.corecompanion.companion.CompanionDeathRecoveryService;
import com.rentaren.corecompanion.companion.CompanionLostTeleportService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.companion.CompanionStartMode;
import com.rentaren.corecompanion.debug.CompanionDebugService;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.CompanionInitiatedRequestService;
import com.rentaren.corecompanion.interaction.InteractionCooldowns;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.interaction.RelationshipPerkService;
import com.rentaren.corecompanion.memory.CompanionHearing;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.VisionContextStore;
import com.rentaren.corecompanion.memory.WorldAwareness;
import com.rentaren.corecompanion.mixin.MobEntityTargetSelectorAccessor;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.ollama.CompanionMemorySummaryService;
import com.rentaren.corecompanion.ollama.CompanionSpeechThrottle;
import com.rentaren.corecompanion.ollama.ConversationMemory;
import com.rentaren.corecompanion.ollama.CoreCompanionResponder;
import com.rentaren.corecompanion.ollama.OllamaModelPullService;
import com.rentaren.corecompanion.ollama.OllamaSetupNotice;
import com.rentaren.corecompanion.planner.CompanionGoalProposalService;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1400;
import net.minecraft.class_1560;
import net.minecraft.class_1588;
import net.minecraft.class_1590;
import net.minecraft.class_1923;
import net.minecraft.class_3222;
import net.minecraft.class_5418;
import net.minecraft.server.MinecraftServer;

public final class CoreCompanionServerEvents {
    /**
     * Counts END_SERVER_TICK callbacks since the class loaded. The modulo checks in the tick
     * handler use it to schedule periodic work, and the village scan records use it as their
     * timestamp.
     */
    private static final AtomicInteger TICKS = new AtomicInteger();
    /**
     * Per-player countdown and failure count for the village population queued on join. Only
     * processPendingVillagePopulations drains it, and disconnect and shutdown clear it.
     */
    private static final Map<UUID, PendingVillagePopulation> PENDING_VILLAGE_POPULATIONS = new ConcurrentHashMap<>();
    /**
     * Last chunk and tick at which a village scan ran for each player, used to throttle the
     * periodic rescans.
     */
    private static final Map<UUID, VillagePopulationScan> RECENT_VILLAGE_POPULATION_SCANS = new ConcurrentHashMap<>();
    /**
     * Worked timing: a queued entry is decremented from 20 to 0 over 20 ticks, then tried on the
     * 21st. Each retry waits 41 more ticks, so five failed attempts end after 21 + 4 × 41 = 185
     * ticks.
     */
    private static final int VILLAGE_POPULATION_INITIAL_DELAY_TICKS = 20;
    private static final int VILLAGE_POPULATION_RETRY_DELAY_TICKS = 40;
    /**
     * Counts tries, whether each ended in a false result or an exception. The entry is dropped as
     * soon as the count reaches this value.
     */
    private static final int VILLAGE_POPULATION_MAX_ATTEMPTS = 5;
    /**
     * A periodic rescan in the same chunk is skipped until at least this many ticks have passed
     * since the last scan.
     */
    private static final int VILLAGE_POPULATION_PERIODIC_RECHECK_TICKS = 1200;

    private CoreCompanionServerEvents() {
    }

    /**
     * Decides whether ENTITY_LOAD gives a hostile mob the extra goal of targeting CompanionEntity.
     * The three excluded types keep their stock behaviour.
     */
    private static boolean shouldHuntCompanion(class_1588 hostile) {
        // Zombified piglins, endermen and piglins keep their own targeting.
        return !(hostile instanceof class_1590)
                && !(hostile instanceof class_1560)
                && !(hostile instanceof class_5418);
    }

    public static void register() {
        // Goes through the mixin accessor to reach the mob's target selector and adds a
        // companion-targeting goal at priority 3.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof class_1588 hostile && shouldHuntCompanion(hostile)) {
                ((MobEntityTargetSelectorAccessor) hostile).coreCompanion$getTargetSelector()
                        .method_6277(3, new class_1400<>(hostile, CompanionEntity.class, true));
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            // Login memory is captured before anything else, because the responder receives this
            // same snapshot later, possibly after the async model pull.
            CompanionPersistentMemory.LoginMemory loginMemory = CompanionPersistentMemory.rememberLogin(player);
            CompanionPersistentMemory.rememberExploration(player, WorldAwareness.biomeId(player));
            // First-time characters go through character setup before
            // anything else happens on join.
            if (CompanionCharacterSetupService.isSetupNeeded(player)) {
                CompanionCharacterSetupService.beginSetup(server, player);
                return;
            }
            // From here on, the code runs only for players whose character setup is already
            // complete.
            CompanionManager.startLoginGreeting(player);
            // put replaces any existing entry, so a player who rejoins restarts the countdown with
            // zero attempts.
            if (CoreCompanionMod.config().autoSpawnEnabled() && CompanionStartMode.villageStartFor(player)) {
                PENDING_VILLAGE_POPULATIONS.put(player.method_5667(), new PendingVillagePopulation(VILLAGE_POPULATION_INITIAL_DELAY_TICKS, 0));
            }
            // Two paths. With an OpenAI LLM configured, the greeting goes out immediately, but
            // only if a companion already exists. Otherwise the model is pulled first, and the
            // follow-up is handed to server.execute so it runs on the server thread whichever
            // thread completes the future.
            if (CoreCompanionMod.llmConfig() != null && CoreCompanionMod.llmConfig().usesOpenAiLlm()) {
                if (!player.method_14239() && CompanionManager.getFor(player).isPresent()) {
                    CoreCompanionResponder.playerLoggedIn(player, loginMemory);
                }
            } else {
                OllamaModelPullService.pullOnJoin(player).thenAccept(modelReady -> server.execute(() -> {
                    // Boolean.TRUE.equals treats a null result as not ready. The method_14239
                    // check is repeated because the pull can finish long after the join.
                    if (!Boolean.TRUE.equals(modelReady) || player.method_14239()) {
                        return;
                    }
                    // Only BONDED mode spawns a companion here. getFor is checked again
                    // afterwards, so the login response is sent only if a companion now exists.
                    if (CompanionManager.getFor(player).isEmpty() && CompanionStartMode.modeFor(player) == CompanionStartMode.Mode.BONDED) {
                        CompanionManager.ensureSpawnedFor(player);
                    }
                    if (CompanionManager.getFor(player).isPresent()) {
                        CoreCompanionResponder.playerLoggedIn(player, loginMemory);
                    }
                }));
            }
        });
        // Drops the village entries first, so a later tick cannot act on a player who has left. It
        // then stops interactions and clears every per-player cache, and finishes by recording the
        // logout and saving dirty memory and relationship data.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.method_32311();
            PENDING_VILLAGE_POPULATIONS.remove(player.method_5667());
            RECENT_VILLAGE_POPULATION_SCANS.remove(player.method_5667());
            PairedEmoteLock.stopForPlayer(player);
            CompanionManager.getFor(player).ifPresent(companion -> {
                companion.stopOwnerBoundInteractions(player, "The player disconnected, so the companion stopped the interaction.", true);
                PassiveReactionService.clearForPlayer(player.method_5667(), companion.method_5667());
            });
            CompanionHearing.clearForPlayer(player.method_5667());
            CoreCompanionResponder.clearForPlayer(player.method_5667());
            OllamaSetupNotice.clearForPlayer(player.method_5667());
            CompanionSpeechThrottle.clearForPlayer(player.method_5667());
            ConversationMemory.clear(player.method_5667());
            CoreCompanionNetworking.clearForPlayer(player.method_5667());
            CompanionInitiatedRequestService.clearForPlayer(player.method_5667());
            CompanionGoalProposalService.clearForPlayer(player.method_5667());
            InteractionCooldowns.clearForPlayer(player.method_5667());
            RelationshipPerkService.clearForPlayer(player.method_5667());
            VisionContextStore.clearForPlayer(player.method_5667());
            CompanionLostTeleportService.clearForPlayer(player.method_5667());
            CompanionSleepCoordinator.clearForPlayer(player.method_5667());
            CompanionManager.clearCacheForPlayer(player.method_5667());
            CompanionPersistentMemory.rememberLogout(player);
            CompanionPersistentMemory.saveIfDirty();
            InteractionRelationshipTracker.saveIfDirty();
        });
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            PairedEmoteLock.stopForPlayer(player);
            // The third argument, true, matches the disconnect path; the death handler below uses
            // the two-argument form.
            CompanionManager.getFor(player).ifPresent(companion -> companion.stopOwnerBoundInteractions(player, "The player changed dimensions, so the companion stopped the interaction.", true));
            CompanionPersistentMemory.rememberExploration(player, WorldAwareness.biomeId(player));
            // Runs after interactions are stopped and the new biome is recorded, so the companion
            // can follow the owner into the destination world.
            CompanionLostTeleportService.followOwnerAcrossWorldChange(player);
        });
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (player instanceof class_3222 serverPlayer) {
                // Both services receive pos.method_10062() rather than the mutable-looking pos
                // itself.
                CompanionPersistentMemory.rememberPlayerMined(serverPlayer, state, pos.method_10062());
                PassiveReactionService.playerMined(serverPlayer, state, pos.method_10062());
            }
        });
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Runs only when world.method_8608() is false and the actor is a class_3222. The
            // reaction gets the item in the used hand and a position derived from the clicked
            // block and hit face.
            if (!world.method_8608() && player instanceof class_3222 serverPlayer) {
                PassiveReactionService.playerUsedBlockForBuilding(
                        serverPlayer,
                        player.method_5998(hand),
                        hitResult.method_17777().method_10093(hitResult.method_17780())
                );
            }
            // The same class_1269.field_5811 value is returned whether or not the reaction ran, so
            // this listener never changes the outcome by itself.
            return class_1269.field_5811;
        });
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!world.method_8608() && player instanceof class_3222 serverPlayer) {
                PassiveReactionService.playerAttackedEntity(serverPlayer, entity);
            }
            return class_1269.field_5811;
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
            // Damage whose attacker or direct source is this player's own companion is ignored
            // entirely.
            if (entity instanceof class_3222 player && !isOwnedCompanionDamage(source, player)) {
                // Falls back to the base amount when the final amount is zero or less. For
                // example, damageTaken 0 with base 4 reports 4, while damageTaken 2.5 reports 2.5.
                float effectiveDamage = damageTaken > 0.0F ? damageTaken : baseDamageTaken;
                PassiveReactionService.playerDamaged(player, source, effectiveDamage, blocked);
                // Blocked hits still trigger passive reactions but do not count toward
                // relationship perks.
                if (!blocked) {
                    RelationshipPerkService.playerDamaged(player, effectiveDamage);
                }
            }
        });
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, entity, killedEntity, damageSource) -> {
            if (entity instanceof class_3222 player) {
                PassiveReactionService.playerKilledEntity(player, killedEntity);
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (entity instanceof class_3222 player) {
                // The death message is built from the damage source and stored before the
                // companion's interactions are stopped and death recovery begins.
                CompanionPersistentMemory.rememberPlayerDeath(player, damageSource.method_5506(player));
                PairedEmoteLock.stopForPlayer(player);
                CompanionManager.getFor(player).ifPresent(ownerCompanion ->
                        ownerCompanion.stopOwnerBoundInteractions(player, "The player died, so the companion stopped the interaction."));
                CompanionDeathRecoveryService.onOwnerDeath(player);
            } else if (entity instanceof CompanionEntity companion) {
                // A dying companion clears its transient interaction state before its death is
                // written to persistent memory.
                companion.stopTransientInteractionsForRemoval("The companion died, so her active interaction state was cleared.");
                CompanionPersistentMemory.rememberCompanionDeath(companion);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Every tick, sleep coordination, pending villages, debug and emote locks run. The
            // rest is gated by the tick count: names every 20 ticks, slow-down prompts every 40,
            // hearing every 100, exploration and village rescans every 200, and saves every 1200.
            // Tick 1200 is a multiple of all of these, so every fixed-interval task runs on it.
            int ticks = TICKS.incrementAndGet();
            CompanionSleepCoordinator.tick(server);
            processPendingVillagePopulations(server);
            CompanionDebugService.tick(server);
            PairedEmoteLock.tick(server);
            if (ticks % 20 == 0) {
                CompanionManager.refreshConfiguredNames(server);
            }
            if (ticks % 100 == 0) {
                for (class_3222 player : server.method_3760().method_14571()) {
                    CompanionHearing.tick(player);
                }
            }
            if (ticks % 40 == 0) {
                for (class_3222 player : server.method_3760().method_14571()) {
                    PassiveReactionService.maybeAskToSlowDown(player);
                }
            }
            if (ticks % 200 == 0) {
                for (class_3222 player : server.method_3760().method_14571()) {
                    String biomeId = WorldAwareness.biomeId(player);
                    CompanionPersistentMemory.rememberExploration(player, biomeId);
                    PassiveReactionService.playerExploredBiome(player, biomeId);
                    PassiveReactionService.tickAmbient(player);
                    if (CoreCompanionMod.config().autoSpawnEnabled() && CompanionStartMode.villageStartFor(player)) {
                        // The tick count is passed in so the scan record and throttle use the same
                        // timestamp as this pass.
                        maybePopulateNearbyVillage(player, ticks);
                    }
                }
            }
            // Recomputed every tick, so a config change takes effect without a restart. For
            // example, 30 seconds gives 600 ticks, while 0 or a negative value is raised to the
            // 20-tick minimum.
            int memorySummaryIntervalTicks = Math.max(
                    20,
                    CoreCompanionMod.config().memorySummaryIntervalSecondsValue() * 20
            );
            if (CoreCompanionMod.config().memorySummariesEnabled() && ticks % memorySummaryIntervalTicks == 0) {
                for (class_3222 player : server.method_3760().method_14571()) {
                    CompanionMemorySummaryService.tick(player);
                }
            }
            if (ticks % 1200 == 0) {
                CompanionPersistentMemory.saveIfDirty();
                InteractionRelationshipTracker.saveIfDirty();
            }
        });
        ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> {
            // Persistent memory is flushed synchronously here, while the relationship tracker
            // writes only if dirty.
            CompanionPersistentMemory.flushSync();
            InteractionRelationshipTracker.saveIfDirty();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The maps are static and outlive the server object, so they are emptied before it
            // stops.
            PENDING_VILLAGE_POPULATIONS.clear();
            RECENT_VILLAGE_POPULATION_SCANS.clear();
            CompanionPersistentMemory.flushSync();
            InteractionRelationshipTracker.saveIfDirty();
        });
    }

    /**
     * Immutable state for one queued population: ticks left before the next try and the number of
     * tries made so far. Every step replaces the map entry rather than mutating it.
     */
    private record PendingVillagePopulation(int ticksUntilAttempt, int attempts) {
    }

    /**
     * Returns true if either damage-source entity, from method_5529 or method_5526, is a
     * CompanionEntity owned by this player. The first match short-circuits.
     */
    private static boolean isOwnedCompanionDamage(class_1282 source, class_3222 player) {
        if (source.method_5529() instanceof CompanionEntity companion && companion.isOwnedBy(player.method_5667())) {
            return true;
        }
        return source.method_5526() instanceof CompanionEntity directSourceCompanion
                && directSourceCompanion.isOwnedBy(player.method_5667());
    }

    private static void processPendingVillagePopulations(MinecraftServer server) {
        // Iterating the ConcurrentHashMap's key set while putting and removing entries is allowed
        // and does not throw. The null check covers an entry removed between reading the key and
        // calling get.
        for (UUID playerUuid : PENDING_VILLAGE_POPULATIONS.keySet()) {
            PendingVillagePopulation pending = PENDING_VILLAGE_POPULATIONS.get(playerUuid);
            if (pending == null) {
                continue;
            }
            if (pending.ticksUntilAttempt() > 0) {
                // Only one tick is subtracted per call, so the delays are measured in server
                // ticks.
                PENDING_VILLAGE_POPULATIONS.put(playerUuid, new PendingVillagePopulation(pending.ticksUntilAttempt() - 1, pending.attempts()));
                continue;
            }
            class_3222 player = server.method_3760().method_14602(playerUuid);
            // If the player is gone or no longer qualifies for auto-spawned village starts, the
            // entry is discarded without counting an attempt.
            if (player == null || player.method_14239()
                    || !CoreCompanionMod.config().autoSpawnEnabled()
                    || !CompanionStartMode.villageStartFor(player)) {
                PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
                continue;
            }

            try {
                // The scan is stamped before the attempt, so the 200-tick periodic pass treats
                // this chunk as freshly scanned even if the attempt fails or throws.
                rememberVillagePopulationScan(player, TICKS.get());
                boolean populated = CompanionManager.populateNearbyVillageFor(player);
                if (populated) {
                    PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
                    continue;
                }
                // A false result consumes an attempt just like an exception does, but it is not
                // logged.
                int attempts = pending.attempts() + 1;
                if (attempts >= VILLAGE_POPULATION_MAX_ATTEMPTS) {
                    PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
                } else {
                    PENDING_VILLAGE_POPULATIONS.put(playerUuid, new PendingVillagePopulation(VILLAGE_POPULATION_RETRY_DELAY_TICKS, attempts));
                }
            } catch (Exception error) {
                int attempts = pending.attempts() + 1;
                if (attempts >= VILLAGE_POPULATION_MAX_ATTEMPTS) {
                    PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
                    // After the final attempt, the warning includes the attempt count and the
                    // error, and the player is not retried again.
                    CoreCompanionMod.LOGGER.warn("Could not populate village companions near {} after {} attempts.",
                            player.method_5477().getString(), attempts, error);
                } else {
                    PENDING_VILLAGE_POPULATIONS.put(playerUuid, new PendingVillagePopulation(VILLAGE_POPULATION_RETRY_DELAY_TICKS, attempts));
                    CoreCompanionMod.LOGGER.warn("Could not populate village companions near {}; retrying.",
                            player.method_5477().getString(), error);
                }
            }
        }
    }

    private static void maybePopulateNearbyVillage(class_3222 player, int ticks) {
        // Skips the scan only when the player is still in the same chunk and fewer than 1200 ticks
        // have passed. For example, after a scan at tick 2000 the passes at 2200 through 3000 are
        // skipped and 3200 scans again. Moving to another chunk scans at the next 200-tick pass.
        VillagePopulationScan previous = RECENT_VILLAGE_POPULATION_SCANS.get(player.method_5667());
        long chunkPos = class_1923.method_37232(player.method_24515());
        if (previous != null && previous.chunkPos() == chunkPos
                && ticks - previous.tick() < VILLAGE_POPULATION_PERIODIC_RECHECK_TICKS) {
            return;
        }
        rememberVillagePopulationScan(player, ticks);
        // Unlike the queued path, a false result here is not retried. The next chance is a later
        // periodic pass.
        CompanionManager.populateNearbyVillageFor(player);
    }

    private static void rememberVillagePopulationScan(class_3222 player, int ticks) {
        // Keyed by player UUID, so each scan overwrites that player's previous record.
        RECENT_VILLAGE_POPULATION_SCANS.put(
                player.method_5667(),
                new VillagePopulationScan(class_1923.method_37232(player.method_24515()), ticks)
        );
    }

    /**
     * Chunk key from class_1923.method_37232 and the tick value from TICKS at the time of the
     * scan.
     */
    private record VillagePopulationScan(long chunkPos, int tick) {
    }
}
