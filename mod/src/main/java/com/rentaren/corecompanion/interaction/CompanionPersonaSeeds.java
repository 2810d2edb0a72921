package com.rentaren.corecompanion.interaction;

import java.util.List;
import java.util.UUID;

/**
 * Deterministic per-companion "seeds" for the brain's persona: a few quirky,
 * human details (a recurring speech tic, a small fear, a trait nuance) rolled
 * once per companion from its UUID, on top of the core personality.
 */
public final class CompanionPersonaSeeds {

    private CompanionPersonaSeeds() {
    }

    /** Result of rolling the seeds. */
    public record PersonaQuirks(String trait, String speechTic, String fear) {}

    private static final List<String> TRAITS = List.of(
            "warm but slow to trust",
            "blunt and practical",
            "playful and teasing",
            "quietly watchful",
            "stubborn and proud",
            "gentle and patient",
            "restless and eager",
            "dry, deadpan humour",
            "earnest and loyal",
            "guarded and a little shy",
            "fiercely protective",
            "curious about everything"
    );

    private static final List<String> SPEECH_TICS = List.of(
            "trails off mid-thought when distracted",
            "speaks in short, clipped sentences",
            "tosses a quick question back before answering",
            "drops in the occasional old miner's saying",
            "notes the weather or the light before the point",
            "repeats your name when she means it",
            "understates danger ('bit of a problem')",
            "narrates what she's doing in a few words",
            "leads with a wry one-liner",
            "softens hard news with 'look,' or 'listen,'"
    );

    private static final List<String> FEARS = List.of(
            "fears being left behind in the dark",
            "fears deep water and drowning",
            "fears being forgotten",
            "is uneasy in tight tunnels and caves",
            "dreads thunderstorms",
            "fears losing you in a fight",
            "is wary of the Nether's heat",
            "fears creepers more than she lets on",
            "hates feeling useless or a burden",
            "fears the quiet right after a mob horde"
    );

    /** Rolls the quirks — every field comes from the same UUID, each with its own mix. */
    public static PersonaQuirks seed(UUID id) {
        // A null UUID falls back to the first entry of every pool instead of throwing.
        if (id == null) {
            return new PersonaQuirks(TRAITS.get(0), SPEECH_TICS.get(0), FEARS.get(0));
        }
        long mostSig = id.getMostSignificantBits();
        long leastSig = id.getLeastSignificantBits();
        // The trait uses the same XOR mix as CompanionFoodPreferences.favorite, so for the same
        // UUID the trait and favourite food index are correlated.
        String trait = pick(TRAITS, mostSig ^ leastSig);
        // This uses the same 31/17 mix as favoriteGift, so the speech tic correlates with the gift
        // choice in the same way.
        String speechTic = pick(SPEECH_TICS, mostSig * 31L ^ leastSig * 17L);
        // The fear has its own multipliers, so it varies independently of the other two.
        String fear = pick(FEARS, mostSig * 131L ^ leastSig * 524287L);
        return new PersonaQuirks(trait, speechTic, fear);
    }

    private static String pick(List<String> pool, long mixed) {
        // floorMod keeps negative mixes in range. Reordering or resizing a pool changes what
        // existing companions roll.
        return pool.get(Math.floorMod(mixed, pool.size()));
    }

    /** The prompt block describing her quirks. */
    public static String quirksLine(PersonaQuirks quirks) {
        return "Persona quirks (subtle, in addition to your personality above — never replace it): "
                + quirks.trait() + "; " + quirks.speechTic() + "; " + quirks.fear() + ".";
    }

    /** The prompt block describing her tastes. */
    public static String tastesLine(String favouriteFood, String favouriteGift) {
        return "Tastes: your favourite food is " + favouriteFood
                + " and your favourite keepsake is " + favouriteGift
                + " — you may crave or mention them naturally when it fits.";
    }
}
