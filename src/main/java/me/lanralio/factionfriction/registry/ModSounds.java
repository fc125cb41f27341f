/*
 * Registers the mod's sound events under the factionfriction namespace. The radio alert gets a
 * fixed audible range, and the siren and ritual sounds scale their range with playback volume.
 * Each holder resolves only once the register has run.
 */
package me.lanralio.factionfriction.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "factionfriction");

    /**
     * The 32.0f range is fixed in blocks, so this sound carries the same distance whatever volume
     * it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_EAS =
            SOUND_EVENTS.register("radio_eas", () -> SoundEvent.createFixedRangeEvent(ResourceLocation.fromNamespaceAndPath("factionfriction", "radio_eas"), 32.0f));

    /**
     * The method reference is called with the ResourceLocation the register builds from the given
     * name, here factionfriction:siren_attack.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SIREN_ATTACK =
            SOUND_EVENTS.register("siren_attack", SoundEvent::createVariableRangeEvent);

    public static final DeferredHolder<SoundEvent, SoundEvent> SIREN_PASS =
            SOUND_EVENTS.register("siren_pass", SoundEvent::createVariableRangeEvent);
    public static final DeferredHolder<SoundEvent, SoundEvent> RITUAL_MORSE =
            SOUND_EVENTS.register("ritual_morse", SoundEvent::createVariableRangeEvent);
}
