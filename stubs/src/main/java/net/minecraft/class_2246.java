// Stand-in for Minecraft's Blocks (intermediary class_2246): the block constants the mod names (plus a few
// that its tags and ids name), registered under their vanilla ids once all exist.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public final class class_2246 {
    private static final Map<String, class_2248> BY_ID = new LinkedHashMap<>();

    public static final class_2248 field_10124 = air("air");
    public static final class_2248 field_10543 = air("cave_air");
    public static final class_2248 field_10243 = air("void_air");
    public static final class_2248 field_10340 = add("stone", tool(new class_2248(1.5F, true)));
    public static final class_2248 field_10445 = add("cobblestone", tool(new class_2248(2.0F, true)));
    public static final class_2248 field_10566 = add("dirt", new class_2248(0.5F, true));
    public static final class_2248 field_10515 = add("netherrack", tool(new class_2248(0.4F, true)));
    public static final class_2248 field_28888 = add("deepslate", tool(new class_2248(3.0F, true)));
    public static final class_2248 field_29031 = add("cobbled_deepslate", tool(new class_2248(3.5F, true)));
    public static final class_2248 field_10161 = add("oak_planks", new class_2248(2.0F, true));
    public static final class_2248 field_10431 = add("oak_log", new class_2248(2.0F, true));
    public static final class_2248 field_10306 = add("jungle_log", new class_2248(2.0F, true));
    public static final class_2248 field_10033 = add("glass", new class_2248(0.3F, true));
    public static final class_2248 field_10056 = add("stone_bricks", tool(new class_2248(1.5F, true)));
    public static final class_2248 field_10336 = add("torch", new class_2248(0.0F, false));
    public static final class_2248 field_9980 = add("crafting_table", new class_2248(2.5F, true));
    public static final class_2248 field_10181 = add("furnace", entity(tool(new class_2248(3.5F, true)), class_3866::new));
    public static final class_2248 field_10034 = add("chest", entity(new class_2248(2.5F, true), class_2595::new));
    /**
     * Gets the plain chest entity here, where Minecraft gives a trapped chest its own subclass.
     */
    public static final class_2248 field_10380 = add("trapped_chest", entity(new class_2248(2.5F, true), class_2595::new));
    public static final class_2248 field_16328 = add("barrel", entity(new class_2248(2.5F, true), class_3719::new));
    /**
     * No block entity here, unlike Minecraft's ender chest.
     */
    public static final class_2248 field_10443 = add("ender_chest", tool(new class_2248(22.5F, true)));
    /**
     * No block entity here, unlike Minecraft's bed.
     */
    public static final class_2248 field_10069 = add("red_bed", new class_2244());
    public static final class_2248 field_9973 = add("iron_door", tool(new class_2323(5.0F)));
    public static final class_2248 field_10036 = add("fire", replaceable(new class_2248(0.0F, false)));
    public static final class_2248 field_22089 = add("soul_fire", replaceable(new class_2248(0.0F, false)));
    public static final class_2248 field_10029 = add("cactus", new class_2248(0.4F, true));
    public static final class_2248 field_10092 = add("magma_block", tool(new class_2248(0.5F, true)));
    public static final class_2248 field_10382 = add("water", fluid(new class_2248(100.0F, false), class_3612.field_15910));
    public static final class_2248 field_10164 = add("lava", fluid(new class_2248(100.0F, false), class_3612.field_15908));
    /**
     * Neither campfire has a block entity here, unlike in Minecraft.
     */
    public static final class_2248 field_17350 = add("campfire", new class_2248(2.0F, true));
    public static final class_2248 field_23860 = add("soul_campfire", new class_2248(2.0F, true));
    public static final class_2248 field_27098 = add("lava_cauldron", tool(new class_2248(2.0F, true)));
    /**
     * A plain block here: unlike Minecraft's bush, it has no age and never grows.
     */
    public static final class_2248 field_16999 = add("sweet_berry_bush", new class_2248(0.0F, false));
    public static final class_2248 field_10606 = add("wither_rose", new class_2248(0.0F, false));
    public static final class_2248 field_27879 = add("powder_snow", new class_2248(0.25F, false));
    public static final class_2248 field_10343 = add("cobweb", tool(new class_2248(4.0F, false)));
    public static final class_2248 field_10194 = add("dirt_path", new class_2248(0.65F, true));
    public static final class_2248 field_10114 = add("soul_sand", new class_2248(0.5F, true));
    public static final class_2248 field_10362 = add("farmland", new class_2248(0.6F, true));
    public static final class_2248 field_10293 = add("wheat", new class_2302());
    public static final class_2248 field_10341 = add("beetroots", new class_2302());
    public static final class_2248 field_10609 = add("carrots", new class_2302());
    public static final class_2248 field_10247 = add("potatoes", new class_2302());
    public static final class_2248 field_46287 = add("torchflower_crop", new class_2302());
    public static final class_2248 field_46286 = add("pitcher_crop", new class_2302());
    /**
     * Plain here too: Minecraft's nether wart has an age and grows by random ticks.
     */
    public static final class_2248 field_9974 = add("nether_wart", new class_2248(0.0F, false));
    public static final class_2248 field_10302 = add("cocoa", new class_2282());
    public static final class_2248 field_10418 = add("coal_ore", tool(new class_2248(3.0F, true)));
    public static final class_2248 field_46283 = add("melon", new class_2248(1.0F, true));

    static {
        // Spruce log and iron ore get no public field here, as Minecraft's Blocks gives them.
        class_2248 spruceLog = add("spruce_log", new class_2248(2.0F, true));
        class_2248 ironOre = add("iron_ore", tool(new class_2248(3.0F, true)));
        // Drops cobblestone for any tool, silk touch included; Minecraft's loot table gives stone
        // itself with silk touch.
        field_10340.dropId = class_2960.method_60656("cobblestone");
        field_28888.dropId = class_2960.method_60656("cobbled_deepslate");
        field_10418.dropId = class_2960.method_60656("coal");
        class_3481.field_15475.add(field_10431, field_10306, spruceLog);
        class_3481.of("coal_ores").add(field_10418);
        class_3481.of("iron_ores").add(ironOre);
        // Registered last: registering loads the registries, whose Items may name the blocks above.
        BY_ID.forEach((id, block) -> class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), block));
    }

    private class_2246() {
    }

    private static <T extends class_2248> T add(String id, T block) {
        BY_ID.put(id, block);
        return block;
    }

    private static class_2248 air(String id) {
        class_2248 block = replaceable(new class_2248(0.0F, false));
        block.air = true;
        return add(id, block);
    }

    private static class_2248 replaceable(class_2248 block) {
        block.replaceable = true;
        return block;
    }

    private static class_2248 tool(class_2248 block) {
        block.toolRequired = true;
        return block;
    }

    private static class_2248 entity(class_2248 block, BiFunction<class_2338, class_2680, class_2586> factory) {
        block.blockEntity = factory;
        return block;
    }

    private static class_2248 fluid(class_2248 block, class_3611 fluid) {
        block.fluid = fluid;
        return replaceable(block);
    }
}
