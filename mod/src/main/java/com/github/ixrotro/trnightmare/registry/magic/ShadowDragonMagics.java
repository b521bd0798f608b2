/*
 * Registers eight shadow-dragon skills with ManasCore's skill registry, all in the trnightmare
 * namespace. Class initialisation runs each SPELLS.register call, which records an id and
 * constructor reference and returns a holder. Nothing is built yet: the skill objects come into
 * being only after init has subscribed SPELLS to the mod event bus and NeoForge fires the registry
 * event. spells() exposes the resulting holders as a group, and they can be read safely only once
 * that event has bound them.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonCrashMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonForceMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonSacredGriefMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonSlashMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonWingAttackMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDriveMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ShadowDragonMagics {
    /**
     * Each group has its own register, but all of them target the same skill registry and
     * namespace, so they coexist only while their ids differ.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
            "trnightmare");
    /**
     * Each entry pairs a registry id with a constructor reference; this one becomes
     * trnightmare:shadow_dragon_roar once registered.
     */
    public static final DeferredHolder<ManasSkill, ShadowDragonRoarMagic> SHADOW_DRAGON_ROAR = SPELLS.register(
            "shadow_dragon_roar", ShadowDragonRoarMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowDragonSlashMagic> SHADOW_DRAGON_SLASH = SPELLS.register(
            "shadow_dragon_slash", ShadowDragonSlashMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowDragonWingAttackMagic> SHADOW_DRAGON_WING_ATTACK = SPELLS.register(
            "shadow_dragon_wing_attack", ShadowDragonWingAttackMagic::new
    );
    /**
     * The id shadow_drive does not follow the shadow_dragon_ prefix used by the other seven, so
     * code that selects this group by that prefix would miss it.
     */
    public static final DeferredHolder<ManasSkill, ShadowDriveMagic> SHADOW_DRIVE = SPELLS.register(
            "shadow_drive", ShadowDriveMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowDragonCrashMagic> SHADOW_DRAGON_CRASH = SPELLS.register(
            "shadow_dragon_crash", ShadowDragonCrashMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowDragonForceMagic> SHADOW_DRAGON_FORCE = SPELLS.register(
            "shadow_dragon_force", ShadowDragonForceMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowDragonSacredGriefMagic> SHADOW_DRAGON_SACRED_GRIEF = SPELLS.register(
            "shadow_dragon_sacred_grief", ShadowDragonSacredGriefMagic::new
    );
    public static final DeferredHolder<ManasSkill, ShadowDragonAppetiteMagic> SHADOW_DRAGON_APPETITE = SPELLS.register(
            "shadow_dragon_appetite", ShadowDragonAppetiteMagic::new
    );

    /**
     * Returns all eight holders; a caller that resolves them must wait until the registry event
     * has bound them.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
