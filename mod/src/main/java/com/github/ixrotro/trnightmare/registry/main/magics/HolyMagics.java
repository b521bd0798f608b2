/*
 * Queues ten holy spells in the ManasCore skill registry through a deferred register in the
 * "trnightmare" namespace. init passes that register to the mod event bus, so the entries are
 * created during registration. Calling init loads the class, so every static holder below is
 * queued before the register reaches the bus. Other code reaches a spell through its holder, which
 * resolves only after the registry event.
 */
package com.github.ixrotro.trnightmare.registry.main.magics;

import com.github.ixrotro.trnightmare.ability.magic.holy.BellMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.DisintegrationMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.DivineSmiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyCannonMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyLightningMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.IsolateMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.JudgementWallMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.MeltStrikeMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.OverdriveMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.RejuvenateMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HolyMagics {
    /**
     * Each magics class makes its own register with this same namespace, so a path used here must
     * not appear in any of the others, or two entries would share one id.
     */
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static void init(IEventBus modEventBus){
        SPELLS.register(modEventBus);
    }

    public static final DeferredHolder<ManasSkill, DisintegrationMagic> DISINTEGRATION
            = SPELLS.register("disintegration", DisintegrationMagic::new);

    public static final DeferredHolder<ManasSkill, HolyCannonMagic> HOLY_CANNON
            = SPELLS.register("holy_cannon", HolyCannonMagic::new);

    public static final DeferredHolder<ManasSkill, MeltStrikeMagic> MELT_STRIKE
            = SPELLS.register("melt_strike", MeltStrikeMagic::new);
    /**
     * JUDGE_WALL registers as judgement_wall, and code that finds it by id needs that full path.
     */
    public static final DeferredHolder<ManasSkill, JudgementWallMagic> JUDGE_WALL
            = SPELLS.register("judgement_wall", JudgementWallMagic::new);

    /**
     * Under the field WEDDING_BELL and the id wedding_bell, the holder yields a BellMagic once
     * registered.
     */
    public static final DeferredHolder<ManasSkill, BellMagic> WEDDING_BELL
            = SPELLS.register("wedding_bell", BellMagic::new);

    public static final DeferredHolder<ManasSkill, OverdriveMagic> OVERDRIVE
            = SPELLS.register("overdrive", OverdriveMagic::new);
    public static final DeferredHolder<ManasSkill, RejuvenateMagic> REJUVENATE
            = SPELLS.register("rejuvenate", RejuvenateMagic::new);


    public static final DeferredHolder<ManasSkill, IsolateMagic> ISOLATE
            = SPELLS.register("isolate", IsolateMagic::new);

    /**
     * Declaration order here only sets the order in which entries are queued, not which ids they
     * get.
     */
    public static final DeferredHolder<ManasSkill, HolyLightningMagic> HOLY_LIGHTNING
            = SPELLS.register("holy_lightning", HolyLightningMagic::new);

    public static final DeferredHolder<ManasSkill, DivineSmiteMagic> DIVINE_SMITE
            = SPELLS.register("divine_smite", DivineSmiteMagic::new);

}
