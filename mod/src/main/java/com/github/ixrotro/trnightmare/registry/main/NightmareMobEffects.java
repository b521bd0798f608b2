/*
 * Registers the mod's custom status effects in the game's effect registry under the namespace
 * trnightmare. One DeferredRegister collects a supplier for each effect as the static fields
 * initialize. register(IEventBus) then hooks that register onto the mod event bus, so the
 * suppliers run when the registry event fires. Each public holder is how other code reaches its
 * effect, and it resolves only after that event. Most effects are built here with the beneficial
 * category and a fixed ARGB tint; the rest use a no-argument constructor that picks its own
 * values.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.effect.CostlessRegenEffect;
import com.github.ixrotro.trnightmare.effect.IntangibleEffect;
import com.github.ixrotro.trnightmare.effect.MammonFlareEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AccelerationEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AccelerationOverdriveEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.ApotheosisEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.ArroganceEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.ArroganzAntiSkillEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AsmodeusDrainEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AsmodeusEmbracementEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AssaultModeEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AstralProtection;
import com.github.ixrotro.trnightmare.main.mob_effect.BacchusRageEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.BeastGodEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.BlackParalysisEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.CastleGuardEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.CourageEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.CowardEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.CthulhuDrainEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.DeusBarrierEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.DivineRegeneration;
import com.github.ixrotro.trnightmare.main.mob_effect.DragonMaddnessEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.EnviousMirrorEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.GiantDanceEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.HeavyMetalEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.HellblazeEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.HolyAscensionEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.KineticEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.KnightFury;
import com.github.ixrotro.trnightmare.main.mob_effect.KnightResolve;
import com.github.ixrotro.trnightmare.main.mob_effect.LeonidasEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.LiberationModeEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.MagiculeReactorEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.MonkSpeedBlitz;
import com.github.ixrotro.trnightmare.main.mob_effect.ReflectionEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.SlowHealEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.SurvivalEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.UltimateShieldEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.UnlimitedVoidEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.WhiteBurnEffect;

import java.awt.Color;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NightmareMobEffects {
    /**
     * Calling this static method first loads the class, which runs every field initializer below
     * and queues all entries. Only then is the register attached to the bus. Call it once during
     * mod setup, before the registry event fires, because a DeferredRegister takes no new entries
     * after that event.
     */
    public static void register(IEventBus eventBus) {
        EFFECTS.register(eventBus);
    }

    /**
     * This must stay declared above every holder. Static fields initialize in text order, so a
     * holder placed above it would call register on a still-null field and class loading would
     * fail. Each name passed to it becomes a path under trnightmare, for example
     * trnightmare:assault_moded, and a name may be used only once.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
        DeferredRegister.create(Registries.MOB_EFFECT, "trnightmare");
    /**
     * Field names and registry names differ here and in several later entries: ASSAULT_MODE is
     * stored as assault_moded. The string is the ID that saved entities and commands refer to, so
     * renaming the field is harmless but changing the string changes the effect's identity. new
     * Color(210, 255, 255).getRGB() packs full alpha into the top byte, giving 0xFFD2FFFF.
     */
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ASSAULT_MODE =
        EFFECTS.register("assault_moded", () -> new AssaultModeEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> HELLBLAZED =
            EFFECTS.register("demon_burned", () -> new HellblazeEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    /**
     * The wildcard type lets one field type hold any MobEffect subclass. Callers get a MobEffect
     * back from get() and must cast to reach members of the subclass.
     */
    public static final DeferredHolder<MobEffect, ? extends  MobEffect> HEAVYMETAL =
            EFFECTS.register("metal_mode", () -> new HeavyMetalEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> GIANTDANCE =
            EFFECTS.register("giant_dance", () -> new GiantDanceEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ARROGANCE =
            EFFECTS.register("arrogance", () -> new ArroganceEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> COSTLESS =
            EFFECTS.register("costless", () -> new CostlessRegenEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> SLOWHEAL =
            EFFECTS.register("slowheal", () -> new SlowHealEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect>  ASMODEUS=
            EFFECTS.register("asmodeus", () -> new AsmodeusDrainEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect>  ASMODEUSD=
            EFFECTS.register("asmodeusd", () -> new AsmodeusEmbracementEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));

    public static final DeferredHolder<MobEffect, ? extends MobEffect> BEASTGOD =
            EFFECTS.register("beastgod", () -> new BeastGodEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> BLACKPARA =
            EFFECTS.register("blackpara", () -> new BlackParalysisEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> LIBERATION =
            EFFECTS.register("liberation", () -> new LiberationModeEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> DRAGONMADDNESS =
            EFFECTS.register("dragonmaddness", () -> new DragonMaddnessEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> COWARD =
            EFFECTS.register("coward", () -> new CowardEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> COURAGE =
            EFFECTS.register("courage", () -> new CourageEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    /**
     * A constructor reference serves as the supplier here, so AccelerationOverdriveEffect needs a
     * no-argument constructor. Its category and tint come from that class rather than from this
     * file.
     */
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ACCELERATION_OVERDRIVE =
            EFFECTS.register("acceleration_overdrive", AccelerationOverdriveEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> WHITE_FLAME =
            EFFECTS.register("white_flame", () -> new WhiteBurnEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> MAMMON_FLARE =
            EFFECTS.register("mammon_flare", () -> new MammonFlareEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> APOTHE =
            EFFECTS.register("apotheosis", ApotheosisEffect::new);
    /**
     * Color(0, 0, 0).getRGB() yields 0xFF000000, an opaque black tint, used by this entry and the
     * ones through CTHULHUDRAIN.
     */
    public static final DeferredHolder<MobEffect, ? extends MobEffect> KNIGHTS =
            EFFECTS.register("knight_fury", () -> new KnightFury(MobEffectCategory.BENEFICIAL, new Color(0,0,0).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ASTRALPROTECTION =
            EFFECTS.register("astral_protection", () -> new AstralProtection(MobEffectCategory.BENEFICIAL, new Color(0,0,0).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> KNIGHTSS =
            EFFECTS.register("knight_resolve", () -> new KnightResolve(MobEffectCategory.BENEFICIAL, new Color(0,0,0).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> DIVINEREGEN =
            EFFECTS.register("divine_regeneration", () -> new DivineRegeneration(MobEffectCategory.BENEFICIAL, new Color(0,0,0).getRGB()));
    /**
     * This builds a DivineRegeneration instance separate from the one in DIVINEREGEN. As a result,
     * bardic is its own effect with its own ID and holder while running the same class's
     * behaviour. Each supplier must return a new object, because the registry will not accept one
     * instance under two names.
     */
    public static final DeferredHolder<MobEffect, ? extends MobEffect> BARDIC =
            EFFECTS.register("bardic", () -> new DivineRegeneration(MobEffectCategory.BENEFICIAL, new Color(0,0,0).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> MONKSPEED =
            EFFECTS.register("monk_speed", () -> new MonkSpeedBlitz(MobEffectCategory.BENEFICIAL, new Color(0,0,0).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> CTHULHUDRAIN =
            EFFECTS.register("cthulhu_drain", () -> new CthulhuDrainEffect(MobEffectCategory.BENEFICIAL, new Color(0,0,0).getRGB()));
    /**
     * Color(255, 105, 180).getRGB() gives 0xFFFF69B4, the tint for this entry and the ones through
     * LEONIDAS.
     */
    public static final DeferredHolder<MobEffect, ? extends MobEffect> REFLECTION =
            EFFECTS.register("reflection", () -> new ReflectionEffect(MobEffectCategory.BENEFICIAL, new Color(255,105,180).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> INTANGIBLE =
            EFFECTS.register("intangible", () -> new IntangibleEffect(MobEffectCategory.BENEFICIAL, new Color(255,105,180).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> UNLIMITED_VOID =
            EFFECTS.register("unlimited_void", () -> new UnlimitedVoidEffect(MobEffectCategory.BENEFICIAL, new Color(255,105,180).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> LEONIDAS =
            EFFECTS.register("leonidas", () -> new LeonidasEffect(MobEffectCategory.BENEFICIAL, new Color(255,105,180).getRGB()));
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ENVIOUS_MIRROR =
            EFFECTS.register("envious_mirror", EnviousMirrorEffect::new);
    /**
     * As with BARDIC, arroganz_mirror gets a fresh EnviousMirrorEffect from the same constructor
     * reference. That makes it a separate effect that shares the class's behaviour with
     * envious_mirror.
     */
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ARROGANZ_MIRROR =
            EFFECTS.register("arroganz_mirror", EnviousMirrorEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ULTIMATE_SHIELD =
            EFFECTS.register("ultimate_shield", UltimateShieldEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> CASTLE_GUARD =
            EFFECTS.register("castle_guard", CastleGuardEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ARROGANZ_ANTISKILL =
            EFFECTS.register("arroganz_antiskill", ArroganzAntiSkillEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> DEUS_BARRIER =
            EFFECTS.register("deus", DeusBarrierEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> ACCELERATION =
            EFFECTS.register("acceleration", AccelerationEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> SURVIVAL =
            EFFECTS.register("survival", SurvivalEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> KINETIC =
            EFFECTS.register("kinetic", KineticEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> BACCHUS_RAGE =
            EFFECTS.register("bacchus", BacchusRageEffect::new);
    public static final DeferredHolder<MobEffect, ? extends MobEffect> HOLY_ASCENSION =
            EFFECTS.register("holy_ascension", HolyAscensionEffect::new);
    /**
     * Like every holder here, this one resolves only after the registry event. Calling get()
     * during static initialization, or before registration finishes, throws instead of returning
     * null.
     */
    public static final DeferredHolder<MobEffect, ? extends MobEffect> MAGICULE_REACTOR =
            EFFECTS.register("magicule_reactor", MagiculeReactorEffect::new);
    }
