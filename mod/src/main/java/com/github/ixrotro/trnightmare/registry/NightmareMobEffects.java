/*
 * Declares the mod's mob effects as DeferredHolder fields, all filed in the one DeferredRegister
 * for the mob effect registry. Loading the class runs each static initialiser in source order, and
 * each one only records an id and a supplier, so no effect object exists yet. register(bus) must
 * then hook the register into the mod event bus. When the registry event fires, NeoForge calls
 * each supplier once and binds the result to its holder. Afterwards callers use a holder directly
 * as a Holder<MobEffect>, or call get() to obtain the typed effect instance.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.effect.AccelerationEffect;
import com.github.ixrotro.trnightmare.effect.AccelerationOverdriveEffect;
import com.github.ixrotro.trnightmare.effect.ApotheosisEffect;
import com.github.ixrotro.trnightmare.effect.ArroganceEffect;
import com.github.ixrotro.trnightmare.effect.ArroganzAntiSkillEffect;
import com.github.ixrotro.trnightmare.effect.ArroganzMirrorEffect;
import com.github.ixrotro.trnightmare.effect.BacchusRageEffect;
import com.github.ixrotro.trnightmare.effect.BeastGodEffect;
import com.github.ixrotro.trnightmare.effect.BlackParalysisEffect;
import com.github.ixrotro.trnightmare.effect.BleedingEffect;
import com.github.ixrotro.trnightmare.effect.BurnedOutEffect;
import com.github.ixrotro.trnightmare.effect.CadenceWhiteLockEffect;
import com.github.ixrotro.trnightmare.effect.CastleGuardEffect;
import com.github.ixrotro.trnightmare.effect.ChimeraFormEffect;
import com.github.ixrotro.trnightmare.effect.CoreDamageEffect;
import com.github.ixrotro.trnightmare.effect.CostlessRegenEffect;
import com.github.ixrotro.trnightmare.effect.CourageEffect;
import com.github.ixrotro.trnightmare.effect.CowardEffect;
import com.github.ixrotro.trnightmare.effect.CthulhuDrainEffect;
import com.github.ixrotro.trnightmare.effect.CthulhuInferiorEffect;
import com.github.ixrotro.trnightmare.effect.CursedPoisonEffect;
import com.github.ixrotro.trnightmare.effect.DeterminedEffect;
import com.github.ixrotro.trnightmare.effect.DeusBarrierEffect;
import com.github.ixrotro.trnightmare.effect.DivineRegeneration;
import com.github.ixrotro.trnightmare.effect.DragonMaddnessEffect;
import com.github.ixrotro.trnightmare.effect.DragonizationEffect;
import com.github.ixrotro.trnightmare.effect.EnkiduBindEffect;
import com.github.ixrotro.trnightmare.effect.EnviedEffect;
import com.github.ixrotro.trnightmare.effect.EnviousMirrorEffect;
import com.github.ixrotro.trnightmare.effect.ExhaustionEffect;
import com.github.ixrotro.trnightmare.effect.FaithlessEffect;
import com.github.ixrotro.trnightmare.effect.FreezingBurnEffect;
import com.github.ixrotro.trnightmare.effect.FrostVisualEffect;
import com.github.ixrotro.trnightmare.effect.GabrielHeatDeathEffect;
import com.github.ixrotro.trnightmare.effect.GiantDanceEffect;
import com.github.ixrotro.trnightmare.effect.GloriousRegenEffect;
import com.github.ixrotro.trnightmare.effect.GodspeedRegenerationEffect;
import com.github.ixrotro.trnightmare.effect.HealFatigueEffect;
import com.github.ixrotro.trnightmare.effect.HeavyGravityEffect;
import com.github.ixrotro.trnightmare.effect.HeavyMetalEffect;
import com.github.ixrotro.trnightmare.effect.HellblazeEffect;
import com.github.ixrotro.trnightmare.effect.HolyAscensionEffect;
import com.github.ixrotro.trnightmare.effect.HopeGiftEffect;
import com.github.ixrotro.trnightmare.effect.IceEncasedEffect;
import com.github.ixrotro.trnightmare.effect.InkedEffect;
import com.github.ixrotro.trnightmare.effect.IntangibleEffect;
import com.github.ixrotro.trnightmare.effect.InvisibleBarrierEffect;
import com.github.ixrotro.trnightmare.effect.JealousEffect;
import com.github.ixrotro.trnightmare.effect.KineticEffect;
import com.github.ixrotro.trnightmare.effect.KnightFury;
import com.github.ixrotro.trnightmare.effect.KnightResolve;
import com.github.ixrotro.trnightmare.effect.LeonidasEffect;
import com.github.ixrotro.trnightmare.effect.LiberationModeEffect;
import com.github.ixrotro.trnightmare.effect.MadnessEffect;
import com.github.ixrotro.trnightmare.effect.MagiculeReactorEffect;
import com.github.ixrotro.trnightmare.effect.MammonFlareEffect;
import com.github.ixrotro.trnightmare.effect.MemoryLossEffect;
import com.github.ixrotro.trnightmare.effect.MindProjectionEffect;
import com.github.ixrotro.trnightmare.effect.MonkSpeedBlitz;
import com.github.ixrotro.trnightmare.effect.MoodEffect;
import com.github.ixrotro.trnightmare.effect.MysticAuraEffect;
import com.github.ixrotro.trnightmare.effect.NapalmChantEffect;
import com.github.ixrotro.trnightmare.effect.NapalmFlamesEffect;
import com.github.ixrotro.trnightmare.effect.NapalmSmokeEffect;
import com.github.ixrotro.trnightmare.effect.NecroticEffect;
import com.github.ixrotro.trnightmare.effect.NihilisticVisionEffect;
import com.github.ixrotro.trnightmare.effect.OverclockEffect;
import com.github.ixrotro.trnightmare.effect.OverheatEffect;
import com.github.ixrotro.trnightmare.effect.ProjectionGlassEffect;
import com.github.ixrotro.trnightmare.effect.ReflectionEffect;
import com.github.ixrotro.trnightmare.effect.RestrictedEffect;
import com.github.ixrotro.trnightmare.effect.RottingEffect;
import com.github.ixrotro.trnightmare.effect.SalvationEffect;
import com.github.ixrotro.trnightmare.effect.ScorchVisualEffect;
import com.github.ixrotro.trnightmare.effect.SelfishnessEffect;
import com.github.ixrotro.trnightmare.effect.SelflessEffect;
import com.github.ixrotro.trnightmare.effect.SerpentVenomEffect;
import com.github.ixrotro.trnightmare.effect.SimpleEffect;
import com.github.ixrotro.trnightmare.effect.SlayerBurnEffect;
import com.github.ixrotro.trnightmare.effect.SlowHealEffect;
import com.github.ixrotro.trnightmare.effect.SpatialLockEffect;
import com.github.ixrotro.trnightmare.effect.SpiritUnionEffect;
import com.github.ixrotro.trnightmare.effect.SpiritualAntiHealEffect;
import com.github.ixrotro.trnightmare.effect.StardustProductionEffect;
import com.github.ixrotro.trnightmare.effect.StasisFixedStateEffect;
import com.github.ixrotro.trnightmare.effect.StolenLuckEffect;
import com.github.ixrotro.trnightmare.effect.StolenTimeEffect;
import com.github.ixrotro.trnightmare.effect.StormVisualEffect;
import com.github.ixrotro.trnightmare.effect.SurvivalEffect;
import com.github.ixrotro.trnightmare.effect.TemptationMagicJammingEffect;
import com.github.ixrotro.trnightmare.effect.TemptationMarkedEffect;
import com.github.ixrotro.trnightmare.effect.TheOneEffect;
import com.github.ixrotro.trnightmare.effect.TimeStopEffect;
import com.github.ixrotro.trnightmare.effect.TrueDragonBodyEffect;
import com.github.ixrotro.trnightmare.effect.UltimateShieldEffect;
import com.github.ixrotro.trnightmare.effect.UnconsciousEffect;
import com.github.ixrotro.trnightmare.effect.UnlimitedVoidEffect;
import com.github.ixrotro.trnightmare.effect.VanityInjectionEffect;
import com.github.ixrotro.trnightmare.effect.VineRootedEffect;
import com.github.ixrotro.trnightmare.effect.WeightlessEffect;
import com.github.ixrotro.trnightmare.effect.WhiteBurnEffect;
import com.github.ixrotro.trnightmare.effect.WitchesCurseEffect;
import com.github.ixrotro.trnightmare.effect.WitchsGluttonyMarkEffect;
import com.github.ixrotro.trnightmare.effect.ZoneEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AsmodeusDrainEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AsmodeusEmbracementEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AssaultModeEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.AstralProtection;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import java.awt.Color;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds every mob effect of the mod. Each field is a lazy handle whose target is built when the
 * game fills the mob effect registry. Field names and registry ids differ in several places. The
 * id, not the field name, is what saved entity data, commands, language keys and textures refer
 * to. Renaming an id drops that effect from entities stored in existing worlds.
 */
