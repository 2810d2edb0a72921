/*
 * Registers six items during static initialization: each item exists under both the
 * "core_companion" and the "ai_companion" namespace, built from the same classes and settings.
 * register() then adds only the three core_companion items to two creative tab groups, so the
 * LEGACY_ items are registered but never listed there. Calling register() is what triggers class
 * initialization, and that initialization runs the item registrations before any tab listener is
 * attached.
 */
package com.rentaren.corecompanion.item;

import java.util.function.Function;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModItems {
	public static final class_2960 ORB_OF_BINDING_ID = class_2960.method_60655("core_companion", "orb_of_binding");
	public static final class_2960 BONDED_COMPANION_SPAWN_EGG_ID = class_2960.method_60655("core_companion", "bonded_companion_spawn_egg");
	public static final class_2960 UNBONDED_COMPANION_SPAWN_EGG_ID = class_2960.method_60655("core_companion", "unbonded_companion_spawn_egg");
	public static final class_2960 LEGACY_ORB_OF_BINDING_ID = class_2960.method_60655(
			"ai_companion",
			"orb_of_binding");
	public static final class_2960 LEGACY_BONDED_COMPANION_SPAWN_EGG_ID = class_2960.method_60655(
			"ai_companion",
			"bonded_companion_spawn_egg");
	public static final class_2960 LEGACY_UNBONDED_COMPANION_SPAWN_EGG_ID = class_2960.method_60655(
			"ai_companion",
			"unbonded_companion_spawn_egg");

	/**
	 * Keys are built before the items because register attaches each key to its settings via
	 * method_63686 before the item is constructed.
	 */
	private static final class_5321<class_1792> ORB_OF_BINDING_KEY = class_5321.method_29179(class_7924.field_41197, ORB_OF_BINDING_ID);
	private static final class_5321<class_1792> BONDED_COMPANION_SPAWN_EGG_KEY = class_5321.method_29179(class_7924.field_41197, BONDED_COMPANION_SPAWN_EGG_ID);
	private static final class_5321<class_1792> UNBONDED_COMPANION_SPAWN_EGG_KEY = class_5321.method_29179(class_7924.field_41197, UNBONDED_COMPANION_SPAWN_EGG_ID);
	private static final class_5321<class_1792> LEGACY_ORB_OF_BINDING_KEY = class_5321.method_29179(class_7924.field_41197, LEGACY_ORB_OF_BINDING_ID);
	private static final class_5321<class_1792> LEGACY_BONDED_COMPANION_SPAWN_EGG_KEY = class_5321.method_29179(
			class_7924.field_41197,
			LEGACY_BONDED_COMPANION_SPAWN_EGG_ID);
	private static final class_5321<class_1792> LEGACY_UNBONDED_COMPANION_SPAWN_EGG_KEY = class_5321.method_29179(
			class_7924.field_41197,
			LEGACY_UNBONDED_COMPANION_SPAWN_EGG_ID);

	/**
	 * Static fields initialize top to bottom, so these calls depend on the keys declared above;
	 * moving an item above its key would pass null.
	 */
	public static final class_1792 ORB_OF_BINDING = register(ORB_OF_BINDING_KEY, OrbOfBindingItem::new, orbSettings());
	public static final class_1792 BONDED_COMPANION_SPAWN_EGG = register(
			BONDED_COMPANION_SPAWN_EGG_KEY,
			settings -> new CompanionSpawnEggItem(true, settings),
			spawnEggSettings()
	);
	public static final class_1792 UNBONDED_COMPANION_SPAWN_EGG = register(
			UNBONDED_COMPANION_SPAWN_EGG_KEY,
			settings -> new CompanionSpawnEggItem(false, settings),
			spawnEggSettings()
	);
	/**
	 * The legacy items use the same factories and settings as the current ones, so both forms of
	 * each id behave alike.
	 */
	public static final class_1792 LEGACY_ORB_OF_BINDING = register(LEGACY_ORB_OF_BINDING_KEY, OrbOfBindingItem::new, orbSettings());
	public static final class_1792 LEGACY_BONDED_COMPANION_SPAWN_EGG = register(
			LEGACY_BONDED_COMPANION_SPAWN_EGG_KEY,
			settings -> new CompanionSpawnEggItem(true, settings),
			spawnEggSettings()
	);
	public static final class_1792 LEGACY_UNBONDED_COMPANION_SPAWN_EGG = register(
			LEGACY_UNBONDED_COMPANION_SPAWN_EGG_KEY,
			settings -> new CompanionSpawnEggItem(false, settings),
			spawnEggSettings()
	);

	private ModItems() {
	}

	public static void register() {
		// Only the orb goes into the field_41060 group; the two current eggs go into field_40205.
		ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(entries -> entries.method_45421(ORB_OF_BINDING));
		ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(entries -> {
			entries.method_45421(BONDED_COMPANION_SPAWN_EGG);
			entries.method_45421(UNBONDED_COMPANION_SPAWN_EGG);
		});
	}

	/**
	 * The factory receives settings that already carry the key, and the item is registered in
	 * field_41178 under that same key; the registered item is returned.
	 */
	private static class_1792 register(class_5321<class_1792> key, Function<class_1792.class_1793, class_1792> factory, class_1792.class_1793 settings) {
		class_1792 item = factory.apply(settings.method_63686(key));
		return class_2378.method_39197(class_7923.field_41178, key, item);
	}

	/**
	 * Every call builds fresh settings, so no settings object is shared between two registrations;
	 * only orbs get method_7889(1).
	 */
	private static class_1792.class_1793 orbSettings() {
		return new class_1792.class_1793()
				.method_7889(1)
				.method_7894(class_1814.field_8907);
	}

	private static class_1792.class_1793 spawnEggSettings() {
		return new class_1792.class_1793().method_7894(class_1814.field_8907);
	}
}
