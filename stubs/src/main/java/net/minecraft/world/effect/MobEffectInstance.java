// Stand-in for the game's MobEffectInstance: an effect given to one entity.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        // Only the effect is kept; duration, amplifier and flags are dropped, unlike the game.
        this.effect = effect;
    }

    public MobEffect getEffect() {
        return effect;
    }
}
