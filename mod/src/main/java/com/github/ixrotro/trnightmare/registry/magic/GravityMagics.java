/*
 * Defines seven gravity spell skills as deferred holders backed by one skill register. Field
 * initialisers queue each id with a constructor reference in declaration order. init attaches the
 * register to the event bus, and the skills are only constructed and the holders bound when the
 * registry event runs. spells() returns those holders for iteration.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.gravity.CrushingDomainMagic;
import com.github.ixrotro.trnightmare.ability.magic.gravity.GravitonBulletMagic;
import com.github.ixrotro.trnightmare.ability.magic.gravity.GravityPressMagic;
import com.github.ixrotro.trnightmare.ability.magic.gravity.HeavenDropMagic;
import com.github.ixrotro.trnightmare.ability.magic.gravity.OrbitalDebrisMagic;
import com.github.ixrotro.trnightmare.ability.magic.gravity.RepulseMagic;
import com.github.ixrotro.trnightmare.ability.magic.gravity.WeightlessZoneMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for all Gravity-element magic skills.
 *
 * <p>The registry uses {@code "trnightmare"} as its namespace so skill IDs
 * become {@code trnightmare:gravity_press} etc.
 */
public class GravityMagics {

    /**
     * Kept private, so new entries can only come from fields declared here before init runs.
     * Entries added after the registry event are rejected.
     */
    private static final DeferredRegister<ManasSkill> SPELLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * The string is the path of the id and must be unique within the namespace across every
     * register that shares it. The Java field name has no effect on the id.
     */
    public static final DeferredHolder<ManasSkill, GravityPressMagic> GRAVITY_PRESS =
            SPELLS.register("gravity_press", GravityPressMagic::new);

    public static final DeferredHolder<ManasSkill, RepulseMagic> REPULSE =
            SPELLS.register("repulse", RepulseMagic::new);

    public static final DeferredHolder<ManasSkill, GravitonBulletMagic> GRAVITON_BULLET =
            SPELLS.register("graviton_bullet", GravitonBulletMagic::new);

    public static final DeferredHolder<ManasSkill, WeightlessZoneMagic> WEIGHTLESS_ZONE =
            SPELLS.register("weightless_zone", WeightlessZoneMagic::new);

    public static final DeferredHolder<ManasSkill, OrbitalDebrisMagic> ORBITAL_DEBRIS =
            SPELLS.register("orbital_debris", OrbitalDebrisMagic::new);

    public static final DeferredHolder<ManasSkill, HeavenDropMagic> HEAVEN_DROP =
            SPELLS.register("heaven_drop", HeavenDropMagic::new);

    public static final DeferredHolder<ManasSkill, CrushingDomainMagic> CRUSHING_DOMAIN =
            SPELLS.register("crushing_domain", CrushingDomainMagic::new);

    /**
     * Before the registry event the returned holders have no value yet, so callers should only
     * call get() after registration.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static void init(IEventBus eventBus) {
        SPELLS.register(eventBus);
    }

}
