/*
 * Registers the mod's status effects with Forge under the trnightmare namespace. One
 * DeferredRegister gathers a supplier per effect while the class's static fields initialise. The
 * register method must then attach it to the mod event bus during mod construction. Forge calls
 * the suppliers when the effect registry fires, and after that each RegistryObject field resolves
 * to its MobEffect. Entries that pass constructor arguments all use MobEffectCategory.BENEFICIAL
 * and one of three packed colours, while method-reference entries pass neither and leave both to
 * their classes.
 */
package com.github.ixrotro.trnightmare.registry.main;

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
import com.github.ixrotro.trnightmare.main.mob_effect.CostlessRegenEffect;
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
import com.github.ixrotro.trnightmare.main.mob_effect.IntangibleEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.KineticEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.KnightFury;
import com.github.ixrotro.trnightmare.main.mob_effect.KnightResolve;
import com.github.ixrotro.trnightmare.main.mob_effect.LeonidasEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.LiberationModeEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.MammonFlareEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.MonkSpeedBlitz;
import com.github.ixrotro.trnightmare.main.mob_effect.ReflectionEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.SlowHealEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.SurvivalEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.UltimateShieldEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.UnlimitedVoidEffect;
import com.github.ixrotro.trnightmare.main.mob_effect.WhiteBurnEffect;

import java.awt.Color;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static members: the method that attaches the register, and the RegistryObject handles
 * other code calls get() on once registration has run.
 */
public class NightmareMobEffects {

