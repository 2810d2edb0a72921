package com.rentaren.corecompanion.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.ollama.PromptDebugDumper;

import java.nio.file.Files;

import net.minecraft.class_1560;
import net.minecraft.class_1642;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.junit.jupiter.api.Test;

/** Job 21: attack_hostiles, defend, combat_mode and care_mode, and her anger decisions (LLM). */
class CombatCareTest {
    @Test
    void attackHostilesKillsTheHostileNearHer() throws Throwable {
        InHost.run(CombatCareTest.class, "attack");
    }

    @Test
    void defendKeepsGuardingTheOwnerUntilStopped() throws Throwable {
        InHost.run(CombatCareTest.class, "defend");
    }

    @Test
    void guardCareModeMakesHerDefendUnaskedAndTheModesReport() throws Throwable {
        InHost.run(CombatCareTest.class, "modes");
    }

    @Test
    void onlyThreatsAreFoughtAndNothingInReachFails() throws Throwable {
        InHost.run(CombatCareTest.class, "failures");
    }

    @Test
    void escapingHerLeadAgainAndAgainOrHittingHerBringsAnAngerDecision() throws Throwable {
        InHost.run(CombatCareTest.class, "anger");
    }

    /**
     * Her, idle beside the player at the spawn point, in a calm mood (a calm mood keeps her role from
     * guarding on its own).
     */
    private static CompanionEntity ready(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
            // attack_hostiles and defend are debug commands.
            CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(true));
        }
        CompanionEntity companion = host.companion();
        // Empty mood strings give the calm mood the method comment describes.
        CompanionPersistentMemory.setCurrentMood(host.game.player, "", "");
        host.type("/corecompanion action stop");
        host.game.player.method_5808(0.5, 64, 0.5, 0.0F, 0.0F);
        // A zombie goes for the player (3 damage a second against her 1 a hit), so a case may leave the player hurt or dead.
        if (!host.game.player.method_5805()) {
            host.type("!respawn");
        }
        host.game.player.method_6033(host.game.player.method_6063());
        companion.method_5814(0.5, 64, 2.5);
        return companion;
    }

    private static String last(CompanionEntity companion) {
        return companion.getActionController().hudLastOutcomeLine();
    }

    static void attack(InHost host) {
        CompanionEntity companion = ready(host);
        class_1642 zombie = host.summon("/summon minecraft:zombie 0 64 14", class_1642.class);
        // The zombie is 11.5 blocks from her, inside the 16-block radius.
        assertTrue(host.type("/corecompanion action attack_hostiles 1 16").contains("attacking up to 1 hostile mob(s) within 16 blocks"));
        assertTrue(host.until(() -> !zombie.method_5805(), 1200));
        // The outcome line may follow the zombie's death by a little, so the test waits for it.
        assertTrue(host.until(() -> last(companion).equals("DONE: attack_hostiles: Defeated 1 hostile mob(s)."), 20), last(companion));
    }

    static void defend(InHost host) {
        CompanionEntity companion = ready(host);
        assertTrue(host.type("/corecompanion action defend 10").contains("Companion is defending you within 10 blocks."));
        // Summoned after defend starts, 7 blocks away, inside the 10-block radius.
        class_1642 zombie = host.summon("/summon minecraft:zombie -7 64 0", class_1642.class);
        assertTrue(host.until(() -> !zombie.method_5805(), 1200));
        assertTrue(host.type("/corecompanion action status").contains("Companion action: defend 10."));
        assertTrue(host.type("/corecompanion action stop").contains("Stopped companion action."));
        // Stopping a lasting defend records it as partial, not failed.
        assertEquals("PARTIAL: defend 10: defend 10 was stopped.", last(companion));
    }

    static void modes(InHost host) {
        CompanionEntity companion = ready(host);
        assertTrue(host.type("/corecompanion action care_mode guard").contains("Companion care mode set to guard mode."));
        assertTrue(host.type("/corecompanion action care_mode").contains("Companion care mode: guard mode."));
        // Guard mode watches 14 blocks around the player: she starts a lasting defend by herself.
        class_1642 zombie = host.summon("/summon minecraft:zombie 12 64 0", class_1642.class);
        assertTrue(host.until(() -> !zombie.method_5805(), 1200));
        // She started this defend 14 without being told.
        assertTrue(host.type("/corecompanion action status").contains("Companion action: defend 14."));
        // Puts the care mode back to balanced.
        host.type("/corecompanion action care_mode balanced");

        assertTrue(host.type("/corecompanion action combat_mode passive").contains("Combat mode set to passive. Relationship perks will not auto-start defense."));
        assertTrue(host.type("/corecompanion action combat_mode").contains("Combat mode: passive - direct combat commands only"));
        assertTrue(host.type("/corecompanion action combat_mode defend").contains("Combat mode set to defend."));
    }

    static void failures(InHost host) {
        CompanionEntity companion = ready(host);
        // Without arguments the radius is 16 blocks, and nothing hostile is near.
        host.type("/corecompanion action attack_hostiles");
        assertTrue(host.until(() -> last(companion).equals("FAILED: attack_hostiles: I couldn't find any hostile mob(s) within 16 blocks."), 40), last(companion));

        // An enderman is only a threat while it targets her or the player.
        class_1560 enderman = host.summon("/summon minecraft:enderman 0 64 14", class_1560.class);
        // An enderman with no target is not a threat, so the attack fails and it lives.
        host.type("/corecompanion action stop", "/corecompanion action attack_hostiles 1 16");
        assertTrue(host.until(() -> last(companion).startsWith("FAILED: attack_hostiles"), 40), last(companion));
        assertTrue(enderman.method_5805());
        enderman.setTarget(companion);
        host.type("/corecompanion action attack_hostiles 1 16");
        assertTrue(host.until(() -> !enderman.method_5805(), 1200));
    }

    static void anger(InHost host) throws Exception {
        CompanionEntity companion = ready(host);
        companion.getBackpackInventory().method_5447(0, new class_1799(class_1802.field_8719));
        // The fourth escape within two minutes asks the LLM how she reacts; she answers in chat.
        for (int i = 0; i < 4; i++) {
            host.type("/corecompanion playerlead attach", "/corecompanion playerlead release");
        }
        assertTrue(host.await("Companion: ").contains("Companion: "));
        String prompt = Files.readString(PromptDebugDumper.debugDirectory().resolve("last_anger_decision_prompt.txt"));
        assertTrue(prompt.contains("Trigger: escape_spree") && prompt.contains("That's 4 escape attempts"), prompt);
        // Holding back (the stand-in's first choice, "none") starts her retaliation cooldown.
        assertTrue(companion.isRetaliationOnCooldown(System.currentTimeMillis()));

        // A hit from her owner asks again (she is invulnerable but to a player in creative mode), and she reacts to the hurt.
        companion.startRetaliationCooldown(System.currentTimeMillis(), 0L);
        host.type("/gamemode creative");
        assertTrue((host.type("!attack") + host.await("Companion: ")).contains("Companion: "));
        // The prompt's 1.0 damage leaves 19 health.
        assertEquals(19.0F, companion.method_6032());
        prompt = Files.readString(PromptDebugDumper.debugDirectory().resolve("last_anger_decision_prompt.txt"));
        assertTrue(prompt.contains("Trigger: owner_hit") && prompt.contains("The player just hit me for 1.0 damage."), prompt);
        String hurt = Files.readString(PromptDebugDumper.debugDirectory().resolve("last_passive_reaction_prompt.txt"));
        assertTrue(hurt.contains("Event type: damage") && hurt.contains("Attacker: her owner/player Steve"), hurt);
        host.type("/gamemode survival");
    }
}
