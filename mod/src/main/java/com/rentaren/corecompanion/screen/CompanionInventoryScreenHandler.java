/*
 * Container menu for a companion: six equipment slots, 27 backpack slots, the viewer's 36
 * inventory slots and one display-only diary slot, plus six synced integer properties for health,
 * hunger and air. The client constructor uses empty local inventories and property storage and
 * keeps only the entity id. The server constructor wires in the companion's own inventories and
 * property delegate. Slot order is fixed (equipment 0–5, backpack 6–32, player 33–68, diary 69),
 * and quick-move treats COMPANION_SLOT_COUNT as the boundary. Only a server-player viewer gets the
 * diary slot filled from diary data, at construction and on each method_7623 call.
 */
package com.rentaren.corecompanion.screen;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.CompanionDiaryService;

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
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_3919;
import net.minecraft.class_9334;

public final class CompanionInventoryScreenHandler extends class_1703 {
    public static final int EQUIPMENT_SIZE = 6;
    public static final int BACKPACK_SIZE = 27;
    /**
     * 33, which is both the number of companion slots and the index of the first player slot.
     */
    public static final int COMPANION_SLOT_COUNT = EQUIPMENT_SIZE + BACKPACK_SIZE;
    private static final int DIARY_SLOT_X = 140;
    private static final int DIARY_SLOT_Y = 70;
    /**
     * Equipment index of the off-hand; refreshDiary checks it for a diary and
     * preferredEquipmentSlot returns it.
     */
    private static final int OFF_HAND_INDEX = 5;
    private static final class_2960 HELMET_SLOT_TEXTURE = class_2960.method_60656("container/slot/helmet");
    private static final class_2960 CHESTPLATE_SLOT_TEXTURE = class_2960.method_60656("container/slot/chestplate");
    private static final class_2960 LEGGINGS_SLOT_TEXTURE = class_2960.method_60656("container/slot/leggings");
    private static final class_2960 BOOTS_SLOT_TEXTURE = class_2960.method_60656("container/slot/boots");
    private static final class_2960 MAIN_HAND_SLOT_TEXTURE = class_2960.method_60656("container/slot/sword");
    private static final class_2960 OFF_HAND_SLOT_TEXTURE = class_2960.method_60656("container/slot/shield");
    /**
     * Indices into the property delegate; the getters below read them, and health is kept in
     * tenths.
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
    /**
     * A one-slot inventory owned by this handler alone, so a diary shown here does not come from
     * or go into the companion's inventories.
     */
    private final class_1263 diaryInventory = new class_1277(1);
    private final int diarySlotIndex;
    private final class_1657 viewer;
    private final class_3913 properties;
    private final CompanionEntity companion;
    private final int companionEntityId;

    public CompanionInventoryScreenHandler(int syncId, class_1661 playerInventory, int entityId) {
        // Client side: companion is null, so method_7597 always returns true and close skips the
        // flag reset.
        this(syncId, playerInventory, new class_1277(EQUIPMENT_SIZE), new class_1277(BACKPACK_SIZE), new class_3919(PROPERTY_COUNT), null, entityId);
    }

    public CompanionInventoryScreenHandler(int syncId, class_1661 playerInventory, CompanionEntity companion) {
        this(syncId, playerInventory, companion.getEquipmentInventory(), companion.getBackpackInventory(), companion.createHealthPropertyDelegate(), companion, companion.method_5628());
    }

    private CompanionInventoryScreenHandler(int syncId, class_1661 playerInventory, class_1263 equipmentInventory, class_1263 backpackInventory, class_3913 properties, CompanionEntity companion, int companionEntityId) {
        super(ModScreenHandlers.COMPANION_INVENTORY, syncId);
        this.equipmentInventory = equipmentInventory;
        this.backpackInventory = backpackInventory;
        this.properties = properties;
        this.companion = companion;
        this.companionEntityId = companionEntityId;
        this.viewer = playerInventory.field_7546;
        method_17359(equipmentInventory, EQUIPMENT_SIZE);
        method_17359(backpackInventory, BACKPACK_SIZE);
        method_17361(properties, PROPERTY_COUNT);
        addEquipmentSlots();
        addBackpackSlots();
        addPlayerInventorySlots(playerInventory);
        // Read before the diary slot is added, so it equals that slot's index, 69 with this
        // layout.
        this.diarySlotIndex = field_7761.size();
        method_7621(new DiarySlot(this.diaryInventory, 0, DIARY_SLOT_X, DIARY_SLOT_Y));
        refreshDiary();
        method_17360(properties);
    }

