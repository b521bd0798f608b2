/*
 * Registers the battlewill combat skills in the ManasCore skill registry under the trnightmare
 * namespace and publishes two fixed lists of their ids. A single shared DeferredRegister creates
 * each public holder when the class loads. The skill objects themselves are built only when
 * NeoForge fires the registry event, which happens only after init has attached that register to
 * the mod event bus. Other code reads skills through the holders. It reads the id lists as plain
 * strings that are written out by hand, not derived from the holders.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.battlewill.AirPalmSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.AuraArmorSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.BarrageStrikeSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.BattleModeSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.CleavingSlashSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.FightingStylesSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.GravityHammerSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.KillingArtsStyleSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.MaximumWillSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.MoonlessDrawSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.NightStrikeSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.OniPyreSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.OverwhelmingPresenceSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.PressureTrainingSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.RisingDragonSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.SkyWalkSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.SpinSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.SpiralPenetratorSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.SwallowReturnSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.ThousandCutsSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.VortexPunchSkill;
import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.BurningBulletArt;
import com.github.ixrotro.trnightmare.ability.battlewill.killingarts.DraconicBurstArt;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class BattlewillArts {
    /**
     * Keyed by SkillAPI's skill registry key and the namespace trnightmare, so every name given to
     * register below becomes an id such as trnightmare:vortex_punch. CommonSkills builds a second
     * register on the same key and namespace, so names must be unique across both classes.
     */
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(
                    SkillAPI.getSkillRegistryKey(),
                    "trnightmare");

    /**
     * Each entry passes a constructor reference as the supplier, so no skill instance exists at
     * class load, and calling get on a holder before the registry event has run fails because
     * nothing is bound yet.
     */
    public static final DeferredHolder<ManasSkill, VortexPunchSkill> VORTEX_PUNCH =
            SKILLS.register("vortex_punch", VortexPunchSkill::new);

    public static final DeferredHolder<ManasSkill, BarrageStrikeSkill> BARRAGE_STRIKE =
            SKILLS.register("barrage_strike", BarrageStrikeSkill::new);

    public static final DeferredHolder<ManasSkill, OniPyreSkill> ONI_PYRE =
            SKILLS.register("oni_pyre", OniPyreSkill::new);

    public static final DeferredHolder<ManasSkill, AuraArmorSkill> AURA_ARMOR =
            SKILLS.register("aura_armor", AuraArmorSkill::new);

    public static final DeferredHolder<ManasSkill, PressureTrainingSkill> PRESSURE_TRAINING =
            SKILLS.register("pressure_training", PressureTrainingSkill::new);

    public static final DeferredHolder<ManasSkill, SpiralPenetratorSkill> SPIRAL_PENETRATOR =
            SKILLS.register("spiral_penetrator", SpiralPenetratorSkill::new);


    public static final DeferredHolder<ManasSkill, BattleModeSkill> BATTLE_MODE =
            SKILLS.register("battle_mode", BattleModeSkill::new);
    public static final DeferredHolder<ManasSkill, AirPalmSkill> AIR_PALM =

            SKILLS.register("air_palm", AirPalmSkill::new);

    public static final DeferredHolder<ManasSkill, MaximumWillSkill> MAXIMUM_WILL =

            SKILLS.register("maximum_will", MaximumWillSkill::new);

    public static final DeferredHolder<ManasSkill, GravityHammerSkill> GRAVITY_HAMMER =

            SKILLS.register("gravity_hammer", GravityHammerSkill::new);

    public static final DeferredHolder<ManasSkill, NightStrikeSkill> NIGHT_STRIKE =

            SKILLS.register("night_strike", NightStrikeSkill::new);

    public static final DeferredHolder<ManasSkill, CleavingSlashSkill> CLEAVING_SLASH =

            SKILLS.register("cleaving_slash", CleavingSlashSkill::new);

    public static final DeferredHolder<ManasSkill, SpinSkill> SPIN =

            SKILLS.register("spin", SpinSkill::new);

    public static final DeferredHolder<ManasSkill, KillingArtsStyleSkill> KILLING_ARTS_STYLE =

            SKILLS.register("killing_arts_style", KillingArtsStyleSkill::new);

    /**
     * This entry and the next come from the killingarts subpackage but register into the same flat
     * namespace, so their ids carry no prefix for that grouping.
     */
    public static final DeferredHolder<ManasSkill, BurningBulletArt> BURNING_BULLET =

            SKILLS.register("burning_bullet", BurningBulletArt::new);

    public static final DeferredHolder<ManasSkill, DraconicBurstArt> DRACONIC_BURST =

            SKILLS.register("draconic_burst", DraconicBurstArt::new);

    public static final DeferredHolder<ManasSkill, MoonlessDrawSkill> MOONLESS_DRAW =

            SKILLS.register("moonless_draw", MoonlessDrawSkill::new);

    public static final DeferredHolder<ManasSkill, RisingDragonSkill> RISING_DRAGON =

            SKILLS.register("rising_dragon", RisingDragonSkill::new);

    public static final DeferredHolder<ManasSkill, ThousandCutsSkill> THOUSAND_CUTS =

            SKILLS.register("thousand_cuts", ThousandCutsSkill::new);

    public static final DeferredHolder<ManasSkill, SwallowReturnSkill> SWALLOW_RETURN =

            SKILLS.register("swallow_return", SwallowReturnSkill::new);

    public static final DeferredHolder<ManasSkill, SkyWalkSkill> SKY_WALK =

            SKILLS.register("sky_walk", SkyWalkSkill::new);

    public static final DeferredHolder<ManasSkill, OverwhelmingPresenceSkill> OVERWHELMING_PRESENCE =

            SKILLS.register("overwhelming_presence", OverwhelmingPresenceSkill::new);

    /**
     * Still registered even though its id appears in REMOVED_MANUAL_SKILL_IDS, so the id keeps
     * resolving to a skill object.
     */
    public static final DeferredHolder<ManasSkill, FightingStylesSkill> FIGHTING_STYLES =

            SKILLS.register("fighting_styles", FightingStylesSkill::new);

    /**
     * Holds 17 of the 23 registered ids and leaves out oni_pyre, maximum_will, killing_arts_style,
     * burning_bullet, draconic_burst and fighting_styles. The strings are typed by hand, so
     * renaming a registration above without editing the matching string here leaves an entry that
     * names no registered skill. List.of yields an immutable list and rejects nulls.
     */
    public static final List<String> MANUAL_SKILL_IDS = List.of(
            "trnightmare:vortex_punch",
            "trnightmare:barrage_strike",

            "trnightmare:aura_armor",
            "trnightmare:pressure_training",
            "trnightmare:spiral_penetrator",
            "trnightmare:battle_mode",
            "trnightmare:air_palm",
            "trnightmare:gravity_hammer",
            "trnightmare:night_strike",
            "trnightmare:cleaving_slash",
            "trnightmare:spin",

            "trnightmare:moonless_draw",
            "trnightmare:rising_dragon",
            "trnightmare:thousand_cuts",
            "trnightmare:swallow_return",
            "trnightmare:sky_walk",
            "trnightmare:overwhelming_presence"
    );


    /**
     * Also an immutable hand-written list, and its single entry matches the name of the
     * FIGHTING_STYLES registration above.
     */
    public static final List<String> REMOVED_MANUAL_SKILL_IDS = List.of(
            "trnightmare:fighting_styles"

    );

    /**
     * Must be called once with the mod event bus during mod construction, before the registry
     * event fires, or none of the holders above are ever filled.
     */
    public static void init(
            IEventBus modEventBus) {
        SKILLS.register(modEventBus);

    }
}
