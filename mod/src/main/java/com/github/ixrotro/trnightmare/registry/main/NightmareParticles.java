/*
 * Declares the mod's custom particle types and queues them for the game's particle type registry
 * under the namespace tensura. A DeferredRegister gathers one supplier per particle as the static
 * fields initialize. init(IEventBus) attaches that register to the mod event bus, so the suppliers
 * run when the registry event fires. Every entry is a SimpleParticleType, so a particle carries no
 * options beyond its type. Each is built with false, so none of them overrides the client's
 * particle limiter. Other code reaches each type through its public holder, which resolves only
 * after registration.
 */
package com.github.ixrotro.trnightmare.registry.main;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NightmareParticles {
    /**
     * Calling this loads the class first, so every holder below is queued before the register
     * joins the bus. Call it once during mod setup, before the registry event fires, because
     * entries cannot be added after that.
     */
    public static void init(IEventBus eventBus){
        PARTICLES.register(eventBus);
    }
    /**
     * This register uses the namespace tensura rather than trnightmare, so the IDs are
     * tensura:blank, tensura:dark_red_lightning_spark and so on. Particle definition JSON and
     * textures must therefore sit under the tensura asset namespace. A second registration of the
     * same ID is rejected. The register must stay declared above the holders, since static fields
     * initialize in text order.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "tensura");

    /**
     * The false argument is the overrideLimiter flag. With it off, the client may drop these
     * particles when its particle setting is reduced. The supplier runs only during registration,
     * and calling BLANK.get() before then throws.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLANK=
            PARTICLES.register("blank", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DARK_RED_LIGHTNING_SPARK=
            PARTICLES.register("dark_red_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_LIGHTNING_SPARK=
            PARTICLES.register("black_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_LIGHTNING_EFFECT=
            PARTICLES.register("black_lightning_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DARK_PURPLE_LIGHTNING_SPARK=
            PARTICLES.register("dark_purple_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LIGHTNING_SPARK=
            PARTICLES.register("lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LIGHTNING_EFFECT=
            PARTICLES.register("lightning_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PURPLE_LIGHTNING_SPARK=
            PARTICLES.register("purple_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> YELLOW_LIGHTNING_SPARK=
            PARTICLES.register("yellow_lightning_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BATS_MODE=
            PARTICLES.register("bats_mode", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CHAOS_EATER_EFFECT=
            PARTICLES.register("chaos_eater_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLAR_FLASH=
            PARTICLES.register("solar_flash", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SONIC_BLAST=
            PARTICLES.register("sonic_blast", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SONIC_SOUND=
            PARTICLES.register("sonic_sound", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUND_GIANT=
            PARTICLES.register("sound_giant", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUND_REQUIEM=
            PARTICLES.register("sound_requiem", () -> new SimpleParticleType(false));
    /**
     * Paths such as soul and snowflake, and later gust and small_gust, also exist as vanilla
     * particle IDs. Those live under the minecraft namespace, so tensura:soul is a separate type
     * that neither replaces nor reuses the vanilla one.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL=
            PARTICLES.register("soul", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SNOWFLAKE=
            PARTICLES.register("snowflake", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GUST=
            PARTICLES.register("gust", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SMALL_GUST=
            PARTICLES.register("small_gust", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ACID_BUBBLE=
            PARTICLES.register("acid_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ACID_EFFECT=
            PARTICLES.register("acid_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOG_BUBBLE=
            PARTICLES.register("bog_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOG_EFFECT=
            PARTICLES.register("bog_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAT_EFFECT=
            PARTICLES.register("heat_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HELL_FLARE_FIRE=
            PARTICLES.register("hell_flare_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MUD_BUBBLE=
            PARTICLES.register("mud_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MUD_EFFECT=
            PARTICLES.register("mud_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PARALYSING_BUBBLE=
            PARTICLES.register("paralysing_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PARALYSING_EFFECT=
            PARTICLES.register("paralysing_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> POISON_BUBBLE=
            PARTICLES.register("poison_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> POISON_EFFECT=
            PARTICLES.register("poison_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STEAM_EFFECT=
            PARTICLES.register("steam_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WATER_BUBBLE=
            PARTICLES.register("water_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WATER_EFFECT=
            PARTICLES.register("water_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_FIRE=
            PARTICLES.register("black_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RED_FIRE=
            PARTICLES.register("red_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLASMA_FIRE=
            PARTICLES.register("plasma_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GREY_LIGHTNING=
            PARTICLES.register("grey_lightning", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MINT_SPARK=
            PARTICLES.register("mint_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EMERALD_SPARK=
            PARTICLES.register("emerald_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WHITE_FIRE=
            PARTICLES.register("white_fire", () -> new SimpleParticleType(false));
    /**
     * In this file each field name is its path in upper case. A new particle follows the same
     * pattern: one holder per name, with a path not already used in this register.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GREED_COIN=
            PARTICLES.register("greed_coin", () -> new SimpleParticleType(false));
}
