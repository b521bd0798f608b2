/*
 * Declares resource keys for the mod's custom damage types in the trnightmare namespace. Through
 * bootstrap, it registers a DamageType definition for each key when the damage type registry set
 * is built. Other code refers to these kinds of damage through the static keys. Bootstrap fixes
 * each type's death-message id, hunger exhaustion, scaling with difficulty and hurt effect. Each
 * of the fifteen keys is registered exactly once in bootstrap, so a new key needs a matching
 * register call.
 */
package com.github.ixrotro.trnightmare.util.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;

public class NightmareDamageTypes {

    /**
     * Each key pairs the damage type registry with an id such as trnightmare:generic_mystic. The
     * key holds no settings of its own; those come from the matching register call in bootstrap.
     */
    public static final ResourceKey<DamageType> GENERIC_MYSTIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "generic_mystic"));

    public static final ResourceKey<DamageType> HOLY_FLAME = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_flame"));

    public static final ResourceKey<DamageType> VOID = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "void"));

    public static final ResourceKey<DamageType> IMAGINARY_PIERCE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "imaginary_pierce"));

    public static final ResourceKey<DamageType> GENESIS = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "genesis"));

    public static final ResourceKey<DamageType> NUCLEAR = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "nuclear"));

    public static final ResourceKey<DamageType> STAR = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "star"));

    public static final ResourceKey<DamageType> STARBURN = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "starburn"));

    public static final ResourceKey<DamageType> RADIATION = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "radiation"));

    public static final ResourceKey<DamageType> TIME = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "time"));

    public static final ResourceKey<DamageType> BLAST = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "blast"));
    public static final ResourceKey<DamageType> PIERCING_BLAST = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "piercing_blast"));
    public static final ResourceKey<DamageType> FAILED_EXPERIMENT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "failed_experiment"));

    public static final ResourceKey<DamageType> TUSK_WORMHOLE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "tusk_wormhole"));

    public static final ResourceKey<DamageType> NEMEAN_CLAW = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "nemean_claw"));

    /**
     * Receives the damage type registry's bootstrap context, and each register call binds one key
     * to a DamageType. The string argument is the message id, which becomes the death message
     * translation key death.attack.<id>. The float is the food exhaustion added when an entity
     * takes this damage. Constructors without a DamageScaling argument use the default scaling,
     * and constructors without DamageEffects use the plain hurt effect.
     */
    public static void bootstrap(BootstrapContext<DamageType> context) {

        context.register(TUSK_WORMHOLE, new DamageType("trnightmare.tusk_wormhole", 0.1f));

        // The message id is built from the key's path, giving trnightmare.generic_mystic, the same
        // form the other calls spell out as literals.
        context.register(GENERIC_MYSTIC, new DamageType("trnightmare." + GENERIC_MYSTIC.location().getPath(), 0.1f));
        // BURNING selects the on-fire hurt sound for this type instead of the plain hurt sound.
        context.register(HOLY_FLAME, new DamageType("trnightmare." + HOLY_FLAME.location().getPath(), 0.1f, DamageEffects.BURNING));
        context.register(VOID, new DamageType("trnightmare.void", 0.1f));
        context.register(IMAGINARY_PIERCE, new DamageType("trnightmare.imaginary_pierce", 0.1f));
        context.register(GENESIS, new DamageType("trnightmare.genesis", 0.1f));
        context.register(NUCLEAR, new DamageType("trnightmare.nuclear", 0.1f, DamageEffects.BURNING));
        context.register(STAR, new DamageType("trnightmare.star", 0.1f));
        context.register(STARBURN, new DamageType("trnightmare.starburn", 0.1f));
        context.register(RADIATION, new DamageType("trnightmare.radiation", 0.1f));
        context.register(TIME, new DamageType("trnightmare.time", 0.1f));
        // Spells out the default scaling so that BURNING can be passed through the four-argument
        // constructor. Damage scales with difficulty only when its source is a living non-player.
        context.register(BLAST, new DamageType("trnightmare.blast", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f, DamageEffects.BURNING));
        // Shares BLAST's message id, so deaths from either type show the same translated message.
        context.register(PIERCING_BLAST, new DamageType("trnightmare.blast", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1f, DamageEffects.BURNING));
        // NEVER keeps this damage from scaling with difficulty, and an exhaustion of 0 means
        // taking it costs no hunger.
        context.register(FAILED_EXPERIMENT, new DamageType("trnightmare.failed_experiment", DamageScaling.NEVER, 0f));
        // Also unscaled by difficulty, but it keeps the 0.1 exhaustion used by the other types.
        context.register(NEMEAN_CLAW, new DamageType("trnightmare.nemean_claw", DamageScaling.NEVER, 0.1f));
    }
}
