/*
 * Declares the mod's particle types and hands them to Forge through one DeferredRegister. Each
 * field stores a supplier while the class initialises, and init attaches the register to the mod
 * event bus. Forge calls the suppliers when the particle-type registry fires, after which every
 * RegistryObject resolves to its type. All entries are SimpleParticleType built with false, so
 * they carry no data beyond what the spawn call gives, and none is forced past the client's
 * particle limits.
 */
package com.github.ixrotro.trnightmare.registry.main;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NightmareParticles {

    /**
     * Call once during mod construction with the mod event bus. Without it the suppliers never
     * run, every field below stays empty, and get() on any of them fails.
     */
    public static void init(IEventBus modEventBus) {
        registry.register(modEventBus);
    }

    /**
     * Uses the tensura namespace rather than trnightmare, so ids come out as tensura:blank,
     * tensura:white_fire and so on, and any client-side lookup of these types must use that
     * namespace. Each name here must not repeat one already registered under it. This field must
     * stay above the fields that read it, because static fields initialise in source order.
     */
    private static final DeferredRegister<ParticleType<?>> registry = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES,"tensura");
    // Red
    public static final RegistryObject<SimpleParticleType> BLANK = registry.register("blank", () -> new SimpleParticleType(false));
    /**
     * The false argument leaves the limiter override off. Clients therefore skip this particle
     * when it is more than 32 blocks from the camera (squared distance above 1024) or when their
     * particle setting thins particles out.
     */
    public static final RegistryObject<SimpleParticleType> DARK_RED_LIGHTNING_SPARK = registry.register("dark_red_lightning_spark", () -> new SimpleParticleType(false));
    // Black
    public static final RegistryObject<SimpleParticleType> BLACK_LIGHTNING_SPARK = registry.register("black_lightning_spark", () -> new SimpleParticleType(false));
    /**
     * Spark and effect variants are separate types with separate ids, each needing its own
     * client-side provider to be drawn; sharing a colour group shares nothing at runtime.
     */
    public static final RegistryObject<SimpleParticleType> BLACK_LIGHTNING_EFFECT = registry.register("black_lightning_effect", () -> new SimpleParticleType(false));
    //Purple
    public static final RegistryObject<SimpleParticleType> DARK_PURPLE_LIGHTNING_SPARK = registry.register("dark_purple_lightning_spark", () -> new SimpleParticleType(false));
    // Lightning
    public static final RegistryObject<SimpleParticleType> LIGHTNING_SPARK = registry.register("lightning_spark", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> LIGHTNING_EFFECT = registry.register("lightning_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PURPLE_LIGHTNING_SPARK = registry.register("purple_lightning_spark", () -> new SimpleParticleType(false));
    // Other
    public static final RegistryObject<SimpleParticleType> YELLOW_LIGHTNING_SPARK = registry.register("yellow_lightning_spark", () -> new SimpleParticleType(false));
    /**
     * Entries from here on follow no colour grouping, yet each still gets its own id under
     * tensura.
     */
    public static final RegistryObject<SimpleParticleType> BATS_MODE = registry.register("bats_mode", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CHAOS_EATER_EFFECT = registry.register("chaos_eater_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SOLAR_FLASH = registry.register("solar_flash", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SONIC_BLAST = registry.register("sonic_blast", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SONIC_SOUND = registry.register("sonic_sound", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SOUND_GIANT = registry.register("sound_giant", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SOUND_REQUIEM = registry.register("sound_requiem", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SOUL = registry.register("soul", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SNOWFLAKE = registry.register("snowflake", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> GUST = registry.register("gust", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SMALL_GUST = registry.register("small_gust", () -> new SimpleParticleType(false));
    /**
     * The acid, bog, mud, paralysing, poison and water bubble and effect pairs are registered as
     * distinct ids, so code spawning one of a pair does not spawn the other.
     */
    public static final RegistryObject<SimpleParticleType> ACID_BUBBLE = registry.register("acid_bubble", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ACID_EFFECT = registry.register("acid_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BOG_BUBBLE = registry.register("bog_bubble", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BOG_EFFECT = registry.register("bog_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> HEAT_EFFECT = registry.register("heat_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> HELL_FLARE_FIRE = registry.register("hell_flare_fire", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> MUD_BUBBLE = registry.register("mud_bubble", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> MUD_EFFECT = registry.register("mud_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PARALYSING_BUBBLE = registry.register("paralysing_bubble", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PARALYSING_EFFECT = registry.register("paralysing_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> POISON_BUBBLE = registry.register("poison_bubble", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> POISON_EFFECT = registry.register("poison_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> STEAM_EFFECT = registry.register("steam_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> WATER_BUBBLE = registry.register("water_bubble", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> WATER_EFFECT = registry.register("water_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BLACK_FIRE = registry.register("black_fire", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> RED_FIRE = registry.register("red_fire", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PLASMA_FIRE = registry.register("plasma_fire", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> GREY_LIGHTNING = registry.register("grey_lightning", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> MINT_SPARK = registry.register("mint_spark", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> EMERALD_SPARK = registry.register("emerald_spark", () -> new SimpleParticleType(false));
    /**
     * New types go here as further fields, and their supplier must build a new SimpleParticleType,
     * because each registered id needs its own object.
     */
    public static final RegistryObject<SimpleParticleType> WHITE_FIRE = registry.register("white_fire", () -> new SimpleParticleType(false));
}
