/*
 * Keeps a single companion entity per player and handles spawning, recalling, locating, removing
 * and bonding it, plus filling nearby villages with unowned companions and spawning companions
 * from eggs. A concurrent map from player UUID to companion UUID works as a cache: getFor trusts
 * an entry only after checking that the entity exists, is alive and is owned by that player.
 * Otherwise getFor scans every loaded world, keeps one owned body and discards the duplicates
 * after moving their items. The spawn paths choose a standing spot, apply identity and flags, add
 * the entity to the world, and only then record it in the map and queue a death-anger or greeting
 * line. Command aliases are resolved by scoring living companions across all worlds, and village
 * spawns draw names, roles and skins from fixed pools while balancing female and male counts
 * toward three.
 */
package com.rentaren.corecompanion.companion;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.ModEntities;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_7045;
import net.minecraft.server.MinecraftServer;

public final class CompanionManager {
    /**
     * Cache from player UUID to companion entity UUID. An entry can be stale, so getFor re-checks
     * the entity before using it. Spawning, recalling, bonding and the bonded egg overwrite an
     * entry; removeFor and clearCacheForPlayer delete one.
     */
    private static final Map<UUID, UUID> COMPANIONS_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * A 64-block radius kept squared so it can be compared with squared distances without a square
     * root. On login, a companion farther than this, or in another world, is recalled instead of
     * greeted in place.
     */
    private static final double LOGIN_RECALL_DISTANCE_SQUARED = 64.0 * 64.0;
    private static final String LOGIN_GREETING_EMOTE = "sit";
    /**
     * Length of the seated login emote in ticks, passed straight to startEmote.
     */
    private static final int LOGIN_GREETING_EMOTE_TICKS = 70;
    /**
     * Total companions wanted per village. Because targetFemaleCount is 1 or 2, the male target
     * works out to 2 or 1.
     */
    private static final int VILLAGE_COMPANION_TARGET_COUNT = 3;
    /**
     * Search radius in chunks for the nearest village structure around the player.
     */
    private static final int VILLAGE_LOCATE_RADIUS_CHUNKS = 8;
    /**
     * A located village farther than 128 horizontal blocks from the player is ignored.
     */
    private static final double VILLAGE_SPAWN_DISTANCE_SQUARED = 128.0 * 128.0;
    /**
     * Unowned village candidates within 96 horizontal blocks of the village centre count toward
     * the target.
     */
    private static final double VILLAGE_COMPANION_COUNT_RADIUS_SQUARED = 96.0 * 96.0;
    /**
     * Name pools for randomUniqueName, which walks a pool cyclically from a random start and
     * appends a number once every name in the pool is taken.
     */
    private static final String[] VILLAGE_FEMALE_NAMES = {
        "Mita", "Mira", "Nia", "Kira", "Nova", "Luna", "Ivy", "Sora",
        "Talia", "Rina", "Ayla", "Emi", "Yara", "Maya", "Skye", "Aria", "Mina", "Zoe"
    };
    private static final String[] VILLAGE_MALE_NAMES = {
        "Milo", "Kai", "Ren", "Noah", "Rowan", "Ash", "Finn", "Jax", "Leo", "Eli", "Theo", "Koa", "Orion", "Nico", "Vale", "Ezra", "Luca"
    };
    /**
     * Skins are picked uniformly by random index with no uniqueness check, so two companions can
     * share a skin.
     */
    private static final String[] VILLAGE_FEMALE_SKINS = {
        "skin_f.png", "skin_f2.png", "skin_f3.png", "skin_f4.png", "skin_f5.png", "skin_f6.png", "skin_f7.png", "skin_f8.png", "skin_f9.png", "skin_f10.png"
    };
    private static final String[] VILLAGE_MALE_SKINS = {
        "skin_m.png", "skin_m2.png", "skin_m3.png", "skin_m4.png", "skin_m5.png", "skin_m6.png", "skin_m7.png", "skin_m8.png", "skin_m9.png", "skin_m10.png"
    };

    /**
     * Not instantiable; all state lives in the static map.
     */
    private CompanionManager() {
    }

    /**
     * Removes any existing companion first (its carried inventory is dropped), so the player ends
     * up with exactly one new one. No greeting is requested, but a pending death reaction can
     * still fire through onCompanionRespawned.
     */
    public static void spawnFor(class_3222 player) {
        removeFor(player);
        spawnNewFor(player);
    }

    /**
     * Login entry point. Example: a companion 50 blocks away in the same world has a squared
     * distance of 2500, which is at most 4096, so it stays put and plays the emote
     * (ALREADY_PRESENT). At 70 blocks (4900) it is recalled. Because the test negates the
     * greater-than check, exactly 64 blocks still counts as present.
     */
    public static SpawnState ensureSpawnedFor(class_3222 player) {
        Optional<CompanionEntity> foundCompanion = getFor(player);
        if (foundCompanion.isEmpty()) {
            spawnNewFor(player, true);
            return SpawnState.SPAWNED;
        }

        CompanionEntity companion = foundCompanion.get();
        // Owner, identity and flags are refreshed before the distance check, so both branches
        // return a companion with up-to-date settings.
        refreshOwnedCompanion(player, companion);
        // The worlds are compared by reference, so a companion in another dimension always falls
        // through to the recall branch.
        if (companion.method_73183() == player.method_51469() && !(companion.method_5858(player) > LOGIN_RECALL_DISTANCE_SQUARED)) {
            startLoginGreetingEmote(companion);
            return SpawnState.ALREADY_PRESENT;
        }

        // recallFor looks the companion up again through getFor and only plays the emote when that
        // lookup succeeds.
        recallFor(player).ifPresent(CompanionManager::startLoginGreetingEmote);
        return SpawnState.RECALLED;
    }

    /**
     * Does nothing when the player has no live owned companion.
     */
    public static void startLoginGreeting(class_3222 player) {
        getFor(player).ifPresent(CompanionManager::startLoginGreetingEmote);
    }

    private static CompanionEntity spawnNewFor(class_3222 player) {
        return spawnNewFor(player, false);
    }