    @Override
    public void method_7623() {
        // The diary is refreshed before the superclass call so that the same update picks up any
        // change.
        refreshDiary();
        super.method_7623();
    }

    /**
     * Does nothing unless the viewer is a server player. If the off-hand holds a diary, the
     * display slot is cleared. If neither place holds one and the player has written something, a
     * new diary stack is built. In every other case nothing changes. After a refresh the display
     * slot is empty whenever the off-hand holds a diary.
     */
    private void refreshDiary() {
        if (!(this.viewer instanceof class_3222 serverPlayer)) {
            return;
        }
        boolean inOffHand = CompanionDiaryService.isDiary(this.equipmentInventory.method_5438(OFF_HAND_INDEX));
        boolean shown = !this.diaryInventory.method_5438(0).method_7960();
        if (inOffHand && shown) {
            this.diaryInventory.method_5447(0, class_1799.field_8037);
        } else if (!inOffHand && !shown && CompanionDiaryService.hasWrittenAnything(serverPlayer)) {
            this.diaryInventory.method_5447(0, CompanionDiaryService.buildDiaryStack(serverPlayer));
        }
    }

    public int getHealthTenths() {
        return this.properties.method_17390(HEALTH_PROPERTY);
    }

    public int getMaxHealthTenths() {
        // Maximum values are floored at 1 so that ratios taken against them never divide by zero;
        // current health is passed through unclamped.
        return Math.max(1, this.properties.method_17390(MAX_HEALTH_PROPERTY));
    }

    public int getHunger() {
        return Math.max(0, this.properties.method_17390(HUNGER_PROPERTY));
    }

    public int getMaxHunger() {
        return Math.max(1, this.properties.method_17390(MAX_HUNGER_PROPERTY));
    }

    public int getAir() {
        return Math.max(0, this.properties.method_17390(AIR_PROPERTY));
    }

    public int getMaxAir() {
        return Math.max(1, this.properties.method_17390(MAX_AIR_PROPERTY));
    }

    public int getCompanionEntityId() {
        return this.companionEntityId;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Always true with no companion. Otherwise the companion must be alive (method_5805), in
        // the player's world, owned by the player, and within 64 as measured by method_5858.
        return this.companion == null
                || (this.companion.method_5805()
                && player.method_73183() == this.companion.method_73183()
                && this.companion.isOwnedBy(player.method_5667())
                && player.method_5858(this.companion) <= 64.0D);
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);

