// Stand-in for Tensura's TensuraParticleTypes: the particle types, registered with the mod bus.
package io.github.manasmods.tensura.registry.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.architectury.registry.registries.DeferredRegister;

public final class TensuraParticleTypes {
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.PARTICLE_TYPE);

    public static final RegistrySupplier<SimpleParticleType> YELLOW_LIGHTNING_SPARK = REGISTRY.register("yellow_lightning_spark", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> SOUL = REGISTRY.register("soul", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> BLACK_FIRE = REGISTRY.register("black_fire", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> SOLAR_FLASH = REGISTRY.register("solar_flash", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> BLACK_LIGHTNING_EFFECT = REGISTRY.register("black_lightning_effect", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> DARK_RED_LIGHTNING_SPARK = REGISTRY.register("dark_red_lightning_spark", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> LIGHTNING_SPARK = REGISTRY.register("lightning_spark", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> RED_FIRE = REGISTRY.register("red_fire", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> PURPLE_LIGHTNING_SPARK = REGISTRY.register("purple_lightning_spark", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> DARK_PURPLE_LIGHTNING_SPARK = REGISTRY.register("dark_purple_lightning_spark", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> PLASMA_FIRE = REGISTRY.register("plasma_fire", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> BLACK_LIGHTNING_SPARK = REGISTRY.register("black_lightning_spark", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> SNOWFLAKE = REGISTRY.register("snowflake", () -> new SimpleParticleType(false));
    public static final RegistrySupplier<SimpleParticleType> HEAT_EFFECT = REGISTRY.register("heat_effect", () -> new SimpleParticleType(false));

    private TensuraParticleTypes() {}
}
