/*
 * Registers the companion menu type as core_companion:companion_inventory. Opening it sends an
 * integer entity id, and the factory rebuilds the handler from that id.
 */
package com.rentaren.corecompanion.screen;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1661;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_7923;
import net.minecraft.class_9135;

public final class ModScreenHandlers {
	public static final class_3917<CompanionInventoryScreenHandler> COMPANION_INVENTORY = (class_3917) class_2378.method_10230(
		class_7923.field_41187,
		class_2960.method_60655("core_companion", "companion_inventory"),
		new ExtendedScreenHandlerType(
			(syncId, playerInventory, entityId) -> new CompanionInventoryScreenHandler(syncId, playerInventory, ((Integer) entityId).intValue()),
			class_9135.field_48550
		)
	);

	private ModScreenHandlers() {
	}

	/**
	 * Calling this loads the class, which runs the static registration above.
	 */
	public static void register() {
	}
}
