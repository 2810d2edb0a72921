/*
 * Checks when the companion asks a far-off player to teleport back, read through her prompt memory
 * text. While she stays, 40 ticks at 200 blocks away bring no request, and switching her to follow
 * does bring one. A no is stored in memory. A yes after it leaves her more than 100 blocks away,
 * with auto-teleport still off.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import org.junit.jupiter.api.Test;

/** Job 34: a staying companion is not asked; when she asks and hears no, she stays, and a later yes is only chat. */
class LostTeleportDeclineTest {
    @Test
    void sheIsNotAskedWhileStayingAndANoKeepsHerWhereSheIs() throws Throwable {
        InHost.run(LostTeleportDeclineTest.class, "scenario");
    }

    static void scenario(InHost host) {
        host.await("first-time setup");
        host.type("/corecompanion spawn", "/corecompanion action stay", "/tp 200 64 0", "!tick 40");
        assertFalse(asked(host));

        host.type("/corecompanion action follow");
        assertTrue(asked(host));
        CompanionEntity companion = host.companion();
        host.type("nope");
        assertTrue(CompanionPersistentMemory.describeForPrompt(host.game.player).contains("Player declined the companion's lost teleport request."));
        host.type("yes");
        // 100 * 100 is a squared distance of 100 blocks, and the player was sent 200 blocks off.
        assertTrue(companion.method_5858(host.game.player) > 100 * 100);
        assertFalse(CompanionPersistentMemory.autoTeleportWhenLost(host.game.player));
    }

    /**
     * Looks for the request in the memory text built for the prompt.
     */
    static boolean asked(InHost host) {
        return CompanionPersistentMemory.describeForPrompt(host.game.player).contains("Companion asked to teleport back");
    }
}
