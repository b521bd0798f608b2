/*
 * Registers six ultimate skills in ManasCore's skill registry under the trnightmare namespace;
 * each skill is created through its constructor reference when the registry event fires. init must
 * be called with the mod event bus. It first calls into TensuraLegacyUltimateSkills and only then
 * attaches the skill register.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraLegacyUltimateSkills;
import com.github.ixrotro.trnightmare.main.laguna.DeathGodSkill;
import com.github.ixrotro.trnightmare.main.laguna.PhoenixNextSkill;
import com.github.ixrotro.trnightmare.main.ultimates.AsmodeusSkill;
import com.github.ixrotro.trnightmare.main.ultimates.LuciferSkill;
import com.github.ixrotro.trnightmare.main.ultimates.SatanaelSkill;
import com.github.ixrotro.trnightmare.main.ultimates.VampirismLordCommandUltimate;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class UltimateSkills {
    /**
     * Keyed by ManasCore's skill registry rather than a vanilla Registries entry, so entries
     * appear there as trnightmare:death_god and so on.
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "trnightmare");

    /**
     * The holder's second type parameter keeps the concrete skill class, so get() returns, for
     * example, a DeathGodSkill without a cast.
     */
    public static final DeferredHolder<ManasSkill, DeathGodSkill> DEATH_GOD =
            SKILLS.register("death_god", DeathGodSkill::new);
    public static final DeferredHolder<ManasSkill, PhoenixNextSkill> PHOENIX_NEXT =
            SKILLS.register("phoenix_next", PhoenixNextSkill::new);
    public static final DeferredHolder<ManasSkill, AsmodeusSkill> ASMODEUS =
            SKILLS.register("asmodeus", AsmodeusSkill::new);
    public static final DeferredHolder<ManasSkill, LuciferSkill> LUCIFER =
            SKILLS.register("lucifer", LuciferSkill::new);
    public static final DeferredHolder<ManasSkill, SatanaelSkill> SATANAEL =
            SKILLS.register("satanael", SatanaelSkill::new);
    public static final DeferredHolder<ManasSkill, VampirismLordCommandUltimate> VAMPIRISM_LORD_COMMAND =
            SKILLS.register("vampirism_lord_command", VampirismLordCommandUltimate::new);

    public static void init(IEventBus modEventBus) {
        // Runs before SKILLS is attached; calling a static method makes
        // TensuraLegacyUltimateSkills load and run its static initializers at this point.
        TensuraLegacyUltimateSkills.touch();
        // Attach only once; after this the constructor references above run during registration.
        SKILLS.register(modEventBus);
    }
}
