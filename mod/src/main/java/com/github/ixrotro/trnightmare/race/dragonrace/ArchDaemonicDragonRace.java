/*
 * Defines the arch daemonic dragon tier: it evolves from MEDIUM_DAEMONIC_DRAGON and leads only to
 * DAEMONIC_DRAGON_LORD. Its ArchDaemonicDragon config section is fetched lazily by getCfg and
 * cached in a field. That one cached object feeds getDefaultConfig, the EP threshold and the
 * Daemon Essence count. Evolving into it weighs EP and Daemon Essence at 50 each, and it grants a
 * fixed list of seven intrinsic skills.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class ArchDaemonicDragonRace extends DragonRaceBase {

    /**
     * Holds the cached config section. It stays null until getCfg first runs.
     */
    private DragonConfig.ArchDaemonicDragon cfg;

    public ArchDaemonicDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    public ArchDaemonicDragonRace() {
        // The no-argument constructor fixes the difficulty at HARD and applies the default
        // attribute modifiers. The Difficulty constructor does not make that call here.
        this(Difficulty.HARD);
        applyDefaultAttributeModifiers();
    }

    private DragonConfig.ArchDaemonicDragon getCfg() {
        // The registry is read only on the first call. If it returns null, a default-constructed
        // section is cached instead, and the registry is not consulted again for this instance.
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.ArchDaemonicDragon : new DragonConfig.ArchDaemonicDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity ignored) {
        return NeoNightmareRaces.DAEMONIC_DRAGON_LORD.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity ignored) {
        // Delegates to getDefaultEvolution, so both hooks always return the same race.
        return this.getDefaultEvolution(instance, ignored);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity ignored) {
        return List.of(NeoNightmareRaces.DAEMONIC_DRAGON_LORD.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity ignored) {
        return List.of(NeoNightmareRaces.MEDIUM_DAEMONIC_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity ignored) {
        // The EP threshold and the Daemon Essence count both come from the cached section, at
        // weight 50 each.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 50.0f,
                new EvolutionRequirement.ItemConsumeRequirement(TensuraMobDropItems.DAEMON_ESSENCE.get(), this.getCfg().getDaemonEssenceRequirement()),
                50.0f
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity ignored) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        // Fully qualified because the simple name IntrinsicSkills is already imported from
        // Tensura. This entry and the next come from the mod's own registry.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DRAGON_POSSESSION.get());
        return list;
    }

}
