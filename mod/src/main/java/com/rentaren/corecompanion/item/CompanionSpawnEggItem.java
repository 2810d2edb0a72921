/*
 * Item that spawns either a bonded or an unbonded companion, used in the air or on a block. Both
 * paths pick a block position and yaw, then share spawn, which calls CompanionManager, shows its
 * message, and consumes one egg only on success and only when field_7477 is false.
 */
package com.rentaren.corecompanion.item;

import com.rentaren.corecompanion.companion.CompanionManager;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class CompanionSpawnEggItem extends class_1792 {
	/**
	 * Fixed at construction; ModItems registers instances with both values.
	 */
	private final boolean bonded;

	public CompanionSpawnEggItem(boolean bonded, class_1792.class_1793 settings) {
		super(settings);
		this.bonded = bonded;
	}

	@Override
	public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		// When method_8608 is true, this returns field_5812 without spawning; spawning needs a
		// class_3222 user.
		if (world.method_8608()) {
			return class_1269.field_5812;
		}

		if (user instanceof class_3222 serverPlayer) {
			// Spawn two blocks ahead of the player in the direction they face
			class_2338 spawnPos = user.method_24515().method_10079(user.method_5735(), 2);
			return spawn(serverPlayer, user.method_5998(hand), spawnPos, user.method_36454());
		}
		return class_1269.field_52422;
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		if (context.method_8045().method_8608()) {
			return class_1269.field_5812;
		}

		if (context.method_8036() instanceof class_3222 serverPlayer) {
			// The block next to the clicked one, on the clicked side.
			class_2338 spawnPos = context.method_8037().method_10093(context.method_8038());
			return spawn(serverPlayer, context.method_8041(), spawnPos, context.method_8044());
		}
		return class_1269.field_52422;
	}

	private class_1269 spawn(class_3222 player, class_1799 stack, class_2338 spawnPos, float yaw) {
		CompanionManager.SpawnEggResult result = bonded
				? CompanionManager.spawnBondedFromEgg(player, spawnPos, yaw)
				: CompanionManager.spawnUnbondedFromEgg(player, spawnPos, yaw);
		// The message is sent whether or not the spawn succeeded.
		player.method_7353(class_2561.method_43470(result.message()), false);
		if (!result.success()) {
			return class_1269.field_5814;
		}
		// When field_7477 is true, the egg is not consumed.
		if (!player.method_31549().field_7477) {
			stack.method_7934(1);
		}
		return class_1269.field_52422;
	}
}
