/*
 * Builds a multi-line text snapshot of a player's surroundings and, when CompanionManager finds
 * one, of their companion. describe writes the player lines and scans mobs around the player.
 * appendCompanionAwareness then adds the companion's state and scans for mobs, dropped items and
 * useful blocks. Each scan queries a box around an entity, filters by true distance or block
 * category, tallies into an insertion-ordered map and prints the largest counts first. Besides
 * returning text, describe passes the biome to CompanionPersistentMemory.rememberExploration on
 * every call, even if the text is then discarded.
 */
package com.rentaren.corecompanion.memory;

import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

public final class WorldAwareness {
	/**
	 * Serves twice in each mob scan: it grows the entity's box and is the squared-distance cutoff
	 * (256), so box corners beyond 16 blocks are dropped; the player line prints it as 16.
	 */
	private static final double MOB_SCAN_RADIUS = 16.0;
	private static final double DROP_SCAN_RADIUS = 12.0;
	/**
	 * Half-extents of the block cube: 12 and 6 give 25 x 13 x 25 = 8,125 positions visited per
	 * nearbyUsefulBlocks call.
	 */
	private static final int BLOCK_SCAN_RADIUS = 12;
	private static final int BLOCK_SCAN_VERTICAL_RADIUS = 6;

	private WorldAwareness() {
	}

	public static String describe(class_3222 player) {
		class_2338 pos = player.method_24515();
		String biome = biomeId(player);
		CompanionPersistentMemory.rememberExploration(player, biome);

		StringBuilder context = new StringBuilder();
		context.append("Player position: ").append(pos.method_10263()).append(' ').append(pos.method_10264()).append(' ').append(pos.method_10260()).append('\n');
		context.append("Player dimension: ").append(player.method_51469().method_27983().method_29177()).append('\n');
		context.append("Player game mode: ").append(player.field_13974.method_14257().method_15434()).append('\n');
		context.append("Biome: ").append(biome).append('\n');
		context.append("Time of day: ").append(timeOfDay(player.method_51469().method_8532())).append('\n');
		context.append("Weather: ").append(weather(player)).append('\n');
		context.append(CompanionHearing.describeForPrompt(player)).append('\n');
		context.append("Player health: ").append(round(player.method_6032())).append('/').append(round(player.method_6063())).append(", hunger ").append(player.method_7344().method_7586()).append("/20")
				.append(", main hand ").append(itemName(player.method_6047()))
				.append(", off hand ").append(itemName(player.method_6079())).append('\n');
		// Fixed text placed before the mob lists so they read as awareness, not threats; nothing
		// in this class checks the 6-block crowding figure it mentions.
		context.append("Threat rule: nearby mobs are awareness only unless they are attacking, targeting, or crowding within 6 blocks.\n");
		// hostilesOnly is false here, so every matching mob type around the player is counted, not
		// only class_1588 instances.
		context.append("Nearby mobs around player within ").append((int) MOB_SCAN_RADIUS).append(" blocks (awareness only): ")
				.append(nearbyMobs(player.method_73189(), player.method_5829().method_1014(MOB_SCAN_RADIUS), player, false)).append('\n');

		// With no companion, one fallback line replaces the whole companion block; like that
		// block's last line, it has no trailing newline.
		CompanionManager.getFor(player).ifPresentOrElse(companion -> appendCompanionAwareness(context, player, companion),
				() -> context.append("Companion awareness: no loaded companion found."));
		return context.toString();
	}

	/**
	 * Gives the biome key's identifier text, or "unknown" when method_40230 finds no key for the
	 * biome entry.
	 */
	public static String biomeId(class_3222 player) {
		class_6880<class_1959> biome = player.method_51469().method_23753(player.method_24515());
		return biome.method_40230().map(class_5321::method_29177).map(Object::toString).orElse("unknown");
	}