    // Spawns a fresh companion and reacts to it out loud.
    private static CompanionEntity spawnNewFor(class_3222 player, boolean loginGreeting) {
        class_3218 world = player.method_51469();
        // Creation failure throws here, unlike the egg path, which reports failure through
        // SpawnEggResult.
        CompanionEntity companion = ModEntities.COMPANION.method_5883(world, class_3730.field_16462);
        if (companion == null) {
            throw new IllegalStateException("Companion entity could not be created.");
        }

        // The entity has to exist before this call because the safety check tests its bounding box
        // at each candidate. Adding 180 degrees to the player's yaw makes the companion face the
        // player.
        class_243 spawnPos = recallPosition(player, companion);
        companion.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, player.method_36454() + 180.0F, 0.0F);
        refreshOwnedCompanion(player, companion);
        // Starts the new body at full health, set to the value returned by its max-health getter.
        companion.method_6033(companion.method_6063());
        if (loginGreeting) {
            // The emote is set before the entity joins the world and without stopping actions,
            // because a fresh entity has nothing to stop.
            startLoginGreetingEmote(companion, false);
        }
        // The map and relationship are updated only after the world accepts the entity. If it
        // refuses, the exception leaves the cache untouched.
        if (!world.method_8649(companion)) {
            throw new IllegalStateException("Companion entity could not be spawned.");
        }
        COMPANIONS_BY_PLAYER.put(player.method_5667(), companion.method_5667());
        // Raises the relationship to at least ACQUAINTANCE; judging by the method name, an
        // existing higher level is not lowered.
        InteractionRelationshipTracker.seedAtLeast(player.method_5667(), RelationshipLevel.ACQUAINTANCE);
        // loginGreeting also controls whether a normal greeting is allowed, so spawnFor (false)
        // can produce only the death-anger line.
        onCompanionRespawned(player, companion, loginGreeting);
        return companion;
    }

    // Asks the line generator for a short in-character hello right after the companion appears.
    private static void greetOnSpawn(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null) {
            return;
        }
        // The prompt text includes the player's display name string, read at call time.
        CompanionLineGenerator.generateAndSpeak(
            player,
            companion,
            "You have just been summoned and appeared right beside "
                + player.method_5477().getString()
                + ". Greet them now with one short, warm, in-character line \u2014 a happy hello,"
                + " or a quick self-introduction if you barely know them yet. Do not offer"
                + " services or sound like an assistant."
        );
    }

    // After a (re)spawn, decides the line. A death reaction outranks the normal greeting.
    private static void onCompanionRespawned(class_3222 player, CompanionEntity companion, boolean allowGreeting) {
        // When a death reaction is queued, the greeting is skipped, so a respawn produces at most
        // one line.
        if (reactToDeathRespawn(player, companion)) {
            return;
        }
        if (allowGreeting) {
            greetOnSpawn(player, companion);
        }
    }

    // If the companion died since it last respawned, get angry about how long it was left dead.
    // Returns true if a death reaction was queued; false if there was no pending death.
    private static boolean reactToDeathRespawn(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null) {
            return false;
        }
        // A negative value means no death is pending; any value of zero or more is treated as time
        // spent dead.
        long deadMillis = CompanionPersistentMemory.consumeRespawnAngerElapsedMillis(player);
        if (deadMillis < 0L) {
            return false;
        }
        // Mood and a weighted event (95) are recorded before the angry line is generated for this
        // player.
        CompanionPersistentMemory.setCurrentMood(player, "angry", "he let her die and took his time bringing her back");
        CompanionPersistentMemory.rememberMeaningfulEvent(
            player,
            "companion revived",
            "She died and " + player.method_5477().getString() + " brought her back to life.",
            95
        );
        CompanionLineGenerator.generateAndSpeak(player, companion, buildRespawnAngerSituation(player, deadMillis));
        return true;
    }

    // Builds the grumpy "you let me die, then left me that long" instruction. The anger scales with
    // how long the owner made her wait.
    private static String buildRespawnAngerSituation(class_3222 player, long deadMillis) {
        String name = player.method_5477().getString();
        // Integer division truncates. For example, 899,000 ms gives 14 minutes, so the text reads
        // "about 14 minutes ago". Anything under 60,000 ms gives 0 and lands in the first branch.
        long minutes = deadMillis / 60_000L;
        String howLong;
        String venom;
        if (minutes < 1L) {
            howLong = "just moments ago";
            venom = "You are annoyed and snapping at them for being careless enough to let you die.";
        } else if (minutes < 15L) {
            // The singular form is used only at exactly 1 minute: "about 1 minute ago".
            howLong = "about " + minutes + " minute" + (minutes == 1L ? "" : "s") + " ago";
            venom = "You are angry that they let you die AND made you wait to be brought back.";
        } else if (minutes < 120L) {
            howLong = "around " + minutes + " minutes ago";
            venom = "You are furious - they let you die and then left you gone for ages before bothering to revive you.";
        } else {
            // Hours are truncated as well, so 150 minutes reads "over 2 hours ago".
            long hours = minutes / 60L;
            howLong = "over " + hours + " hour" + (hours == 1L ? "" : "s") + " ago";
            venom = "You feel abandoned and seething - they let you die and left you dead for hours before finally bringing you back.";
        }
        return "You just died " + howLong + " and " + name + " has only now brought you back. "
            + venom
            + " Snap at them out loud now - harsh, blunt and swearing, in your own voice."
            + " One or two short angry lines, no more.";
    }

    // Plays the seated welcome animation, stopping whatever the companion was doing first.
    private static void startLoginGreetingEmote(CompanionEntity companion) {
        startLoginGreetingEmote(companion, true);
    }

    /**
     * If the sit emote is already playing, the call returns without stopping actions or restarting
     * the 70-tick timer. Repeated login calls therefore do not interrupt the greeting in progress.
     */
    private static void startLoginGreetingEmote(CompanionEntity companion, boolean stopCurrentAction) {
        if (LOGIN_GREETING_EMOTE.equals(companion.getEmoteId())) {
            return;
        }
        if (stopCurrentAction) {
            // The action controller and navigation are stopped only when asked; the fresh-spawn
            // path skips this step.
            companion.getActionController().stop();
            companion.method_5942().method_6340();
        }
        companion.clearBaritoneMovement();
        companion.method_18799(class_243.field_1353);
        companion.startEmote(LOGIN_GREETING_EMOTE, LOGIN_GREETING_EMOTE_TICKS);
    }

    /**
     * Shared by the login and spawn paths. Configured name and preset are applied only to
     * companions that are not village-spawned, so village and egg-rolled identities survive. The
     * last three calls are the same entity flags that the other spawn paths set.
     */
    private static void refreshOwnedCompanion(class_3222 player, CompanionEntity companion) {
        companion.setOwner(player);
        if (!companion.isVillageSpawned()) {
            applyConfiguredCompanionIdentity(companion);
        }
        companion.method_5971();
        companion.method_5803(true);
        companion.method_5977(false);
    }

    /**
     * Only online players' companions are touched, and each is found through getFor. A blank
     * configured name stops the whole refresh, so a preset change alone is not pushed here.
     */
    public static void refreshConfiguredNames(MinecraftServer server) {
        if (server == null || CoreCompanionMod.config() == null) {
            return;
        }
        String configuredName = CoreCompanionMod.config().companionName();
        if (configuredName == null || configuredName.isBlank()) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            getFor(player).ifPresent(companion -> {
                if (companion.isVillageSpawned()) {
                    return;
                }
                applyConfiguredCompanionIdentity(companion);
            });
        }
    }

    /**
     * The name is rewritten only when it differs from the configured one or when the name-visible
     * flag is off, which avoids resetting an already correct name. A preset that is not configured
     * clears role and skin to empty strings, wiping any earlier values.
     */
    private static void applyConfiguredCompanionIdentity(CompanionEntity companion) {
        CoreCompanionConfig config = CoreCompanionMod.config();
        if (config == null) {
            return;
        }
        String configuredName = config.companionName();
        if (configuredName != null && !configuredName.isBlank()) {
            class_2561 currentName = companion.method_5797();
            if (currentName == null || !configuredName.equals(currentName.getString()) || !companion.method_5807()) {
                companion.method_5665(class_2561.method_43470(configuredName));
                companion.method_5880(true);
            }
        }
        CoreCompanionConfig.CharacterPreset preset = config.characterPresetValue();
        if (preset.configured()) {
            companion.setVillageRole(preset.configValue());
            companion.setSkinVariant(preset.skinFileName());
        } else {
            companion.setVillageRole("");
            companion.setSkinVariant("");
        }
    }

    // Brings the player's companion back beside them and stops what it was doing.
    public static Optional<CompanionEntity> recallFor(class_3222 player) {
        Optional<CompanionEntity> foundCompanion = getFor(player);
        if (foundCompanion.isEmpty()) {
            return Optional.empty();
        }
        CompanionEntity companion = foundCompanion.get();
        // The target spot is computed before interactions are stopped, using the companion's
        // current bounding box.
        class_243 pos = recallPosition(player, companion);
        companion.stopOwnerBoundInteractions(
            player,
            "The companion was recalled, so she stopped the current owner-bound interaction.",
            true
        );
        companion.getActionController().stop();
        companion.method_5942().method_6340();
        // The player's world is passed in, so a companion in another dimension is moved across.
        // The empty set requests absolute coordinates, and the added 180 degrees turns it to face
        // the player.
        companion.method_48105(player.method_51469(), pos.field_1352, pos.field_1351, pos.field_1350, Set.of(), player.method_36454() + 180.0F, 0.0F, true);
        companion.setOwner(player);
        // Re-records the mapping in case getFor found the body by scanning rather than from the
        // cache.
        COMPANIONS_BY_PLAYER.put(player.method_5667(), companion.method_5667());
        return Optional.of(companion);
    }

    /**
     * Builds text such as "<name> is at 10 64 -5 in <dimension id>" followed by either the rounded
     * distance in blocks or "(another dimension)". Returns empty when the player has no companion.
     */
    public static Optional<String> locationFor(class_3222 player) {
        return getFor(player).map(companion -> {
            class_2338 pos = companion.method_24515();
            boolean sameWorld = companion.method_73183() == player.method_51469();
            String dimension = companion.method_73183().method_27983().method_29177().toString();
            return companion.method_5476().getString() + " is at " + pos.method_10263() + " " + pos.method_10264() + " "
                + pos.method_10260() + " in " + dimension
                + (sameWorld ? " (" + Math.round(Math.sqrt(companion.method_5858(player))) + " blocks away)." : " (another dimension).");
        });
    }

    /**
     * The cache entry is removed first, then the cached entity, then any other body owned by the
     * player anywhere. Returns true if anything was removed. A non-companion entity found under
     * the cached UUID is discarded without the inventory drop.
     */
    public static boolean removeFor(class_3222 player) {
        UUID companionUuid = COMPANIONS_BY_PLAYER.remove(player.method_5667());
        boolean removed = false;
        if (companionUuid == null) {
            return removeOwnedCompanions(player);
        }

        class_1297 entity = findEntity(player, companionUuid).orElse(null);
        if (entity != null) {
            if (entity instanceof CompanionEntity companion) {
                discardOwnedCompanionForRemoval(companion);
            } else {
                entity.method_31472();
            }
            removed = true;
        }
        // removeOwnedCompanions is on the left of the || so it always runs, even after the cached
        // body was already removed.
        return removeOwnedCompanions(player) || removed;
    }

    /**
     * Forgets the mapping only; the entity stays in the world and getFor can find it again by
     * scanning.
     */
    public static void clearCacheForPlayer(UUID playerUuid) {
        if (playerUuid != null) {
            COMPANIONS_BY_PLAYER.remove(playerUuid);
        }
    }

    /**
     * Returns empty for a null player or when the player's world has no server. The fast path
     * needs the cached entity to be alive and owned. Otherwise the slow scan may discard duplicate
     * bodies as a side effect, so even a plain lookup can remove entities.
     */
    public static Optional<CompanionEntity> getFor(class_3222 player) {
        UUID companionUuid;
        if (player == null || player.method_51469().method_8503() == null) {
            return Optional.empty();
        }
        companionUuid = COMPANIONS_BY_PLAYER.get(player.method_5667());
        if (companionUuid != null
            && findEntity(player, companionUuid).orElse(null) instanceof CompanionEntity cached
            && cached.method_5805() && cached.isOwnedBy(player.method_5667())) {
            return Optional.of(cached);
        }

        Optional<CompanionEntity> companion = findOwnedCompanion(player, companionUuid);
        companion.ifPresent(found -> COMPANIONS_BY_PLAYER.put(player.method_5667(), found.method_5667()));
        return companion;
    }

    /**
     * Falls back to the nearest unowned village companion when the player has none of their own.
     */
    public static Optional<CompanionEntity> getForOrNearestVillageCandidate(class_3222 player, double radius) {
        Optional<CompanionEntity> owned = getFor(player);
        if (owned.isPresent()) {
            return owned;
        }
        return findNearestVillageCandidate(player, radius);
    }

    /**
     * Searches only the player's current world. The radius is squared with a floor of 1, so radius
     * 0 still matches within 1 block. Because the comparison uses <=, a later entity at an equal
     * distance replaces the earlier one.
     */
    public static Optional<CompanionEntity> findNearestVillageCandidate(class_3222 player, double radius) {
        if (player == null || !(player.method_51469() instanceof class_3218 world)) {
            return Optional.empty();
        }
        double maxDistanceSquared = Math.max(1.0, radius * radius);
        CompanionEntity best = null;
        double bestDistanceSquared = maxDistanceSquared;
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof CompanionEntity companion
                && companion.method_5805()
                && companion.isUnownedVillageCandidate()) {
                double distanceSquared = companion.method_5858(player);
                if (distanceSquared <= bestDistanceSquared) {
                    best = companion;
                    bestDistanceSquared = distanceSquared;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Returns true when the village ends up with at least three candidates. Returns false when the
     * player checks fail, no village lies within 128 horizontal blocks, the village chunk check
     * fails, or not enough spawns succeed.
     */
    public static boolean populateNearbyVillageFor(class_3222 player) {
        if (player == null || player.method_14239() || !(player.method_51469() instanceof class_3218 world)) {
            return false;
        }

        class_2338 village = world.method_8487(class_7045.field_37045, player.method_24515(), VILLAGE_LOCATE_RADIUS_CHUNKS, false);
        if (village == null || horizontalDistanceSquared(player.method_24515(), village) > VILLAGE_SPAWN_DISTANCE_SQUARED) {
            return false;
        }
        if (!world.method_37116(class_1923.method_37232(village))) {
            return false;
        }

        List<CompanionEntity> existing = villageCompanionsNear(world, village);
        // The female target is rolled again on every call: 2 on a true coin flip, otherwise 1.
        int targetFemaleCount = world.method_8409().method_43056() ? 2 : 1;
        // Missing identities are filled in even when the village is already full, so old
        // candidates gain names and skins.
        assignMissingVillageIdentities(world, existing, targetFemaleCount);
        if (existing.size() >= VILLAGE_COMPANION_TARGET_COUNT) {
            return true;
        }

        LinkedHashSet<String> usedNames = usedVillageNames(existing);
        // Index 0 counts females and index 1 counts males. randomVillageIdentity updates the array
        // as it goes, so each new draw sees the earlier draws.
        int[] roleCounts = villageRoleCounts(existing);
        int spawned = 0;
        // Example: one existing female and a female target of 2 gives counts [1,0]. Slot 1 has
        // neither target met, so the coin decides; if it picks female the counts become [2,0].
        // Slot 2 is then forced male, giving 2 females and 1 male.
        for (int index = existing.size(); index < VILLAGE_COMPANION_TARGET_COUNT; index++) {
            CompanionEntity companion = ModEntities.COMPANION.method_5883(world, class_3730.field_16462);
            if (companion == null) {
                continue;
            }

            // The identity is drawn before the position check. A slot skipped for lack of a spot
            // still keeps its reserved name and role count.
            VillageIdentity identity = randomVillageIdentity(world, usedNames, roleCounts, targetFemaleCount);
            class_243 spawnPos = villageSpawnPosition(world, companion, village, index);
            if (spawnPos == null) {
                continue;
            }

            companion.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, 0.0F, 0.0F);
            companion.method_5665(class_2561.method_43470(identity.name()));
            companion.method_5880(true);
            companion.setVillageSpawned(true);
            companion.setVillageRole(identity.role());
            companion.setSkinVariant(identity.skinFileName());
            companion.setStaying(false);
            companion.method_6033(companion.method_6063());
            companion.method_5803(true);
            companion.method_5977(false);
            // Only accepted spawns are counted, so the return value reflects the entities actually
            // added.
            if (world.method_8649(companion)) {
                spawned++;
            }
        }
        return existing.size() + spawned >= VILLAGE_COMPANION_TARGET_COUNT;
    }

    /**
     * Refuses a companion owned by someone else, or any second companion while the player already
     * owns one. Re-bonding the same companion succeeds. Name, skin and the village flag are left
     * unchanged, so refreshOwnedCompanion will not overwrite the village identity later.
     */
    public static boolean bondWithPlayer(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null || !companion.method_5805()) {
            return false;
        }
        UUID ownerUuid = companion.getOwnerUuid();
        if (ownerUuid != null && !ownerUuid.equals(player.method_5667())) {
            player.method_7353(class_2561.method_43470(companion.method_5476().getString() + " is already bonded to someone else."), true);
            return false;
        }

        Optional<CompanionEntity> existingOwned = getFor(player).filter(existing -> !existing.method_5667().equals(companion.method_5667()));
        if (existingOwned.isPresent()) {
            player.method_7353(class_2561.method_43470("You already have " + existingOwned.get().method_5476().getString() + " bonded to you."), true);
            return false;
        }

        companion.setOwner(player);
        companion.setStaying(false);
        companion.method_5971();
        companion.method_5803(true);
        companion.method_5977(false);
        COMPANIONS_BY_PLAYER.put(player.method_5667(), companion.method_5667());
        return true;
    }

    /**
     * At most one bonded companion per player; extra companions must come from the unbonded egg.
     */
    public static SpawnEggResult spawnBondedFromEgg(class_3222 player, class_2338 blockPos, float yaw) {
        if (player == null || player.method_14239()) {
            return SpawnEggResult.failure("No player was available for the bonded companion egg.");
        }
        Optional<CompanionEntity> existingOwned = getFor(player);
        if (existingOwned.isPresent()) {
            return SpawnEggResult.failure("You already have " + existingOwned.get().method_5476().getString()
                + " bonded to you. Use the unbonded egg for extra companions.");
        }
        return spawnFromEgg(player, player.method_51469(), blockPos, yaw, true);
    }

    /**
     * No ownership limit applies; each use adds another unowned companion.
     */
    public static SpawnEggResult spawnUnbondedFromEgg(class_3222 player, class_2338 blockPos, float yaw) {
        if (player == null || player.method_14239()) {
            return SpawnEggResult.failure("No player was available for the unbonded companion egg.");
        }
        return spawnFromEgg(player, player.method_51469(), blockPos, yaw, false);
    }

    /**
     * Shared by both eggs. A spot is searched from the clicked block's Y within a band of plus or
     * minus three blocks. A bonded spawn gets owner, config identity, cache entry, a BONDED
     * relationship floor and the greeting or death line. An unbonded spawn gets a random identity
     * and is marked village-spawned.
     */
    private static SpawnEggResult spawnFromEgg(class_3222 player, class_3218 world, class_2338 blockPos, float yaw, boolean bonded) {
        if (world == null || blockPos == null) {
            return SpawnEggResult.failure("The companion egg had nowhere safe to spawn.");
        }
        CompanionEntity companion = ModEntities.COMPANION.method_5883(world, class_3730.field_16465);
        if (companion == null) {
            return SpawnEggResult.failure("The companion entity could not be created.");
        }

        float spawnYaw = yaw + 180.0F;
        class_243 requestedPos = class_243.method_24955(blockPos);
        // The entity is placed at the requested spot first. The safety check shifts its current
        // box by the candidate minus its current position, so the box and position must agree.
        companion.method_5808(requestedPos.field_1352, requestedPos.field_1351, requestedPos.field_1350, spawnYaw, 0.0F);
        class_243 spawnPos = findSafeStandingPosition(world, companion, requestedPos, blockPos.method_10264(), spawnYaw);
        if (spawnPos == null) {
            return SpawnEggResult.failure("The companion egg had nowhere safe to spawn.");
        }

        companion.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, spawnYaw, 0.0F);
        if (bonded) {
            companion.setVillageSpawned(false);
            companion.setOwner(player);
            companion.method_5971();
            applyConfiguredCompanionIdentity(companion);
        } else {
            // Unbonded names are checked against every living companion in this world, not just a
            // village. The gender follows the configured preset, or a coin flip when the preset is
            // unset.
            VillageIdentity identity = randomRoleIdentity(
                world,
                usedCompanionNames(world),
                selectedFemalePreset().orElseGet(world.method_8409()::method_43056)
            );
            companion.method_5665(class_2561.method_43470(identity.name()));
            companion.method_5880(true);
            companion.setVillageSpawned(true);
            companion.setVillageRole(identity.role());
            companion.setSkinVariant(identity.skinFileName());
        }
        companion.setStaying(false);
        companion.method_6033(companion.method_6063());
        companion.method_5803(true);
        companion.method_5977(false);
        // Nothing is recorded in the cache unless the world accepts the entity.
        if (!world.method_8649(companion)) {
            return SpawnEggResult.failure("The companion egg could not spawn the entity there.");
        }
        if (bonded) {
            COMPANIONS_BY_PLAYER.put(player.method_5667(), companion.method_5667());
            InteractionRelationshipTracker.seedAtLeast(player.method_5667(), RelationshipLevel.BONDED);
            onCompanionRespawned(player, companion, true);
        }
        String state = bonded ? "bonded" : "unbonded";
        return SpawnEggResult.success("Spawned " + state + " companion " + companion.method_5476().getString() + ".");
    }

    /**
     * Maps the character preset to a gender choice. UNSET and a missing config both give empty.
     */
    private static Optional<Boolean> selectedFemalePreset() {
        var config = CoreCompanionMod.config();
        if (config == null) {
            return Optional.empty();
        }
        return switch (config.characterPresetValue()) {
            case FEMALE -> Optional.of(true);
            case MALE -> Optional.of(false);
            case UNSET -> Optional.empty();
        };
    }

    /**
     * Aliases are compared trimmed and lower-cased. A player source first tries their own
     * companion, allowing the fixed alias and the configured name. Otherwise every world is
     * scanned for companions whose custom, plain or display name matches, and the best score wins.
     * Console-like sources skip the first step.
     */
    public static Optional<CompanionEntity> findByCommandAlias(class_2168 source, String alias) {
        if (source == null || source.method_9211() == null || !isCommandAlias(alias)) {
            return Optional.empty();
        }
        String normalizedAlias = normalizeCommandAlias(alias);
        class_1297 sourceEntity = source.method_9228();
        if (sourceEntity instanceof class_3222 player) {
            Optional<CompanionEntity> ownedCompanion = getFor(player)
                .filter(candidate -> isCommandAliasFor(candidate, normalizedAlias, true));
            if (ownedCompanion.isPresent()) {
                return ownedCompanion;
            }
        }

        CompanionEntity bestCompanion = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (class_3218 world : source.method_9211().method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof CompanionEntity companion
                    && companion.method_5805()
                    && isCommandAliasFor(companion, normalizedAlias, false)) {
                    double score = commandAliasScore(source, sourceEntity, companion, normalizedAlias);
                    // Strict greater-than keeps the first companion found when two scores tie.
                    if (score > bestScore) {
                        bestCompanion = companion;
                        bestScore = score;
                    }
                }
            }
        }
        return Optional.ofNullable(bestCompanion);
    }

    /**
     * Insertion order is kept and duplicates are dropped, so the caller's own companion aliases
     * come first in the list.
     */
    public static Collection<String> commandAliasSuggestions(class_2168 source) {
        LinkedHashSet<String> suggestions = new LinkedHashSet<>();
        if (source == null || source.method_9211() == null) {
            return suggestions;
        }
        class_1297 sourceEntity = source.method_9228();
        if (sourceEntity instanceof class_3222 player) {
            getFor(player).ifPresent(owned -> addCommandAliasSuggestions(suggestions, owned, true));
        }
        for (class_3218 world : source.method_9211().method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof CompanionEntity companion && companion.method_5805()) {
                    addCommandAliasSuggestions(suggestions, companion, false);
                }
            }
        }
        return suggestions;
    }

    private static void addCommandAliasSuggestions(LinkedHashSet<String> suggestions, CompanionEntity companion, boolean includeHardAliases) {
        if (includeHardAliases) {
            addCommandAliasSuggestion(suggestions, "Mita");
            if (CoreCompanionMod.config() != null) {
                addCommandAliasSuggestion(suggestions, CoreCompanionMod.config().companionName());
            }
        }
        class_2561 customName = companion.method_5797();
        addCommandAliasSuggestion(suggestions, customName == null ? null : customName.getString());
        addCommandAliasSuggestion(suggestions, companion.method_5477().getString());
        addCommandAliasSuggestion(suggestions, companion.method_5476().getString());
    }

    private static void addCommandAliasSuggestion(LinkedHashSet<String> suggestions, String alias) {
        String trimmed = alias == null ? "" : alias.trim();
        // Only 1 to 16 characters of letters, digits, underscore, plus, dot or hyphen are
        // accepted. For example, "Nova" is suggested but a name with a space is not.
        if (trimmed.matches("[A-Za-z0-9_+.-]{1,16}")) {
            suggestions.add(trimmed);
        }
    }

    private static boolean isCommandAlias(String alias) {
        return !normalizeCommandAlias(alias).isBlank();
    }

    /**
     * The hard aliases apply only when allowHardAliases is set, which happens only for the
     * caller's own companion. Every comparison is trimmed and case-insensitive.
     */
    private static boolean isCommandAliasFor(CompanionEntity companion, String normalizedAlias, boolean allowHardAliases) {
        if (normalizedAlias.isBlank()) {
            return false;
        }
        if (allowHardAliases && "mita".equals(normalizedAlias)) {
            return true;
        }
        if (allowHardAliases && CoreCompanionMod.config() != null && matchesName(normalizedAlias, CoreCompanionMod.config().companionName())) {
            return true;
        }
        class_2561 customName = companion.method_5797();
        return matchesName(normalizedAlias, customName == null ? null : customName.getString())
            || matchesName(normalizedAlias, companion.method_5477().getString())
            || matchesName(normalizedAlias, companion.method_5476().getString());
    }

    private static boolean matchesName(String normalizedAlias, String name) {
        return normalizedAlias.equals(normalizeCommandAlias(name));
    }

    private static String normalizeCommandAlias(String alias) {
        return alias == null ? "" : alias.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Weights: a display-name match adds 2,000, a custom-name match adds 2,000, ownership by the
     * caller adds 1,000,000, and being in the source's world adds 100,000 minus the distance,
     * capped at 99,999. Health times 0.01 breaks ties. Example: an unowned match 30 blocks away in
     * the same world scores about 103,970, so an owned match anywhere still wins.
     */
    private static double commandAliasScore(class_2168 source, class_1297 sourceEntity, CompanionEntity companion, String normalizedAlias) {
        double score = matchesName(normalizedAlias, companion.method_5476().getString()) ? 2_000.0 : 0.0;
        class_2561 customName = companion.method_5797();
        if (customName != null && matchesName(normalizedAlias, customName.getString())) {
            score += 2_000.0;
        }
        if (sourceEntity instanceof class_3222 player && companion.isOwnedBy(player.method_5667())) {
            score += 1_000_000.0;
        }
        if (companion.method_73183() == source.method_9225()) {
            score += 100_000.0;
            score -= Math.min(99_999.0, Math.sqrt(companion.method_5707(source.method_9222())));
        }
        return score + companion.method_6032() * 0.01;
    }

    /**
     * Candidates are collected first and discarded afterwards, so the world's entity iteration is
     * never modified while it runs. Unlike findOwnedCompanion, there is no alive check here.
     */
    private static boolean removeOwnedCompanions(class_3222 player) {
        List<CompanionEntity> toRemove = new ArrayList<>();
        for (class_3218 world : player.method_51469().method_8503().method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof CompanionEntity companion && companion.isOwnedBy(player.method_5667())) {
                    toRemove.add(companion);
                }
            }
        }

        for (CompanionEntity companion : toRemove) {
            discardOwnedCompanionForRemoval(companion);
        }
        return !toRemove.isEmpty();
    }

    /**
     * Interactions are stopped first, then the carried inventory is dropped into the world, and
     * the entity is discarded last.
     */
    private static void discardOwnedCompanionForRemoval(CompanionEntity companion) {
        companion.stopTransientInteractionsForRemoval(
            "The companion was removed, so she stopped the current owner-bound interaction."
        );
        if (companion.method_73183() instanceof class_3218 world) {
            companion.dropCarriedInventoryForRemoval(world);
        }
        companion.method_31472();
    }

    /**
     * Scans every world for living companions owned by the player, keeps one and discards the
     * rest.
     */
    private static Optional<CompanionEntity> findOwnedCompanion(class_3222 player, UUID preferredUuid) {
        List<CompanionEntity> ownedCompanions = new ArrayList<>();
        for (class_3218 world : player.method_51469().method_8503().method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof CompanionEntity companion
                    && companion.method_5805()
                    && companion.isOwnedBy(player.method_5667())) {
                    ownedCompanions.add(companion);
                }
            }
        }
        if (ownedCompanions.isEmpty()) {
            return Optional.empty();
        }

        CompanionEntity keeper = chooseOwnedCompanion(player, ownedCompanions, preferredUuid);
        removeDuplicateOwnedCompanions(player, ownedCompanions, keeper);
        return Optional.of(keeper);
    }

    /**
     * The preferred UUID wins outright. Otherwise the highest keep score wins, and the earlier
     * body wins a tie.
     */
    private static CompanionEntity chooseOwnedCompanion(class_3222 player, List<CompanionEntity> ownedCompanions, UUID preferredUuid) {
        if (preferredUuid != null) {
            for (CompanionEntity companion : ownedCompanions) {
                if (preferredUuid.equals(companion.method_5667())) {
                    return companion;
                }
            }
        }

        CompanionEntity best = ownedCompanions.getFirst();
        double bestScore = companionKeepScore(player, best);
        for (int index = 1; index < ownedCompanions.size(); index++) {
            CompanionEntity candidate = ownedCompanions.get(index);
            double score = companionKeepScore(player, candidate);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Carried items dominate: each item is worth 10,000. Being in the player's world adds 1,000
     * minus the distance, capped at 999, and health adds a small tie-breaker. Example: 3 items in
     * another world scores 30,000, while no items 10 blocks away scores about 990, so the loaded
     * body is kept.
     */
    private static double companionKeepScore(class_3222 player, CompanionEntity companion) {
        int carriedItems = countItems(companion.getEquipmentInventory()) + countItems(companion.getBackpackInventory());
        double score = carriedItems * 10_000.0;
        if (companion.method_73183() == player.method_51469()) {
            score += 1_000.0;
            score -= Math.min(999.0, Math.sqrt(companion.method_5858(player)));
        }
        score += companion.method_6032() * 0.01;
        return score;
    }

    /**
     * Sums stack sizes rather than occupied slots, so one stack of 64 counts as 64.
     */
    private static int countItems(class_1263 inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            count += inventory.method_5438(slot).method_7947();
        }
        return count;
    }

    /**
     * Each duplicate's items move into the keeper's backpack and any overflow drops at the
     * duplicate. The duplicate is then discarded without the removal drop, so its items are not
     * placed twice.
     */
    private static void removeDuplicateOwnedCompanions(class_3222 player, List<CompanionEntity> ownedCompanions, CompanionEntity keeper) {
        if (ownedCompanions.size() <= 1) {
            return;
        }

        int removed = 0;
        for (CompanionEntity companion : ownedCompanions) {
            if (!keeper.method_5667().equals(companion.method_5667())) {
                preserveDuplicateInventory(keeper, companion);
                companion.stopTransientInteractionsForRemoval(
                    "A duplicate companion body was removed, so it stopped the current owner-bound interaction."
                );
                companion.method_31472();
                removed++;
            }
        }

        if (removed > 0) {
            CoreCompanionMod.LOGGER.warn("Removed {} duplicate companion entity/entities for {}.", removed, player.method_5477().getString());
        }
    }

    private static void preserveDuplicateInventory(CompanionEntity keeper, CompanionEntity duplicate) {
        transferInventoryToKeeper(keeper, duplicate.getEquipmentInventory(), duplicate);
        transferInventoryToKeeper(keeper, duplicate.getBackpackInventory(), duplicate);
    }

    private static void transferInventoryToKeeper(CompanionEntity keeper, class_1263 source, CompanionEntity duplicate) {
        for (int slot = 0; slot < source.method_5439(); slot++) {
            // Each stack is pulled from the duplicate's slot, and the returned stack is what gets
            // tested and moved.
            class_1799 stack = source.method_5441(slot);
            if (!stack.method_7960()) {
                // Whatever does not fit in the keeper's backpack comes back as the remainder and
                // is dropped.
                class_1799 remainder = keeper.getBackpackInventory().addStack(stack);
                dropPreservedStack(duplicate, remainder);
            }
        }
    }

    /**
     * Empty remainders are ignored, and a duplicate outside a server world drops nothing. A copy
     * of the stack is spawned 0.3 blocks above the duplicate's feet with a 20-tick pickup delay.
     */
    private static void dropPreservedStack(CompanionEntity duplicate, class_1799 stack) {
        if (stack.method_7960() || !(duplicate.method_73183() instanceof class_3218 world)) {
            return;
        }
        class_1542 item = new class_1542(world, duplicate.method_23317(), duplicate.method_23318() + 0.3, duplicate.method_23321(), stack.method_7972());
        item.method_6982(20);
        world.method_8649(item);
    }

    /**
     * Distance is horizontal only, and exactly 96 blocks still counts. Only living, unowned
     * village candidates are included.
     */
    private static List<CompanionEntity> villageCompanionsNear(class_3218 world, class_2338 village) {
        List<CompanionEntity> companions = new ArrayList<>();
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof CompanionEntity companion
                && companion.method_5805()
                && companion.isUnownedVillageCandidate()
                && !(horizontalDistanceSquared(companion.method_24515(), village) > VILLAGE_COMPANION_COUNT_RADIUS_SQUARED)) {
                companions.add(companion);
            }
        }
        return companions;
    }

    /**
     * Every listed companion is released from staying. Only those with a blank skin get a new
     * identity. A role already set to female or male is kept; any other role is balanced against
     * the counts taken before the loop.
     */
    private static void assignMissingVillageIdentities(class_3218 world, List<CompanionEntity> companions, int targetFemaleCount) {
        LinkedHashSet<String> usedNames = usedVillageNames(companions);
        int[] roleCounts = villageRoleCounts(companions);
        for (CompanionEntity companion : companions) {
            companion.setStaying(false);
            if (!companion.getSkinVariant().isBlank()) {
                continue;
            }
            VillageIdentity identity = switch (companion.getVillageRole().toLowerCase(Locale.ROOT)) {
                case "female" -> randomRoleIdentity(world, usedNames, true);
                case "male" -> randomRoleIdentity(world, usedNames, false);
                default -> randomVillageIdentity(world, usedNames, roleCounts, targetFemaleCount);
            };
            companion.method_5665(class_2561.method_43470(identity.name()));
            companion.method_5880(true);
            companion.setVillageRole(identity.role());
            companion.setSkinVariant(identity.skinFileName());
        }
    }

    /**
     * Names are stored lower-case so that randomUniqueName's lower-case checks match them.
     */
    private static LinkedHashSet<String> usedVillageNames(List<CompanionEntity> companions) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (CompanionEntity companion : companions) {
            String name = companion.method_5476().getString();
            if (name != null && !name.isBlank()) {
                names.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    // Every name currently shown by a living companion in this world, so a new unbonded companion
    // does not reuse one.
    private static LinkedHashSet<String> usedCompanionNames(class_3218 world) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (world == null) {
            return names;
        }
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof CompanionEntity companion && companion.method_5805()) {
                String name = companion.method_5476().getString();
                if (name != null && !name.isBlank()) {
                    names.add(name.toLowerCase(Locale.ROOT));
                }
            }
        }
        return names;
    }

    /**
     * Roles other than female or male are not counted in either slot.
     */
    private static int[] villageRoleCounts(List<CompanionEntity> companions) {
        int[] counts = new int[2];
        for (CompanionEntity companion : companions) {
            String role = companion.getVillageRole().toLowerCase(Locale.ROOT);
            if ("female".equals(role)) {
                counts[0]++;
            } else if ("male".equals(role)) {
                counts[1]++;
            }
        }
        return counts;
    }

    /**
     * Y is ignored. Example: (0,64,0) to (100,10,50) gives 10,000 + 2,500 = 12,500, which is
     * within 128 squared (16,384).
     */
    private static double horizontalDistanceSquared(class_2338 from, class_2338 to) {
        double dx = from.method_10263() - to.method_10263();
        double dz = from.method_10260() - to.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * Forces the gender whose target is not yet met once the other target is reached, and flips a
     * coin otherwise. roleCounts is incremented in place for the chosen gender.
     */
    private static VillageIdentity randomVillageIdentity(
        class_3218 world,
        LinkedHashSet<String> usedNames,
        int[] roleCounts,
        int targetFemaleCount
    ) {
        int targetMaleCount = VILLAGE_COMPANION_TARGET_COUNT - targetFemaleCount;
        boolean female;
        if (roleCounts[0] >= targetFemaleCount) {
            female = false;
        } else if (roleCounts[1] >= targetMaleCount) {
            female = true;
        } else {
            female = world.method_8409().method_43056();
        }
        if (female) {
            roleCounts[0]++;
        } else {
            roleCounts[1]++;
        }
        return randomRoleIdentity(world, usedNames, female);
    }

    /**
     * The name is unique against usedNames, but the skin is an independent random pick.
     */
    private static VillageIdentity randomRoleIdentity(class_3218 world, LinkedHashSet<String> usedNames, boolean female) {
        String[] names = female ? VILLAGE_FEMALE_NAMES : VILLAGE_MALE_NAMES;
        String[] skins = female ? VILLAGE_FEMALE_SKINS : VILLAGE_MALE_SKINS;
        return new VillageIdentity(
            randomUniqueName(world, names, usedNames),
            female ? "female" : "male",
            skins[world.method_8409().method_43048(skins.length)]
        );
    }

    /**
     * Adding to usedNames both tests and reserves a name, so later draws in the same batch cannot
     * repeat it. Once the pool is exhausted, numbers are appended to the starting name from 2
     * upward, for example "Kai2", then "Kai3".
     */
    private static String randomUniqueName(class_3218 world, String[] names, LinkedHashSet<String> usedNames) {
        int start = world.method_8409().method_43048(names.length);
        for (int attempt = 0; attempt < names.length; attempt++) {
            String candidate = names[(start + attempt) % names.length];
            if (usedNames.add(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
        int suffix = 2;
        String fallback;
        do {
            fallback = names[start] + suffix++;
        } while (!usedNames.add(fallback.toLowerCase(Locale.ROOT)));
        return fallback;
    }

    /**
     * Tries the 13 offsets starting at index times 3, modulo 13. Slot 0 starts at {0,0}, slot 1 at
     * {3,-4} and slot 2 at {-7,0}, so companions spread out. Columns whose chunk check fails are
     * skipped, and null is returned if no offset gives a safe spot.
     */
    private static class_243 villageSpawnPosition(class_3218 world, CompanionEntity companion, class_2338 village, int index) {
        double[][] offsets = {
            {0.0, 0.0}, {4.0, 3.0}, {-4.0, 3.0}, {3.0, -4.0}, {-3.0, -4.0},
            {7.0, 0.0}, {-7.0, 0.0}, {0.0, 7.0}, {0.0, -7.0}, {9.0, 5.0},
            {-9.0, 5.0}, {5.0, -9.0}, {-5.0, -9.0}
        };
        for (int attempt = 0; attempt < offsets.length; attempt++) {
            double[] offset = offsets[Math.floorMod(index * 3 + attempt, offsets.length)];
            int x = class_3532.method_15357(village.method_10263() + offset[0]);
            int z = class_3532.method_15357(village.method_10260() + offset[1]);
            class_2338 column = new class_2338(x, village.method_10264(), z);
            if (!world.method_37116(class_1923.method_37232(column))) {
                continue;
            }
            // The start height comes from the heightmap at that column. The safety search then
            // checks up to three blocks above and below it.
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            class_243 horizontal = new class_243(x + 0.5, y, z + 0.5);
            companion.method_5808(horizontal.field_1352, horizontal.field_1351, horizontal.field_1350, 0.0F, 0.0F);
            class_243 safe = findSafeStandingPosition(world, companion, horizontal, y, 0.0F);
            if (safe != null) {
                return safe;
            }
        }
        return null;
    }

    /**
     * Returns the first world whose UUID lookup finds the entity.
     */
    private static Optional<class_1297> findEntity(class_3222 player, UUID entityUuid) {
        for (class_3218 world : player.method_51469().method_8503().method_3738()) {
            class_1297 entity = world.method_66347(entityUuid);
            if (entity != null) {
                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }

    // Finds a nearby standing position so the companion lands beside the player, not above or inside them.
    private static class_243 recallPosition(class_3222 player, CompanionEntity companion) {
        class_3218 world = player.method_51469();
        class_243 playerPos = player.method_73189();
        // Converts yaw to radians and builds a flat forward vector and a right vector from it. At
        // yaw 0, forward is (0,0,1) and right is (1,0,0). Each offset pair is a distance to the
        // right and then forward, so the first try is 2 blocks in front of the player.
        float yawRadians = player.method_36454() * ((float) Math.PI / 180.0F);
        class_243 forward = new class_243(-class_3532.method_15374(yawRadians), 0.0, class_3532.method_15362(yawRadians));
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        double[][] offsets = {
            {0.0, 2.0}, {1.4, 1.3}, {-1.4, 1.3}, {1.9, 0.0}, {-1.9, 0.0},
            {0.0, -1.6}, {2.2, 1.8}, {-2.2, 1.8}, {0.0, 2.8}
        };

        for (double[] offset : offsets) {
            class_243 horizontal = playerPos.method_1019(right.method_1021(offset[0])).method_1019(forward.method_1021(offset[1]));
            // The search height starts at the player's block Y.
            class_243 safe = findSafeStandingPosition(world, companion, horizontal, player.method_31478(), player.method_36454() + 180.0F);
            if (safe != null) {
                return safe;
            }
        }
        // If no offset is safe, the player's own position is used.
        return playerPos;
    }

    // Searches a small vertical range around the preferred block for a spot the companion can stand in.
    private static class_243 findSafeStandingPosition(class_3218 world, CompanionEntity companion, class_243 horizontal, int baseY, float yaw) {
        // Checks the preferred height first and then alternates up and down, so the nearest height
        // wins and upward is tried before downward.
        int[] yOffsets = {0, 1, -1, 2, -2, 3, -3};
        for (int yOffset : yOffsets) {
            class_2338 feetBlock = class_2338.method_49637(horizontal.field_1352, baseY + yOffset, horizontal.field_1350);
            class_243 candidate = class_243.method_24955(feetBlock);
            if (isSafeStandingPosition(world, companion, candidate, yaw)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * All three blocks (feet, head and below) must pass the world's position check and the chunk
     * check. The block below needs a non-empty collision shape, feet and head must hold no fluid,
     * and the companion's box moved to the candidate must not collide with anything.
     */
    private static boolean isSafeStandingPosition(class_3218 world, CompanionEntity companion, class_243 candidate, float yaw) {
        class_2338 feetBlock = class_2338.method_49638(candidate);
        class_2338 headBlock = feetBlock.method_10084();
        class_2338 belowBlock = feetBlock.method_10074();
        if (!world.method_24794(feetBlock) || !world.method_24794(headBlock) || !world.method_24794(belowBlock)) {
            return false;
        }
        if (!world.method_37116(class_1923.method_37232(feetBlock))) {
            return false;
        }
        class_2680 belowState = world.method_8320(belowBlock);
        if (belowState.method_26220(world, belowBlock).method_1110()) {
            return false;
        }
        if (!world.method_8316(feetBlock).method_15769() || !world.method_8316(headBlock).method_15769()) {
            return false;
        }

        class_238 candidateBox = companion.method_5829().method_997(candidate.method_1020(companion.method_73189()));
        return world.method_8587(companion, candidateBox);
    }

    /**
     * Result of ensureSpawnedFor, reporting which branch it took.
     */
    public enum SpawnState {
        SPAWNED,
        RECALLED,
        ALREADY_PRESENT
    }

    /**
     * role is always "female" or "male", matching the strings that villageRoleCounts counts.
     */
    private record VillageIdentity(String name, String role, String skinFileName) {
    }

    /**
     * The factories are private, so only this class creates results; message is text meant for the
     * player.
     */
    public record SpawnEggResult(boolean success, String message) {
        private static SpawnEggResult success(String message) {
            return new SpawnEggResult(true, message);
        }

        private static SpawnEggResult failure(String message) {
            return new SpawnEggResult(false, message);
        }
    }
}
