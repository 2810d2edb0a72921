package com.rentaren.corecompanion.interaction;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

/**
 * A small fixed set of food likes/dislikes for companions:
 *
 * <ul>
 *   <li>Each companion has ONE favourite food and ONE favourite gift, both
 *       picked deterministically from the companion's UUID.</li>
 *   <li>A shared list of foods that every companion dislikes.</li>
 * </ul>
 */
public final class CompanionFoodPreferences {

    /** Candidate favourite foods — one is picked deterministically per companion. */
    private static final List<class_1792> FAVORITE_POOL = List.of(
            class_1802.field_8176,
            class_1802.field_8261,
            class_1802.field_8347,
            class_1802.field_8423,
            class_1802.field_8497,
            class_1802.field_8179
    );

    /** Foods every companion dislikes. */
    private static final Set<class_1792> UNIVERSAL_DISLIKES = Set.of(
            class_1802.field_8511, class_1802.field_8680, class_1802.field_8323,
            class_1802.field_8635, class_1802.field_8726, class_1802.field_8429,
            class_1802.field_8209, class_1802.field_8389, class_1802.field_8748,
            class_1802.field_8504, class_1802.field_8766
    );

    /** Candidate favourite gifts — one is picked deterministically per companion. */
    private static final List<class_1792> FAVORITE_GIFT_POOL = List.of(
            class_1802.field_8477,
            class_1802.field_8687,
            class_1802.field_27063,
            class_1802.field_8695,
            class_1802.field_8880,
            class_1802.field_17513,
            class_1802.field_17514,
            class_1802.field_20414,
            class_1802.field_28659,
            class_1802.field_8864,
            class_1802.field_38746,
            class_1802.field_8207,
            class_1802.field_8448,
            class_1802.field_8598,
            class_1802.field_8075,
            class_1802.field_8529
    );

    /** The companion's favourite gift, derived from her UUID. */
    public static class_1792 favoriteGift(CompanionEntity companion) {
        // method_5667 supplies the UUID, so the pick stays the same for a given companion across
        // calls and reloads.
        UUID id = companion.method_5667();
        // The 31/17 multipliers give a different mix from favorite(), so the favourite gift and
        // favourite food are picked independently.
        long mixed = id.getMostSignificantBits() * 31L ^ id.getLeastSignificantBits() * 17L;
        // floorMod keeps the index in 0..size-1 even when the mixed value is negative; a plain %
        // could go negative and throw.
        return FAVORITE_GIFT_POOL.get(Math.floorMod(mixed, FAVORITE_GIFT_POOL.size()));
    }

    public static boolean isFavoriteGift(CompanionEntity companion, class_1799 stack) {
        // Null or empty stacks never count as the favourite gift.
        return stack != null && !stack.method_7960() && stack.method_7909() == favoriteGift(companion);
    }

    public static class_1792 favorite(CompanionEntity companion) {
        UUID id = companion.method_5667();
        // Plain XOR of the two halves; CompanionPersonaSeeds uses the same mix to pick the trait.
        long mixed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        // Example: mixed = -7 over a pool of 6 gives floorMod = 5, not -1.
        int index = Math.floorMod(mixed, FAVORITE_POOL.size());
        return FAVORITE_POOL.get(index);
    }

    /** Result of comparing a stack to the companion's tastes. */
    public enum Sentiment { FAVORITE, NEUTRAL, DISLIKED }

    /**
     * Null or empty stacks are NEUTRAL rather than DISLIKED.
     */
    public static Sentiment sentiment(CompanionEntity companion, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return Sentiment.NEUTRAL;
        }
        class_1792 item = stack.method_7909();
        // The favourite is checked first, so a favourite that also sat in UNIVERSAL_DISLIKES would
        // still read as FAVORITE.
        if (item == favorite(companion)) {
            return Sentiment.FAVORITE;
        }
        if (UNIVERSAL_DISLIKES.contains(item)) {
            return Sentiment.DISLIKED;
        }
        return Sentiment.NEUTRAL;
    }

    private CompanionFoodPreferences() {
    }
}