        if (this.companion != null) {
            // Lets the companion know the owner's menu is closed; the client-side instance has no
            // companion and skips this.
            this.companion.setOwnerInventoryOpen(false);
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        class_1799 movedStack = class_1799.field_8037;
        class_1735 slot = this.field_7761.get(slotIndex);
        if (slot == null || !slot.method_7681()) {
            return class_1799.field_8037;
        }
        if (slotIndex == this.diarySlotIndex || CompanionDiaryService.isDiary(slot.method_7677())) {
            return class_1799.field_8037;
        }

        class_1799 originalStack = slot.method_7677();
        movedStack = originalStack.method_7972();

        if (slotIndex < COMPANION_SLOT_COUNT) {
            // Companion slots move into the player range, filling from the end because the last
            // argument is true. The range includes the diary slot, but DiarySlot refuses every
            // insert.
            if (!this.method_7616(originalStack, COMPANION_SLOT_COUNT, this.field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else {
            boolean inserted = false;
            // A stack from the player first tries its preferred equipment slot, where ArmorSlot
            // enforces the match and the limit of one. Any remainder goes to backpack indices
            // 6–32. Example: two equippable items put one in their slot and the rest in the
            // backpack.
            int equipmentSlot = preferredEquipmentSlot(originalStack);
            if (equipmentSlot >= 0) {
                inserted = this.method_7616(originalStack, equipmentSlot, equipmentSlot + 1, false);
            }
            if (!originalStack.method_7960()) {
                // The result is combined with or so that a partial move into equipment still
                // counts as a success.
                inserted = this.method_7616(originalStack, EQUIPMENT_SIZE, COMPANION_SLOT_COUNT, false) || inserted;
            }

            if (!inserted) {
                return class_1799.field_8037;
            }
        }

        // An emptied source slot is set to the empty stack; otherwise it is marked changed through
        // method_7668.
        if (originalStack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        return movedStack;
    }

    /**
     * Maps the stack's equippable slot to the equipment indices 0–5, in the same order
     * addEquipmentSlots uses. Returns -1 when the stack has no equippable component or its slot is
     * not one of these six.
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
            return OFF_HAND_INDEX;
        }
        return -1;
    }

    /**
     * Index 4 is a plain icon slot with no restriction on what it holds. Index 5 accepts anything
     * but will not let a diary be taken out.
     */
    private void addEquipmentSlots() {
        method_7621(new ArmorSlot(this.equipmentInventory, 0, 8, 20, class_1304.field_6169, HELMET_SLOT_TEXTURE));
        method_7621(new ArmorSlot(this.equipmentInventory, 1, 8, 38, class_1304.field_6174, CHESTPLATE_SLOT_TEXTURE));
        method_7621(new ArmorSlot(this.equipmentInventory, 2, 8, 56, class_1304.field_6172, LEGGINGS_SLOT_TEXTURE));
        method_7621(new ArmorSlot(this.equipmentInventory, 3, 8, 74, class_1304.field_6166, BOOTS_SLOT_TEXTURE));
        method_7621(new IconSlot(this.equipmentInventory, 4, 104, 70, MAIN_HAND_SLOT_TEXTURE));
        method_7621(new OffHandSlot(this.equipmentInventory, OFF_HAND_INDEX, 122, 70, OFF_HAND_SLOT_TEXTURE));
    }

    private void addBackpackSlots() {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int index = column + row * 9;
                // index = column + row*9, drawn 18 pixels apart. Example: row 1, column 2 gives
                // index 11 at x 44, y 120.
                method_7621(new class_1735(this.backpackInventory, index, 8 + column * 18, 102 + row * 18));
            }
        }
    }

    private void addPlayerInventorySlots(class_1661 playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // The main player rows use inventory indices 9–35; the hotbar, indices 0–8,
                // follows as a separate row at y 228.
                int inventoryIndex = column + row * 9 + 9;
                method_7621(new class_1735(playerInventory, inventoryIndex, 8 + column * 18, 170 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            method_7621(new class_1735(playerInventory, column, 8 + column * 18, 228));
        }
    }

    /**
     * Refuses every insert and every take, so the diary shown here can only be looked at.
     */
    private static final class DiarySlot extends class_1735 {
        private DiarySlot(class_1263 inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return false;
        }

        @Override
        public boolean method_7674(class_1657 player) {
            return false;
        }
    }

    private static final class OffHandSlot extends IconSlot {
        private OffHandSlot(class_1263 inventory, int index, int x, int y, class_2960 backgroundSprite) {
            super(inventory, index, x, y, backgroundSprite);
        }

        @Override
        public boolean method_7674(class_1657 player) {
            // Refuses to let a diary be taken out of the off-hand slot; any other stack can be
            // taken.
            return !CompanionDiaryService.isDiary(method_7677());
        }
    }

    private static class IconSlot extends class_1735 {
        private final class_2960 backgroundSprite;

        private IconSlot(class_1263 inventory, int index, int x, int y, class_2960 backgroundSprite) {
            super(inventory, index, x, y);
            this.backgroundSprite = backgroundSprite;
        }

        /**
         * Background sprite drawn in the slot while it is empty.
         */
        public class_2960 method_7679() {
            return this.backgroundSprite;
        }
    }

    /**
     * Accepts only stacks whose equippable component names this slot's equipment slot, and limits
     * the slot to one item.
     */
    private static final class ArmorSlot extends IconSlot {
        private final class_1304 equipmentSlot;

        private ArmorSlot(class_1263 inventory, int index, int x, int y, class_1304 equipmentSlot, class_2960 backgroundSprite) {
            super(inventory, index, x, y, backgroundSprite);
            this.equipmentSlot = equipmentSlot;
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            class_10192 equippable = stack.method_58694(class_9334.field_54196);
            return equippable != null && equippable.comp_3174() == this.equipmentSlot;
        }

        @Override
        public int method_7675() {
            return 1;
        }
    }
}