	private static void appendCompanionAwareness(StringBuilder context, class_3222 player, CompanionEntity companion) {
		class_2338 pos = companion.method_24515();
		// Worlds are compared by reference: distance is printed only when both share one world
		// object; otherwise the companion's dimension id is printed instead.
		boolean sameWorld = companion.method_73183() == player.method_51469();
		String companionDimension = companion.method_73183().method_27983().method_29177().toString();
		// Distance is the rounded square root of method_5858's squared value, e.g. 50 gives about
		// 7.07 and prints as 7 blocks.
		context.append("Companion position: ").append(pos.method_10263()).append(' ').append(pos.method_10264()).append(' ').append(pos.method_10260())
				.append(sameWorld ? " (" + Math.round(Math.sqrt(companion.method_5858(player))) + " blocks from player)" : " (in " + companionDimension + ", another dimension from player)")
				.append(", health ").append(round(companion.method_6032())).append('/').append(round(companion.method_6063()))
				.append(", light ").append(companion.method_73183().method_22339(pos)).append(", main hand ").append(itemName(companion.method_6047())).append(", off hand ").append(itemName(companion.method_6079())).append('\n');
		context.append("Companion action state: ").append(companion.getActionController().status()).append('\n');
		context.append(companion.describePhysicalState(player)).append('\n');
		// One box feeds both scans below, so the hostile and all-mob lists cover the same area.
		class_238 companionMobBox = companion.method_5829().method_1014(MOB_SCAN_RADIUS);
		context.append("Nearby hostile-class mobs around companion (not necessarily attacking): ").append(nearbyMobs(companion.method_73189(), companionMobBox, companion, true)).append('\n');
		context.append("Nearby all mobs around companion: ").append(nearbyMobs(companion.method_73189(), companionMobBox, companion, false)).append('\n');
		context.append("Nearby dropped items around companion: ").append(nearbyDrops(companion)).append('\n');
		context.append("Nearby useful blocks around companion: ").append(nearbyUsefulBlocks(companion));
	}

	private static String nearbyMobs(class_243 center, class_238 box, CompanionEntity companion, boolean hostilesOnly) {
		return nearbyMobs(center, box, companion.method_73183(), hostilesOnly);
	}

	private static String nearbyMobs(class_243 center, class_238 box, class_3222 player, boolean hostilesOnly) {
		return nearbyMobs(center, box, player.method_51469(), hostilesOnly);
	}

