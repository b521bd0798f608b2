/*
 * Declares the mod's sound events. Each public holder queues one variable-range sound event in a
 * deferred register for the "trnightmare" namespace. register attaches that register to the mod
 * event bus, so the events are created during the sound registry event. The class cannot be
 * instantiated, and its static initializers all run on first use. So every holder, including those
 * declared after register, is queued before the register joins the bus.
 */
package com.github.ixrotro.trnightmare.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NightmareSounds {

    /**
     * This namespace literal must match the one in each ResourceLocation below. Otherwise an
     * event's registry id and the location it carries would differ.
     */
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "trnightmare");

    /**
     * The path is written twice and the two copies are kept identical, so "projection_glass_break"
     * becomes trnightmare:projection_glass_break. A variable-range event has no fixed hearing
     * distance: vanilla scales its reach with the volume it is played at.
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

    public static final DeferredHolder<SoundEvent, SoundEvent> ASRIEL_HOPES_AND_DREAMS = SOUND_EVENTS.register(
            "asriel_hopes_and_dreams",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_hopes_and_dreams"))
    );

    /**
     * This has its own path, distinct from the entry above, so the looped and one-shot variants
     * are separate events with separate registry entries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ASRIEL_HOPES_AND_DREAMS_LOOP = SOUND_EVENTS.register(
            "asriel_hopes_and_dreams_loop",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_hopes_and_dreams_loop"))
    );

    /**
     * The class has only static members, and the private constructor keeps instances from being
     * made.
     */
    private NightmareSounds() { }

    /**
     * Call this once with the mod event bus, since a DeferredRegister can be attached to only one
     * bus. Holders are already queued by class initialisation when it runs.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }

    /**
     * Declared after register but still a static field, so it is initialised with the others on
     * class load and queued before register can run.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_BREAK = SOUND_EVENTS.register(
            "soul_break",
            () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_break"))
    );
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_REFUSED = SOUND_EVENTS.register(
        "soul_refused",
        () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_refused"))
    );

    // Asriel attack / summon sounds
    public static final DeferredHolder<SoundEvent, SoundEvent> ASRIEL_STAR_BLAZING_ACTIVATE = SOUND_EVENTS.register(
        "asriel_star_blazing_activate",
        () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_star_blazing_activate"))
    );
    public static final DeferredHolder<SoundEvent, SoundEvent> ASRIEL_STAR_FALLING = SOUND_EVENTS.register(
        "asriel_star_falling",
        () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_star_falling"))
    );
    /**
     * Follows the same pattern: the event is queued now and built only when the registry event
     * calls the supplier.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ASRIEL_HYPER_GONER_SUMMON = SOUND_EVENTS.register(
        "asriel_hyper_goner_summon",
        () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_hyper_goner_summon"))
    );
    public static final DeferredHolder<SoundEvent, SoundEvent> ASRIEL_HYPER_GONER_SUCK = SOUND_EVENTS.register(
        "asriel_hyper_goner_suck",
        () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("trnightmare", "asriel_hyper_goner_suck"))
    );
}
