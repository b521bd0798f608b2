// Stand-in for Tensura's TensuraParticleTypes: the particle types, registered with the mod bus.
package io.github.manasmods.tensura.registry.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TensuraParticleTypes {
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(Registries.PARTICLE_TYPE, "tensura");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> YELLOW_LIGHTNING_SPARK = REGISTRY.register("yellow_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL = REGISTRY.register("soul", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_FIRE = REGISTRY.register("black_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLAR_FLASH = REGISTRY.register("solar_flash", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_LIGHTNING_EFFECT = REGISTRY.register("black_lightning_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DARK_RED_LIGHTNING_SPARK = REGISTRY.register("dark_red_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LIGHTNING_SPARK = REGISTRY.register("lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_FIRE = REGISTRY.register("red_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PURPLE_LIGHTNING_SPARK = REGISTRY.register("purple_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DARK_PURPLE_LIGHTNING_SPARK = REGISTRY.register("dark_purple_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLASMA_FIRE = REGISTRY.register("plasma_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_LIGHTNING_SPARK = REGISTRY.register("black_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SNOWFLAKE = REGISTRY.register("snowflake", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAT_EFFECT = REGISTRY.register("heat_effect", () -> new SimpleParticleType(false));

    private TensuraParticleTypes() {}
}
