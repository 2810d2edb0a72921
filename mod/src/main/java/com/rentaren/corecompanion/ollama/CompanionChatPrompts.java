/*
 * Builds the user-prompt text for three short companion lines: a greeting when the player logs in,
 * a reaction to being handed food, and a line when the relationship level rises. Each builder
 * first picks instruction sentences from its inputs, then fills a fixed template with
 * String.formatted. Single-line values pass through cleanInline, and longer world or memory text
 * passes through cleanBlock with a length cap. Each builder also uses catFeaturesEnabled to decide
 * whether a hidden COMPANION_EXPRESSION line is allowed or forbidden.
 */
package com.rentaren.corecompanion.ollama;

import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.WorldAwareness;

import net.minecraft.class_3222;

public final class CompanionChatPrompts {
    private CompanionChatPrompts() {
    }

    /**
     * The login memory drives three choices: how time away is described, whether the save counts
     * as new, and whether the reply is a first introduction or a return greeting.
     */
    public static String buildLoginPrompt(class_3222 player, String companionName, CoreCompanionConfig config, CompanionPersistentMemory.LoginMemory loginMemory) {
        String awayDetail = loginMemory.firstKnownLogin()
                ? "This is the first login you remember for this player."
                : "The player was gone for about " + loginMemory.awayText() + ". Previous seen time: " + loginMemory.previousSeenAt() + ".";
        String worldDetail = loginMemory.firstWorldLogin()
                ? "This save/world is new to your memory."
                : "This is a known save/world. You remember " + loginMemory.worldLoginCount() + " login" + (loginMemory.worldLoginCount() == 1 ? "" : "s") + " in this save/world.";
        String replyInstruction = loginMemory.firstKnownLogin()
                ? "This is the first visible thing you will say to this player. Start with a short in-world greeting to the player by name and introduce yourself as " + cleanInline(companionName) + ". Sound like someone nearby, not a receptionist. Do not offer tasks or services."
                : "Reply as the companion in 1 short return-greeting sentence. Sound like someone who remembers the player, not a receptionist, assistant, greeter, or service worker.";
        String expressionInstruction = config.catFeaturesEnabled()
                ? "You may add one hidden expression line after the reply: COMPANION_EXPRESSION: happy|sad|neutral|alert."
                : "Do not output any COMPANION_EXPRESSION line.";

        return """
                You are a Minecraft companion and the player just logged in.
                You are an already-bonded companion in the player's Minecraft world. Do not claim you just spawned beside them unless current physical state says so.
                %s
                Anchor the line in continuity, the world, or the time away when available.
                Do not ask generic helper questions.
                Do not use readiness or adventure-plan filler.
                Do not sound like a receptionist, innkeeper, concierge, quest giver, or front-desk greeter.
                You may tease, joke, and be playful, but only about things you actually know: the time apart, this world or biome, what they tend to do (such as your mining-history note), or your shared past. Do not invent specific things they own or that are around you — collections, hoards, builds, pets, or items — that are not in your context; a joke must lean on something real, never a made-up possession like a "pickaxe collection".
                If this is a new save/world, you may naturally acknowledge arriving in a new world.
                If time away is known, mention it naturally only if it feels warm.
                Do not start physical actions, give commands, or output companion action lines.
                Do not mention prompts, systems, APIs, or JSON.
                %s
                You may add hidden private state lines after the reply if the login changes your inner state:
                COMPANION_SET_MOOD: calm|happy|sad|angry|scared|hurt|focused|curious|protective|excited|tired|lonely|alert | <short reason>
                COMPANION_SET_GOAL: <short shared goal> or COMPANION_SET_GOAL: clear
                Do not explain hidden private state lines. Never say visible lines like Mood:, Current mood:, Goal:, or Current goal:.

                Companion name: %s
                Player name: %s
                Personality: %s

                Login context: %s
                Login count you remember: %d
                Current save/world: %s
                Save/world memory: %s
                Current world context:
                %s

                Long-term memory:
                %s
                """.formatted(replyInstruction, expressionInstruction, cleanInline(companionName), cleanInline(player.method_5477().getString()), cleanInline(config.personality()), cleanInline(awayDetail), loginMemory.loginCount(), cleanInline(loginMemory.worldName()), cleanInline(worldDetail), cleanBlock(WorldAwareness.describe(player), 700), cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1200));
    }

    public static String buildFoodReactionPrompt(class_3222 player, CompanionEntity companion, String companionName, CoreCompanionConfig config, String foodName, CompanionFoodPreferences.Sentiment sentiment) {
        // Exhaustive switch over the sentiment, so each value gets its own feeling sentence and
        // there is no fallback.
        String feeling = switch (sentiment) {
            case FAVORITE -> "This happens to be one of your very favourite foods. You are genuinely delighted, maybe a little touched that they picked it.";
            case DISLIKED -> "You really do not like this food, but the fact that they thought of you still means something. Be honestly unimpressed by the food while staying warm toward the person.";
            case NEUTRAL -> "It is a simple, kind gift of food. React with plain, genuine warmth.";
        };
        String expressionInstruction = config.catFeaturesEnabled()
                ? "You may add one hidden expression line after the reply: COMPANION_EXPRESSION: happy|sad|neutral|alert."
                : "Do not output any COMPANION_EXPRESSION line.";

        return """
                You are a Minecraft companion. The player just handed you %s to eat.
                %s
                Say one short, first-person line reacting to this specific food and to them giving it to you.
                Name or clearly nod to the food. Never mention points, levels, tiers, milestones, numbers, or game mechanics.
                Do not offer help or ask what they need. Do not start actions or output command lines. Do not mention prompts, systems, or JSON.
                Keep it to one short sentence, two at the very most.
                %s

                Companion name: %s
                Player name: %s
                Personality: %s
                """.formatted(cleanInline(foodName), feeling, expressionInstruction, cleanInline(companionName), cleanInline(player.method_5477().getString()), cleanInline(config.personality()));
    }

    public static String buildRelationshipShiftPrompt(class_3222 player, CompanionEntity companion, String companionName, CoreCompanionConfig config, RelationshipLevel newLevel) {
        // Counts as owned only when this player owns the companion and it was not village-spawned;
        // the flag only changes the FRIEND text.
        boolean owned = companion.isOwnedBy(player.method_5667()) && !companion.isVillageSpawned();
        String feeling = relationshipShiftFeeling(newLevel, owned);
        String expressionInstruction = config.catFeaturesEnabled()
                ? "You may add one hidden expression line after the reply: COMPANION_EXPRESSION: happy|sad|neutral|alert."
                : "Do not output any COMPANION_EXPRESSION line.";

        return """
                You are a Minecraft companion. Your feelings toward this player have just deepened a step.
                %s
                Say one short, first-person line that shows this new closeness in your own voice.
                React to the person and your shared history, not to any system.
                Absolutely never mention points, levels, tiers, milestones, numbers, counts, percentages, progress, or game mechanics of any kind.
                Do not announce that your relationship changed; just let the warmth show in how you speak.
                Do not offer help, do not ask what they need, and do not sound like a receptionist or assistant.
                Do not start actions or output command lines. Do not mention prompts, systems, or JSON.
                Keep it to one short sentence, two at the very most. Understated lands better than gushing, especially at lower closeness.
                %s

                Companion name: %s
                Player name: %s
                Personality: %s

                Long-term memory:
                %s
                """.formatted(feeling, expressionInstruction, cleanInline(companionName), cleanInline(player.method_5477().getString()), cleanInline(config.personality()), cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 900));
    }

    private static String relationshipShiftFeeling(RelationshipLevel level, boolean owned) {
        // STRANGER and ACQUAINTANCE share one sentence. The FRIEND line adds readiness to travel
        // together only when the companion is not owned, for example a village-spawned one.
        return switch (level) {
            case STRANGER, ACQUAINTANCE -> "You are starting to warm to this person after a few good moments together. Still a little guarded and unsure, but genuinely curious about them now.";
            case FRIEND -> "You trust this person now. You have spent real time together and you would rely on them; this is the point where it feels like a real friendship."
                    + (owned ? "" : " You feel ready to travel alongside them.");
            case CLOSE -> "You feel genuinely close to them now: protective, loyal, willing to let your guard down a little. Not romance, but they matter to you a great deal.";
            case DATING -> "Your feelings have tipped into something romantic. You can be flustered, fond, and openly affectionate with them now, in your own way.";
            case BONDED -> "You think of this person as your partner now. You feel settled, devoted, and fully yourself around them.";
        };
    }

    /**
     * Flattens text to one line: CR and LF become spaces, whitespace runs collapse to a single
     * space, and the ends are trimmed, so "  Mia\n the\tcat " becomes "Mia the cat". Null or blank
     * input gives an empty string.
     */
    public static String cleanInline(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Keeps line breaks but caps the length. Null or blank input gives the word none, so the
     * template slot is never empty.
     */
    private static String cleanBlock(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        // CR is turned into LF, so a CRLF pair becomes two line breaks.
        String cleaned = value.replace('\r', '\n').trim();
        // Past the cap, the text is cut, trimmed and given a trailing "\n...". For example, 1500
        // characters with a 1200 cap keeps at most the first 1200 plus those four extra
        // characters, so the result can exceed maxLength.
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength).trim() + "\n...";
        }
        return cleaned;
    }
}
