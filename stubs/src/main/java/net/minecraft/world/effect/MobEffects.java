// Stand-in for the game's MobEffects: the vanilla status effects the mod gives.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect GLOWING = new MobEffect();

    private MobEffects() {
    }
}
