/*
 * Declares five sound events on a deferred register for the trnightmare namespace, each created as
 * a variable-range event whose location repeats its registration name. register attaches the
 * register to the mod event bus, so the events exist only once the sound-event registry event has
 * fired.
 */
package com.github.ixrotro.trnightmare.registry.main;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NightmareSounds {
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "trnightmare");

    /**
     * A variable-range event has no fixed audible distance; how far it carries follows the volume
     * it is played at. The registered name and the location's path are identical in every entry,
     * so the registry id matches the event's own location; keep them identical when adding a
     * sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTION_GLASS_BREAK = SOUND_EVENTS.register(
            "projection_glass_break",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_glass_break"))
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTION_SORCERY_360_BARRAGE = SOUND_EVENTS.register(
            "projection_sorcery_360_barrage",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_sorcery_360_barrage"))
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTION_SORCERY_SPEED_BLITZ = SOUND_EVENTS.register(
            "projection_sorcery_speed_blitz",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "projection_sorcery_speed_blitz"))
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> RETURN_BY_DEATH = SOUND_EVENTS.register(
            "return_by_death",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "return_by_death"))
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> WEDDING_BELL = SOUND_EVENTS.register(
            "wedding_bell",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "wedding_bell"))
    );

    private NightmareSounds() {}

    /**
     * Must be given the mod event bus; until the registry event fires afterwards, reading any of
     * these holders finds no bound value.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
