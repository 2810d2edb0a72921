// Stand-in for Minecraft's Formatting (intermediary class_124): chat colours and the bold/italic modifiers.
// field_1067 is bold and field_1056 italic (they are used beside a colour); the rest are colours.
// Which colour is which only matters for drawing, so they are not told apart here.
package net.minecraft;

public enum class_124 {
    field_1054, field_1056, field_1060, field_1061, field_1063, field_1065,
    field_1067, field_1068, field_1075, field_1076, field_1078, field_1080
}
