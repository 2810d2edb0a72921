/*
 * Builds the companion's inventory menu from six equipment slots, a 27-slot backpack and the
 * player's 36 slots, plus six synced integers for health, hunger and air. One constructor takes a
 * CompanionEntity and uses its inventories. The other takes only an entity id and starts with
 * empty inventories and a zeroed property array, which is filled when values arrive. Both feed the
 * private constructor, whose slot order fixes the index ranges that shift-click moving depends on.
 */
package com.rentaren.corecompanion.screen;

import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_10192;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3913;
import net.minecraft.class_3919;
import net.minecraft.class_9334;

public final class CompanionInventoryScreenHandler extends class_1703 {
	public static final int EQUIPMENT_SIZE = 6;
	public static final int BACKPACK_SIZE = 27;
	/**
	 * Companion slots are indices 0-32, the player's main grid is 33-59 and the hotbar is 60-68.
	 */
	public static final int COMPANION_SLOT_COUNT = EQUIPMENT_SIZE + BACKPACK_SIZE;

	private static final class_2960 HELMET_SLOT_TEXTURE = class_2960.method_60656("container/slot/helmet");
	private static final class_2960 CHESTPLATE_SLOT_TEXTURE = class_2960.method_60656("container/slot/chestplate");
	private static final class_2960 LEGGINGS_SLOT_TEXTURE = class_2960.method_60656("container/slot/leggings");
	private static final class_2960 BOOTS_SLOT_TEXTURE = class_2960.method_60656("container/slot/boots");
	private static final class_2960 MAIN_HAND_SLOT_TEXTURE = class_2960.method_60656("container/slot/sword");
	private static final class_2960 OFF_HAND_SLOT_TEXTURE = class_2960.method_60656("container/slot/shield");

	/**
	 * These are indices into the property delegate, which must supply its values in this order.
	 */
	private static final int HEALTH_PROPERTY = 0;
	private static final int MAX_HEALTH_PROPERTY = 1;
	private static final int HUNGER_PROPERTY = 2;
	private static final int MAX_HUNGER_PROPERTY = 3;
	private static final int AIR_PROPERTY = 4;
	private static final int MAX_AIR_PROPERTY = 5;
	private static final int PROPERTY_COUNT = 6;

	private final class_1263 equipmentInventory;
	private final class_1263 backpackInventory;
	private final class_3913 properties;
	private final CompanionEntity companion;
	/**
	 * The id is stored on its own because the id-only constructor has no entity.
	 */
	private final int companionEntityId;

	/**
	 * Used when the menu is opened from an id. With no companion, the use check always passes and
	 * closing touches no entity.
	 */
	public CompanionInventoryScreenHandler(int syncId, class_1661 playerInventory, int entityId) {
		this(
			syncId,
			playerInventory,
			new class_1277(EQUIPMENT_SIZE),
			new class_1277(BACKPACK_SIZE),
			new class_3919(PROPERTY_COUNT),
			null,
			entityId
		);
	}

	public CompanionInventoryScreenHandler(int syncId, class_1661 playerInventory, CompanionEntity companion) {
		this(
			syncId,
			playerInventory,
			companion.getEquipmentInventory(),
			companion.getBackpackInventory(),
			companion.createHealthPropertyDelegate(),
			companion,
			companion.method_5628()
		);
	}

	private CompanionInventoryScreenHandler(
		int syncId,
		class_1661 playerInventory,
		class_1263 equipmentInventory,
		class_1263 backpackInventory,
		class_3913 properties,
		CompanionEntity companion,
		int companionEntityId
	) {
		super(ModScreenHandlers.COMPANION_INVENTORY, syncId);
		this.equipmentInventory = equipmentInventory;
		this.backpackInventory = backpackInventory;
		this.properties = properties;
		this.companion = companion;
		this.companionEntityId = companionEntityId;

		method_17359(this.equipmentInventory, EQUIPMENT_SIZE);
		method_17359(this.backpackInventory, BACKPACK_SIZE);
		method_17361(this.properties, PROPERTY_COUNT);

		// Adding equipment, then backpack, then player slots is what makes the index ranges in
		// quick-move correct, so this order must not change.
		addEquipmentSlots();
		addBackpackSlots();
		addPlayerInventorySlots(playerInventory);

		method_17360(this.properties);
	}

	public int getHealthTenths() {
		return properties.method_17390(HEALTH_PROPERTY);
	}

	/**
	 * The floor of 1 on each maximum keeps any ratio from dividing by zero while the array is
	 * still all zeros. Current values are floored at 0, except health.
	 */
	public int getMaxHealthTenths() {
		return Math.max(1, properties.method_17390(MAX_HEALTH_PROPERTY));
	}

	public int getHunger() {
		return Math.max(0, properties.method_17390(HUNGER_PROPERTY));
	}

	public int getMaxHunger() {
		return Math.max(1, properties.method_17390(MAX_HUNGER_PROPERTY));
	}

	public int getAir() {
		return Math.max(0, properties.method_17390(AIR_PROPERTY));
	}

	public int getMaxAir() {
		return Math.max(1, properties.method_17390(MAX_AIR_PROPERTY));
	}

	public int getCompanionEntityId() {
		return companionEntityId;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		// This is always true without an entity. Otherwise the companion must be alive, in the
		// player's world and owned by the player, and the player must be within 8 blocks (squared
		// distance 64).
		return companion == null
			|| companion.method_5805()
				&& player.method_37908() == companion.method_37908()
				&& companion.isOwnedBy(player.method_5667())
				&& player.method_5858(companion) <= 64.0D;
	}