    /**
     * Call once with the mod event bus before its registry events fire. Forge refuses to attach
     * the same DeferredRegister to a second bus, and if this is never called no effect is ever
     * created.
     */
    public static void register(IEventBus modEventBus) {
        registry.register(modEventBus);
    }
    /**
     * Has to stay above every RegistryObject field, because static fields initialise in source
     * order and a field initialiser reading this before it is assigned would hit null. The
     * namespace prefixes each id, so "arrogance" becomes trnightmare:arrogance.
     */
    private static final DeferredRegister<MobEffect> registry = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS,"trnightmare");

    /**
     * new Color(210, 255, 255).getRGB() packs alpha, red, green and blue into one int, 0xFFD2FFFF
     * here (210 is 0xD2), which is the colour form MobEffect takes; each argument-passing entry
     * down to mammon_flare reuses it.
     */
    public static final RegistryObject<MobEffect> ARROGANCE = registry.register("arrogance", () -> new ArroganceEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    /**
     * The string, not the field name, is the saved and looked-up id: this effect is
     * trnightmare:assault_moded, and editing the string changes which saved effect instances still
     * match it.
     */
    public static final RegistryObject<MobEffect> ASSAULT_MODE = registry.register("assault_moded", () -> new AssaultModeEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    /**
     * Field, id and class differ here: HELLBLAZED is stored as trnightmare:demon_burned and built
     * as HellblazeEffect, and HEAVYMETAL below likewise maps to metal_mode.
     */
    public static final RegistryObject<MobEffect> HELLBLAZED = registry.register("demon_burned", () -> new HellblazeEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> HEAVYMETAL = registry.register("metal_mode", () -> new HeavyMetalEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> GIANTDANCE = registry.register("giant_dance", () -> new GiantDanceEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> COSTLESS = registry.register("costless", () -> new CostlessRegenEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> SLOWHEAL = registry.register("slowheal", () -> new SlowHealEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> ASMODEUS = registry.register("asmodeus", () -> new AsmodeusDrainEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    /**
     * asmodeusd builds AsmodeusEmbracementEffect, while asmodeus above builds AsmodeusDrainEffect;
     * the trailing letter is the only difference between the two ids.
     */
    public static final RegistryObject<MobEffect> ASMODEUSD = registry.register("asmodeusd", () -> new AsmodeusEmbracementEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> BEASTGOD = registry.register("beastgod", () -> new BeastGodEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> BLACKPARA = registry.register("blackpara", () -> new BlackParalysisEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> LIBERATION = registry.register("liberation", () -> new LiberationModeEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> DRAGONMADDNESS = registry.register("dragonmaddness", () -> new DragonMaddnessEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> COWARD = registry.register("coward", () -> new CowardEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> COURAGE = registry.register("courage", () -> new CourageEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    /**
     * The method reference calls a no-argument constructor, so category and colour are not chosen
     * in this file; the supplier still runs only when the registry fires.
     */
    public static final RegistryObject<MobEffect> ACCELERATION_OVERDRIVE = registry.register("acceleration_overdrive", AccelerationOverdriveEffect::new);
    /**
     * Stored as trnightmare:white_flame but built from WhiteBurnEffect.
     */
    public static final RegistryObject<MobEffect> WHITE_FLAME = registry.register("white_flame", () -> new WhiteBurnEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> MAMMON_FLARE = registry.register("mammon_flare", () -> new MammonFlareEffect(MobEffectCategory.BENEFICIAL, new Color(210, 255, 255).getRGB()));
    public static final RegistryObject<MobEffect> APOTHE = registry.register("apotheosis", ApotheosisEffect::new);

    /**
     * The colour for this group of seven is new Color(0, 0, 0).getRGB(), which packs to
     * 0xFF000000, opaque black.
     */
    public static final RegistryObject<MobEffect> KNIGHTS = registry.register("knight_fury", () -> new KnightFury(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB()));
    public static final RegistryObject<MobEffect> ASTRALPROTECTION = registry.register("astral_protection", () -> new AstralProtection(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB()));
    public static final RegistryObject<MobEffect> KNIGHTSS = registry.register("knight_resolve", () -> new KnightResolve(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB()));
    public static final RegistryObject<MobEffect> DIVINEREGEN = registry.register("divine_regeneration", () -> new DivineRegeneration(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB()));
    /**
     * bardic constructs its own DivineRegeneration, so it is a separate id with the same class as
     * divine_regeneration. Each supplier returns a fresh object because one object cannot sit in
     * the registry under two names.
     */
    public static final RegistryObject<MobEffect> BARDIC = registry.register("bardic", () -> new DivineRegeneration(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB()));
    public static final RegistryObject<MobEffect> MONKSPEED = registry.register("monk_speed", () -> new MonkSpeedBlitz(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB()));
    public static final RegistryObject<MobEffect> CTHULHUDRAIN = registry.register("cthulhu_drain", () -> new CthulhuDrainEffect(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB()));

    /**
     * These four use new Color(255, 105, 180).getRGB(), which packs to 0xFFFF69B4.
     */
    public static final RegistryObject<MobEffect> REFLECTION = registry.register("reflection", () -> new ReflectionEffect(MobEffectCategory.BENEFICIAL, new Color(255, 105, 180).getRGB()));
    public static final RegistryObject<MobEffect> INTANGIBLE = registry.register("intangible", () -> new IntangibleEffect(MobEffectCategory.BENEFICIAL, new Color(255, 105, 180).getRGB()));
    public static final RegistryObject<MobEffect> UNLIMITED_VOID = registry.register("unlimited_void", () -> new UnlimitedVoidEffect(MobEffectCategory.BENEFICIAL, new Color(255, 105, 180).getRGB()));
    public static final RegistryObject<MobEffect> LEONIDAS = registry.register("leonidas", () -> new LeonidasEffect(MobEffectCategory.BENEFICIAL, new Color(255, 105, 180).getRGB()));

    /**
     * From here to the end every entry is a method reference, so no category or colour is passed
     * in this file.
     */
    public static final RegistryObject<MobEffect> ENVIOUS_MIRROR = registry.register("envious_mirror", EnviousMirrorEffect::new);
    /**
     * Same class as envious_mirror, but the supplier makes a second instance, registered as
     * trnightmare:arroganz_mirror.
     */
    public static final RegistryObject<MobEffect> ARROGANZ_MIRROR = registry.register("arroganz_mirror", EnviousMirrorEffect::new);
    public static final RegistryObject<MobEffect> ULTIMATE_SHIELD = registry.register("ultimate_shield", UltimateShieldEffect::new);
    public static final RegistryObject<MobEffect> CASTLE_GUARD = registry.register("castle_guard", CastleGuardEffect::new);
    public static final RegistryObject<MobEffect> ARROGANZ_ANTISKILL = registry.register("arroganz_antiskill", ArroganzAntiSkillEffect::new);

    /**
     * Ids again diverge from field names: DEUS_BARRIER is trnightmare:deus and BACCHUS_RAGE below
     * is trnightmare:bacchus, so lookups by id must use those strings.
     */
    public static final RegistryObject<MobEffect> DEUS_BARRIER = registry.register("deus", DeusBarrierEffect::new);
    public static final RegistryObject<MobEffect> ACCELERATION = registry.register("acceleration", AccelerationEffect::new);
    public static final RegistryObject<MobEffect> SURVIVAL = registry.register("survival", SurvivalEffect::new);
    public static final RegistryObject<MobEffect> KINETIC = registry.register("kinetic", KineticEffect::new);
    public static final RegistryObject<MobEffect> BACCHUS_RAGE = registry.register("bacchus", BacchusRageEffect::new);
    /**
     * Entries are queued in field order, but no supplier here refers to another. Lines can be
     * reordered as long as the registry field stays above them all.
     */
    public static final RegistryObject<MobEffect> HOLY_ASCENSION = registry.register("holy_ascension", HolyAscensionEffect::new);
}
