// Stand-in for Tensura's TensuraDamageTypes: the damage type keys and the sources built from them.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import java.util.ArrayList;
import java.util.List;

public final class TensuraDamageTypes {
    private static final List<ResourceKey<DamageType>> ALL = new ArrayList<>();
    private static ResourceKey<DamageType> key(String name) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name));
        ALL.add(key);
        return key;
    }

    public static final ResourceKey<DamageType> FIRE_ELEMENTAL = key("fire_elemental");
    public static final ResourceKey<DamageType> DARKNESS_ELEMENTAL = key("darkness_elemental");
    public static final ResourceKey<DamageType> MAGIC_GENERIC = key("magic_generic");
    public static final ResourceKey<DamageType> HOLY_DAMAGE = key("holy_damage");
    public static final ResourceKey<DamageType> EARTH_ELEMENTAL = key("earth_elemental");
    public static final ResourceKey<DamageType> LIGHT_ELEMENTAL = key("light_elemental");
    public static final ResourceKey<DamageType> GRAVITY_ELEMENTAL = key("gravity_elemental");
    public static final ResourceKey<DamageType> WIND_ELEMENTAL = key("wind_elemental");
    public static final ResourceKey<DamageType> LIGHTNING_ELEMENTAL = key("lightning_elemental");
    public static final ResourceKey<DamageType> SPACE_ELEMENTAL = key("space_elemental");
    public static final ResourceKey<DamageType> ICE_ELEMENTAL = key("ice_elemental");
    public static final ResourceKey<DamageType> WATER_ELEMENTAL = key("water_elemental");
    public static final ResourceKey<DamageType> BLOOD_DRAIN = key("blood_drain");
    public static final ResourceKey<DamageType> CORROSION = key("corrosion");
    public static final ResourceKey<DamageType> DISINTEGRATION = key("disintegration");
    public static final ResourceKey<DamageType> SPEAR = key("spear");
    public static final ResourceKey<DamageType> SOUL_CONSUMED = key("soul_consumed");
    public static final ResourceKey<DamageType> SOUND_BLAST = key("sound_blast");
    public static final ResourceKey<DamageType> CURSE = key("curse");
    public static final ResourceKey<DamageType> DROWSY_DEATH = key("drowsy_death");
    public static final ResourceKey<DamageType> BLACK_FLAME = key("black_flame");
    public static final ResourceKey<DamageType> HEAT_WAVE = key("heat_wave");
    public static final ResourceKey<DamageType> SOUL_SCATTER = key("soul_scatter");
    public static final ResourceKey<DamageType> MAGICULE_POISON = key("magicule_poison");
    public static final ResourceKey<DamageType> FLAME_BREATH = key("flame_breath");
    public static final ResourceKey<DamageType> BLOOD_RAY = key("blood_ray");
    public static final ResourceKey<DamageType> DEATH_WISH = key("death_wish");
    public static final ResourceKey<DamageType> GRAVITY_PRESS = key("gravity_press");
    public static final ResourceKey<DamageType> POISONOUS_BREATH = key("poisonous_breath");
    public static final ResourceKey<DamageType> AURA_SLASH = key("aura_slash");
    public static final ResourceKey<DamageType> BURN = key("burn");
    public static final ResourceKey<DamageType> REFLECTED = key("reflected");
    public static final ResourceKey<DamageType> BLACK_LIGHTNING = key("black_lightning");
    public static final ResourceKey<DamageType> LIGHTNING = key("lightning");
    public static final ResourceKey<DamageType> ICE_BREATH = key("ice_breath");
    public static final ResourceKey<DamageType> INSANITY = key("insanity");
    public static final ResourceKey<DamageType> FATAL_POISON = key("fatal_poison");
    public static final ResourceKey<DamageType> GRAVITY_EXPLODE = key("gravity_explode");
    public static final ResourceKey<DamageType> DIMENSION_RAY = key("dimension_ray");
    public static final ResourceKey<DamageType> SEVERANCE = key("severance");
    public static final ResourceKey<DamageType> WIND_BREATH = key("wind_breath");
    public static final ResourceKey<DamageType> SEVERER_BLADE = key("severer_blade");
    public static final ResourceKey<DamageType> THUNDER_BREATH = key("thunder_breath");
    public static final ResourceKey<DamageType> ENERGY_SOURCE_LOST = key("energy_source_lost");
    public static final ResourceKey<DamageType> MIND_REQUIEM = key("mind_requiem");
    public static final ResourceKey<DamageType> BULLET_MAGIC = key("bullet_magic");
    public static final ResourceKey<DamageType> SUFFOCATE = key("suffocate");
    public static final ResourceKey<DamageType> BULLET = key("bullet");
    public static final ResourceKey<DamageType> WATER_BREATH = key("water_breath");
    public static final ResourceKey<DamageType> AURA_BULLET = key("aura_bullet");
    public static final ResourceKey<DamageType> DEATH_TORNADO = key("death_tornado");
    public static final ResourceKey<DamageType> ENERGY_DRAIN = key("energy_drain");
    public static final ResourceKey<DamageType> INFINITE_EATER = key("infinite_eater");
    public static final ResourceKey<DamageType> WATER_BLADE = key("water_blade");
    public static final ResourceKey<DamageType> FEAR = key("fear");
    public static final ResourceKey<DamageType> HEART_EAT = key("heart_eat");
    public static final ResourceKey<DamageType> DEVOURED = key("devoured");
    public static final ResourceKey<DamageType> STEEL_THREAD = key("steel_thread");
    public static final ResourceKey<DamageType> KUNAI = key("kunai");
    public static final ResourceKey<DamageType> INFECTION = key("infection");
    public static final ResourceKey<DamageType> PARALYZING = key("paralyzing");
    public static final ResourceKey<DamageType> SYNTHESISE = key("synthesise");
    public static final ResourceKey<DamageType> DEATH_BLESS = key("death_bless");
    public static final ResourceKey<DamageType> MIND_CRUSH = key("mind_crush");
    public static final ResourceKey<DamageType> ROUND_DOUBLE = key("round_double");

    /** Puts every Tensura damage type in the game's damage type registry, as Tensura's data pack does when it loads. */
    public static void register() {
        Registry<DamageType> registry = BuiltInRegistries.<DamageType>find(Registries.DAMAGE_TYPE).orElseThrow();
        for (ResourceKey<DamageType> key : ALL) registry.register(key, new DamageType("tensura." + key.location().getPath(), 0.1F), RegistrationInfo.BUILT_IN);
    }

    /** The registered type when the level knows it, else a holder made from the key. */
    public static Holder<DamageType> getHolder(@Nullable Level level, ResourceKey<DamageType> key) {
        if (level != null) {
            Registry<DamageType> registry = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
            var found = registry.getHolder(key);
            if (found.isPresent()) return found.get();
        }
        return new Holder.Reference<>(key, new DamageType("tensura." + key.location().getPath(), 0.1F));
    }

    public static DamageSource getDamageSource(Level level, ResourceKey<DamageType> key) {
        return new DamageSource(getHolder(level, key), null, null);
    }

    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> key, @Nullable Entity attacker) {
        return new DamageSource(getHolder(level, key), attacker, attacker);
    }

    public static DamageSource getIndirectEntityDamageSource(Level level, ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(getHolder(level, key), direct, causing);
    }

    private TensuraDamageTypes() {}
}