	@Override
	public void method_7595(class_1657 player) {
		super.method_7595(player);
		if (companion != null) {
			companion.setOwnerInventoryOpen(false);
		}
	}

	@Override
	public class_1799 method_7601(class_1657 player, int slotIndex) {
		class_1799 movedStack = class_1799.field_8037;
		class_1735 slot = field_7761.get(slotIndex);

		if (slot != null && slot.method_7681()) {
			class_1799 originalStack = slot.method_7677();
			movedStack = originalStack.method_7972();

			if (slotIndex < COMPANION_SLOT_COUNT) {
				if (!method_7616(originalStack, COMPANION_SLOT_COUNT, field_7761.size(), true)) {
					return class_1799.field_8037;
				}
			} else {
				// For example, one helmet from the player goes to slot 0 if it is empty, which
				// empties the stack and skips the backpack step. If slot 0 is full, the helmet
				// goes to the backpack instead.
				boolean inserted = false;
				int equipmentSlot = preferredEquipmentSlot(originalStack);
				if (equipmentSlot >= 0) {
					inserted = method_7616(originalStack, equipmentSlot, equipmentSlot + 1, false);
				}
				if (!originalStack.method_7960()) {
					inserted = method_7616(originalStack, EQUIPMENT_SIZE, COMPANION_SLOT_COUNT, false) || inserted;
				}
				// If nothing fit anywhere, an empty result reports that no move happened.
				if (!inserted) {
					return class_1799.field_8037;
				}
			}

			// An emptied source slot is cleared, and a partly moved one is marked dirty.
			if (originalStack.method_7960()) {
				slot.method_53512(class_1799.field_8037);
			} else {
				slot.method_7668();
			}

			return movedStack;
		}

		return class_1799.field_8037;
	}

	/**
	 * Maps an item's equippable slot to equipment index 0-5, in the same order that
	 * addEquipmentSlots uses. It returns -1 when the item has no equippable data or names another
	 * slot.
	 */
	private static int preferredEquipmentSlot(class_1799 stack) {
		class_10192 equippable = stack.method_58694(class_9334.field_54196);
		if (equippable == null) {
			return -1;
		}

		class_1304 slot = equippable.comp_3174();
		if (slot == class_1304.field_6169) {
			return 0;
		}
		if (slot == class_1304.field_6174) {
			return 1;
		}
		if (slot == class_1304.field_6172) {
			return 2;
		}
		if (slot == class_1304.field_6166) {
			return 3;
		}
		if (slot == class_1304.field_6173) {
			return 4;
		}
		if (slot == class_1304.field_6171) {
			return 5;
		}
		return -1;
	}

	private void addEquipmentSlots() {
		method_7621(new ArmorSlot(equipmentInventory, 0, 8, 20, class_1304.field_6169, HELMET_SLOT_TEXTURE));
		method_7621(new ArmorSlot(equipmentInventory, 1, 8, 38, class_1304.field_6174, CHESTPLATE_SLOT_TEXTURE));
		method_7621(new ArmorSlot(equipmentInventory, 2, 8, 56, class_1304.field_6172, LEGGINGS_SLOT_TEXTURE));
		method_7621(new ArmorSlot(equipmentInventory, 3, 8, 74, class_1304.field_6166, BOOTS_SLOT_TEXTURE));
		method_7621(new IconSlot(equipmentInventory, 4, 104, 70, MAIN_HAND_SLOT_TEXTURE));
		method_7621(new IconSlot(equipmentInventory, 5, 122, 70, OFF_HAND_SLOT_TEXTURE));
	}

	private void addBackpackSlots() {
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// The backpack uses 3 rows of 9 at 18-pixel spacing. For example, row 1, column 2
				// is index 11 at x 44, y 120.
				method_7621(new class_1735(backpackInventory, column + row * 9, 8 + column * 18, 102 + row * 18));
			}
		}
	}

	private void addPlayerInventorySlots(class_1661 playerInventory) {
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// The +9 skips player indices 0-8, which are placed separately as the hotbar row
				// at y 228.
				method_7621(new class_1735(playerInventory, column + row * 9 + 9, 8 + column * 18, 170 + row * 18));
			}
		}

		for (int column = 0; column < 9; column++) {
			method_7621(new class_1735(playerInventory, column, 8 + column * 18, 228));
		}
	}

	private static class IconSlot extends class_1735 {
		private final class_2960 backgroundSprite;

		private IconSlot(class_1263 inventory, int index, int x, int y, class_2960 backgroundSprite) {
			super(inventory, index, x, y);
			this.backgroundSprite = backgroundSprite;
		}

		@Override
		public class_2960 method_7679() {
			return backgroundSprite;
		}
	}

	private static final class ArmorSlot extends IconSlot {
		private final class_1304 equipmentSlot;

		private ArmorSlot(
			class_1263 inventory,
			int index,
			int x,
			int y,
			class_1304 equipmentSlot,
			class_2960 backgroundSprite
		) {
			super(inventory, index, x, y, backgroundSprite);
			this.equipmentSlot = equipmentSlot;
		}

		@Override
		public boolean method_7680(class_1799 stack) {
			class_10192 equippable = stack.method_58694(class_9334.field_54196);
			// A stack is accepted only when its equippable component names this slot's body slot.
			return equippable != null && equippable.comp_3174() == equipmentSlot;
		}

		@Override
		public int method_7675() {
			// This caps the slot at one item, even for stackable equippables.
			return 1;
		}
	}
}
