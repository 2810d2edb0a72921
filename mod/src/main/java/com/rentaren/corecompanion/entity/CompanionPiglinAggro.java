/*
 * Runs only once every 20 ticks of the companion's tick counter, only on a server world, only for
 * a living companion and never in creative mode. It scans the companion's bounding box grown by 16
 * blocks and angers each piglin that matches the rules below.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.mixin.PiglinBrainInvoker;

import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_4838;
import net.minecraft.class_5418;
import net.minecraft.class_5419;

/**
 * Periodically makes nearby adult piglins angry at the companion through
 * {@link PiglinBrainInvoker#coreCompanion$becomeAngryWith}. Brutes always turn hostile; other
 * piglins leave the companion alone while it wears gold.
 */
public final class CompanionPiglinAggro {
	private static final double DETECT_RANGE = 16.0D;
	private static final int CHECK_INTERVAL_TICKS = 20;

	private CompanionPiglinAggro() {
	}

	public static void tick(CompanionEntity companion) {
		if (companion == null || companion.field_6012 % CHECK_INTERVAL_TICKS != 0) {
			return;
		}
		if (!(companion.method_73183() instanceof class_3218 world) || !companion.method_5805()) {
			return;
		}
		if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
			return;
		}

		boolean wearingGold = class_4838.method_63665(companion);
		class_238 box = companion.method_5829().method_1014(DETECT_RANGE);
		// Only living, non-baby piglins are collected. The gold check sits outside the loop
		// because it depends only on the companion.
		List<class_5418> piglins = world.method_8390(
				class_5418.class,
				box,
				piglin -> piglin.method_5805() && !piglin.method_6109()
		);
		for (class_5418 piglin : piglins) {
			boolean brute = piglin instanceof class_5419;
			if (brute || !wearingGold) {
				PiglinBrainInvoker.coreCompanion$becomeAngryWith(world, piglin, companion);
			}
		}
	}
}
