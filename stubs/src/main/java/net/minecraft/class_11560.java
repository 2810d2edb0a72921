// Stand-in for Minecraft's PlayerConfigEntry (intermediary class_11560): the player a server setting names,
// made from the player's profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_11560(GameProfile profile) {
}
