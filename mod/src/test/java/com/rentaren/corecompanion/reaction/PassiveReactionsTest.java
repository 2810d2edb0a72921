/*
 * Drives an in-game host through the events the companion reacts to, and reads back what she
 * recorded from the persistent memory's unsummarized event lines. Each scenario first makes sure a
 * companion exists, fires an event the way the game would, and then checks the event text; the
 * mining find also checks her mood and her spoken line. The rules scenario checks the thinning
 * out: plain stone is noted only on the 18th break, and an ignored command and a faraway sound
 * leave the event lines unchanged.
 */
package com.rentaren.corecompanion.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.Optional;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1560;
import net.minecraft.class_161;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_185;
import net.minecraft.class_189;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8111;
import net.minecraft.class_8779;

import org.junit.jupiter.api.Test;

/**
 * Job 11: she reacts to what the player does and to what she hears. Each game event reaches the mod the way the game
 * fires it (block break and use through the player's interaction manager, damage, the advancement tracker's grant,
 * a sound played in the world, a typed command, a biome change); each is remembered, sets her mood, and is spoken
 * about through the LLM.
 */
class PassiveReactionsTest {
    @Test
    void sheReactsWhenThePlayerMinesANotableBlock() throws Throwable {
        // The string names the static scenario method below that InHost.run runs with a host, so
        // renaming one means renaming the other.
        InHost.run(PassiveReactionsTest.class, "miningFind");
    }

    @Test
    void eachKindOfGameEventReachesHer() throws Throwable {
        InHost.run(PassiveReactionsTest.class, "gameEvents");
    }

    @Test
    void routineEventsAreThinnedOutAndSomeAreIgnored() throws Throwable {
        InHost.run(PassiveReactionsTest.class, "rules");
    }

    static void miningFind(InHost host) throws InterruptedException {
        // Spawns her only if no companion exists, so scenarios run in the same host share one.
        companion(host);
        // Her spontaneous lines are at least 8 s apart; another scenario may just have made her speak.
        Thread.sleep(8100);
        class_3222 player = host.game.player;
        class_2338 ore = new class_2338(3, 63, 3);
        // The block placed here is the one the assertion below expects reported as
        // minecraft:coal_ore.
        host.game.world.method_8652(ore, class_2246.field_10418.method_9564(), 3);
        // Breaks it through the player's interaction manager, the same path a real break takes, so
        // the mod's hook sees it.
        player.field_13974.method_14266(ore);
        // Waits for her chat line first; the air check that follows confirms the break really
        // happened.
        String shown = host.await("Companion: ");
        assertTrue(host.game.world.method_8320(ore).method_26215());
        assertTrue(events(host).contains("valuable mining find: The player just mined a notable block, minecraft:coal_ore"), events(host));
        // A notable find sets her current mood to excited.
        assertEquals("excited", CompanionPersistentMemory.getCurrentMood(player));
        // Her spoken line carries the model's reply, which in this setup begins with You said.
        assertTrue(shown.contains("Companion: You said "), shown);
    }

