/*
 * Registers the holy spells as ManasSkill entries in the skill registry under the trnightmare
 * namespace, and delays building each spell until the registry event fires. Each public holder is
 * queued while the class initializes. init then attaches the register to the mod event bus so the
 * queued constructors run, and spells hands back those same holders for callers that need every
 * entry at once. A holder resolves only after init has run during mod setup and registration has
 * completed, so reading one earlier fails.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.holy.BellMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.DisintegrationMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.DivineSmiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyCannonMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyLightningMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyRayMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.IsolateMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.JudgementWallMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.MeltStrikeMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.OverdriveMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.RejuvenateMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HolyMagics {

    /**
     * This field must stay above the holder fields. Static fields initialize in source order, so a
     * holder declared before it would call register on a null value.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, DisintegrationMagic> DISINTEGRATION = SPELLS.register("disintegration", DisintegrationMagic::new);

    public static final DeferredHolder<ManasSkill, HolyCannonMagic> HOLY_CANNON = SPELLS.register("holy_cannon", HolyCannonMagic::new);

    public static final DeferredHolder<ManasSkill, MeltStrikeMagic> MELT_STRIKE = SPELLS.register("melt_strike", MeltStrikeMagic::new);

    /**
     * The registry path comes from the string, not the field name. This skill's id is therefore
     * trnightmare:judgement_wall, while Java code refers to it as JUDGE_WALL.
     */
    public static final DeferredHolder<ManasSkill, JudgementWallMagic> JUDGE_WALL = SPELLS.register("judgement_wall", JudgementWallMagic::new);
    public static final DeferredHolder<ManasSkill, BellMagic> WEDDING_BELL = SPELLS.register("wedding_bell", BellMagic::new);
    public static final DeferredHolder<ManasSkill, OverdriveMagic> OVERDRIVE = SPELLS.register("overdrive", OverdriveMagic::new);
    public static final DeferredHolder<ManasSkill, RejuvenateMagic> REJUVENATE = SPELLS.register("rejuvenate", RejuvenateMagic::new);
    public static final DeferredHolder<ManasSkill, IsolateMagic> ISOLATE = SPELLS.register("isolate", IsolateMagic::new);
    public static final DeferredHolder<ManasSkill, HolyLightningMagic> HOLY_LIGHTNING = SPELLS.register("holy_lightning", HolyLightningMagic::new);
    public static final DeferredHolder<ManasSkill, DivineSmiteMagic> DIVINE_SMITE = SPELLS.register("divine_smite", DivineSmiteMagic::new);
    public static final DeferredHolder<ManasSkill, HolyRayMagic> HOLY_RAY = SPELLS.register("holy_ray", HolyRayMagic::new);

    /**
     * Returns the register's view of every holder added above, so callers can loop over all eleven
     * holy skills without naming each field.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Any reference to this class runs its static registrations first, so all eleven holders are
     * queued before the register joins the bus.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
