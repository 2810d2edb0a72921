// Stand-in for Minecraft's Items (intermediary class_1802): the vanilla items the mod names, each registered
// under its id. Items for blocks are block items when the block registry has a block with that id; after the
// named ones, every other registered block gets a block item too (a bed's stacks to one). A sword carries its
// attack damage modifier. Seeds plant their crop;
// bone meal, a hoe and the water bucket do what they do in the game.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = item("air", new class_1792.class_1793());
    public static final class_1792 field_8118 = block("oak_planks");
    public static final class_1792 field_8113 = block("spruce_planks");
    public static final class_1792 field_8191 = block("birch_planks");
    public static final class_1792 field_8842 = block("jungle_planks");
    public static final class_1792 field_8651 = block("acacia_planks");
    public static final class_1792 field_8404 = block("dark_oak_planks");
    public static final class_1792 field_37507 = block("mangrove_planks");
    public static final class_1792 field_42687 = block("cherry_planks");
    public static final class_1792 field_54601 = block("pale_oak_planks");
    public static final class_1792 field_40213 = block("bamboo_planks");
    public static final class_1792 field_22031 = block("crimson_planks");
    public static final class_1792 field_22032 = block("warped_planks");
    public static final class_1792 field_8583 = block("oak_log");
    public static final class_1792 field_8415 = block("stripped_oak_log");
    public static final class_1792 field_8888 = block("oak_wood");
    public static final class_1792 field_8248 = block("stripped_oak_wood");
    public static final class_1792 field_8684 = block("spruce_log");
    public static final class_1792 field_8624 = block("stripped_spruce_log");
    public static final class_1792 field_8210 = block("spruce_wood");
    public static final class_1792 field_8362 = block("stripped_spruce_wood");
    public static final class_1792 field_8170 = block("birch_log");
    public static final class_1792 field_8767 = block("stripped_birch_log");
    public static final class_1792 field_8201 = block("birch_wood");
    public static final class_1792 field_8472 = block("stripped_birch_wood");
    public static final class_1792 field_8125 = block("jungle_log");
    public static final class_1792 field_8334 = block("stripped_jungle_log");
    public static final class_1792 field_8439 = block("jungle_wood");
    public static final class_1792 field_8785 = block("stripped_jungle_wood");
    public static final class_1792 field_8820 = block("acacia_log");
    public static final class_1792 field_8072 = block("stripped_acacia_log");
    public static final class_1792 field_8587 = block("acacia_wood");
    public static final class_1792 field_8284 = block("stripped_acacia_wood");
    public static final class_1792 field_8652 = block("dark_oak_log");
    public static final class_1792 field_8808 = block("stripped_dark_oak_log");
    public static final class_1792 field_8458 = block("dark_oak_wood");
    public static final class_1792 field_8219 = block("stripped_dark_oak_wood");
    public static final class_1792 field_37512 = block("mangrove_log");
    public static final class_1792 field_37515 = block("stripped_mangrove_log");
    public static final class_1792 field_37510 = block("mangrove_wood");
    public static final class_1792 field_37509 = block("stripped_mangrove_wood");
    public static final class_1792 field_42692 = block("cherry_log");
    public static final class_1792 field_42693 = block("stripped_cherry_log");
    public static final class_1792 field_42691 = block("cherry_wood");
    public static final class_1792 field_42690 = block("stripped_cherry_wood");
    public static final class_1792 field_54603 = block("pale_oak_log");
    public static final class_1792 field_54604 = block("stripped_pale_oak_log");
    public static final class_1792 field_54607 = block("pale_oak_wood");
    public static final class_1792 field_54606 = block("stripped_pale_oak_wood");
    public static final class_1792 field_41066 = block("bamboo_block");
    public static final class_1792 field_41065 = block("stripped_bamboo_block");
    public static final class_1792 field_21981 = block("crimson_stem");
    public static final class_1792 field_21983 = block("stripped_crimson_stem");
    public static final class_1792 field_22489 = block("crimson_hyphae");
    public static final class_1792 field_22487 = block("stripped_crimson_hyphae");
    public static final class_1792 field_21982 = block("warped_stem");
    public static final class_1792 field_21984 = block("stripped_warped_stem");
    public static final class_1792 field_22490 = block("warped_hyphae");
    public static final class_1792 field_22488 = block("stripped_warped_hyphae");
    public static final class_1792 field_20412 = block("cobblestone");
    public static final class_1792 field_29025 = block("cobbled_deepslate");
    public static final class_1792 field_8328 = block("netherrack");
    public static final class_1792 field_8831 = block("dirt");
    /**
     * The torch and the soul torch are plain block items here, unlike the game's torch items,
     * which put the wall torch on a side face.
     */
    public static final class_1792 field_8810 = block("torch");
    public static final class_1792 field_22001 = block("soul_torch");
    /**
     * A plain block item here, where the game's lily pad can only be placed on water.
     */
    public static final class_1792 field_17524 = block("lily_pad");
    public static final class_1792 field_8880 = block("poppy");
    public static final class_1792 field_17513 = block("cornflower");
    public static final class_1792 field_17514 = block("lily_of_the_valley");
    public static final class_1792 field_8713 = item("coal", new class_1792.class_1793());
    public static final class_1792 field_8665 = item("charcoal", new class_1792.class_1793());
    public static final class_1792 field_33400 = item("raw_iron", new class_1792.class_1793());
    public static final class_1792 field_33401 = item("raw_copper", new class_1792.class_1793());
    public static final class_1792 field_33402 = item("raw_gold", new class_1792.class_1793());
    public static final class_1792 field_8620 = item("iron_ingot", new class_1792.class_1793());
    public static final class_1792 field_27022 = item("copper_ingot", new class_1792.class_1793());
    public static final class_1792 field_8695 = item("gold_ingot", new class_1792.class_1793());
    public static final class_1792 field_8725 = item("redstone", new class_1792.class_1793());
    public static final class_1792 field_8759 = item("lapis_lazuli", new class_1792.class_1793());
    public static final class_1792 field_8477 = item("diamond", new class_1792.class_1793());
    public static final class_1792 field_8687 = item("emerald", new class_1792.class_1793());
    public static final class_1792 field_27063 = item("amethyst_shard", new class_1792.class_1793());
    public static final class_1792 field_38746 = item("echo_shard", new class_1792.class_1793());
    public static final class_1792 field_8207 = item("heart_of_the_sea", new class_1792.class_1793());
    public static final class_1792 field_8075 = item("nether_star", new class_1792.class_1793());
    public static final class_1792 field_8529 = item("prismarine_shard", new class_1792.class_1793());
    public static final class_1792 field_20414 = item("honeycomb", new class_1792.class_1793());
    public static final class_1792 field_8600 = item("stick", new class_1792.class_1793());
    public static final class_1792 field_8606 = item("bone", new class_1792.class_1793());
    public static final class_1792 field_8276 = item("string", new class_1792.class_1793());
    public static final class_1792 field_8745 = item("leather", new class_1792.class_1793());
    public static final class_1792 field_8428 = item("bowl", new class_1792.class_1793());
    public static final class_1792 field_8794 = item("ink_sac", new class_1792.class_1793());
    public static final class_1792 field_8324 = class_2378.method_10230(class_7923.field_41178, class_2960.method_60656("bone_meal"), new BoneMeal());
    public static final class_1792 field_8861 = item("wheat", new class_1792.class_1793());
    public static final class_1792 field_8317 = class_2378.method_10230(class_7923.field_41178, class_2960.method_60656("wheat_seeds"),
            new class_1747(class_7923.field_41175.method_63535(class_2960.method_60656("wheat")), new class_1792.class_1793()));
    /**
     * Beetroot seeds, torchflower seeds, pitcher pods, nether wart and cocoa beans are plain items
     * here and plant nothing, unlike the game.
     */
    public static final class_1792 field_8309 = item("beetroot_seeds", new class_1792.class_1793());
    public static final class_1792 field_46250 = item("torchflower_seeds", new class_1792.class_1793());
    public static final class_1792 field_46249 = item("pitcher_pod", new class_1792.class_1793());
    public static final class_1792 field_8790 = item("nether_wart", new class_1792.class_1793());
    public static final class_1792 field_8116 = item("cocoa_beans", new class_1792.class_1793());
    public static final class_1792 field_8647 = item("wooden_pickaxe", new class_1792.class_1793().tool(59, 2F));
    public static final class_1792 field_8387 = item("stone_pickaxe", new class_1792.class_1793().tool(131, 4F));
    public static final class_1792 field_8403 = item("iron_pickaxe", new class_1792.class_1793().tool(250, 6F));
    public static final class_1792 field_8335 = item("golden_pickaxe", new class_1792.class_1793().tool(32, 12F));
    public static final class_1792 field_8377 = item("diamond_pickaxe", new class_1792.class_1793().tool(1561, 8F));
    public static final class_1792 field_22024 = item("netherite_pickaxe", new class_1792.class_1793().tool(2031, 9F));
    /** A sword: its attack damage modifier in the main hand adds to the holder's attack damage (iron: +5). */
    public static final class_1792 field_8371 = item("iron_sword", new class_1792.class_1793().tool(250, 0F)
            .component(class_9334.field_49636, new class_9285(java.util.List.of(new class_9285.Entry(class_5134.field_23721,
                    new class_1322(class_2960.method_60656("base_attack_damage"), 5.0, class_1322.class_1323.ADD_VALUE), class_1304.field_6173)))));
    public static final class_1792 field_8868 = item("shears", new class_1792.class_1793().tool(238, 1.5F));
    /**
     * The bow, fishing rod and shield keep the default use, which does nothing, so they shoot,
     * cast and block nothing, unlike the game.
     */
    public static final class_1792 field_8102 = item("bow", new class_1792.class_1793().tool(384, 0F));
    public static final class_1792 field_8378 = item("fishing_rod", new class_1792.class_1793().tool(64, 0F));
    public static final class_1792 field_8255 = item("shield", new class_1792.class_1793().tool(336, 0F));
    public static final class_1792 field_8448 = item("name_tag", new class_1792.class_1793());
    public static final class_1792 field_8864 = item("nautilus_shell", new class_1792.class_1793());
    public static final class_1792 field_8175 = item("saddle", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8598 = item("enchanted_book", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8360 = item("written_book", new class_1792.class_1793().method_7889(16));
    public static final class_1792 field_8705 = class_2378.method_10230(class_7923.field_41178, class_2960.method_60656("water_bucket"), new WaterBucket());
    public static final class_1792 field_8550 = item("bucket", new class_1792.class_1793().method_7889(16));
    public static final class_1792 field_8103 = item("milk_bucket", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8719 = item("lead", new class_1792.class_1793());
    public static final class_1792 field_8469 = item("glass_bottle", new class_1792.class_1793());
    public static final class_1792 field_8574 = item("potion", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8288 = item("totem_of_undying", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8463 = food("golden_apple", 4, 9.6F, true);
    public static final class_1792 field_8497 = food("melon_slice", 2, 1.2F, false);
    public static final class_1792 field_8179 = food("carrot", 3, 3.6F, false);
    public static final class_1792 field_8567 = food("potato", 1, 0.6F, false);
    public static final class_1792 field_8176 = food("cooked_beef", 8, 12.8F, false);
    public static final class_1792 field_8261 = food("bread", 5, 6.0F, false);
    public static final class_1792 field_8347 = food("baked_potato", 5, 6.0F, false);
    public static final class_1792 field_8423 = food("cookie", 2, 0.4F, false);
    public static final class_1792 field_28659 = food("glow_berries", 2, 0.4F, false);
    public static final class_1792 field_8511 = food("rotten_flesh", 4, 0.8F, false);
    public static final class_1792 field_8680 = food("spider_eye", 2, 3.2F, false);
    public static final class_1792 field_8323 = food("pufferfish", 1, 0.2F, false);
    public static final class_1792 field_8635 = food("poisonous_potato", 2, 1.2F, false);
    public static final class_1792 field_8726 = food("chicken", 2, 1.2F, false);
    public static final class_1792 field_8429 = food("cod", 2, 0.4F, false);
    public static final class_1792 field_8209 = food("salmon", 2, 0.4F, false);
    public static final class_1792 field_8846 = food("tropical_fish", 1, 0.2F, false);
    public static final class_1792 field_8389 = food("beef", 3, 1.8F, false);
    public static final class_1792 field_8748 = food("porkchop", 3, 1.8F, false);
    public static final class_1792 field_8504 = food("mutton", 2, 1.2F, false);
    public static final class_1792 field_8766 = food("rabbit", 3, 1.8F, false);

    static {
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60656("wooden_hoe"), new Hoe());
        // Any block left gets an item here, even ones that have no item in the game such as water,
        // and all but beds stack to 64, where the game stacks signs and banners to 16.
        for (class_2248 block : class_7923.field_41175) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            if (!class_7923.field_41178.method_10250(id) && block != class_7923.field_41175.method_63535(null)) {
                class_2378.method_10230(class_7923.field_41178, id, new class_1747(block, new class_1792.class_1793().method_7889(block instanceof class_2244 ? 1 : 64)));
            }
        }
    }

    private class_1802() {
    }

    private static class_1792 item(String id, class_1792.class_1793 settings) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), new class_1792(settings));
    }

    private static class_1792 block(String id) {
        class_2960 blockId = class_2960.method_60656(id);
        // A name with no block registered still gets a plain item here, where in the game each of
        // these places its block.
        if (!class_7923.field_41175.method_10250(blockId)) {
            return item(id, new class_1792.class_1793());
        }
        return class_2378.method_10230(class_7923.field_41178, blockId, new class_1747(class_7923.field_41175.method_63535(blockId), new class_1792.class_1793()));
    }

    /** The water bucket, used, places a water source beside the block face the player looks at (within reach, 4.5
     *  blocks) where that block can be replaced, and leaves an empty bucket (outside creative). */
    private static final class WaterBucket extends class_1792 implements class_5633 {
        WaterBucket() {
            super(new class_1792.class_1793().method_7889(1));
        }

        @Override
        public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
            // A fixed 4.5 reach, where the game uses the player's block interaction range, which
            // is larger in creative.
            class_3965 hit = (class_3965) user.method_5745(4.5, 0.0F, false);
            if (hit.method_17783() != class_239.class_240.field_1332) {
                return class_1269.field_5811;
            }
            // Always the block beside the hit face, where the game fills a hit block that can hold
            // water, such as a waterloggable one, in place.
            if (!method_7731(user, world, hit.method_17777().method_10093(hit.method_17780()), hit)) {
                return class_1269.field_5814;
            }
            if (!user.method_31549().field_7477) {
                user.method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, new class_1799(field_8550));
            }
            return class_1269.field_52422;
        }

        @Override
        public boolean method_7731(class_1309 user, class_1937 world, class_2338 pos, class_3965 hit) {
            // The water is set even in the Nether, where the game lets it evaporate, and without
            // the game's emptying sound.
            return world.method_8320(pos).method_45474()
                    && world.method_8652(pos, class_7923.field_41175.method_63535(class_2960.method_60656("water")).method_9564(), 3);
        }
    }

    /** Bone meal used on a crop that is not ripe grows it (and is used up). */
    private static final class BoneMeal extends class_1792 {
        BoneMeal() {
            super(new class_1792.class_1793());
        }

        @Override
        public class_1269 method_7884(class_1838 context) {
            class_1937 world = context.method_8045();
            class_2680 state = world.method_8320(context.method_8037());
            // Only a crop not yet ripe takes bone meal here; saplings, grass and the other blocks
            // it grows in the game pass.
            if (!(state.method_26204() instanceof class_2302 crop) || crop.method_9825(state)) {
                return class_1269.field_5811;
            }
            crop.method_9826(world, context.method_8037(), state);
            context.method_8041().method_7934(1);
            return class_1269.field_52422;
        }
    }

    /** A hoe used on the top of dirt with air above tills it to farmland (and wears). */
    private static final class Hoe extends class_1792 {
        Hoe() {
            super(new class_1792.class_1793().tool(59, 0F));
        }

        @Override
        public class_1269 method_7884(class_1838 context) {
            class_1937 world = context.method_8045();
            class_2338 pos = context.method_8037();
            // Only dirt tills here, where the game's hoe also tills grass blocks and dirt paths
            // and turns coarse and rooted dirt into dirt.
            if (context.method_8038() == class_2350.field_11033 || !world.method_8320(pos).method_27852(class_2246.field_10566)
                    || !world.method_8320(pos.method_10084()).method_26215()) {
                return class_1269.field_5811;
            }
            world.method_8652(pos, class_2246.field_10362.method_9564(), 11);
            // The wear goes straight onto the stack, skipping the creative and Unbreaking handling
            // that the game's item damage applies.
            context.method_8041().damage(1);
            return class_1269.field_52422;
        }
    }

    private static class_1792 food(String id, int nutrition, float saturation, boolean alwaysEdible) {
        // Every food gets a consumable built from an empty list, so effects the game gives on
        // eating, such as the golden apple's regeneration or rotten flesh's hunger, are absent
        // here.
        return item(id, new class_1792.class_1793()
                .component(class_9334.field_50075, new class_4174(nutrition, saturation, alwaysEdible))
                .component(class_9334.field_53964, new class_10124(java.util.List.of())));
    }
}
