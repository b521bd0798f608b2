/*
 * Declares the mod's particle types. Each public holder queues one simple, parameterless particle
 * type in a deferred register under the "trnightmare" namespace. init attaches that register to
 * the mod event bus, so the types are created when the game builds its particle type registry.
 * Calling init loads the class, which first runs every static initializer in textual order, so all
 * holders are queued before the register is attached. Other code reaches a type through its holder
 * once registration has run.
 */
package com.github.ixrotro.trnightmare.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NightmareParticles {
    /**
     * Shared by every entry below. Each registry id is this namespace plus the path given to
     * register, so GUST becomes "trnightmare:gust".
     */
    private static final String NAMESPACE = "trnightmare";

    /**
     * Attaching the register to the bus is what makes the queued entries get created. Because this
     * is a static method of the same class, the whole static initializer has already run when it
     * executes, so every holder below is queued by then.
     */
    public static void init(IEventBus modEventBus) { PARTICLES.register(modEventBus); }

    /**
     * Must stay above the holders, because static fields initialise top to bottom. A holder
     * declared before this field would call register on a null reference and class loading would
     * fail.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, NAMESPACE);

    /**
     * The supplier runs only when the registry event fires, not at class load. The false argument
     * is the vanilla override-limiter flag, so this type does not ask to bypass client particle
     * limiting. Every entry below follows the same pattern with its own path.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLANK =
            PARTICLES.register("blank", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CHAOS_EATER_EFFECT =
            PARTICLES.register("chaos_eater_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SONIC_BLAST =
            PARTICLES.register("sonic_blast", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SONIC_SOUND =
            PARTICLES.register("sonic_sound", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUND_GIANT =
            PARTICLES.register("sound_giant", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUND_REQUIEM =
            PARTICLES.register("sound_requiem", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GUST =
            PARTICLES.register("gust", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SMALL_GUST =
            PARTICLES.register("small_gust", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ACID_BUBBLE =
            PARTICLES.register("acid_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ACID_EFFECT =
            PARTICLES.register("acid_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOG_BUBBLE =
            PARTICLES.register("bog_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOG_EFFECT =
            PARTICLES.register("bog_effect", () -> new SimpleParticleType(false));
    /**
     * Paths must be unique within this register. Reusing one, such as a second "gust", would make
     * two holders clash on the same id.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HELL_FLARE_FIRE =
            PARTICLES.register("hell_flare_fire", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MUD_BUBBLE =
            PARTICLES.register("mud_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MUD_EFFECT =
            PARTICLES.register("mud_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PARALYSING_BUBBLE =
            PARTICLES.register("paralysing_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PARALYSING_EFFECT =
            PARTICLES.register("paralysing_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> POISON_BUBBLE =
            PARTICLES.register("poison_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> POISON_EFFECT =
            PARTICLES.register("poison_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STEAM_EFFECT =
            PARTICLES.register("steam_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WATER_BUBBLE =
            PARTICLES.register("water_bubble", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WATER_EFFECT =
            PARTICLES.register("water_effect", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GREY_LIGHTNING =
            PARTICLES.register("grey_lightning", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MINT_SPARK =
            PARTICLES.register("mint_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EMERALD_SPARK =
            PARTICLES.register("emerald_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WHITE_FIRE =
            PARTICLES.register("white_fire", () -> new SimpleParticleType(false));
    /**
     * A new particle needs only a new holder placed below PARTICLES. init registers whatever has
     * been queued, so nothing else in this class has to change.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GREED_COIN =
            PARTICLES.register("greed_coin", () -> new SimpleParticleType(false));
}
