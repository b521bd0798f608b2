// Stand-in for Tensura's TensuraSoundEvents: the sound events, registered with the mod bus.
package io.github.manasmods.tensura.registry.sound;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraSoundEvents {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create("tensura", Registries.SOUND_EVENT);

    private static RegistrySupplier<SoundEvent> register(String name) {
        return REGISTRY.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensura", name)));
    }

    public static final RegistrySupplier<SoundEvent> GENERIC_CAST_FAIL = register("generic_cast_fail");
    public static final RegistrySupplier<SoundEvent> GENERIC_CAST = register("generic_cast");
    public static final RegistrySupplier<SoundEvent> SPATIAL_STORAGE = register("spatial_storage");
    public static final RegistrySupplier<SoundEvent> BUFF_ACTIVATE = register("buff_activate");
    public static final RegistrySupplier<SoundEvent> CAST_FIRE = register("cast_fire");
    public static final RegistrySupplier<SoundEvent> DEBUFF_ACTIVATE = register("debuff_activate");
    public static final RegistrySupplier<SoundEvent> BARRIER_BREAK = register("barrier_break");
    public static final RegistrySupplier<SoundEvent> CAST_SPACE = register("cast_space");
    public static final RegistrySupplier<SoundEvent> BUFF_DEACTIVATE = register("buff_deactivate");
    public static final RegistrySupplier<SoundEvent> DEBUFF_DEACTIVATE = register("debuff_deactivate");
    public static final RegistrySupplier<SoundEvent> GENERIC_SPLIT = register("generic_split");
    public static final RegistrySupplier<SoundEvent> CAST_EARTH = register("cast_earth");
    public static final RegistrySupplier<SoundEvent> CAST_DARK = register("cast_dark");
    public static final RegistrySupplier<SoundEvent> CAST_WIND = register("cast_wind");
    public static final RegistrySupplier<SoundEvent> CAST_LIGHT = register("cast_light");
    public static final RegistrySupplier<SoundEvent> GENERIC_UNCAST = register("generic_uncast");
    public static final RegistrySupplier<SoundEvent> CAST_WATER = register("cast_water");
    public static final RegistrySupplier<SoundEvent> CAST_ICE = register("cast_ice");
    public static final RegistrySupplier<SoundEvent> CAST_LIGHTNING = register("cast_lightning");
    public static final RegistrySupplier<SoundEvent> DEFENCE_ACTIVATE = register("defence_activate");
    public static final RegistrySupplier<SoundEvent> ENERGY_DRAIN = register("energy_drain");
    public static final RegistrySupplier<SoundEvent> ACID_SIZZLE = register("acid_sizzle");
    public static final RegistrySupplier<SoundEvent> HAKI_START = register("haki_start");
    public static final RegistrySupplier<SoundEvent> HAKI_LOOP = register("haki_loop");
    public static final RegistrySupplier<SoundEvent> PREDATION = register("predation");
    public static final RegistrySupplier<SoundEvent> GENERIC_HEAL = register("generic_heal");
    public static final RegistrySupplier<SoundEvent> INSTANT_MOVE = register("instant_move");
    public static final RegistrySupplier<SoundEvent> PRESENCE_CONCEALMENT = register("presence_concealment");
    public static final RegistrySupplier<SoundEvent> SPIRIT_FLAME_AMBIENT = register("spirit_flame_ambient");
    public static final RegistrySupplier<SoundEvent> BREATH_POISON = register("breath_poison");
    public static final RegistrySupplier<SoundEvent> DIREWOLF_HOWL = register("direwolf_howl");
    public static final RegistrySupplier<SoundEvent> MUSIC_BLAST = register("music_blast");
    public static final RegistrySupplier<SoundEvent> MUSIC_REQUIEM = register("music_requiem");
    public static final RegistrySupplier<SoundEvent> TRANSFORM_BERSERKER = register("transform_berserker");
    public static final RegistrySupplier<SoundEvent> COERCION = register("coercion");
    public static final RegistrySupplier<SoundEvent> MEGIDDO_SHOOT = register("megiddo_shoot");

    private TensuraSoundEvents() {}
}
