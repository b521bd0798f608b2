/*
 * Declares eight fire-dragon spell skills as deferred holders in the skill registry under the
 * "trnightmare" namespace. Static initialisation queues each name with a constructor reference.
 * init then hooks the register onto the event bus, after which the registry event builds one
 * instance per supplier and binds the holders. spells() returns the holders as one collection, so
 * adding a spell only needs a new field here.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.CrimsonLotusFlameBladeMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonBrilliantFlameMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonForceMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonIronFistMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonSwordHornMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonWingAttackMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class FireDragonMagics {

    /**
     * This register is separate from the other spell classes' registers but uses the same registry
     * and namespace, so each name here must differ from every name they use, or the registrations
     * clash.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, FireDragonRoarMagic> FIRE_DRAGON_ROAR =
            SPELLS.register("fire_dragon_roar", FireDragonRoarMagic::new);
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, FireDragonIronFistMagic> FIRE_DRAGON_IRON_FIST =
            SPELLS.register("fire_dragon_iron_fist", FireDragonIronFistMagic::new);
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, FireDragonWingAttackMagic> FIRE_DRAGON_WING_ATTACK =
            SPELLS.register("fire_dragon_wing_attack", FireDragonWingAttackMagic::new);
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, FireDragonBrilliantFlameMagic> FIRE_DRAGON_BRILLIANT_FLAME =
            SPELLS.register("fire_dragon_brilliant_flame", FireDragonBrilliantFlameMagic::new);
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, FireDragonSwordHornMagic> FIRE_DRAGON_SWORD_HORN =
            SPELLS.register("fire_dragon_sword_horn", FireDragonSwordHornMagic::new);
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, FireDragonForceMagic> FIRE_DRAGON_FORCE =
            SPELLS.register("fire_dragon_force", FireDragonForceMagic::new);
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, CrimsonLotusFlameBladeMagic> CRIMSON_LOTUS_EXPLODING_FLAME_BLADE =
            SPELLS.register("crimson_lotus_exploding_flame_blade", CrimsonLotusFlameBladeMagic::new);
    @SuppressWarnings("unchecked")
    public static final DeferredHolder<ManasSkill, FireDragonAppetiteMagic> FIRE_DRAGON_APPETITE = SPELLS.register("fire_dragon_appetite", FireDragonAppetiteMagic::new);

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Must be called before the registry event fires. Calling it forces this class to load, so all
     * eight register calls above have already run by the time the bus hookup happens.
     */
    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }
}
