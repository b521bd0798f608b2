/*
 * Declares fifteen blood skills as deferred entries in the shared skill registry, exposes them as
 * one collection through spells, and attaches the register to a mod event bus through init. Each
 * static field calls register while the class loads and stores a holder whose supplier builds the
 * skill only when the registry event fires; until then, resolving a holder fails. Calling init
 * first loads the class, so every entry is queued before the register is handed to the bus.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodArmoryMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.BloodMarkMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.BloodMeteoriteMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.BloodPuppetMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.BloodTitheMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.CoagulateMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.ConvergenceMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.CrimsonThornsMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.DevourMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.FlowingRedScaleMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.HaemalCrownMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.PiercingBloodMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.SanguinePactMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.SlicingExorcismMagic;
import com.github.ixrotro.trnightmare.ability.magic.blood.SupernovaMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of skills for the Blood folder. Skills are registered using the {@link DeferredRegister}
 * mechanism.
 */
public class BloodMagics {

    // Create the deferred register for skills using the mod id
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * Names are path parts under trnightmare, so devour becomes trnightmare:devour. Every register
     * class here uses the same namespace and registry, so a name must not repeat in any of them or
     * registration fails.
     */
    public static final DeferredHolder<ManasSkill, DevourMagic> DEVOUR =
            SPELLS.register("devour", DevourMagic::new);
    public static final DeferredHolder<ManasSkill, BloodArmoryMagic> BLOOD_ARMORY =
            SPELLS.register("blood_armory", BloodArmoryMagic::new);
    public static final DeferredHolder<ManasSkill, PiercingBloodMagic> PIERCING_BLOOD =
            SPELLS.register("piercing_blood", PiercingBloodMagic::new);
    public static final DeferredHolder<ManasSkill, ConvergenceMagic> CONVERGENCE =
            SPELLS.register("convergence", ConvergenceMagic::new);
    public static final DeferredHolder<ManasSkill, FlowingRedScaleMagic> FLOWING_RED_SCALE =
            SPELLS.register("flowing_red_scale", FlowingRedScaleMagic::new);
    public static final DeferredHolder<ManasSkill, SlicingExorcismMagic> SLICING_EXORCISM =
            SPELLS.register("slicing_exorcism", SlicingExorcismMagic::new);
    public static final DeferredHolder<ManasSkill, SupernovaMagic> SUPERNOVA =
            SPELLS.register("supernova", SupernovaMagic::new);
    public static final DeferredHolder<ManasSkill, BloodMeteoriteMagic> BLOOD_METEORITE =
            SPELLS.register("blood_meteorite", BloodMeteoriteMagic::new);
    public static final DeferredHolder<ManasSkill, CoagulateMagic> COAGULATE =
            SPELLS.register("coagulate", CoagulateMagic::new);
    public static final DeferredHolder<ManasSkill, CrimsonThornsMagic> CRIMSON_THORNS =
            SPELLS.register("crimson_thorns", CrimsonThornsMagic::new);
    public static final DeferredHolder<ManasSkill, BloodPuppetMagic> BLOOD_PUPPET =
            SPELLS.register("blood_puppet", BloodPuppetMagic::new);
    public static final DeferredHolder<ManasSkill, SanguinePactMagic> SANGUINE_PACT =
            SPELLS.register("sanguine_pact", SanguinePactMagic::new);
    public static final DeferredHolder<ManasSkill, HaemalCrownMagic> HAEMAL_CROWN =
            SPELLS.register("haemal_crown", HaemalCrownMagic::new);
    public static final DeferredHolder<ManasSkill, BloodTitheMagic> BLOOD_TITHE =
            SPELLS.register("blood_tithe", BloodTitheMagic::new);
    public static final DeferredHolder<ManasSkill, BloodMarkMagic> BLOOD_MARK =
            SPELLS.register("blood_mark", BloodMarkMagic::new);

    /**
     * Returns the register's unmodifiable view of all fifteen holders declared above, without
     * resolving them. Callers can iterate before the skills exist, but must wait for registration
     * to read their values.
     */
    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells(){
        return SPELLS.getEntries();
    }

    /**
     * Must run once during mod construction, before the registry event. The register listens on
     * the given bus and adds its queued entries when that event fires.
     */
    public static void init(IEventBus eventBus) {
        // DeferredRegister binds to only one bus and refuses a second call.
        SPELLS.register(eventBus);
    }

}