public class NightmareMobEffects {
    /**
     * The "trnightmare" namespace prefixes every id below; for example, "arrogance" becomes
     * trnightmare:arrogance. Names must be unique within this register and must be valid resource
     * paths (lowercase letters, digits, and the path characters allowed there). A repeated or
     * invalid name throws while this class initialises, which loses every entry at once.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "trnightmare");

    /**
     * Lambda entries set category and colour right here. Color.getRGB() packs opaque ARGB, so
     * (210, 255, 255) becomes 0xFFD2FFFF. Constructor-reference entries (X::new) choose their own
     * category and colour inside the effect class.
     */
    public static final DeferredHolder<MobEffect, ArroganceEffect> ARROGANCE =
            MOB_EFFECTS.register("arrogance", () -> new ArroganceEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * Registered as "assault_moded"; that id, not the field name, is what gets saved and looked
     * up.
     */
    public static final DeferredHolder<MobEffect, AssaultModeEffect> ASSAULT_MODE =
            MOB_EFFECTS.register("assault_moded", () -> new AssaultModeEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * Registered as "demon_burned", so data and language files use that name rather than the field
     * name.
     */
    public static final DeferredHolder<MobEffect, HellblazeEffect> HELLBLAZED =
            MOB_EFFECTS.register("demon_burned", () -> new HellblazeEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * Registered as "metal_mode".
     */
    public static final DeferredHolder<MobEffect, HeavyMetalEffect> HEAVYMETAL =
            MOB_EFFECTS.register("metal_mode", () -> new HeavyMetalEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * The id giant_dance keeps the underscore that the field name GIANTDANCE drops. Language keys
     * and saved data use the underscored form.
     */
    public static final DeferredHolder<MobEffect, GiantDanceEffect> GIANTDANCE =
            MOB_EFFECTS.register("giant_dance", () -> new GiantDanceEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * (180, 120, 60) packs to 0xFFB4783C.
     */
    public static final DeferredHolder<MobEffect, ChimeraFormEffect> CHIMERA_FORM =
            MOB_EFFECTS.register("chimera_form", () -> new ChimeraFormEffect(MobEffectCategory.BENEFICIAL,
                    new Color(180, 120, 60).getRGB()));

    /**
     * Category and colour come from CostlessRegenEffect's own no-argument constructor, not from
     * this file.
     */
    public static final DeferredHolder<MobEffect, CostlessRegenEffect> COSTLESS =
            MOB_EFFECTS.register("costless", CostlessRegenEffect::new);

    /**
     * A constructor-reference supplier, so nothing about this effect's category or colour is fixed
     * in this file. Edit those inside GodspeedRegenerationEffect.
     */
    public static final DeferredHolder<MobEffect, GodspeedRegenerationEffect> GODSPEED_REGENERATION =
            MOB_EFFECTS.register("godspeed_regeneration", GodspeedRegenerationEffect::new);

    /**
     * The id slowheal has no underscore. A language key or texture written as slow_heal would not
     * resolve to this effect.
     */
    public static final DeferredHolder<MobEffect, SlowHealEffect> SLOWHEAL =
            MOB_EFFECTS.register("slowheal", () -> new SlowHealEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * AsmodeusDrainEffect comes from the main.mob_effect package rather than the effect package
     * that most entries here import from. The id is simply asmodeus.
     */
    public static final DeferredHolder<MobEffect, AsmodeusDrainEffect> ASMODEUS =
            MOB_EFFECTS.register("asmodeus", () -> new AsmodeusDrainEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * The id asmodeusd differs from ASMODEUS by one trailing letter, yet it is a separate effect
     * of another class, AsmodeusEmbracementEffect. Both can be active at once, and a check against
     * one holder never matches the other.
     */
    public static final DeferredHolder<MobEffect, AsmodeusEmbracementEffect> ASMODEUSD =
            MOB_EFFECTS.register("asmodeusd", () -> new AsmodeusEmbracementEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * Follows the common lambda pattern of BENEFICIAL with 0xFFD2FFFF. That same packed value is
     * shared by most lambda entries in this file, so colour does not identify it.
     */
    public static final DeferredHolder<MobEffect, BeastGodEffect> BEASTGOD =
            MOB_EFFECTS.register("beastgod", () -> new BeastGodEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * The category passed here is BENEFICIAL, and that is what any code reading getCategory() on
     * this effect will receive.
     */
    public static final DeferredHolder<MobEffect, BlackParalysisEffect> BLACKPARA =
            MOB_EFFECTS.register("blackpara", () -> new BlackParalysisEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * The id liberation drops the Mode part of the class name LiberationModeEffect. The field name
     * matches the id only once uppercased.
     */
    public static final DeferredHolder<MobEffect, LiberationModeEffect> LIBERATION =
            MOB_EFFECTS.register("liberation", () -> new LiberationModeEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));


    /**
     * The id keeps the double d in dragonmaddness. A key spelled dragonmadness would look up a
     * different, unregistered id.
     */
    public static final DeferredHolder<MobEffect, DragonMaddnessEffect> DRAGONMADDNESS =
            MOB_EFFECTS.register("dragonmaddness", () -> new DragonMaddnessEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * COWARD and COURAGE use different classes but identical category and colour arguments. Only
     * the class and the id set them apart.
     */
    public static final DeferredHolder<MobEffect, CowardEffect> COWARD =
            MOB_EFFECTS.register("coward", () -> new CowardEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));

    /**
     * Registered separately from COWARD, so an entity can carry both ids, each with its own
     * duration and amplifier.
     */
    public static final DeferredHolder<MobEffect, CourageEffect> COURAGE =
            MOB_EFFECTS.register("courage", () -> new CourageEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));


    /**
     * Distinct from ACCELERATION, which is registered further down under the id acceleration with
     * its own class. Removing one leaves the other on the entity.
     */
    public static final DeferredHolder<MobEffect, AccelerationOverdriveEffect> ACCELERATION_OVERDRIVE =
            MOB_EFFECTS.register("acceleration_overdrive", AccelerationOverdriveEffect::new);

    /**
     * MobEffect's constructor is protected, so the trailing {} makes an anonymous subclass to
     * reach it. It overrides nothing, so it has no per-tick behaviour of its own and matters only
     * to code that checks for it. (240, 248, 255) packs to 0xFFF0F8FF.
     */
    public static final DeferredHolder<MobEffect, MobEffect> WHITE_FLAME_CASTER =
            MOB_EFFECTS.register("white_flame_caster", () -> new MobEffect(MobEffectCategory.NEUTRAL, new Color(240, 248, 255).getRGB()) {});

    /**
     * Sibling id of white_flame_caster but a separate entry. This one is a WhiteBurnEffect,
     * BENEFICIAL, with 0xFFD2FFFF, while the caster marker is NEUTRAL with 0xFFF0F8FF.
     */
    public static final DeferredHolder<MobEffect, WhiteBurnEffect> WHITE_FLAME =
            MOB_EFFECTS.register("white_flame",() -> new WhiteBurnEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * Another constructor reference, so category and colour come from FreezingBurnEffect itself.
     */
    public static final DeferredHolder<MobEffect, FreezingBurnEffect> FREEZING_BURN =
            MOB_EFFECTS.register("freezing_burn", FreezingBurnEffect::new);


    /**
     * Constructor-reference entry. The id nihilistic_vision matches the field name lowercased.
     */
    public static final DeferredHolder<MobEffect, NihilisticVisionEffect> NIHILISTIC_VISION =
            MOB_EFFECTS.register("nihilistic_vision", NihilisticVisionEffect::new);


    /**
     * A lambda entry with BENEFICIAL and 0xFFD2FFFF, the same arguments as ARROGANCE.
     */
    public static final DeferredHolder<MobEffect, MammonFlareEffect> MAMMON_FLARE =
            MOB_EFFECTS.register("mammon_flare", () -> new MammonFlareEffect(MobEffectCategory.BENEFICIAL,
                    new Color(210, 255, 255).getRGB()));

    /**
     * The field name APOTHE is shortened, but the id is the full apotheosis. Saved data and
     * language files use apotheosis.
     */
    public static final DeferredHolder<MobEffect, ApotheosisEffect> APOTHE =
            MOB_EFFECTS.register("apotheosis", ApotheosisEffect::new);

    /**
     * Color(0, 0, 0).getRGB() is 0xFF000000 (-16777216 as an int), not 0, because the alpha byte
     * stays set.
     */
    public static final DeferredHolder<MobEffect, KnightFury> KNIGHTS =
            MOB_EFFECTS.register("knight_fury", () -> new KnightFury(MobEffectCategory.BENEFICIAL
                    , new Color(0, 0, 0).getRGB()));

    /**
     * Like KNIGHTS, this is given the packed colour 0xFF000000. AstralProtection comes from the
     * main.mob_effect package, not the effect package.
     */
    public static final DeferredHolder<MobEffect, AstralProtection> ASTRALPROTECTION =
            MOB_EFFECTS.register("astral_protection", () -> new AstralProtection(MobEffectCategory.BENEFICIAL
                    , new Color(0, 0, 0).getRGB()));

    /**
     * KNIGHTSS holds knight_resolve while KNIGHTS holds knight_fury. Code refers to the field and
     * saved data to the id, so keep that pairing straight when editing either.
     */
    public static final DeferredHolder<MobEffect, KnightResolve> KNIGHTSS =
            MOB_EFFECTS.register("knight_resolve", () -> new KnightResolve(MobEffectCategory.BENEFICIAL
                    , new Color(0, 0, 0).getRGB()));

    /**
     * The first of two DivineRegeneration registrations. BARDIC below is built from the same
     * arguments under another id.
     */
    public static final DeferredHolder<MobEffect, DivineRegeneration> DIVINEREGEN =
            MOB_EFFECTS.register("divine_regeneration", () -> new DivineRegeneration(MobEffectCategory.BENEFICIAL
                    , new Color(0, 0, 0).getRGB()));

    /**
     * Same class as DIVINEREGEN, but this register call runs its own supplier and produces a
     * second instance under its own id. The two are distinct effects: an entity can carry both at
     * once, each keeps its own duration and amplifier, and a check against one holder never
     * matches the other.
     */
    public static final DeferredHolder<MobEffect, DivineRegeneration> BARDIC =
            MOB_EFFECTS.register("bardic", () -> new DivineRegeneration(MobEffectCategory.BENEFICIAL
                    , new Color(0, 0, 0).getRGB()));

    /**
     * The class MonkSpeedBlitz is registered as monk_speed. It shares the 0xFF000000 colour of the
     * knight entries.
     */
    public static final DeferredHolder<MobEffect, MonkSpeedBlitz> MONKSPEED =
            MOB_EFFECTS.register("monk_speed", () -> new MonkSpeedBlitz(MobEffectCategory.BENEFICIAL
                    , new Color(0, 0, 0).getRGB()));

    /**
     * The id cthulhu_drain is separate from cthulhu_inferior, which is registered later with
     * CthulhuInferiorEffect. The two never share an instance.
     */
    public static final DeferredHolder<MobEffect, CthulhuDrainEffect> CTHULHUDRAIN =
            MOB_EFFECTS.register("cthulhu_drain", () -> new CthulhuDrainEffect(MobEffectCategory.BENEFICIAL,
                    new Color(0, 0, 0).getRGB()));

    /**
     * (255, 105, 180) packs to 0xFFFF69B4; INTANGIBLE, UNLIMITED_VOID and LEONIDAS use the same
     * colour.
     */
    public static final DeferredHolder<MobEffect, ReflectionEffect> REFLECTION =
            MOB_EFFECTS.register("reflection", () -> new ReflectionEffect(MobEffectCategory.BENEFICIAL,
                    new Color(255, 105, 180).getRGB()));

    /**
     * Shares 0xFFFF69B4 with REFLECTION, so anything reading the colour cannot tell these entries
     * apart.
     */
    public static final DeferredHolder<MobEffect, IntangibleEffect> INTANGIBLE =
            MOB_EFFECTS.register("intangible", () -> new IntangibleEffect(MobEffectCategory.BENEFICIAL,
                    new Color(255, 105, 180).getRGB()));

    /**
     * The third entry packed to 0xFFFF69B4. Its class is UnlimitedVoidEffect and its id
     * unlimited_void.
     */
    public static final DeferredHolder<MobEffect, UnlimitedVoidEffect> UNLIMITED_VOID =
            MOB_EFFECTS.register("unlimited_void", () -> new UnlimitedVoidEffect(MobEffectCategory.BENEFICIAL,
                    new Color(255, 105, 180).getRGB()));

    /**
     * Breaks the run of pink lambda entries. As a constructor reference, the class sets its own
     * category and colour.
     */
    public static final DeferredHolder<MobEffect, OverheatEffect> OVERHEAT =
            MOB_EFFECTS.register("overheat", OverheatEffect::new);

    /**
     * The last of the four entries coloured 0xFFFF69B4, declared after OVERHEAT and not next to
     * the others.
     */
    public static final DeferredHolder<MobEffect, LeonidasEffect> LEONIDAS =
            MOB_EFFECTS.register("leonidas", () -> new LeonidasEffect(MobEffectCategory.BENEFICIAL,
                    new Color(255, 105, 180).getRGB()));

    /**
     * envious_mirror and arroganz_mirror are separate mirror effects, each with its own class and
     * instance.
     */
    public static final DeferredHolder<MobEffect, EnviousMirrorEffect> ENVIOUS_MIRROR =
            MOB_EFFECTS.register("envious_mirror", EnviousMirrorEffect::new);

    /**
     * The id spells arroganz with a z, as does arroganz_antiskill below. A key spelled differently
     * will not resolve.
     */
    public static final DeferredHolder<MobEffect, ArroganzMirrorEffect> ARROGANZ_MIRROR =
            MOB_EFFECTS.register("arroganz_mirror", ArroganzMirrorEffect::new);

    /**
     * A constructor-reference entry. The id ultimate_shield matches the field name lowercased.
     */
    public static final DeferredHolder<MobEffect, UltimateShieldEffect> ULTIMATE_SHIELD =
            MOB_EFFECTS.register("ultimate_shield", UltimateShieldEffect::new);

    /**
     * A constructor-reference entry. The id castle_guard matches the field name lowercased.
     */
    public static final DeferredHolder<MobEffect, CastleGuardEffect> CASTLE_GUARD =
            MOB_EFFECTS.register("castle_guard", CastleGuardEffect::new);

    /**
     * Id is "hopes_gift", with an s the field name lacks.
     */
    public static final DeferredHolder<MobEffect, HopeGiftEffect> HOPE_GIFT =
            MOB_EFFECTS.register("hopes_gift", HopeGiftEffect::new);

    /**
     * SimpleEffect backs many unrelated ids in this file. Each register call makes its own
     * instance, so these stay independent markers. Tell them apart by holder only: an instanceof
     * SimpleEffect test matches every one of them.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> COMPLETE_CONCEALMENT =
            MOB_EFFECTS.register("complete_concealment", SimpleEffect::new);

    /**
     * The second SimpleEffect entry. It holds its own instance, so COMPLETE_CONCEALMENT.get() and
     * SOUL_PROTECT.get() are different objects.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> SOUL_PROTECT =
            MOB_EFFECTS.register("soul_protect", SimpleEffect::new);

    /**
     * A constructor-reference entry. Category and colour come from SalvationEffect.
     */
    public static final DeferredHolder<MobEffect, SalvationEffect> SALVATION =
            MOB_EFFECTS.register("salvation", SalvationEffect::new);

    /**
     * A constructor-reference entry. Category and colour come from InkedEffect.
     */
    public static final DeferredHolder<MobEffect, InkedEffect> INKED =
            MOB_EFFECTS.register("inked", InkedEffect::new);

    /**
     * The id is arroganz_antiskill, with no underscore between anti and skill, though the field
     * name has one before ANTISKILL.
     */
    public static final DeferredHolder<MobEffect, ArroganzAntiSkillEffect> ARROGANZ_ANTISKILL =
            MOB_EFFECTS.register("arroganz_antiskill", ArroganzAntiSkillEffect::new);

    /**
     * Registered under the short id "deus".
     */
    public static final DeferredHolder<MobEffect, DeusBarrierEffect> DEUS_BARRIER =
            MOB_EFFECTS.register("deus", DeusBarrierEffect::new);

    /**
     * The plain acceleration id, separate from acceleration_overdrive. Each has its own class and
     * can be active independently.
     */
    public static final DeferredHolder<MobEffect, AccelerationEffect> ACCELERATION =
            MOB_EFFECTS.register("acceleration", AccelerationEffect::new);

    /**
     * A constructor-reference entry under the id survival.
     */
    public static final DeferredHolder<MobEffect, SurvivalEffect> SURVIVAL =
            MOB_EFFECTS.register("survival", SurvivalEffect::new);

    /**
     * A constructor-reference entry under the id kinetic.
     */
    public static final DeferredHolder<MobEffect, KineticEffect> KINETIC =
            MOB_EFFECTS.register("kinetic", KineticEffect::new);

    /**
     * Registered under the short id "bacchus".
     */
    public static final DeferredHolder<MobEffect, BacchusRageEffect> BACCHUS_RAGE =
            MOB_EFFECTS.register("bacchus", BacchusRageEffect::new);

    /**
     * A constructor-reference entry. Category and colour are set in HolyAscensionEffect.
     */
    public static final DeferredHolder<MobEffect, HolyAscensionEffect> HOLY_ASCENSION =
            MOB_EFFECTS.register("holy_ascension", HolyAscensionEffect::new);

    /**
     * A constructor-reference entry. Category and colour are set in MagiculeReactorEffect.
     */
    public static final DeferredHolder<MobEffect, MagiculeReactorEffect> MAGICULE_REACTOR =
            MOB_EFFECTS.register("magicule_reactor", MagiculeReactorEffect::new);

    /**
     * The id projection_glass is separate from mind_projection, registered a few lines below with
     * a different class.
     */
    public static final DeferredHolder<MobEffect, ProjectionGlassEffect> PROJECTION_GLASS =
            MOB_EFFECTS.register("projection_glass", ProjectionGlassEffect::new);

    /**
     * A constructor-reference entry under the id enkidu_bind.
     */
    public static final DeferredHolder<MobEffect, EnkiduBindEffect> ENKIDU_BIND =
            MOB_EFFECTS.register("enkidu_bind", EnkiduBindEffect::new);

    /**
     * A constructor-reference entry. It is a different effect from PROJECTION_GLASS despite the
     * shared word.
     */
    public static final DeferredHolder<MobEffect, MindProjectionEffect> MIND_PROJECTION =
            MOB_EFFECTS.register("mind_projection", MindProjectionEffect::new);

    /**
     * A constructor-reference entry under the id stasis_fixed_state.
     */
    public static final DeferredHolder<MobEffect, StasisFixedStateEffect> STASIS_FIXED_STATE =
            MOB_EFFECTS.register("stasis_fixed_state", StasisFixedStateEffect::new);

    /**
     * A constructor-reference entry. It is separate from STOLEN_TIME, which is registered near the
     * end of the class.
     */
    public static final DeferredHolder<MobEffect, TimeStopEffect> TIME_STOP =
            MOB_EFFECTS.register("time_stop", TimeStopEffect::new);

    /**
     * A constructor-reference entry under the id cadence_white_lock.
     */
    public static final DeferredHolder<MobEffect, CadenceWhiteLockEffect> CADENCE_WHITE_LOCK =
            MOB_EFFECTS.register("cadence_white_lock", CadenceWhiteLockEffect::new);

    /**
     * A constructor-reference entry under the id gabriel_heat_death.
     */
    public static final DeferredHolder<MobEffect, GabrielHeatDeathEffect> GABRIEL_HEAT_DEATH =
            MOB_EFFECTS.register("gabriel_heat_death", GabrielHeatDeathEffect::new);

    /**
     * A constructor-reference entry. Compare CTHULHUDRAIN, a lambda entry with colour 0xFF000000.
     */
    public static final DeferredHolder<MobEffect, CthulhuInferiorEffect> CTHULHU_INFERIOR =
            MOB_EFFECTS.register("cthulhu_inferior", CthulhuInferiorEffect::new);

    /**
     * Field SWAP is id "ending"; files keyed by id must use "ending".
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> SWAP =
            MOB_EFFECTS.register("ending", SimpleEffect::new);

    /**
     * Field SLOW_SOUL is id "ending_soul".
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> SLOW_SOUL =
            MOB_EFFECTS.register("ending_soul", SimpleEffect::new);

    /**
     * Starts a run of SimpleEffect ids: four omens, then raid_taunt. Each is its own instance, so
     * identify them by holder, never by class.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> MONSTER_OMEN =
            MOB_EFFECTS.register("monster_omen", SimpleEffect::new);

    /**
     * Another SimpleEffect entry. It is independent of monster_omen and the other omens.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> DIRE_OMEN =
            MOB_EFFECTS.register("dire_omen", SimpleEffect::new);

    /**
     * Another SimpleEffect entry. The daemon_omen id must be spelled exactly that way in keyed
     * files.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> DAEMON_OMEN =
            MOB_EFFECTS.register("daemon_omen", SimpleEffect::new);

    /**
     * Another SimpleEffect entry under the id falmuth_omen.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> FALMUTH_OMEN =
            MOB_EFFECTS.register("falmuth_omen", SimpleEffect::new);

    /**
     * The last SimpleEffect entry of this run. The id raid_taunt matches the field name
     * lowercased.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> RAID_TAUNT =
            MOB_EFFECTS.register("raid_taunt", SimpleEffect::new);

    /**
     * A constructor-reference entry with its own class, OverclockEffect, between two runs of
     * SimpleEffect entries.
     */
    public static final DeferredHolder<MobEffect, OverclockEffect> OVERCLOCK =
            MOB_EFFECTS.register("overclock", OverclockEffect::new);

    /**
     * The id simple is yet another SimpleEffect entry. It is no more general than the others and
     * stays independent of every other SimpleEffect holder.
     */
    public static final DeferredHolder<MobEffect, SimpleEffect> SIMPLE =
            MOB_EFFECTS.register("simple", SimpleEffect::new);

    /**
     * A constructor-reference entry under the id zone.
     */
    public static final DeferredHolder<MobEffect, ZoneEffect> ZONE =
            MOB_EFFECTS.register("zone", ZoneEffect::new);

    /**
     * A constructor-reference entry under the id mystic_aura.
     */
    public static final DeferredHolder<MobEffect, MysticAuraEffect> MYSTIC_AURA =
            MOB_EFFECTS.register("mystic_aura", MysticAuraEffect::new);

    /**
     * A constructor-reference entry. It is distinct from STOLEN_TIME, which is registered later.
     */
    public static final DeferredHolder<MobEffect, StolenLuckEffect> STOLEN_LUCK =
            MOB_EFFECTS.register("stolen_luck", StolenLuckEffect::new);

    /**
     * envied and jealous are two separate ids with separate classes, registered one after the
     * other.
     */
    public static final DeferredHolder<MobEffect, EnviedEffect> ENVIED =
            MOB_EFFECTS.register("envied", EnviedEffect::new);

    /**
     * Second of the envied and jealous pair, with its own class JealousEffect.
     */
    public static final DeferredHolder<MobEffect, JealousEffect> JEALOUS =
            MOB_EFFECTS.register("jealous", JealousEffect::new);

    /**
     * A constructor-reference entry under the id witches_curse.
     */
    public static final DeferredHolder<MobEffect, WitchesCurseEffect> WITCHES_CURSE =
            MOB_EFFECTS.register("witches_curse", WitchesCurseEffect::new);

    /**
     * (0, 255, 0) packs to 0xFF00FF00.
     */
    public static final DeferredHolder<MobEffect, GloriousRegenEffect> GLORIOUS_REGEN =
            MOB_EFFECTS.register("glorious_regen", () -> new GloriousRegenEffect(MobEffectCategory.BENEFICIAL,
                    new Color(0, 255, 0).getRGB()));

    /**
     * A constructor-reference entry. Its class is TrueDragonBodyEffect, while the next true_dragon
     * id further down uses FrostVisualEffect.
     */
    public static final DeferredHolder<MobEffect, TrueDragonBodyEffect> TRUE_DRAGON_BODY =
            MOB_EFFECTS.register("true_dragon_body", TrueDragonBodyEffect::new);

    /**
     * A constructor-reference entry under the id necrotic.
     */
    public static final DeferredHolder<MobEffect, NecroticEffect> NECROTIC =
            MOB_EFFECTS.register("necrotic", NecroticEffect::new);

    /**
     * temptation_marked and temptation_magic_jamming are separate entries with their own classes.
     */
    public static final DeferredHolder<MobEffect, TemptationMarkedEffect> TEMPTATION_MARKED =
            MOB_EFFECTS.register("temptation_marked", TemptationMarkedEffect::new);

    /**
     * Second temptation entry. It can be active together with TEMPTATION_MARKED.
     */
    public static final DeferredHolder<MobEffect, TemptationMagicJammingEffect> TEMPTATION_MAGIC_JAMMING =
            MOB_EFFECTS.register("temptation_magic_jamming", TemptationMagicJammingEffect::new);

    /**
     * A constructor-reference entry under the id invisible_barrier.
     */
    public static final DeferredHolder<MobEffect, InvisibleBarrierEffect> INVISIBLE_BARRIER =
            MOB_EFFECTS.register("invisible_barrier", InvisibleBarrierEffect::new);

    /**
     * A constructor-reference entry under the id stardust_production.
     */
    public static final DeferredHolder<MobEffect, StardustProductionEffect> STARDUST_PRODUCTION =
            MOB_EFFECTS.register("stardust_production", StardustProductionEffect::new);

    /**
     * FrostVisualEffect is reused further down for FREEZING_BREATH, ARK_SAINTS_COAT,
     * ARK_RADIANCE_CHARGE and HOLY_RAY_CHANT. As with the other shared classes, each id is its own
     * effect.
     */
    public static final DeferredHolder<MobEffect, FrostVisualEffect> TRUE_DRAGON_BLIZZARD =
            MOB_EFFECTS.register("true_dragon_blizzard", FrostVisualEffect::new);

    /**
     * The second FrostVisualEffect entry, with its own instance under freezing_breath.
     */
    public static final DeferredHolder<MobEffect, FrostVisualEffect> FREEZING_BREATH =
            MOB_EFFECTS.register("freezing_breath", FrostVisualEffect::new);

    /**
     * StormVisualEffect likewise backs RUIN_TEMPEST, DEVASTATING_STORM, GRAVITY_FIELD and
     * GRAVITY_PIN as separate entries.
     */
    public static final DeferredHolder<MobEffect, StormVisualEffect> DESTRUCTION_STORM =
            MOB_EFFECTS.register("destruction_storm", StormVisualEffect::new);

    /**
     * The second StormVisualEffect entry, under ruin_tempest.
     */
    public static final DeferredHolder<MobEffect, StormVisualEffect> RUIN_TEMPEST =
            MOB_EFFECTS.register("ruin_tempest", StormVisualEffect::new);

    /**
     * The third StormVisualEffect entry, under devastating_storm.
     */
    public static final DeferredHolder<MobEffect, StormVisualEffect> DEVASTATING_STORM =
            MOB_EFFECTS.register("devastating_storm", StormVisualEffect::new);

    /**
     * ScorchVisualEffect likewise backs CANNON_CHANT, BLOODY_LAVA, BLOODY_LAVA_COATED and
     * BURNING_BREATH as separate entries.
     */
    public static final DeferredHolder<MobEffect, ScorchVisualEffect> EARTHSTAR_CHANT =
            MOB_EFFECTS.register("earthstar_chant", ScorchVisualEffect::new);

    /**
     * Reuses StormVisualEffect, although it is declared after EARTHSTAR_CHANT and the gravity ids
     * are not storms by name. It has its own instance.
     */
    public static final DeferredHolder<MobEffect, StormVisualEffect> GRAVITY_FIELD =
            MOB_EFFECTS.register("gravity_field", StormVisualEffect::new);

    /**
     * The fifth and last StormVisualEffect entry, under gravity_pin.
     */
    public static final DeferredHolder<MobEffect, StormVisualEffect> GRAVITY_PIN =
            MOB_EFFECTS.register("gravity_pin", StormVisualEffect::new);

    /**
     * A constructor-reference entry with its own class, IceEncasedEffect, not one of the shared
     * visual classes.
     */
    public static final DeferredHolder<MobEffect, IceEncasedEffect> ICE_ENCASED =
            MOB_EFFECTS.register("ice_encased", IceEncasedEffect::new);

    /**
     * Id is "nuclear_cannon_chant", longer than the field name.
     */
    public static final DeferredHolder<MobEffect, ScorchVisualEffect> CANNON_CHANT =
            MOB_EFFECTS.register("nuclear_cannon_chant", ScorchVisualEffect::new);

    /**
     * The third FrostVisualEffect entry, under ark_saints_coat.
     */
    public static final DeferredHolder<MobEffect, FrostVisualEffect> ARK_SAINTS_COAT =
            MOB_EFFECTS.register("ark_saints_coat", FrostVisualEffect::new);
    /**
     * The fourth FrostVisualEffect entry, under ark_radiance_charge. It is independent of
     * ARK_SAINTS_COAT.
     */
    public static final DeferredHolder<MobEffect, FrostVisualEffect> ARK_RADIANCE_CHARGE =
            MOB_EFFECTS.register("ark_radiance_charge", FrostVisualEffect::new);
    /**
     * The fifth and last FrostVisualEffect entry, under holy_ray_chant.
     */
    public static final DeferredHolder<MobEffect, FrostVisualEffect> HOLY_RAY_CHANT =
            MOB_EFFECTS.register("holy_ray_chant", FrostVisualEffect::new);

    /**
     * The third ScorchVisualEffect entry, under bloody_lava.
     */
    public static final DeferredHolder<MobEffect, ScorchVisualEffect> BLOODY_LAVA =
            MOB_EFFECTS.register("bloody_lava", ScorchVisualEffect::new);
    /**
     * The fourth ScorchVisualEffect entry. bloody_lava_coated is its own id, separate from
     * bloody_lava.
     */
    public static final DeferredHolder<MobEffect, ScorchVisualEffect> BLOODY_LAVA_COATED =
            MOB_EFFECTS.register("bloody_lava_coated", ScorchVisualEffect::new);
    /**
     * The fifth and last ScorchVisualEffect entry, under burning_breath.
     */
    public static final DeferredHolder<MobEffect, ScorchVisualEffect> BURNING_BREATH =
            MOB_EFFECTS.register("burning_breath", ScorchVisualEffect::new);

    /**
     * The first of three napalm ids, each with a different class.
     */
    public static final DeferredHolder<MobEffect, NapalmChantEffect> NAPALM_CHANT =
            MOB_EFFECTS.register("napalm_chant", NapalmChantEffect::new);

    /**
     * Second napalm entry. It uses a constructor reference, unlike NAPALM_SMOKE below.
     */
    public static final DeferredHolder<MobEffect, NapalmFlamesEffect> NAPALM_FLAMES =
            MOB_EFFECTS.register("napalm_flames", NapalmFlamesEffect::new);

    /**
     * The argument is bound once, when the registry is populated. Every napalm_smoke application
     * then shares this single effect object and its value; to vary it, register a separate entry.
     */
    public static final DeferredHolder<MobEffect, NapalmSmokeEffect> NAPALM_SMOKE =
            MOB_EFFECTS.register("napalm_smoke", () -> new NapalmSmokeEffect(0.5));

    /**
     * A constructor-reference entry under the id unconscious.
     */
    public static final DeferredHolder<MobEffect, UnconsciousEffect> UNCONSCIOUS =
            MOB_EFFECTS.register("unconscious", UnconsciousEffect::new);

    /**
     * These three marks share one class and differ here only by colour: TASTED packs to
     * 0xFFC43C78, FORGOTTEN to 0xFF786E8C and SHELL to 0xFF3C3646. They remain three separate
     * effects, and an entity can hold any combination of them.
     */
    public static final DeferredHolder<MobEffect, WitchsGluttonyMarkEffect> TASTED =
            MOB_EFFECTS.register("tasted", () -> new WitchsGluttonyMarkEffect(new Color(196, 60, 120).getRGB()));

    /**
     * The constructor here takes only a colour, so the category of all three gluttony marks is
     * decided inside WitchsGluttonyMarkEffect.
     */
    public static final DeferredHolder<MobEffect, WitchsGluttonyMarkEffect> FORGOTTEN =
            MOB_EFFECTS.register("forgotten", () -> new WitchsGluttonyMarkEffect(new Color(120, 110, 140).getRGB()));

    /**
     * Because the category lives in the class, changing it there changes TASTED, FORGOTTEN and
     * SHELL together.
     */
    public static final DeferredHolder<MobEffect, WitchsGluttonyMarkEffect> SHELL =
            MOB_EFFECTS.register("shell", () -> new WitchsGluttonyMarkEffect(new Color(60, 54, 70).getRGB()));

    /**
     * A constructor-reference entry under the id spatial_lock.
     */
    public static final DeferredHolder<MobEffect, SpatialLockEffect> SPATIAL_LOCK =
            MOB_EFFECTS.register("spatial_lock", SpatialLockEffect::new);

    /**
     * The first of two CoreDamageEffect entries. ISOLATE below is the second, with its own
     * instance.
     */
    public static final DeferredHolder<MobEffect, CoreDamageEffect> CORE_DAMAGE =
            MOB_EFFECTS.register("core_damage", CoreDamageEffect::new);

    /**
     * One of the few entries here declared HARMFUL; (20, 80, 10) packs to 0xFF14500A.
     */
    public static final DeferredHolder<MobEffect, CursedPoisonEffect> CURSED_POISON =
            MOB_EFFECTS.register("cursed_poison", () -> new CursedPoisonEffect(MobEffectCategory.HARMFUL, new Color(20, 80, 10).getRGB()));

    /**
     * Reuses CoreDamageEffect under the id "isolate". It behaves as that class does, but it is
     * applied, saved and removed independently of CORE_DAMAGE.
     */
    public static final DeferredHolder<MobEffect, CoreDamageEffect> ISOLATE =
            MOB_EFFECTS.register("isolate", CoreDamageEffect::new);

    /**
     * A constructor-reference entry under the id mood.
     */
    public static final DeferredHolder<MobEffect, MoodEffect> MOOD =
            MOB_EFFECTS.register("mood", MoodEffect::new);

    /**
     * A constructor-reference entry under the id rotting.
     */
    public static final DeferredHolder<MobEffect, RottingEffect> ROTTING =
            MOB_EFFECTS.register("rotting", RottingEffect::new);

    /**
     * A constructor-reference entry under the id burned_out.
     */
    public static final DeferredHolder<MobEffect, BurnedOutEffect> BURNED_OUT =
            MOB_EFFECTS.register("burned_out", BurnedOutEffect::new);


    /**
     * Attach this register to the mod event bus during mod construction, before registration
     * events fire; every supplier above runs then, once. Until that happens, get() on any field
     * here has no value to return, so nothing may read these holders from earlier static code.
     */
    public static void register(IEventBus bus) {
        // Subscribes the register to the registry event on the given bus. NeoForge's
        // DeferredRegister throws if it is attached to a second bus, and it also throws on new
        // register calls after that event has fired.
        MOB_EFFECTS.register(bus);
    }

    /**
     * Fields declared below register() are still added in time. Calling register() first
     * initialises this class, which runs every static field initialiser in source order, including
     * these trailing ones. So all entries already exist before MOB_EFFECTS.register(bus) runs.
     */
    public static final DeferredHolder<MobEffect, VineRootedEffect> VINE_ROOTED =
            MOB_EFFECTS.register("vine_rooted", VineRootedEffect::new);

    /**
     * A constructor-reference entry, added in the trailing block after register().
     */
    public static final DeferredHolder<MobEffect, DeterminedEffect> DETERMINED =
            MOB_EFFECTS.register("determined", DeterminedEffect::new);

    /**
     * A constructor-reference entry under the id restricted.
     */
    public static final DeferredHolder<MobEffect, RestrictedEffect> RESTRICTED =
            MOB_EFFECTS.register("restricted", RestrictedEffect::new);

    /**
     * A constructor-reference entry. It is separate from HEAL_FATIGUE on the next entry, though
     * both names concern healing.
     */
    public static final DeferredHolder<MobEffect, SpiritualAntiHealEffect> SPIRITUAL_ANTI_HEAL =
            MOB_EFFECTS.register("spiritual_anti_heal", SpiritualAntiHealEffect::new);

    /**
     * A constructor-reference entry under the id heal_fatigue.
     */
    public static final DeferredHolder<MobEffect, HealFatigueEffect> HEAL_FATIGUE =
            MOB_EFFECTS.register("heal_fatigue", HealFatigueEffect::new);

    /**
     * A constructor-reference entry under the id stolen_time.
     */
    public static final DeferredHolder<MobEffect, StolenTimeEffect> STOLEN_TIME =
            MOB_EFFECTS.register("stolen_time", StolenTimeEffect::new);

    /**
     * A constructor-reference entry under the id the_one.
     */
    public static final DeferredHolder<MobEffect, TheOneEffect> THE_ONE =
            MOB_EFFECTS.register("the_one", TheOneEffect::new);

    /**
     * heavy_gravity and weightless are two independent ids. Both can be present on one entity at
     * once.
     */
    public static final DeferredHolder<MobEffect, HeavyGravityEffect> HEAVY_GRAVITY =
            MOB_EFFECTS.register("heavy_gravity", HeavyGravityEffect::new);

    /**
     * A constructor-reference entry under the id weightless.
     */
    public static final DeferredHolder<MobEffect, WeightlessEffect> WEIGHTLESS =
            MOB_EFFECTS.register("weightless", WeightlessEffect::new);

    /**
     * A constructor-reference entry under the id bleeding.
     */
    public static final DeferredHolder<MobEffect, BleedingEffect> BLEEDING =
            MOB_EFFECTS.register("bleeding", BleedingEffect::new);

    /**
     * A constructor-reference entry under the id spirit_union.
     */
    public static final DeferredHolder<MobEffect, SpiritUnionEffect> SPIRIT_UNION =
            MOB_EFFECTS.register("spirit_union", SpiritUnionEffect::new);

    /**
     * A constructor-reference entry under the id memory_loss.
     */
    public static final DeferredHolder<MobEffect, MemoryLossEffect> MEMORY_LOSS =
            MOB_EFFECTS.register("memory_loss", MemoryLossEffect::new);

    /**
     * A constructor-reference entry. It is distinct from DRAGONMADDNESS despite the similar word.
     */
    public static final DeferredHolder<MobEffect, MadnessEffect> MADNESS =
            MOB_EFFECTS.register("madness", MadnessEffect::new);

    /**
     * A constructor-reference entry under the id vanity_injection.
     */
    public static final DeferredHolder<MobEffect, VanityInjectionEffect> VANITY_INJECTION =
            MOB_EFFECTS.register("vanity_injection", VanityInjectionEffect::new);

    /**
     * Effects read by the commandment domains, Orpheus, Chiron and the Slayer hazards. The plain
     * ones are anonymous subclasses like WHITE_FLAME_CASTER: they only matter to code checking for them.
     */
    public static final DeferredHolder<MobEffect, ExhaustionEffect> EXHAUSTION =
            MOB_EFFECTS.register("exhaustion", ExhaustionEffect::new);
    /**
     * A constructor-reference entry under the id faithless.
     */
    public static final DeferredHolder<MobEffect, FaithlessEffect> FAITHLESS =
            MOB_EFFECTS.register("faithless", FaithlessEffect::new);
    /**
     * selfishness and selfless are separate ids with separate classes.
     */
    public static final DeferredHolder<MobEffect, SelfishnessEffect> SELFISHNESS =
            MOB_EFFECTS.register("selfishness", SelfishnessEffect::new);
    /**
     * A constructor-reference entry under the id selfless.
     */
    public static final DeferredHolder<MobEffect, SelflessEffect> SELFLESS =
            MOB_EFFECTS.register("selfless", SelflessEffect::new);
    /**
     * A constructor-reference entry under the id serpent_venom.
     */
    public static final DeferredHolder<MobEffect, SerpentVenomEffect> SERPENT_VENOM =
            MOB_EFFECTS.register("serpent_venom", SerpentVenomEffect::new);
    /**
     * SlayerBurnEffect takes a colour, a damage type from NightmareDamageTypes and a boolean;
     * STARBURN passes false. The colour packs to 0xFFFFC85A. The damage type constant is read when
     * the supplier runs, not when this class loads.
     */
    public static final DeferredHolder<MobEffect, SlayerBurnEffect> STARBURN =
            MOB_EFFECTS.register("starburn", () -> new SlayerBurnEffect(new Color(255, 200, 90).getRGB(), NightmareDamageTypes.STARBURN, false));
    /**
     * Same class as STARBURN but its own instance. Its arguments are 0xFF78FF3C, the RADIATION
     * damage type and true for the boolean.
     */
    public static final DeferredHolder<MobEffect, SlayerBurnEffect> RADIATION =
            MOB_EFFECTS.register("radiation", () -> new SlayerBurnEffect(new Color(120, 255, 60).getRGB(), NightmareDamageTypes.RADIATION, true));
    /**
     * An anonymous subclass like WHITE_FLAME_CASTER, HARMFUL, packed to 0xFF5A463C. Each {} body
     * creates its own class, so IMPURITY's class differs from HATRED's.
     */
    public static final DeferredHolder<MobEffect, MobEffect> IMPURITY =
            MOB_EFFECTS.register("impurity", () -> new MobEffect(MobEffectCategory.HARMFUL, new Color(90, 70, 60).getRGB()) {});
    /**
     * An anonymous marker subclass, BENEFICIAL, packed to 0xFFFAFADC.
     */
    public static final DeferredHolder<MobEffect, MobEffect> PURIFIED =
            MOB_EFFECTS.register("purified", () -> new MobEffect(MobEffectCategory.BENEFICIAL, new Color(250, 250, 220).getRGB()) {});
    /**
     * An anonymous marker subclass, HARMFUL, packed to 0xFF961428.
     */
    public static final DeferredHolder<MobEffect, MobEffect> HATRED =
            MOB_EFFECTS.register("hatred", () -> new MobEffect(MobEffectCategory.HARMFUL, new Color(150, 20, 40).getRGB()) {});
    /**
     * An anonymous marker subclass, HARMFUL, packed to 0xFFC8B4FF. It is separate from every other
     * stun-like effect here.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ORPHEUS_STUN =
            MOB_EFFECTS.register("orpheus_stun", () -> new MobEffect(MobEffectCategory.HARMFUL, new Color(200, 180, 255).getRGB()) {});
    /**
     * An anonymous marker subclass, BENEFICIAL, packed to 0xFFA07850.
     */
    public static final DeferredHolder<MobEffect, MobEffect> CHIRON_VISAGE =
            MOB_EFFECTS.register("chiron_visage", () -> new MobEffect(MobEffectCategory.BENEFICIAL, new Color(160, 120, 80).getRGB()) {});
    /** Dragon Slayer effects: the dragonization stage/element meter and the riding sickness. */
    public static final DeferredHolder<MobEffect, DragonizationEffect> DRAGONIZATION =
            MOB_EFFECTS.register("dragonization", DragonizationEffect::new);
    /**
     * An anonymous marker subclass, HARMFUL, packed to 0xFF5A8C3C. It is the last entry, and it is
     * still registered because the class initialiser finishes before register(bus) executes.
     */
    public static final DeferredHolder<MobEffect, MobEffect> MOTION_SICKNESS =
            MOB_EFFECTS.register("motion_sickness", () -> new MobEffect(MobEffectCategory.HARMFUL, new Color(90, 140, 60).getRGB()) {});
}
