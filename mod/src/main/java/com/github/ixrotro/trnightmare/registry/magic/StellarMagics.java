/*
 * Registers the spells from the space.star package as skills under the trnightmare namespace. Each
 * constant is a DeferredHolder whose spell object is built by its constructor reference only when
 * the registry event fires. For that to happen, init must first have attached SPELLS to the mod
 * event bus. The holders can be used as references right after class loading, but resolving one
 * with get() before registration completes fails. spells() gives the six holders as one
 * collection.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.space.star.BlackStarMagic;
import com.github.ixrotro.trnightmare.ability.magic.space.star.ConstellationMarkMagic;
import com.github.ixrotro.trnightmare.ability.magic.space.star.FallingHeavenMagic;
import com.github.ixrotro.trnightmare.ability.magic.space.star.SevenStarJudgementMagic;
import com.github.ixrotro.trnightmare.ability.magic.space.star.StarfallRushMagic;
import com.github.ixrotro.trnightmare.ability.magic.space.star.StarlightBlessingMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class StellarMagics {
    /**
     * Must precede the holder fields, since each holder's initialiser calls register on it.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static final DeferredHolder<ManasSkill, ConstellationMarkMagic> CONSTELLATION_MARK = SPELLS.register("constellation_mark", ConstellationMarkMagic::new);
    public static final DeferredHolder<ManasSkill, StarlightBlessingMagic> STARLIGHT_BLESSING = SPELLS.register("starlight_blessing", StarlightBlessingMagic::new);
    public static final DeferredHolder<ManasSkill, StarfallRushMagic> STARFALL_RUSH = SPELLS.register("starfall_rush", StarfallRushMagic::new);
    public static final DeferredHolder<ManasSkill, BlackStarMagic> BLACK_STAR = SPELLS.register("black_star", BlackStarMagic::new);
    public static final DeferredHolder<ManasSkill, SevenStarJudgementMagic> SEVEN_STAR_JUDGEMENT = SPELLS.register("seven_star_judgement", SevenStarJudgementMagic::new);
    public static final DeferredHolder<ManasSkill, FallingHeavenMagic> FALLING_HEAVEN = SPELLS.register("falling_heaven", FallingHeavenMagic::new);


    public static void init(IEventBus modEventBus) {
        // Must run before the registry event, or none of the six spells are created.
        SPELLS.register(modEventBus);
    }
}
