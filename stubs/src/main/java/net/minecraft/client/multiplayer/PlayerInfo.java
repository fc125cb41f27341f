// Stand-in for the game's PlayerInfo: one tab-list entry, with the player's skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    public PlayerInfo(GameProfile profile) {
    }

    /** No skin server exists here, so every player wears the default skin. */
    public PlayerSkin getSkin() {
        return new PlayerSkin(
                ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));
    }
}
