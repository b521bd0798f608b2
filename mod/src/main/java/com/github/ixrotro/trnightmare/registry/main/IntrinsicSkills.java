/*
 * Registers twenty-two ManasSkill types under the "trnightmare" namespace through one deferred
 * register. Each public holder pairs a registry id with a constructor reference, and that
 * constructor runs only when the skill registry's registration event fires, not when this class
 * loads. register must be given the mod event bus before that event, otherwise every holder stays
 * unbound and calling get on it fails. Other code reaches a skill through its holder field, so the
 * field name, the id string and the class name need not match.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.AssaultModeSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.BlackFlameThunderSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.CNPCLockSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.CalamityChiRelease;
import com.github.ixrotro.trnightmare.main.intrinsics.ChaosStrikes;
import com.github.ixrotro.trnightmare.main.intrinsics.DarkChiRelease;
import com.github.ixrotro.trnightmare.main.intrinsics.DarkMagicReleaseSkill;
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
import com.github.ixrotro.trnightmare.main.intrinsics.SpiritTreeBlessingSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.SteelDragonArmorSkill;
import com.github.ixrotro.trnightmare.main.intrinsics.SteelKiReleaseSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class IntrinsicSkills {

    /**
     * Shares the "trnightmare" namespace and the skill registry key with the register in
     * ExtraSkills, so ids across both classes must stay distinct; a repeated id would clash when
     * both registers fire.
     */
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Resolves to the single AssaultModeSkill built at registration, under the registry name
     * "trnightmare:assault_mode".
     */
    public static final DeferredHolder<ManasSkill, AssaultModeSkill> ASSAULT_MODE =
            SKILLS.register("assault_mode", AssaultModeSkill::new);


    public static final DeferredHolder<ManasSkill, DarkMagicReleaseSkill> DARK_MAGIC_RELEASE =
            SKILLS.register("dark_magic_release", DarkMagicReleaseSkill::new);

    public static final DeferredHolder<ManasSkill, DemonicPowerSkill> DEMONIC_POWER =
            SKILLS.register("demonic_power", DemonicPowerSkill::new);

    public static final DeferredHolder<ManasSkill, GiantDanceSkill> GIANT_DANCE =
            SKILLS.register("giant_dance", GiantDanceSkill::new);

    public static final DeferredHolder<ManasSkill, GoddessIncarnationSkill> GODDESS_INCARNATION =
            SKILLS.register("goddess_incarnation", GoddessIncarnationSkill::new);

    /**
     * Callers reference this holder as HEAVVY_METAL, while lookups by registry name use
     * "trnightmare:heavy_metal".
     */
    public static final DeferredHolder<ManasSkill, HeavyMetalSkill> HEAVVY_METAL =
            SKILLS.register("heavy_metal", HeavyMetalSkill::new);

    public static final DeferredHolder<ManasSkill, HellblazeSkill> HELLBLAZE =
            SKILLS.register("hellblaze", HellblazeSkill::new);

    public static final DeferredHolder<ManasSkill, HolyMagicReleaseSkill> HOLY_MAGIC_RELEASE =
            SKILLS.register("holy_magic_release", HolyMagicReleaseSkill::new);

    public static final DeferredHolder<ManasSkill, MagicalEyeSkill> MAGICAL_EYE =
            SKILLS.register("magical_eye", MagicalEyeSkill::new);

    public static final DeferredHolder<ManasSkill, MagicRegeneration> MAGIC_REGENERATION =
            SKILLS.register("magic_regeneration", MagicRegeneration::new);

    public static final DeferredHolder<ManasSkill, SpiritTreeBlessingSkill> SPIRIT_TREE_BLESSING =
            SKILLS.register("spirit_tree_blessing", SpiritTreeBlessingSkill::new);

    public static final DeferredHolder<ManasSkill, BlackFlameThunderSkill> BLACK_FLAME_THUNDER =
            SKILLS.register("black_flame_thunder", BlackFlameThunderSkill::new);

    public static final DeferredHolder<ManasSkill, SteelKiReleaseSkill> STEEL_KI_RELEASE =
            SKILLS.register("steel_ki_release", SteelKiReleaseSkill::new);

    /**
     * Each holder is typed to its concrete class, so get returns SteelDragonArmorSkill here
     * without a cast.
     */
    public static final DeferredHolder<ManasSkill, SteelDragonArmorSkill> STEEL_DRAGON_ARMOR =
            SKILLS.register("steel_dragon_armor", SteelDragonArmorSkill::new);

    public static final DeferredHolder<ManasSkill, HellblazeDragonArmorSkill> HELLBLAZE_DRAGON_ARMOR =
            SKILLS.register("hellblaze_dragon_armor", HellblazeDragonArmorSkill::new);

    /**
     * LOCK and LOCK2 are separate entries: "lock" builds LockSkill and "lock2" builds
     * CNPCLockSkill, so each resolves to a different skill object.
     */
    public static final DeferredHolder<ManasSkill, LockSkill> LOCK=
            SKILLS.register("lock", LockSkill::new);

    public static final DeferredHolder<ManasSkill, CNPCLockSkill> LOCK2=
            SKILLS.register("lock2", CNPCLockSkill::new);

    public static final DeferredHolder<ManasSkill, HiddenVoid> HIDDEN_VOID=
            SKILLS.register("hidden_void", HiddenVoid::new);

    public static final DeferredHolder<ManasSkill, ChaosStrikes> CHOAS_STRIKES =
            SKILLS.register("chaos_strikes", ChaosStrikes::new);

    /**
     * The three chi ids (saint_chi, dark_chi, calamity_chi) differ from their class names, which
     * end in ChiRelease; the id, not the class name, forms the registry name.
     */
    public static final DeferredHolder<ManasSkill, SaintChiRelease> SAINT_CHI =
            SKILLS.register("saint_chi", SaintChiRelease::new);

    public static final DeferredHolder<ManasSkill, DarkChiRelease> DARK_CHI =
            SKILLS.register("dark_chi", DarkChiRelease::new);

    public static final DeferredHolder<ManasSkill, CalamityChiRelease> CALAMITY_CHI =
            SKILLS.register("calamity_chi", CalamityChiRelease::new);

    /**
     * Hooks the register onto the mod event bus so its entries are added when the skill registry
     * fires; call it once, since attaching the same DeferredRegister to a second bus fails.
     */
    public static void register(IEventBus modEventBus) {
        SKILLS.register(modEventBus);

    }
}