	/**
	 * Tallies mobs per entity type id that pass method_5805, fail method_7325, are class_1588 when
	 * hostilesOnly is set, and lie within MOB_SCAN_RADIUS of center; the box only narrows the
	 * world query, and the squared-distance test makes the area a sphere. Returns "none" when
	 * nothing matched, else at most 6 "count id" entries.
	 */
	private static String nearbyMobs(class_243 center, class_238 box, class_1937 world, boolean hostilesOnly) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		world.method_8390(class_1308.class, box, mob -> mob.method_5805() && !mob.method_7325() && (!hostilesOnly || mob instanceof class_1588) && mob.method_5707(center) <= MOB_SCAN_RADIUS * MOB_SCAN_RADIUS)
				.forEach(mob -> {
					String id = class_1299.method_5890(mob.method_5864()).toString();
					counts.put(id, counts.getOrDefault(id, 0) + 1);
				});
		if (counts.isEmpty()) {
			return "none";
		}
		// Sorting an ordered stream is stable, so tied counts keep first-seen order: {a=2, b=3,
		// c=2} yields "3 b, 2 a, 2 c".
		return counts.entrySet().stream()
				.sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
				.limit(6)
				.map(entry -> entry.getValue() + " " + entry.getKey())
				.collect(Collectors.joining(", "));
	}

	/**
	 * Tallies stack sizes, not entities, per item id: two drops of the same item holding 16 and 5
	 * give 21.
	 */
	private static String nearbyDrops(CompanionEntity companion) {
		class_238 box = companion.method_5829().method_1014(DROP_SCAN_RADIUS);
		Map<String, Integer> counts = new LinkedHashMap<>();
		companion.method_73183().method_8390(class_1542.class, box, drop -> drop.method_5805() && drop.method_5858(companion) <= DROP_SCAN_RADIUS * DROP_SCAN_RADIUS)
				.forEach(drop -> {
					class_1799 stack = drop.method_6983();
					String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
					counts.put(id, counts.getOrDefault(id, 0) + stack.method_7947());
				});
		return summarizeCounts(counts, 6);
	}

	private static String nearbyUsefulBlocks(CompanionEntity companion) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		class_2338 origin = companion.method_24515();
		// Only positions that pass both checks below are categorized, so totals shrink near world
		// limits or unloaded chunks.
		for (class_2338 pos : class_2338.method_25996(origin, BLOCK_SCAN_RADIUS, BLOCK_SCAN_VERTICAL_RADIUS, BLOCK_SCAN_RADIUS)) {
			class_2338 candidate = pos.method_10062();
			// Skip positions outside the world or in chunks that are not loaded.
			if (!companion.method_73183().method_24794(candidate) || !companion.method_73183().method_22340(candidate)) {
				continue;
			}
			class_2680 state = companion.method_73183().method_8320(candidate);
			String category = usefulBlockCategory(state);
			if (category != null) {
				counts.put(category, counts.getOrDefault(category, 0) + 1);
			}
		}
		return summarizeCounts(counts, 8);
	}

	/**
	 * Checks run in a fixed order and the first match wins, so each block counts under one
	 * category at most. States where method_26215 is true return null at once. Unmatched blocks
	 * fall back to their registry id: an id containing "_ore" becomes its own category, one per
	 * such block type; anything else returns null and is not counted.
	 */
	private static String usefulBlockCategory(class_2680 state) {
		if (state.method_26215()) {
			return null;
		}
		if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
			return "mature_crops";
		}
		if (state.method_26164(class_3481.field_15475)) {
			return "logs";
		}
		if (state.method_27852(class_2246.field_10362)) {
			return "farmland";
		}
		if (state.method_27852(class_2246.field_10382)) {
			return "water";
		}
		if (state.method_27852(class_2246.field_10164)) {
			return "lava";
		}
		if (state.method_27852(class_2246.field_10034)) {
			return "chests";
		}
		if (state.method_27852(class_2246.field_9980)) {
			return "crafting_tables";
		}
		if (state.method_27852(class_2246.field_10181)) {
			return "furnaces";
		}
		String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
		if (blockId.contains("_ore")) {
			return blockId;
		}
		return null;
	}

	/**
	 * Shared by drops (limit 6) and blocks (limit 8): highest counts first, cut to limit, each as
	 * "count key"; an empty map gives "none".
	 */
	private static String summarizeCounts(Map<String, Integer> counts, int limit) {
		if (counts.isEmpty()) {
			return "none";
		}
		return counts.entrySet().stream()
				.sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
				.limit(limit)
				.map(entry -> entry.getValue() + " " + entry.getKey())
				.collect(Collectors.joining(", "));
	}

	/**
	 * Thunder is tested first, so a storm reports thunderstorm rather than rain.
	 */
	private static String weather(class_3222 player) {
		if (player.method_51469().method_8546()) {
			return "thunderstorm";
		}
		if (player.method_51469().method_8419()) {
			return "rain";
		}
		return "clear";
	}

	/**
	 * Non-empty stacks print registry id and size, e.g. a stack of three ends in " x3".
	 */
	private static String itemName(class_1799 stack) {
		if (stack.method_7960()) {
			return "empty";
		}
		return class_7923.field_41178.method_10221(stack.method_7909()) + " x" + stack.method_7947();
	}

	private static int round(float value) {
		return Math.round(value);
	}

	private static String timeOfDay(long timeOfDay) {
		// floorMod keeps the clock in 0..23999 even for negative times: 30500 gives 6500, which
		// falls in day, and floorDiv gives 1 + 1 = 2, so "day on day 2 (6500)". Negative times
		// give day 0 or less, e.g. -1000 is late night on day 0.
		long dayTime = Math.floorMod(timeOfDay, 24_000L);
		String phase;
		if (dayTime < 1_000L) {
			phase = "sunrise";
		} else if (dayTime < 6_000L) {
			phase = "morning";
		} else if (dayTime < 12_000L) {
			phase = "day";
		} else if (dayTime < 13_000L) {
			phase = "sunset";
		} else if (dayTime < 18_000L) {
			phase = "night";
		} else {
			phase = "late night";
		}
		long day = Math.floorDiv(timeOfDay, 24_000L) + 1L;
		return phase + " on day " + day + " (" + dayTime + ")";
	}
}