    static void gameEvents(InHost host) {
        CompanionEntity companion = companion(host);
        class_3222 player = host.game.player;

        // Placing blocks: every sixth placement is noticed.
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8831, 64));
        // Six placements, x from -3 to 2; with every sixth one noticed, the last of them yields
        // the building event.
        for (int x = -3; x <= 2; x++) {
            class_2338 ground = new class_2338(x, 63, -4);
            // Uses the held stack on the face of each ground block, so each new block lands at y
            // 64, as the next check confirms at x 2.
            player.field_13974.method_14262(player, host.game.world, player.method_6047(), class_1268.field_5808,
                new class_3965(class_243.method_24953(ground), class_2350.field_11036, ground, false));
        }
        // The block at x 2 shows that all six placements went through.
        assertTrue(host.game.world.method_8320(new class_2338(2, 64, -4)).method_27852(class_2246.field_10566));
        assertTrue(events(host).contains("building: The player is building or placing blocks with minecraft:dirt"), events(host));

        // 4 damage from a mob-attack source with no attacker; the event line reports both the
        // amount and the type.
        player.method_64397(host.game.world, new class_1282(class_8111.MOB_ATTACK, null, null), 4.0F);
        assertTrue(events(host).contains("player hurt: The player just took about 4.0 damage. Damage type: mob_attack"), events(host));
        player.method_6033(player.method_6063());

        // Summoned 2 blocks along x from the player, close enough to count as her surroundings.
        class_1560 enderman = host.summon("/summon minecraft:enderman " + (player.method_31477() + 2) + " 64 " + player.method_31479(), class_1560.class);
        // 100 damage credited to the player kills it, which must be recorded as the player's
        // victory.
        enderman.method_64397(host.game.world, new class_1282(class_8111.PLAYER_ATTACK, player, player), 100.0F);
        assertTrue(events(host).contains("player victory: The player just killed"), events(host));

        host.type("/time set day");
        // A command she has a view on is described in plain words.
        assertTrue(events(host).contains("player command: The player used /time set day to set the world to daytime."), events(host));

        // Built in memory rather than loaded, with the id story/mine_diamond, the title Diamonds!
        // and the frame task, all of which appear in the event line.
        class_8779 advancement = new class_8779(class_2960.method_60656("story/mine_diamond"), new class_161(Optional.of(new class_185(
            new class_1799(class_1802.field_8477), class_2561.method_43470("Diamonds!"), class_2561.method_43470("Acquire diamonds"), class_189.TASK))));
        // Granting the diamond criterion through a tracker for this player is the grant path the
        // game uses, and the event comes from that grant.
        new class_2985(player).method_12878(advancement, "diamond");
        assertTrue(events(host).contains("advancement completed: The player just completed the task advancement Diamonds! (minecraft:story/mine_diamond)"), events(host));

        class_2960 hiss = class_2960.method_60656("entity.creeper.primed");
        // The holder carries the registry key for the id, and the event line quotes that id.
        class_6880<class_3414> sound = class_6880.of(class_5321.method_29179(class_7924.field_41225, hiss), new class_3414(hiss));
        // Played 5 blocks from her, close enough to hear; the rules scenario plays one 60 blocks
        // away, and that one is ignored.
        host.game.world.method_8465(null, companion.method_23317() + 5, companion.method_23318(), companion.method_23321(), sound, class_3419.field_15251, 1.0F, 1.0F, 0L);
        assertTrue(events(host).contains("heard sound: She heard a creeper nearby: creeper hiss or movement (minecraft:entity.creeper.primed"), events(host));

        // A biome change is noticed on the next look around (every 200 ticks).
        host.type("!tick 200");
        // Only the column at x 160 is made desert, and both of them are moved there so that they
        // leave the starting biome together.
        host.game.world.setBiome(new class_2338(160, 64, 0), "desert");
        player.method_5808(160.5, 64, 0.5, 0, 0);
        companion.method_5808(162.5, 64, 0.5, 0, 0);
        assertTrue(host.until(() -> events(host).contains("biome change: The player and companion moved from minecraft:plains into minecraft:desert"), 400),
            events(host));
        // Moves both back near the origin, where the other scenarios expect them.
        player.method_5808(0.5, 64, 0.5, 0, 0);
        companion.method_5808(2.5, 64, 0.5, 0, 0);
    }

    static void rules(InHost host) {
        companion(host);
        class_3222 player = host.game.player;
        // Ordinary blocks: only every 18th one mined is worth a remark.
        for (int i = 0; i < 17; i++) {
            class_2338 stone = new class_2338(-10 + i, 63, 10);
            host.game.world.method_8652(stone, class_2246.field_10340.method_9564(), 3);
            player.field_13974.method_14266(stone);
        }
        assertFalse(events(host).contains("mining: The player has been mining for a while"), events(host));
        // The 18th break makes the mining event, which names the last block's id.
        class_2338 last = new class_2338(8, 63, 10);
        host.game.world.method_8652(last, class_2246.field_10340.method_9564(), 3);
        player.field_13974.method_14266(last);
        assertTrue(events(host).contains("mining: The player has been mining for a while; recent block: minecraft:stone"), events(host));

        // Commands she has no view on, and sounds too far away, are ignored.
        String before = events(host);
        host.type("/help");
        class_2960 groan = class_2960.method_60656("entity.zombie.ambient");
        class_6880<class_3414> sound = class_6880.of(class_5321.method_29179(class_7924.field_41225, groan), new class_3414(groan));
        // 60 blocks from the player, too far away for her to react.
        host.game.world.method_8465(null, player.method_23317() + 60, player.method_23318(), player.method_23321(), sound, class_3419.field_15251, 1.0F, 1.0F, 0L);
        assertEquals(before, events(host));
    }

    /** Her events about the player not yet summarized, oldest first. */
    private static String events(InHost host) {
        CompanionPersistentMemory.MemorySummaryInput input = CompanionPersistentMemory.summaryInput(host.game.player, 1, 120);
        // A null input means nothing is waiting to be summarized; it becomes an empty string, so
        // the contains checks simply fail.
        return input == null ? "" : String.join("\n", input.eventLines());
    }

    private static CompanionEntity companion(InHost host) {
        // Spawns her through the command only when none exists; otherwise the companion from an
        // earlier scenario in the same host is reused.
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        return host.companion();
    }
}
