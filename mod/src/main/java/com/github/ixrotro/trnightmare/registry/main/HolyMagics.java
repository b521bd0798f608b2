/*
 * Registers four holy spells in the ManasCore skill registry under the "trnightmare" namespace
 * through one deferred register. Each public holder stays empty until init hands that register to
 * the mod event bus and registration runs.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.ability.magic.holy.DisintegrationMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyCannonMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.JudgementWallMagic;
import com.github.ixrotro.trnightmare.ability.magic.holy.MeltStrikeMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HolyMagics {
    /**
     * The registry key comes from SkillAPI, so these entries go into the skill registry, not a
     * vanilla one.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static final DeferredHolder<ManasSkill, DisintegrationMagic> DISINTEGRATION = SPELLS.register("disintegration", DisintegrationMagic::new);
    public static final DeferredHolder<ManasSkill, HolyCannonMagic> HOLY_CANNON = SPELLS.register("holy_cannon", HolyCannonMagic::new);
    public static final DeferredHolder<ManasSkill, MeltStrikeMagic> MELT_STRIKE = SPELLS.register("melt_strike", MeltStrikeMagic::new);
    /**
     * The id is "judgement_wall" while the field is JUDGE_WALL, so lookups by id must use the
     * longer string.
     */
    public static final DeferredHolder<ManasSkill, JudgementWallMagic> JUDGE_WALL = SPELLS.register("judgement_wall", JudgementWallMagic::new);

    /**
     * Call this once, while the mod is being set up, so the entries exist when registration runs.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
