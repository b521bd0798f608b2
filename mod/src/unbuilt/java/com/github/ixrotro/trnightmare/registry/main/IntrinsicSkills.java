/*
 * Declares the mod's intrinsic skills in the same way ExtraSkills declares its extra ones: a
 * deferred register on the ManasCore skill registry under the trnightmare namespace. The static
 * initializer fills the register, and register attaches it to the mod bus. Entries are built from
 * their constructors only when the registry event fires, and each public field is the handle for
 * reaching its skill afterwards. The attach method here is named register rather than init, and
 * NightmareRegistry calls it by that name.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.main.intrinsics.AnchorWave;
import com.github.ixrotro.trnightmare.main.intrinsics.ApotheosisSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.AssaultModeSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.BlackFlameThunderSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.CNPCLockSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.CalamityChiRelease;
import com.github.ixrotro.trnightmare.main.intrinsics.ChaosStrikes;
import com.github.ixrotro.trnightmare.main.intrinsics.DarkChiRelease;
import com.github.ixrotro.trnightmare.main.intrinsics.DarkMagicReleaseSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.DeathmanSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.DemonicPowerSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.GiantDanceSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.GoddessIncarnationSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.HeavyMetalSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.HellblazeDragonArmorSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.HellblazeSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.HiddenVoid;
import com.github.ixrotro.trnightmare.main.intrinsics.HolyMagicReleaseSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.LockSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.MagicRegeneration;
import com.github.ixrotro.trnightmare.main.intrinsics.MagicalEyeSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.SaintChiRelease;
import com.github.ixrotro.trnightmare.main.intrinsics.SoulWeaponSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.SpiritTreeBlessingSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.SteelDragonArmorSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.SteelKiReleaseSkill;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(
        modid = "trnightmare",
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public class IntrinsicSkills {
    /**
     * A register separate from the one in ExtraSkills, but with the same registry and namespace,
     * so an id here and the same id there resolve to the same key in the skill registry.
     */
    private static final DeferredRegister<ManasSkill> registry;
    /**
     * Handles resolve only after registration; calling get() before then throws.
     */
    public static final RegistryObject<AssaultModeSkill> ASSAULT_MODE;
    public static final RegistryObject<DarkMagicReleaseSkill> DARK_MAGIC_RELEASE;
    public static final RegistryObject<DemonicPowerSkill> DEMONIC_POWER;
    public static final RegistryObject<GiantDanceSkill> GIANT_DANCE;
    public static final RegistryObject<GoddessIncarnationSkill> GODDESS_INCARNATION;
    /**
     * The field is spelled HEAVVY_METAL but registered as heavy_metal; renaming the field changes
     * only source code, while changing the id changes the key that lookups use.
     */
    public static final RegistryObject<HeavyMetalSkill> HEAVVY_METAL;
    public static final RegistryObject<HellblazeSkill> HELLBLAZE;
    public static final RegistryObject<HolyMagicReleaseSkill> HOLY_MAGIC_RELEASE;
    public static final RegistryObject<MagicalEyeSkill> MAGICAL_EYE;
    public static final RegistryObject<MagicRegeneration> MAGIC_REGENERATION;
    public static final RegistryObject<SpiritTreeBlessingSkill> SPIRIT_TREE_BLESSING;
    public static final RegistryObject<BlackFlameThunderSkill> BLACK_FLAME_THUNDER;
    public static final RegistryObject<SteelKiReleaseSkill> STEEL_KI_RELEASE;
    public static final RegistryObject<SteelDragonArmorSkill> STEEL_DRAGON_ARMOR;
    public static final RegistryObject<SoulWeaponSkill> SOUL_WEAPON;
    public static final RegistryObject<HellblazeDragonArmorSkill> HELLBLAZE_DRAGON_ARMOR;
    /**
     * LOCK and LOCK2 are two distinct skills, with ids lock and lock2 and classes LockSkill and
     * CNPCLockSkill.
     */
    public static final RegistryObject<LockSkill> LOCK;
    public static final RegistryObject<CNPCLockSkill> LOCK2;
    public static final RegistryObject<ApotheosisSkill> APOTHEOSIS;
    public static final RegistryObject<DeathmanSkill> DEATHMAN;
    public static final RegistryObject<HiddenVoid> HIDDEN_VOID;
    /**
     * The field is spelled CHOAS_STRIKES, while the id is chaos_strikes.
     */
    public static final RegistryObject<ChaosStrikes> CHOAS_STRIKES;
    public static final RegistryObject<AnchorWave> ANCHOR_WAVE;
    /**
     * The three chi entries use the short ids saint_chi, dark_chi and calamity_chi, while their
     * classes end in ChiRelease.
     */
    public static final RegistryObject<SaintChiRelease> SAINT_CHI;
    public static final RegistryObject<DarkChiRelease> DARK_CHI;
    public static final RegistryObject<CalamityChiRelease> CALAMITY_CHI;

    /**
     * Must be called during mod construction, before the skill registry event; once that event has
     * passed, these entries are never added.
     */
    public static void register(IEventBus modEventBus) {
        registry.register(modEventBus);
    }

    static {
        // Runs on first class load, so the fields are filled before any code can read them, though
        // their values are not yet usable.
        registry = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
        // Each call records an id and a constructor reference; the constructor runs when the
        // registry event builds the entry.
        ASSAULT_MODE = registry.register("assault_mode", AssaultModeSkill::new);
        DARK_MAGIC_RELEASE = registry.register("dark_magic_release", DarkMagicReleaseSkill::new);
        DEMONIC_POWER = registry.register("demonic_power", DemonicPowerSkill::new);
        GIANT_DANCE = registry.register("giant_dance", GiantDanceSkill::new);
        GODDESS_INCARNATION = registry.register("goddess_incarnation", GoddessIncarnationSkill::new);
        HEAVVY_METAL = registry.register("heavy_metal", HeavyMetalSkill::new);
        HELLBLAZE = registry.register("hellblaze", HellblazeSkill::new);
        HOLY_MAGIC_RELEASE = registry.register("holy_magic_release", HolyMagicReleaseSkill::new);
        MAGICAL_EYE = registry.register("magical_eye", MagicalEyeSkill::new);
        MAGIC_REGENERATION = registry.register("magic_regeneration", MagicRegeneration::new);
        SPIRIT_TREE_BLESSING = registry.register("spirit_tree_blessing", SpiritTreeBlessingSkill::new);
        BLACK_FLAME_THUNDER = registry.register("black_flame_thunder", BlackFlameThunderSkill::new);
        STEEL_KI_RELEASE = registry.register("steel_ki_release", SteelKiReleaseSkill::new);
        STEEL_DRAGON_ARMOR = registry.register("steel_dragon_armor", SteelDragonArmorSkill::new);
        SOUL_WEAPON = registry.register("soul_weapon", SoulWeaponSkill::new);
        HELLBLAZE_DRAGON_ARMOR = registry.register("hellblaze_dragon_armor", HellblazeDragonArmorSkill::new);
        LOCK = registry.register("lock", LockSkill::new);
        // The id lock2 is what tells this entry apart from lock, so the two strings must stay
        // different.
        LOCK2 = registry.register("lock2", CNPCLockSkill::new);
        APOTHEOSIS = registry.register("apotheosis", ApotheosisSkill::new);
        DEATHMAN = registry.register("deathman", DeathmanSkill::new);
        HIDDEN_VOID = registry.register("hidden_void", HiddenVoid::new);
        CHOAS_STRIKES = registry.register("chaos_strikes", ChaosStrikes::new);
        ANCHOR_WAVE = registry.register("anchor_wave", AnchorWave::new);
        SAINT_CHI = registry.register("saint_chi", SaintChiRelease::new);
        DARK_CHI = registry.register("dark_chi", DarkChiRelease::new);
        // A repeated or invalid id anywhere above throws during class loading, which makes every
        // later use of this class fail.
        CALAMITY_CHI = registry.register("calamity_chi", CalamityChiRelease::new);
    }
}
