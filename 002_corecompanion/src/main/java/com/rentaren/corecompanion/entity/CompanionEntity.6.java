package com.rentaren.corecompanion.entity;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionCareModeService;
import com.rentaren.corecompanion.action.CompanionCombatPolicyService;
import com.rentaren.corecompanion.action.CompanionInventoryIntentService;
import com.rentaren.corecompanion.interaction.CompanionDiaryService;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.item.ModItems;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_11368;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2398;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_6880;
import net.minecraft.class_9334;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13323);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13323);
    private static final class_2940<Boolean> IS_EATING_FOOD = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13323);
    private static final class_2940<Integer> EATING_BITE_INDEX = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    static final int[] EATING_BITE_TICKS = { 10, 24, 38 };
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private final CompanionEmoteController emoteController;
    final VillageBehavior villageBehavior;
    private final EatingController eatingController;
    private boolean villageSpawned;
    private boolean villageMet;
    private boolean assistClimbUp = true;
    private boolean assistClimbDown = true;
    private boolean assistStepUp = true;
    private boolean assistGapJump = true;
    private boolean assistBridgeSneak = true;
    private boolean assistAim = true;
    private boolean assistStepTypes = true;
    private boolean assistBridgeYaw = true;
    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private boolean chokerKnownAttached;
    private int selfCareCheckTicks;
    private int foodCooldownTicks;
    private int potionCooldownTicks;
    private int armorCheckTicks;
    private int foodRequestCooldownTicks;
    private int retreatCooldownTicks;
    private int autoGuardCooldownTicks;
    private int handholdPhaseTicks;
    private int handholdRecoveryTicks;
    private int playerLeadRepathTicks;
    private boolean staying = false;

    @Override
    protected void method_5749(class_11368 view) {
        super.method_5749(view);
        Optional<String> ownerTag = view.method_71441("Owner");
        if (ownerTag.isPresent()) {
            try {
                // A malformed owner string leaves her with no owner rather than failing the whole
                // load.
                assignOwnerUuid(UUID.fromString(ownerTag.get()));
            } catch (IllegalArgumentException ignored) {
                assignOwnerUuid(null);
            }
        } else {
            assignOwnerUuid(null);
        }
        villageSpawned = view.method_71433("VillageSpawned", false);
        villageMet = view.method_71433("VillageMet", false);
        setVillageRole(view.method_71441("VillageRole").orElse(""));
        setSkinVariant(view.method_71441("SkinVariant").orElse(""));
        // Falls back to the single-block key when the plural key is absent, so older saves still
        // load their build selection.
        setSelectedBuildBlocksData(view.method_71441("SelectedBuildBlocks")
                .orElseGet(() -> view.method_71441("SelectedBuildBlock").orElse("")));
        setGatherTargetsData(view.method_71441("GatherTargets").orElse(""));
        // Cleared first so that an absent or malformed tag leaves no lead owner from before this
        // load.
        playerLeadOwnerUuid = null;
        view.method_71441("PlayerLeadOwner").ifPresent(playerLeadOwner -> {
            try {
                playerLeadOwnerUuid = UUID.fromString(playerLeadOwner);
            } catch (IllegalArgumentException ignored) {
                playerLeadOwnerUuid = null;
            }
        });
        // Hand-holding, carrying and lead links are never restored from a save; every synced link
        // resets to -1 (no holder) and the phase to NONE, so she always loads unattached.
        method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        method_5841().method_12778(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
        method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
        method_5841().method_12778(HAND_HOLD_TENSION, 0.0F);
        method_5841().method_12778(HAND_HOLD_RECOVERING, false);
        method_5841().method_12778(HAND_HOLD_LEFT_HAND, getPersistentLeftHandPreference());
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        villageBehavior.resetSleepState();
        setCompanionHunger(view.method_71439("CompanionHunger").orElse(20));
        staying = view.method_71433("Staying", false);
        String savedEmoteId = view.method_71441("EmoteId").orElse("");
        int savedEmoteTicks = view.method_71439("EmoteRemainingTicks").orElse(0);
        // A negative saved remaining-tick count marks an emote with no end, so it is restored with
        // end tick -1 instead of being treated as expired.
        if (!savedEmoteId.isEmpty() && savedEmoteTicks < 0) {
            setEmoteId(savedEmoteId);
            emoteController.setEmoteEndTick(-1L);
        } else if (!savedEmoteId.isEmpty() && savedEmoteTicks > 0) {
            setEmoteId(savedEmoteId);
            // A positive remaining count is rebased onto the current world time, e.g. 40 remaining
            // at time 1000 gives an end tick of 1040.
            emoteController.setEmoteEndTick(method_73183().method_75260() + savedEmoteTicks);
        } else {
            setEmoteId("");
            emoteController.setEmoteEndTick(-1L);
        }
        // A staying companion must be shown sitting, so "sit" overrides any other saved emote and
        // never times out.
        if (staying && !"sit".equals(getEmoteId())) {
            setEmoteId("sit");
            emoteController.setEmoteEndTick(-1L);
        }
        chokerKnownAttached = view.method_71433("ChokerAttached", false);
        assistClimbUp = view.method_71433("AssistClimbUp", true);
        assistClimbDown = view.method_71433("AssistClimbDown", true);
        assistStepUp = view.method_71433("AssistStepUp", true);
        assistGapJump = view.method_71433("AssistGapJump", true);
        assistBridgeSneak = view.method_71433("AssistBridgeSneak", true);
        assistAim = view.method_71433("AssistAim", true);
        assistStepTypes = view.method_71433("AssistStepTypes", true);
        assistBridgeYaw = view.method_71433("AssistBridgeYaw", true);
        setBedCuddleMode(BedCuddleMode.NORMAL);
        handholdPhaseTicks = 0;
        handholdRecoveryTicks = 0;
        playerLeadAttachPending = false;
        playerLeadRepathTicks = 0;
        method_5875(false);
        field_5960 = false;
        CompanionExpression.parse(view.method_71441("CatExpression").orElse("neutral"))
                .ifPresent(this::setCatExpression);
        CompanionInventoryIntentService.read(this, view);
        // Both inventories load before the equipment sync and snapshots below, which would
        // otherwise reflect the old contents.
        class_1262.method_5429(view.method_71434("Backpack"), backpackInventory.getHeldStacks());
        class_1262.method_5429(view.method_71434("Equipment"), equipmentInventory.getHeldStacks());
        syncEquipmentStacks();
        updateInventorySnapshots();
    }

    @Override
    protected void method_16078(class_3218 world) {
        super.method_16078(world);

        // Drop everything carried in the backpack onto the ground.
        for (class_1799 stack : backpackInventory.clearToList()) {
            if (!stack.method_7960()) {
                method_5775(world, stack);
            }
        }

        dropRecoveryKeepsake(world);
    }

    /**
     * Empties the backpack and the equipment onto the ground, keeping the diary.
     */
    public void dropCarriedInventoryForRemoval(class_3218 world) {
        for (class_1799 stack : backpackInventory.clearToList()) {
            if (!stack.method_7960()) {
                method_5775(world, stack);
            }
        }
        for (class_1799 stack : equipmentInventory.clearToList()) {
            // The diary is never dropped; it stays behind while the other equipment goes to the
            // ground.
            if (!stack.method_7960() && !CompanionDiaryService.isDiary(stack)) {
                method_5775(world, stack);
            }
        }
        syncEquipmentStacks();
        updateInventorySnapshots();
    }

    /**
     * Drops a keepsake spawn egg when she has an owner, and lets her speak
     * her last words to the owner if they are online.
     */
    private void dropRecoveryKeepsake(class_3218 world) {
        // Ownerless companions leave no keepsake egg and speak no last words.
        if (getOwnerUuid() == null) {
            return;
        }
        method_5775(world, new class_1799(ModItems.BONDED_COMPANION_SPAWN_EGG));

        class_3222 owner = getOwner();
        if (owner != null) {
            CompanionLineGenerator.generateDyingWords(owner, this,
                    "You have just been struck down and are dying. As you fall you leave behind a keepsake egg at this "
                            + "very spot. With your last breath, tell them not to grieve — they can return to where "
                            + "you fell, pick up the keepsake egg, and use it to bring you back. These are your final "
                            + "words before everything goes dark.");
        }
    }

    protected void method_6099(class_3218 world, class_1282 source, boolean causedByPlayer) {
        // Drop all equipment except the diary.
        for (class_1799 stack : equipmentInventory.clearToList()) {
            if (!stack.method_7960() && !CompanionDiaryService.isDiary(stack)) {
                method_5775(world, stack);
            }
        }
        syncEquipmentStacks();
    }

    private void tickSelfCare(class_3218 world) {
        if (selfCareCheckTicks > 0) {
            selfCareCheckTicks--;
        }
        if (foodCooldownTicks > 0) {
            foodCooldownTicks--;
        }
        if (potionCooldownTicks > 0) {
            potionCooldownTicks--;
        }
        if (armorCheckTicks > 0) {
            armorCheckTicks--;
        }
        if (foodRequestCooldownTicks > 0) {
            foodRequestCooldownTicks--;
        }

        if (retreatCooldownTicks > 0) {
            retreatCooldownTicks--;
        }
        if (autoGuardCooldownTicks > 0) {
            autoGuardCooldownTicks--;
        }
        // Every 100 ticks, re-check armor, the offhand and, when idle, the main hand.
        if (armorCheckTicks <= 0) {
            armorCheckTicks = 100;
            autoEquipBestArmor();
            autoEquipSurvivalOffhand();
            // Leave the main hand alone while eating, running a goal task or
            // busy with an action, so the current tool stays in hand.
            if (!eatingController.hasActiveProcess() && !goalTaskExecutor.isRunning()
                    && !actionController.isBusyBeyondFollowing()) {
                autoEquipBestMainHand();
            }
        }
        eatingController.tickHunger();
        // While eating she does nothing else; all later steps wait until the meal ends.
        if (eatingController.hasActiveProcess()) {
            return;
        }

        if (selfCareCheckTicks > 0) {
            return;
        }
        // The remaining steps run at most once every 20 ticks.
        selfCareCheckTicks = 20;

        if (!method_5805() || isShoulderCarried() || method_6113() || hasBedCuddleOwner()) {
            return;
        }

        updateShieldStance(world);

        float maxHealth = method_6063();
        // Guards the health ratio below against division by zero.
        if (maxHealth <= 0.0F) {
            return;
        }

        float healthRatio = method_6032() / maxHealth;
        // 1. Self-heal with potions when badly injured.
        if (healthRatio <= 0.45F && potionCooldownTicks <= 0 && drinkHelpfulPotion(world)) {
            potionCooldownTicks = 160;
            // Food is held back at least 20 ticks after a potion so she does not eat straight
            // after drinking.
            foodCooldownTicks = Math.max(foodCooldownTicks, 20);
            return;
        }

        // 2. Self-preservation: retreat when health is critical even if not player-ordered.
        if (healthRatio <= moodAdjustedRetreatRatio(CompanionCareModeService.retreatHealthRatio(this, 0.30F))
                && retreatCooldownTicks <= 0 && retreatFromNearbyThreats(world)) {
            retreatCooldownTicks = 300;
            return;
        }

        // 3. Eat to heal or avoid starvation.
        if ((healthRatio <= 0.72F || getCompanionHunger() <= 7) && foodCooldownTicks <= 0
                && eatingController.eatBestFood(world)) {
            foodCooldownTicks = 80;
            return;
        }

        // The request does not return, so guarding can still run in the same check; the 900-tick
        // cooldown limits repeat requests.
        if (getCompanionHunger() <= 10 && foodRequestCooldownTicks <= 0
                && !eatingController.hasFoodAvailable()) {
            eatingController.requestFoodFromOwner(
                    "you are hungry and have no food in your backpack, so you are asking them for something to eat");
            foodRequestCooldownTicks = 900;
        }

        // 4. Guard the owner against nearby hostiles, on an explicit guard
        // order, a protective mood or a close enough bond. Runs only when
        // none of the steps above acted.
        class_3222 guardOwner = getOwner();
        boolean explicitGuard = CompanionCareModeService.shouldAutoGuard(this)
                || isInProtectiveMood();
        RelationshipLevel guardBond = guardOwner == null
                ? null
                : InteractionHandler.relationshipLevelFor(this, guardOwner);
        // A bond of at least FRIEND lets her defend the owner when her combat
        // policy allows it.
        boolean bondGuard = guardBond != null
                && guardBond.isAtLeast(RelationshipLevel.FRIEND)
                && CompanionCombatPolicyService.allowsAutoDefend(this);
        if ((explicitGuard || bondGuard)
                && autoGuardCooldownTicks <= 0 && !isBusyWithAction() && !staying) {
            // An explicit guard order or protective mood guards within 14
            // blocks; the bond may widen the radius.
            int guardRadius = Math.max(explicitGuard ? 14 : 0, autoGuardBondRadius(guardBond));
            // A radius of 0 means neither an order nor a bond of at least FRIEND applies, so no
            // threat scan is made.
            if (guardRadius > 0 && ownerHasNearbyThreats(world, guardRadius)) {
                // Explicit guarding starts a lasting defend; bond guarding a
                // temporary one.
                if (explicitGuard) {
                    actionController.startDefend(guardRadius);
                } else {
                    actionController.startTemporaryDefend(guardRadius);
                }
                autoGuardCooldownTicks = 240;
                setCatExpression(CompanionExpression.ALERT);
                rememberCompanionEvent("SELF_CARE_GUARD", "The companion moved to fight off hostiles threatening the player.");

            }
        }
    }

    /**
     * Guard radius granted by her bond with the owner. 0 means no
     * bond-based guarding.
     */
    private static int autoGuardBondRadius(RelationshipLevel bond) {
        // Levels are checked from highest down, so each bond gets the largest radius it reaches:
        // BONDED 20, CLOSE 16, FRIEND 12.
        if (bond == null) {
            return 0;
        }
        if (bond.isAtLeast(RelationshipLevel.BONDED)) {
            return 20;
        }
        if (bond.isAtLeast(RelationshipLevel.CLOSE)) {
            return 16;
        }
        if (bond.isAtLeast(RelationshipLevel.FRIEND)) {
            return 12;
        }
        return 0;
    }

    void setEatingVisual(boolean eating, int biteIndex) {
        method_5841().method_12778(IS_EATING_FOOD, eating);
        // The bite index is clamped to the EATING_BITE_TICKS range, 0 to 2, and reset to 0 when
        // not eating.
        method_5841().method_12778(EATING_BITE_INDEX,
                eating ? class_3532.method_15340(biteIndex, 0, EATING_BITE_TICKS.length - 1) : 0);
    }

    private boolean drinkHelpfulPotion(class_3218 world) {
        InventorySlot potionSlot = findHelpfulPotionSlot();
        if (potionSlot == null) {
            return false;
        }

        class_1844 contents = potionSlot.stack().method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405()) {
            return false;
        }

        String itemName = potionSlot.stack().method_7964().getString();
        contents.method_62839(this, 1.0F);
        // An empty glass bottle is returned, going to the backpack or the ground when there is no
        // room.
        consumeOneFromSlot(potionSlot, new class_1799(class_1802.field_8469), world);
        method_6104(class_1268.field_5808);
        world.method_65096(class_2398.field_11201, method_23317(), method_23318() + method_17682() + 0.2, method_23321(), 4, 0.25, 0.2, 0.25, 0.02);
        rememberCompanionEvent("SELF_CARE_POTION", "The companion drank " + itemName + " to survive.");
        return true;
    }

    private InventorySlot findHelpfulPotionSlot() {
        // A best score starting at 0 means potions with no scored effect are never chosen.
        InventorySlot bestSlot = null;
        double bestScore = 0.0;
        for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
            InventorySlot candidate = potionCandidate(equipmentInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = potionScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }

        // Backpack potions replace an equipment potion only on a strictly higher score, so
        // equipment wins ties.
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            InventorySlot candidate = potionCandidate(backpackInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = potionScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }
        return bestSlot;
    }

    private InventorySlot potionCandidate(class_1263 inventory, int slot) {
        class_1799 stack = inventory.method_5438(slot);
        if (stack.method_7960() || !stack.method_31574(class_1802.field_8574)) {
            return null;
        }
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405() || potionScore(stack) <= 0.0) {
            return null;
        }
        // The stack is a copy for scoring; consumption later works on the live slot.
        return new InventorySlot(inventory, slot, stack.method_7972());
    }

    private static double potionScore(class_1799 stack) {
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405()) {
            return 0.0;
        }
        double score = 0.0;
        for (class_1293 effect : contents.method_57397()) {
            class_6880<class_1291> effectType = effect.method_5579();
            // Weighted by effect level and, for the second effect, by duration capped at 20
            // points, e.g. level 1 with 1200 ticks scores 70 + 12 + 12 = 94.
            if (effectType.method_55838(class_1294.field_5915)) score += 100.0 + effect.method_5578() * 20.0;
            else if (effectType.method_55838(class_1294.field_5924))
                score += 70.0 + effect.method_5578() * 12.0 + Math.min(20.0, effect.method_5584() / 100.0);
            else if (effectType.method_55838(class_1294.field_5907)) score += 45.0 + effect.method_5578() * 8.0;
            else if (effectType.method_55838(class_1294.field_5918)) score += 25.0;
            else if (effectType.method_55838(class_1294.field_5898) || effectType.method_55838(class_1294.field_5914))
                score += 35.0 + effect.method_5578() * 8.0;
        }
        return score;
    }

    private void consumeOneFromSlot(InventorySlot inventorySlot, class_1799 remainder, class_3218 world) {
        class_1799 liveStack = inventorySlot.inventory().method_5438(inventorySlot.slot());
        // The live slot is re-read, so a slot emptied since it was chosen consumes nothing.
        if (liveStack.method_7960()) {
            return;
        }

        liveStack.method_7934(1);
        if (liveStack.method_7960()) {
            inventorySlot.inventory().method_5447(inventorySlot.slot(), class_1799.field_8037);
        } else {
            inventorySlot.inventory().method_5431();
        }

        if (!remainder.method_7960()) {
            class_1799 leftover = backpackInventory.addStack(remainder);
            if (!leftover.method_7960()) {
                method_5775(world, leftover);
            }
        }
    }

    private void autoEquipBestArmor() {
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            int equipmentIndex = equipmentIndex(slot);
            if (equipmentIndex < 0) {
                continue;
            }

            class_1799 current = equipmentInventory.method_5438(equipmentIndex);
            double currentScore = CompanionEquipmentScoring.armorScore(current, slot);
            InventorySlot bestArmor = findBetterArmor(slot, currentScore);
            if (bestArmor == null) {
                continue;
            }

            // The chosen armor and the worn piece are swapped, so nothing is lost; an empty worn
            // slot leaves an empty source slot.
            class_1799 replacement = bestArmor.stack().method_7972();
            class_1799 previous = current.method_7972();
            equipmentInventory.method_5447(equipmentIndex, replacement);
            bestArmor.inventory().method_5447(bestArmor.slot(), previous);
            rememberCompanionEvent("SELF_CARE_ARMOR", "The companion equipped " + replacement.method_7964().getString() + " for protection.");
        }
    }

    private void autoEquipSurvivalOffhand() {
        int offhandIndex = equipmentIndex(class_1304.field_6171);
        if (offhandIndex < 0) {
            return;
        }

        class_1799 offhand = equipmentInventory.method_5438(offhandIndex);
        // A totem already in the offhand is never swapped out.
        if (offhand.method_31574(class_1802.field_8288)) {
            return;
        }

        InventorySlot totem = findBackpackItem(class_1802.field_8288);
        if (totem != null) {
            moveIntoOffhand(offhandIndex, totem);
            rememberCompanionEvent("SELF_CARE_TOTEM", "The companion readied a Totem of Undying in case she is struck down.");
            return;
        }

        // A totem in the backpack takes priority over keeping a shield; the shield only returns
        // when no totem is available.
        if (offhand.method_31574(class_1802.field_8255)) {
            return;
        }

        InventorySlot shield = findBackpackItem(class_1802.field_8255);
        if (shield != null) {
            moveIntoOffhand(offhandIndex, shield);
            rememberCompanionEvent("SELF_CARE_SHIELD", "The companion readied a shield to block incoming blows.");
        }
    }

    private InventorySlot findBackpackItem(class_1792 item) {
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            class_1799 stack = backpackInventory.method_5438(slot);
            if (stack.method_31574(item)) {
                return new InventorySlot(backpackInventory, slot, stack.method_7972());
            }
        }
        return null;
    }

    private void moveIntoOffhand(int offhandIndex, InventorySlot source) {
        class_1799 replacement = source.stack().method_7972();
        // Whatever was in the offhand moves into the source slot, so the item swap keeps every
        // stack.
        class_1799 previous = equipmentInventory.method_5438(offhandIndex).method_7972();
        equipmentInventory.method_5447(offhandIndex, replacement);
        source.inventory().method_5447(source.slot(), previous);
    }
}
