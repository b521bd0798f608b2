/*
 * Queues nine miscellaneous spells as deferred ManasSkill entries under the trnightmare namespace
 * and binds them to the mod event bus in init. The holders are created during class
 * initialization, so touching any field or calling init fills the register before it is attached.
 * No accessor returns the entries as a group, so callers reach each spell through its own field.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.misc.AnimateEarthMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.CommandGolemMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.CoreOverchargeMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.DollCreationMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.GolemCreationMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.GolemSwarmMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.MagicShieldMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.RebuildMagic;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Miscellaneous spells: Magic Shield, Spellcraft and the golem and doll
 * creation magics.
 */
public class MiscMagics {

    /**
     * Must stay the first static field. The holder initializers below run in source order and call
     * register on this instance.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, MagicShieldMagic> MAGIC_SHIELD = SPELLS.register("magic_shield", MagicShieldMagic::new);

    /**
     * SpellcraftMagic comes from the feature package rather than ability.magic.misc. It still
     * registers into the same skill register and namespace as the rest.
     */
    public static final DeferredHolder<ManasSkill, SpellcraftMagic> SPELLCRAFT = SPELLS.register("spellcraft", SpellcraftMagic::new);

    public static final DeferredHolder<ManasSkill, GolemCreationMagic> GOLEM_CREATION = SPELLS.register("golem_creation", GolemCreationMagic::new);

    public static final DeferredHolder<ManasSkill, CommandGolemMagic> COMMAND_GOLEM = SPELLS.register("command_golem", CommandGolemMagic::new);

    public static final DeferredHolder<ManasSkill, DollCreationMagic> DOLL_CREATION = SPELLS.register("doll_creation", DollCreationMagic::new);

    public static final DeferredHolder<ManasSkill, AnimateEarthMagic> ANIMATE_EARTH = SPELLS.register("animate_earth", AnimateEarthMagic::new);

    public static final DeferredHolder<ManasSkill, CoreOverchargeMagic> CORE_OVERCHARGE = SPELLS.register("core_overcharge", CoreOverchargeMagic::new);
    /**
     * The id is the plain string rebuild, so no other trnightmare skill register may use that name
     * as well.
     */
    public static final DeferredHolder<ManasSkill, RebuildMagic> REBUILD = SPELLS.register("rebuild", RebuildMagic::new);
    public static final DeferredHolder<ManasSkill, GolemSwarmMagic> GOLEM_SWARM = SPELLS.register("golem_swarm", GolemSwarmMagic::new);

    /**
     * Must run during mod construction, before registry events fire. Otherwise get on any holder
     * above fails because its entry was never created.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
