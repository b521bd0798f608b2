/*
 * Holds two fixed palettes of cast and impact cues, picked by any integer index. resolve turns a
 * cue's event string into a SoundEvent. A null event means silence, the "tensura" marker maps to
 * the mod cue, and any other string is looked up in the sound registry under the default
 * namespace. pitch keeps playback pitch within fixed bounds.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** The fixed palette of spell sound cues. The "tensura" event is aliased to Tensura's cast cue. */
public final class SpellSounds {

    private SpellSounds() {}

    /** Bounds for a cue's pitch. */
    public static final float PITCH_MIN = 0.5F;
    public static final float PITCH_MAX = 2.0F;

    /**
     * The id feeds the translation key. The event is either a sound path, the "tensura" marker or
     * null.
     */
    public record Sound(String id, @Nullable String event) {
        public String key() { return "trnightmare.spellcraft.sound." + this.id; }
        public @Nullable String event() { return this.event; }
    }

    /** Castable cues. Null event = silence. */
    public static final List<Sound> CAST = List.of(
            new Sound("incantation", "tensura"),
            new Sound("blaze", "entity.blaze.shoot"),
            new Sound("evoker", "entity.evoker.cast_spell"),
            new Sound("illusion", "entity.illusioner.cast_spell"),
            new Sound("gale", "entity.breeze.shoot"),
            new Sound("wither", "entity.wither.shoot"),
            new Sound("dragon", "entity.ender_dragon.shoot"),
            new Sound("shulker", "entity.shulker.shoot"),
            new Sound("chime", "block.amethyst_block.chime"),
            new Sound("beacon", "block.beacon.power_select"),
            new Sound("riptide", "item.trident.riptide_1"),
            new Sound("rocket", "entity.firework_rocket.launch"),
            new Sound("mirror", "entity.illusioner.mirror_move"),
            new Sound("silent", null)
    );

    /** Impact cues. */
    public static final List<Sound> IMPACT = List.of(
            new Sound("hush", null),
            new Sound("blast", "entity.generic.explode"),
            new Sound("fireworks", "entity.firework_rocket.blast"),
            new Sound("thunderclap", "entity.lightning_bolt.impact"),
            new Sound("shatter", "block.glass.break"),
            new Sound("crystal", "block.amethyst_cluster.break"),
            new Sound("gust", "entity.wind_charge.wind_burst"),
            new Sound("fangs", "entity.evoker_fangs.attack"),
            new Sound("anchor", "block.respawn_anchor.deplete"),
            new Sound("bell", "block.bell.resonate"),
            new Sound("conduit", "block.conduit.attack.target"),
            new Sound("splash", "entity.generic.splash"),
            new Sound("sonic", "entity.warden.sonic_boom"),
            new Sound("portal", "block.end_portal.spawn")
    );

    /**
     * floorMod wraps any int, negatives included, into the 14 entries: 15 gives "blaze" and -1
     * gives "silent".
     */
    public static Sound cast(int index) {
        return CAST.get(Math.floorMod(index, CAST.size()));
    }

    /**
     * This wraps the same way over the 14 impact cues, so index 0 and any multiple of 14 give the
     * silent "hush".
     */
    public static Sound impact(int index) {
        return IMPACT.get(Math.floorMod(index, IMPACT.size()));
    }

    /** The sound event for a cue, or null for silence. {@code tensura} → the mod cue. */
    public static @Nullable SoundEvent resolve(Sound sound) {
        // The null check comes first, so neither the marker comparison nor the ResourceLocation
        // builder ever receives null.
        if (sound.event() == null) {
            return null;
        }
        if ("tensura".equals(sound.event())) {
            return TensuraSoundEvents.GENERIC_CAST.get();
        }
        // The event string is used as a path in the default namespace, so "block.bell.resonate"
        // becomes minecraft:block.bell.resonate.
        return BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.withDefaultNamespace(sound.event()));
    }

    /** Clamps a cue pitch into range. */
    public static float pitch(float value) {
        // Values outside the bounds are pinned to them: 3.0 becomes 2.0 and 0.1 becomes 0.5.
        return Mth.clamp(value, PITCH_MIN, PITCH_MAX);
    }
}
