/*
 * Counts, moves and crafts items across a companion's two inventories, searching the backpack
 * first and then the equipment, either for a player or for the companion itself. Stack predicates
 * decide what kind of item a stack holds. countMatching sums the sizes of matching stacks, and
 * giveMatchingToPlayer and consumeMatching remove matching items in slot order. When the companion
 * lacks a requested item, some give methods fall back to crafting it: planks from logs, sticks
 * from planks or logs, and torches and pickaxes from those. Crafted leftovers go back into the
 * backpack, and anything that does not fit is dropped at the player.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_9334;

public final class PlannerInventory {
   private PlannerInventory() {
   }

   /**
    * Accepts a stack only when its item is a block item whose block's default state carries the
    * class_3481.field_15475 tag; every non-block item is rejected.
    */
   public static boolean isLogStack(class_1799 stack) {
      if (stack == null || stack.method_7960()) {
         return false;
      } else if (stack.method_7909() instanceof class_1747 blockItem) {
         class_2680 state = blockItem.method_7711().method_9564();
         return state.method_26164(class_3481.field_15475);
      } else {
         return false;
      }
   }

   public static int countLogs(CompanionEntity companion) {
      return countMatching(companion, PlannerInventory::isLogStack);
   }

   // Each log counts as the four planks it can be crafted into.
   public static int countWoodUnits(CompanionEntity companion) {
      // Example: 3 planks and 2 logs give 3 + 2 * 4 = 11 units. The wooden pickaxe paths check
      // this total against 5.
      return countMatching(companion, PlannerInventory::isPlankStack) + countLogs(companion) * 4;
   }

   /**
    * Accepts exactly twelve items. These are the same twelve that plankItem returns as results, so
    * every plank crafted by craftAndGivePlanks or craftPlanksFromWood is counted here.
    */
   public static boolean isPlankStack(class_1799 stack) {
      return stack == null || stack.method_7960()
         ? false
         : stack.method_31574(class_1802.field_8118)
            || stack.method_31574(class_1802.field_8113)
            || stack.method_31574(class_1802.field_8191)
            || stack.method_31574(class_1802.field_8842)
            || stack.method_31574(class_1802.field_8651)
            || stack.method_31574(class_1802.field_8404)
            || stack.method_31574(class_1802.field_37507)
            || stack.method_31574(class_1802.field_42687)
            || stack.method_31574(class_1802.field_54601)
            || stack.method_31574(class_1802.field_40213)
            || stack.method_31574(class_1802.field_22031)
            || stack.method_31574(class_1802.field_22032);
   }

   public static boolean isFoodStack(class_1799 stack) {
      // Food is decided by a component lookup, not by an item list: any stack whose method_58694
      // lookup for class_9334.field_50075 is non-null counts.
      return stack == null || stack.method_7960() ? false : stack.method_58694(class_9334.field_50075) != null;
   }

   public static boolean isMelonSliceStack(class_1799 stack) {
      return stack == null || stack.method_7960() ? false : stack.method_31574(class_1802.field_8497);
   }

   public static boolean isTorchStack(class_1799 stack) {
      // The first of the two accepted items is also the one that craftAndGiveTorches crafts and
      // hands out.
      return stack == null || stack.method_7960() ? false : stack.method_31574(class_1802.field_8810) || stack.method_31574(class_1802.field_22001);
   }

   public static boolean isCoalStack(class_1799 stack) {
      return stack == null || stack.method_7960()
         ? false
         : stack.method_31574(class_1802.field_8713) || stack.method_31574(class_1802.field_8665);
   }

   public static boolean isMiningLootStack(class_1799 stack) {
      if (stack != null && !stack.method_7960()) {
         return isCoalStack(stack)
            || stack.method_31574(class_1802.field_33400)
            || stack.method_31574(class_1802.field_33401)
            || stack.method_31574(class_1802.field_33402)
            || stack.method_31574(class_1802.field_8620)
            || stack.method_31574(class_1802.field_27022)
            || stack.method_31574(class_1802.field_8695)
            || stack.method_31574(class_1802.field_8725)
            || stack.method_31574(class_1802.field_8759)
            || stack.method_31574(class_1802.field_8477)
            || stack.method_31574(class_1802.field_8687);
      } else {
         return false;
      }
   }

   public static boolean isStickStack(class_1799 stack) {
      return stack == null || stack.method_7960() ? false : stack.method_31574(class_1802.field_8600);
   }

   public static boolean isCobblestoneStack(class_1799 stack) {
      return stack == null || stack.method_7960() ? false : stack.method_31574(class_1802.field_20412);
   }

   /**
    * Accepts six items, including both results of the pickaxe recipes. A pickaxe left in the
    * backpack by craftReplacementPickaxe is therefore found here later.
    */
   public static boolean isPickaxeStack(class_1799 stack) {
      if (stack != null && !stack.method_7960()) {
         return stack.method_31574(class_1802.field_8647)
            || stack.method_31574(class_1802.field_8387)
            || stack.method_31574(class_1802.field_8403)
            || stack.method_31574(class_1802.field_8335)
            || stack.method_31574(class_1802.field_8377)
            || stack.method_31574(class_1802.field_22024);
      } else {
         return false;
      }
   }

   public static int countFood(CompanionEntity companion) {
      return countMatching(companion, PlannerInventory::isFoodStack);
   }

   public static int countMelonSlices(CompanionEntity companion) {
      return countMatching(companion, PlannerInventory::isMelonSliceStack);
   }

   public static int countTorches(CompanionEntity companion) {
      return countMatching(companion, PlannerInventory::isTorchStack);
   }

   public static int countCoal(CompanionEntity companion) {
      return countMatching(companion, PlannerInventory::isCoalStack);
   }

   public static int countSticks(CompanionEntity companion) {
      return countMatching(companion, PlannerInventory::isStickStack);
   }

   public static int countCobblestone(CompanionEntity companion) {
      return countMatching(companion, PlannerInventory::isCobblestoneStack);
   }

   /**
    * Each matching slot adds its full stack size, so the result is a number of items, not of
    * stacks. Example: matching slots of 64 and 10 give 74.
    */
   public static int countMatching(CompanionEntity companion, Predicate<class_1799> predicate) {
      return countMatching(companion.getBackpackInventory(), predicate) + countMatching(companion.getEquipmentInventory(), predicate);
   }

   public static int giveLogsToPlayer(CompanionEntity companion, class_3222 player, int amount) {
      return giveMatchingToPlayer(companion, player, PlannerInventory::isLogStack, amount);
   }

   /**
    * The amount is counted in planks. Stored planks go first, then backpack logs, then equipment
    * logs are converted. Example: amount 10 with 3 planks and 2 logs gives 3 planks, then 4 from
    * the first log; the second log gives 3 and stores 1 plank, so the method returns 10.
    */
   public static int giveWoodToPlayer(CompanionEntity companion, class_3222 player, int amount) {
      int moved = giveMatchingToPlayer(companion, player, PlannerInventory::isPlankStack, amount);
      int remaining = amount - moved;
      if (remaining > 0) {
         // remaining is recomputed after this call so that the equipment pass crafts only what is
         // still missing.
         moved += craftAndGivePlanks(companion.getBackpackInventory(), player, companion, remaining);
         remaining = amount - moved;
      }

      if (remaining > 0) {
         moved += craftAndGivePlanks(companion.getEquipmentInventory(), player, companion, remaining);
      }

      player.field_7512.method_7623();
      return moved;
   }

   public static int giveFoodToPlayer(CompanionEntity companion, class_3222 player, int amount) {
      return giveMatchingToPlayer(companion, player, PlannerInventory::isFoodStack, amount);
   }

   public static int giveMelonSlicesToPlayer(CompanionEntity companion, class_3222 player, int amount) {
      return giveMatchingToPlayer(companion, player, PlannerInventory::isMelonSliceStack, amount);
   }

   public static int giveTorchesToPlayer(CompanionEntity companion, class_3222 player, int amount) {
      // Only the shortfall left after stored torches is crafted, at four torches for each stick
      // and coal used.
      int moved = giveMatchingToPlayer(companion, player, PlannerInventory::isTorchStack, amount);
      int remaining = amount - moved;
      if (remaining > 0) {
         moved += craftAndGiveTorches(companion, player, remaining);
      }

      player.field_7512.method_7623();
      return moved;
   }

   /**
    * Tries three sources in order: a stored pickaxe, then the stone recipe, then the wooden
    * recipe. The result is 1 or 0, because the stored-pickaxe path asks for at most one item.
    */
   public static int givePickaxeToPlayer(CompanionEntity companion, class_3222 player) {
      int moved = giveMatchingToPlayer(companion, player, PlannerInventory::isPickaxeStack, 1);
      if (moved > 0) {
         return moved;
      } else if (craftAndGiveStonePickaxe(companion, player)) {
         return 1;
      } else {
         return craftAndGiveWoodenPickaxe(companion, player) ? 1 : 0;
      }
   }

   /**
    * Each inventory pass is capped by what is still missing, so the result can fall short of
    * amount but never exceeds it.
    */
   public static int giveMatchingToPlayer(CompanionEntity companion, class_3222 player, Predicate<class_1799> predicate, int amount) {
      int moved = giveFromInventory(companion.getBackpackInventory(), player, companion, predicate, amount);
      int remaining = amount - moved;
      if (remaining > 0) {
         moved += giveFromInventory(companion.getEquipmentInventory(), player, companion, predicate, remaining);
      }

      player.field_7512.method_7623();
      return moved;
   }

   /**
    * Works on one inventory. Each log is removed singly and turned into four planks of its
    * matching kind. The player gets up to the remaining amount, and the rest goes to the backpack.
    * The return value counts only planks sent to the player.
    */
   private static int craftAndGivePlanks(class_1263 inventory, class_3222 player, CompanionEntity companion, int amount) {
      int moved = 0;
      int remaining = amount;

      for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
         class_1799 stack = inventory.method_5438(slot);
         class_1792 plank = plankItem(stack);
         // plankItem also maps plank stacks to themselves. The isLogStack check keeps planks from
         // being converted into their own item.
         if (plank != null && isLogStack(stack)) {
            while (remaining > 0) {
               // One log is taken per round. When the slot is used up, the removal comes back
               // empty and the scan moves to the next slot.
               class_1799 removed = inventory.method_5434(slot, 1);
               if (removed.method_7960()) {
                  break;
               }

               // Example: with remaining 6, the first log gives 4 (remaining 2). The second gives
               // 2 and stores 2 leftovers. The method returns 6.
               int give = Math.min(4, remaining);
               giveStackToPlayer(companion, player, new class_1799(plank, give));
               moved += give;
               remaining -= give;
               int leftover = 4 - give;
               if (leftover > 0) {
                  // Leftovers always go to the backpack, even when equipment logs are being
                  // converted. Planks landing in later backpack slots are skipped by the scan,
                  // because they fail isLogStack.
                  class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(plank, leftover));
                  if (!remainder.method_7960()) {
                     dropAtPlayer(companion, player, remainder);
                  }
               }
            }
         }
      }

      return moved;
   }

   /**
    * Empty slots are skipped before the predicate runs, so predicates passed in here never receive
    * an empty stack.
    */
   private static int countMatching(class_1263 inventory, Predicate<class_1799> predicate) {
      int count = 0;

      for (int slot = 0; slot < inventory.method_5439(); slot++) {
         class_1799 stack = inventory.method_5438(slot);
         if (!stack.method_7960() && predicate.test(stack)) {
            count += stack.method_7947();
         }
      }

      return count;
   }

   /**
    * Each round uses one stick and one coal and yields four torches. The player gets up to the
    * remaining amount, and the rest goes to the backpack. The loop stops as soon as coal runs out
    * or no stick can be had.
    */
   private static int craftAndGiveTorches(CompanionEntity companion, class_3222 player, int amount) {
      int moved = 0;
      int remaining = amount;

      while (remaining > 0) {
         // Coal is checked before sticks so that no wood is turned into sticks when nothing could
         // pair with them.
         if (countCoal(companion) <= 0) {
            break;
         }

         // Sticks are crafted only when none are left, one round of craftSticksFromWood per torch
         // round at most.
         if (countSticks(companion) <= 0 && !craftSticksFromWood(companion, player)) {
            break;
         }

         if (!consumeOne(companion, PlannerInventory::isStickStack) || !consumeOne(companion, PlannerInventory::isCoalStack)) {
            break;
         }

         // Example: amount 5. Round one gives 4 (remaining 1). Round two gives 1 and stores the
         // other 3 in the backpack. The method returns 5.
         int give = Math.min(4, remaining);
         giveStackToPlayer(companion, player, new class_1799(class_1802.field_8810, give));
         moved += give;
         remaining -= give;
         int leftover = 4 - give;
         if (leftover > 0) {
            class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8810, leftover));
            if (!remainder.method_7960()) {
               dropAtPlayer(companion, player, remainder);
            }
         }
      }

      return moved;
   }

   private static boolean craftSticksFromWood(CompanionEntity companion, class_3222 player) {
      // Planks are preferred over logs: two planks give four sticks, while one log gives eight,
      // matching a log turned into four planks and then into sticks. A lone plank is first topped
      // up by turning a log into planks, so it is not wasted.
      int planks = countMatching(companion, PlannerInventory::isPlankStack);
      if (planks == 1 && craftPlanksFromWood(companion, player)) {
         // Example: 1 plank and a log become 5 planks. Two are then used, leaving 3 planks and 4
         // new sticks.
         planks = countMatching(companion, PlannerInventory::isPlankStack);
      }
      if (planks >= 2 && consumeMatching(companion, PlannerInventory::isPlankStack, 2)) {
         class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8600, 4));
         if (!remainder.method_7960()) {
            dropAtPlayer(companion, player, remainder);
         }

         return true;
      } else if (consumeOne(companion, PlannerInventory::isLogStack)) {
         class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8600, 8));
         if (!remainder.method_7960()) {
            dropAtPlayer(companion, player, remainder);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Only the first log slot found is tried, searching the backpack before the equipment. One log
    * is removed, and four of its planks are added to the backpack.
    */
   private static boolean craftPlanksFromWood(CompanionEntity companion, class_3222 player) {
      PlannerInventory.InventorySlot logSlot = findFirstMatching(companion, PlannerInventory::isLogStack);
      if (logSlot == null) {
         return false;
      } else {
         class_1792 plank = plankItem(logSlot.stack());
         // A log-tagged item absent from plankItem's table yields null here. The log stays in
         // place and no plank is made.
         if (plank == null) {
            return false;
         } else {
            class_1799 removed = logSlot.inventory().method_5434(logSlot.slot(), 1);
            if (removed.method_7960()) {
               return false;
            } else {
               class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(plank, 4));
               if (!remainder.method_7960()) {
                  dropAtPlayer(companion, player, remainder);
               }

               return true;
            }
         }
      }
   }

   private static boolean craftAndGiveStonePickaxe(CompanionEntity companion, class_3222 player) {
      // Counts are checked before anything is crafted or consumed, so sticks are not made for a
      // recipe that lacks its three cobblestone.
      if (countCobblestone(companion) < 3) {
         return false;
      } else if (!ensureSticks(companion, player, 2)) {
         return false;
      } else if (!consumeMatching(companion, PlannerInventory::isCobblestoneStack, 3)
         || !consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
         return false;
      } else {
         // The pickaxe goes straight to the player, unlike in craftReplacementPickaxe, which keeps
         // it in the backpack.
         giveStackToPlayer(companion, player, new class_1799(class_1802.field_8387, 1));
         player.field_7512.method_7623();
         return true;
      }
   }

   private static boolean craftAndGiveWoodenPickaxe(CompanionEntity companion, class_3222 player) {
      // With fewer than 2 sticks, 5 wood units are needed: 2 planks for sticks plus 3 for the
      // head. Example: one log plus one plank passes. The log becomes 4 planks (5 in all), 2
      // become sticks, and 3 remain.
      if (countSticks(companion) < 2 && countWoodUnits(companion) < 5) {
         return false;
      } else if (!ensureSticks(companion, player, 2)) {
         return false;
      } else if (!ensurePlanks(companion, player, 3)) {
         return false;
      } else if (!consumeMatching(companion, PlannerInventory::isPlankStack, 3)
         || !consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
         return false;
      } else {
         giveStackToPlayer(companion, player, new class_1799(class_1802.field_8647, 1));
         player.field_7512.method_7623();
         return true;
      }
   }

   /**
    * Uses the same two recipes in the same order as givePickaxeToPlayer, but the companion keeps
    * the result. It is stored in the backpack, or dropped at the owner if it does not fit. Returns
    * true when either recipe produced a pickaxe.
    */
   public static boolean craftReplacementPickaxe(CompanionEntity companion, class_3222 owner) {
      class_1799 pickaxe = null;
      if (countCobblestone(companion) >= 3
         && ensureSticks(companion, owner, 2)
         && consumeMatching(companion, PlannerInventory::isCobblestoneStack, 3)
         && consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
         pickaxe = new class_1799(class_1802.field_8387, 1);
      }

      // The wooden recipe runs only if the stone one produced nothing. The && chain stops at the
      // first failing step, so later consumption never runs after an earlier step fails.
      if (pickaxe == null
         && (countSticks(companion) >= 2 || countWoodUnits(companion) >= 5)
         && ensureSticks(companion, owner, 2)
         && ensurePlanks(companion, owner, 3)
         && consumeMatching(companion, PlannerInventory::isPlankStack, 3)
         && consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
         pickaxe = new class_1799(class_1802.field_8647, 1);
      }

      if (pickaxe == null) {
         return false;
      } else {
         class_1799 remainder = companion.getBackpackInventory().addStack(pickaxe);
         if (!remainder.method_7960()) {
            dropAtPlayer(companion, owner, remainder);
         }

         return true;
      }
   }

   /**
    * Calls craftSticksFromWood until the stick count reaches the amount. Returns false once
    * crafting fails or makes no progress.
    */
   private static boolean ensureSticks(CompanionEntity companion, class_3222 player, int amount) {
      while (countSticks(companion) < amount) {
         int before = countSticks(companion);
         // If the crafted sticks were dropped because the backpack was full, the count does not
         // rise. This check then ends the loop instead of letting it repeat forever.
         if (!craftSticksFromWood(companion, player) || countSticks(companion) <= before) {
            return false;
         }
      }

      return true;
   }

   private static boolean ensurePlanks(CompanionEntity companion, class_3222 player, int amount) {
      // Each round turns one log into four planks, so reaching 3 usually takes one round. The
      // before/after comparison stops the loop when planks were dropped rather than stored.
      while (countMatching(companion, PlannerInventory::isPlankStack) < amount) {
         int before = countMatching(companion, PlannerInventory::isPlankStack);
         if (!craftPlanksFromWood(companion, player) || countMatching(companion, PlannerInventory::isPlankStack) <= before) {
            return false;
         }
      }

      return true;
   }

   private static boolean consumeOne(CompanionEntity companion, Predicate<class_1799> predicate) {
      return consumeMatching(companion, predicate, 1);
   }

   /**
    * Takes from the backpack first, then takes whatever is still missing from the equipment.
    * Returns true only when the full amount was removed across both.
    */
   private static boolean consumeMatching(CompanionEntity companion, Predicate<class_1799> predicate, int amount) {
      int remaining = consumeMatching(companion.getBackpackInventory(), predicate, amount);
      if (remaining <= 0) {
         return true;
      } else {
         remaining = consumeMatching(companion.getEquipmentInventory(), predicate, remaining);
         return remaining <= 0;
      }
   }

   /**
    * Returns the amount not yet taken, with 0 meaning done. Example: amount 3 with matching slots
    * of 2 and 5 takes 2, then 1, and returns 0.
    */
   private static int consumeMatching(class_1263 inventory, Predicate<class_1799> predicate, int amount) {
      int remaining = amount;

      for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
         class_1799 stack = inventory.method_5438(slot);
         if (!stack.method_7960() && predicate.test(stack)) {
            int take = Math.min(remaining, stack.method_7947());
            class_1799 removed = inventory.method_5434(slot, take);
            if (!removed.method_7960()) {
               remaining -= removed.method_7947();
            }
         }
      }

      return remaining;
   }

   /**
    * Works like the per-inventory consumeMatching, but each removed stack is handed to the player,
    * and the count moved is returned instead of the count left.
    */
   private static int giveFromInventory(
      class_1263 inventory, class_3222 player, CompanionEntity companion, Predicate<class_1799> predicate, int amount
   ) {
      int moved = 0;
      int remaining = amount;

      for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
         class_1799 stack = inventory.method_5438(slot);
         if (!stack.method_7960() && predicate.test(stack)) {
            int take = Math.min(remaining, stack.method_7947());
            class_1799 removed = inventory.method_5434(slot, take);
            if (!removed.method_7960()) {
               moved += removed.method_7947();
               remaining -= removed.method_7947();
               // The removed stack is passed on as is. giveStackToPlayer inserts a copy and drops
               // whatever part of it did not fit.
               giveStackToPlayer(companion, player, removed);
            }
         }
      }

      return moved;
   }

   /**
    * The backpack is searched first; the equipment is searched only when the backpack has no
    * match.
    */
   private static PlannerInventory.InventorySlot findFirstMatching(CompanionEntity companion, Predicate<class_1799> predicate) {
      PlannerInventory.InventorySlot backpackSlot = findFirstMatching(companion.getBackpackInventory(), predicate);
      return backpackSlot != null ? backpackSlot : findFirstMatching(companion.getEquipmentInventory(), predicate);
   }

   private static PlannerInventory.InventorySlot findFirstMatching(class_1263 inventory, Predicate<class_1799> predicate) {
      for (int slot = 0; slot < inventory.method_5439(); slot++) {
         class_1799 stack = inventory.method_5438(slot);
         if (!stack.method_7960() && predicate.test(stack)) {
            // The record keeps the stack as read at lookup time. craftPlanksFromWood reads its
            // item from that stack, then removes from the inventory by slot index.
            return new PlannerInventory.InventorySlot(inventory, slot, stack);
         }
      }

      return null;
   }

   // Inserts a copy into the player's inventory and drops whatever did not fit.
   private static void giveStackToPlayer(CompanionEntity companion, class_3222 player, class_1799 stack) {
      class_1799 leftover = stack.method_7972();
      player.method_31548().method_7394(leftover);
      if (!leftover.method_7960()) {
         dropAtPlayer(companion, player, leftover);
      }
   }

   // Maps a log or wood stack to the plank item it crafts into; null when there is none.
   private static class_1792 plankItem(class_1799 stack) {
      if (stack == null || stack.method_7960()) {
         return null;
      } else if (stack.method_31574(class_1802.field_8118)
         || stack.method_31574(class_1802.field_8583)
         || stack.method_31574(class_1802.field_8415)
         || stack.method_31574(class_1802.field_8888)
         || stack.method_31574(class_1802.field_8248)) {
         return class_1802.field_8118;
      } else if (stack.method_31574(class_1802.field_8113)
         || stack.method_31574(class_1802.field_8684)
         || stack.method_31574(class_1802.field_8624)
         || stack.method_31574(class_1802.field_8210)
         || stack.method_31574(class_1802.field_8362)) {
         return class_1802.field_8113;
      } else if (stack.method_31574(class_1802.field_8191)
         || stack.method_31574(class_1802.field_8170)
         || stack.method_31574(class_1802.field_8767)
         || stack.method_31574(class_1802.field_8201)
         || stack.method_31574(class_1802.field_8472)) {
         return class_1802.field_8191;
      } else if (stack.method_31574(class_1802.field_8842)
         || stack.method_31574(class_1802.field_8125)
         || stack.method_31574(class_1802.field_8334)
         || stack.method_31574(class_1802.field_8439)
         || stack.method_31574(class_1802.field_8785)) {
         return class_1802.field_8842;
      } else if (stack.method_31574(class_1802.field_8651)
         || stack.method_31574(class_1802.field_8820)
         || stack.method_31574(class_1802.field_8072)
         || stack.method_31574(class_1802.field_8587)
         || stack.method_31574(class_1802.field_8284)) {
         return class_1802.field_8651;
      } else if (stack.method_31574(class_1802.field_8404)
         || stack.method_31574(class_1802.field_8652)
         || stack.method_31574(class_1802.field_8808)
         || stack.method_31574(class_1802.field_8458)
         || stack.method_31574(class_1802.field_8219)) {
         return class_1802.field_8404;
      } else if (stack.method_31574(class_1802.field_37507)
         || stack.method_31574(class_1802.field_37512)
         || stack.method_31574(class_1802.field_37515)
         || stack.method_31574(class_1802.field_37510)
         || stack.method_31574(class_1802.field_37509)) {
         return class_1802.field_37507;
      } else if (stack.method_31574(class_1802.field_42687)
         || stack.method_31574(class_1802.field_42692)
         || stack.method_31574(class_1802.field_42693)
         || stack.method_31574(class_1802.field_42691)
         || stack.method_31574(class_1802.field_42690)) {
         return class_1802.field_42687;
      } else if (stack.method_31574(class_1802.field_54601)
         || stack.method_31574(class_1802.field_54603)
         || stack.method_31574(class_1802.field_54604)
         || stack.method_31574(class_1802.field_54607)
         || stack.method_31574(class_1802.field_54606)) {
         return class_1802.field_54601;
      } else if (stack.method_31574(class_1802.field_40213)
         || stack.method_31574(class_1802.field_41066)
         || stack.method_31574(class_1802.field_41065)) {
         return class_1802.field_40213;
      } else if (stack.method_31574(class_1802.field_22031)
         || stack.method_31574(class_1802.field_21981)
         || stack.method_31574(class_1802.field_21983)
         || stack.method_31574(class_1802.field_22489)
         || stack.method_31574(class_1802.field_22487)) {
         return class_1802.field_22031;
      } else {
         // The last group falls through to null, so any item outside the twelve groups has no
         // plank item.
         return stack.method_31574(class_1802.field_22032)
               || stack.method_31574(class_1802.field_21982)
               || stack.method_31574(class_1802.field_21984)
               || stack.method_31574(class_1802.field_22490)
               || stack.method_31574(class_1802.field_22488)
            ? class_1802.field_22032
            : null;
      }
   }

   /**
    * Empty stacks produce nothing. Otherwise a new class_1542 is built from the companion's
    * method_73183 object and a copy of the stack, then passed to method_8649.
    */
   private static void dropAtPlayer(CompanionEntity companion, class_3222 player, class_1799 stack) {
      if (!stack.method_7960()) {
         // The spawn point is the player's method_73189 position, with 0.4 added to the second
         // coordinate.
         class_243 pos = player.method_73189().method_1031(0.0, 0.4, 0.0);
         class_1542 itemEntity = new class_1542(
            companion.method_73183(), pos.field_1352, pos.field_1351, pos.field_1350, stack.method_7972()
         );
         itemEntity.method_6982(10);
         companion.method_73183().method_8649(itemEntity);
      }
   }

   /**
    * Bundles the inventory, the slot index, and the stack as it was read when the match was found.
    */
   private record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {
   }
}
