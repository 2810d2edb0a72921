// Stand-in for Minecraft's ServerPlayerInteractionManager (intermediary class_3225): holds the player's game mode,
// and breaks or uses blocks for the player as the game does, firing Fabric's block-break and use-block events.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

public class class_3225 {
    private final class_3222 player;
    private class_1934 gameMode = class_1934.SURVIVAL;

    public class_3225(class_3222 player) {
        this.player = player;
    }

    public class_1934 method_14257() {
        return gameMode;
    }

    /** Stand-in link, called by the host's /gamemode: the new mode, and the abilities it gives (creative: invulnerable). */
    public void setGameMode(class_1934 mode) {
        gameMode = mode;
        player.method_31549().field_7480 = mode == class_1934.CREATIVE || mode == class_1934.SPECTATOR;
        player.method_31549().field_7477 = mode == class_1934.CREATIVE;
    }

    /** The player breaks the block: it is removed; outside creative the held tool wears, and what the block drops falls
     *  when the player can harvest it (it needs no tool, or the held one suits it); then the after-break event fires. */
    public boolean method_14266(class_2338 pos) {
        class_3218 world = player.method_51469();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        // No before-break event fires here, so no listener can cancel the break, unlike the game
        // with Fabric.
        if (!world.method_8651(pos, false, player)) {
            return false;
        }
        class_1799 tool = player.method_6047();
        if (gameMode != class_1934.CREATIVE) {
            class_1799 used = tool.method_7972();
            if (!tool.method_7960()) {
                tool.method_7909().method_7879(tool, world, state, pos, player);
            }
            if (!state.method_29291() || used.method_7951(state)) {
                class_2248.method_9511(state, world, pos, blockEntity, player, used);
            }
        }
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, pos, state, blockEntity);
        return true;
    }

    /** The player right-clicks a block face: the use-block event first; when it passes, the block's own use (unless the
     *  player sneaks holding something); when that passes too, the held item is used on the block. */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, world, hand, hit);
        if (result != class_1269.field_5811) {
            return result;
        }
        boolean holding = !player.method_6047().method_7960() || !player.method_6079().method_7960();
        if (!(player.method_5715() && holding) && hand == class_1268.field_5808) {
            result = world.method_8320(hit.method_17777()).method_55781(world, player, hit);
            if (result.method_23665()) {
                return result;
            }
        }
        return stack.method_7960() ? class_1269.field_5811 : stack.method_7909().method_7884(new class_1838(world, player, hand, stack, hit));
    }
}
