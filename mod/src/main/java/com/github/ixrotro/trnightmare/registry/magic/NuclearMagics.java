/*
 * Declares four ManasCore skills under the trnightmare namespace through one NeoForge
 * DeferredRegister. The static holder fields queue each entry as the class loads. init then hooks
 * the register onto the mod event bus, so NeoForge calls the constructors when the skill registry
 * is built. spells() hands out the queued holders to code that needs to walk the whole group.
 */
package com.github.ixrotro.trnightmare.registry.magic;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.DarkMeltSlashMagic;
import com.github.ixrotro.trnightmare.ability.magic.nuclear.DeathStreakMagic;
import com.github.ixrotro.trnightmare.ability.magic.nuclear.GravityCollapseMagic;
import com.github.ixrotro.trnightmare.ability.magic.nuclear.NuclearFlameMagic;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NuclearMagics {
    private static final DeferredRegister<ManasSkill> SPELLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(),
            "trnightmare");
    /**
     * The field name differs from the registry id dark_melt_slash, so lookups by id must use the
     * id and not the field name.
     */
    public static final DeferredHolder<ManasSkill, DarkMeltSlashMagic> DARK_MELT = SPELLS.register(
            "dark_melt_slash", DarkMeltSlashMagic::new
    );
    public static final DeferredHolder<ManasSkill, NuclearFlameMagic> NUCLEAR_FLAME = SPELLS.register(
            "nuclear_flame", NuclearFlameMagic::new
    );
    public static final DeferredHolder<ManasSkill, DeathStreakMagic> DEATH_STREAK = SPELLS.register(
            "death_streak", DeathStreakMagic::new
    );
    public static final DeferredHolder<ManasSkill, GravityCollapseMagic> GRAVITY_COLLAPSE = SPELLS.register(
            "gravity_collapse", GravityCollapseMagic::new
    );

    public static Collection<DeferredHolder<ManasSkill, ? extends ManasSkill>> spells() {
        return SPELLS.getEntries();
    }

    /**
     * Must run during mod construction, before the registry event fires, or none of the four
     * skills are registered.
     */
    public static void init(IEventBus modEventBus) {
        SPELLS.register(modEventBus);
    }
}
