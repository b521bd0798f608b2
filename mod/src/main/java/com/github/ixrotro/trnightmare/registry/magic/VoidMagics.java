/*
 * Registers six void and gravity spells in the ManasCore skill registry under the trnightmare
 * namespace. Each public holder is created when the class loads. It resolves to a spell instance
 * only after init has attached the register to the mod event bus and the registry event has run.
 * spells hands back the same holders as one collection.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.voidmagic.GravitonCrushMagic;
import com.github.ixrotro.trnightmare.ability.magic.voidmagic.GravityWellMagic;
import com.github.ixrotro.trnightmare.ability.magic.voidmagic.VoidGateMagic;
import com.github.ixrotro.trnightmare.ability.magic.voidmagic.VoidRayMagic;
import com.github.ixrotro.trnightmare.ability.magic.voidmagic.VoidRiftMagic;
import com.github.ixrotro.trnightmare.ability.magic.voidmagic.ZeroGravityMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class VoidMagics {
    /**
     * Every id below is joined to the trnightmare namespace, which other spell registers also use,
     * so an id must not repeat across them.
     */
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    public static final DeferredHolder<ManasSkill, VoidRiftMagic> VOID_RIFT = SPELLS.register("void_rift", VoidRiftMagic::new);
    public static final DeferredHolder<ManasSkill, VoidGateMagic> VOID_GATE = SPELLS.register("void_gate", VoidGateMagic::new);
    /**
     * The stored id is starless_ray, not void_ray, so lookups by id and anything keyed on the id
     * use that name.
     */
    public static final DeferredHolder<ManasSkill, VoidRayMagic> VOID_RAY = SPELLS.register("starless_ray", VoidRayMagic::new);
    public static final DeferredHolder<ManasSkill, GravityWellMagic> GRAVITY_WELL = SPELLS.register("gravity_well", GravityWellMagic::new);
    public static final DeferredHolder<ManasSkill, GravitonCrushMagic> GRAVITON_CRUSH = SPELLS.register("graviton_crush", GravitonCrushMagic::new);
    public static final DeferredHolder<ManasSkill, ZeroGravityMagic> ZERO_GRAVITY = SPELLS.register("zero_gravity", ZeroGravityMagic::new);

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        // Read-only view of the six holders above, in the order they were registered.
        return SPELLS.getEntries();
    }

    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
