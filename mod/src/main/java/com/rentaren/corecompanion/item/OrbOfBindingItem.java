/*
 * Item that, when used, makes sure the player's companion exists via ensureSpawnedFor and reports
 * whether it was spawned, recalled or already present, using the configured name. On the server
 * side every path returns field_52422, even when an exception occurred; the exception is logged
 * and its message shown in chat.
 */
package com.rentaren.corecompanion.item;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.companion.CompanionManager;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class OrbOfBindingItem extends class_1792 {
	public OrbOfBindingItem(class_1792.class_1793 settings) {
		super(settings);
	}

	@Override
	public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		if (world.method_8608()) {
			return class_1269.field_5812;
		}

		if (user instanceof class_3222 serverPlayer) {
			try {
				CompanionManager.SpawnState spawnState = CompanionManager.ensureSpawnedFor(serverPlayer);
				String companionName = CoreCompanionMod.config().companionName();
				// The switch expression has no default branch, so it compiles only while every
				// SpawnState constant is listed.
				String message = switch (spawnState) {
					case SPAWNED -> "The Orb of Binding called " + companionName + " to you.";
					case RECALLED -> "The Orb of Binding recalled " + companionName + " to you.";
					case ALREADY_PRESENT -> "The Orb of Binding is already linked to " + companionName + ".";
				};
				serverPlayer.method_7353(class_2561.method_43470(message), false);
				return class_1269.field_52422;
			} catch (Exception exception) {
				CoreCompanionMod.LOGGER.error("Orb of Binding could not spawn or bind the companion.", exception);
				serverPlayer.method_7353(
						class_2561.method_43470("The Orb of Binding fizzled: " + exception.getMessage()),
						false
				);
				return class_1269.field_52422;
			}
		}
		return class_1269.field_52422;
	}
}
