/*
 * Collects eight fire and explosion spell skills into a deferred skill register under the
 * "trnightmare" namespace. Constructor references are queued at class load and are only invoked
 * when the registry event fires on the bus given to init, which binds each holder. spells() hands
 * out the holders so callers can walk all the fire spells together.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.fire.BrilliantFlameMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.CrimsonLotusMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.NuclearCannonMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.AnnihilationBloomMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.BlastStepMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ChainReactionMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.StickyChargeMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class FireMagics {

    /**
     * Four ids come from the plain fire package and four from its explosion subpackage, yet all of
     * them share this one register and the list that spells() returns.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, NapalmBurstMagic> NAPALM_BURST =
            SPELLS.register("napalm_burst", NapalmBurstMagic::new);
    public static final DeferredHolder<ManasSkill, NuclearCannonMagic> NUCLEAR_CANNON =
            SPELLS.register("nuclear_cannon", NuclearCannonMagic::new);
    public static final DeferredHolder<ManasSkill, BrilliantFlameMagic> BRILLIANT_FLAME =
            SPELLS.register("brilliant_flame", BrilliantFlameMagic::new);
    public static final DeferredHolder<ManasSkill, CrimsonLotusMagic> CRIMSON_LOTUS =
            SPELLS.register("crimson_lotus", CrimsonLotusMagic::new);
    public static final DeferredHolder<ManasSkill, StickyChargeMagic> STICKY_CHARGE =
            SPELLS.register("sticky_charge", StickyChargeMagic::new);
    public static final DeferredHolder<ManasSkill, BlastStepMagic> BLAST_STEP =
            SPELLS.register("blast_step", BlastStepMagic::new);
    public static final DeferredHolder<ManasSkill, ChainReactionMagic> CHAIN_REACTION =
            SPELLS.register("chain_reaction", ChainReactionMagic::new);
    public static final DeferredHolder<ManasSkill, AnnihilationBloomMagic> ANNIHILATION_BLOOM =
            SPELLS.register("annihilation_bloom", AnnihilationBloomMagic::new);

    /**
     * The returned holders exist from class load, but their values resolve only after the registry
     * event, so calling get() before then fails.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Has to run before the registry event fires, because the register accepts no new entries once
     * that event has passed.
     */
    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
