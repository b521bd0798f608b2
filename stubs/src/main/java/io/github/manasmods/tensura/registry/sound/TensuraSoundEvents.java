// Stand-in for Tensura's TensuraSoundEvents: the sound events, registered with the mod bus.
package io.github.manasmods.tensura.registry.sound;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraSoundEvents {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(Registries.SOUND_EVENT, "tensura");

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return REGISTRY.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", name)));
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> GENERIC_CAST_FAIL = register("generic_cast_fail");
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERIC_CAST = register("generic_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPATIAL_STORAGE = register("spatial_storage");
    public static final DeferredHolder<SoundEvent, SoundEvent> BUFF_ACTIVATE = register("buff_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_FIRE = register("cast_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEBUFF_ACTIVATE = register("debuff_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> BARRIER_BREAK = register("barrier_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_SPACE = register("cast_space");
    public static final DeferredHolder<SoundEvent, SoundEvent> BUFF_DEACTIVATE = register("buff_deactivate");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEBUFF_DEACTIVATE = register("debuff_deactivate");
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERIC_SPLIT = register("generic_split");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_EARTH = register("cast_earth");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_DARK = register("cast_dark");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_WIND = register("cast_wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_LIGHT = register("cast_light");
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERIC_UNCAST = register("generic_uncast");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_WATER = register("cast_water");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_ICE = register("cast_ice");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAST_LIGHTNING = register("cast_lightning");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEFENCE_ACTIVATE = register("defence_activate");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGY_DRAIN = register("energy_drain");
    public static final DeferredHolder<SoundEvent, SoundEvent> ACID_SIZZLE = register("acid_sizzle");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAKI_START = register("haki_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAKI_LOOP = register("haki_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> PREDATION = register("predation");
    public static final DeferredHolder<SoundEvent, SoundEvent> GENERIC_HEAL = register("generic_heal");
    public static final DeferredHolder<SoundEvent, SoundEvent> INSTANT_MOVE = register("instant_move");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRESENCE_CONCEALMENT = register("presence_concealment");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_FLAME_AMBIENT = register("spirit_flame_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_POISON = register("breath_poison");
    public static final DeferredHolder<SoundEvent, SoundEvent> DIREWOLF_HOWL = register("direwolf_howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_BLAST = register("music_blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_REQUIEM = register("music_requiem");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSFORM_BERSERKER = register("transform_berserker");
    public static final DeferredHolder<SoundEvent, SoundEvent> COERCION = register("coercion");
    public static final DeferredHolder<SoundEvent, SoundEvent> MEGIDDO_SHOOT = register("megiddo_shoot");

    private TensuraSoundEvents() {}
}
