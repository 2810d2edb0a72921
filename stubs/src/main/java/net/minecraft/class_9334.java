// Stand-in for Minecraft's DataComponentTypes (intermediary class_9334): the item components the mod reads and writes.
package net.minecraft;

/**
 * Bare named keys here, where Minecraft registers each component type with its codecs.
 */
public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data");
    public static final class_9331<class_9304> field_49633 = new class_9331<>("enchantments");
    public static final class_9331<class_9285> field_49636 = new class_9331<>("attribute_modifiers");
    public static final class_9331<class_1844> field_49651 = new class_9331<>("potion_contents");
    public static final class_9331<class_9302> field_49606 = new class_9331<>("written_book_content");
    public static final class_9331<class_4174> field_50075 = new class_9331<>("food");
    public static final class_9331<class_10124> field_53964 = new class_9331<>("consumable");
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");

    private class_9334() {
    }
}
