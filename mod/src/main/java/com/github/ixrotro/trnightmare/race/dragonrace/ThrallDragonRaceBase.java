/*
 * Shared base for single-step vampiric dragon tiers. A subclass supplies its config section
 * through getCfgFrom or createCfg, and its neighbours through getNextRace and getPreviousRace.
 * This class turns those into the evolution hooks. getCfg loads the tier's config once and caches
 * it, and getEvolutionRequirements reads the EP threshold and zane blood count from it. The
 * default, awakening and harvest festival evolutions all resolve to the next race.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public abstract class ThrallDragonRaceBase extends DragonRaceBase {

    private DragonConfig.VampiricDragonTier cfg;

    protected ThrallDragonRaceBase(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Fallback config, called only when DragonConfig is not registered.
     */
    protected abstract DragonConfig.VampiricDragonTier createCfg();
    /**
     * Picks this tier's section out of the registered DragonConfig.
     */
    protected abstract DragonConfig.VampiricDragonTier getCfgFrom(DragonConfig full);

    /**
     * May return null. The evolution methods below turn null into no evolution or an empty list.
     */
    protected abstract ManasRace getNextRace();
    protected abstract ManasRace getPreviousRace();

    protected DragonConfig.VampiricDragonTier getCfg() {
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // The result is cached, so getCfgFrom or createCfg runs once per instance unless it
            // yields null.
            this.cfg = (full != null) ? getCfgFrom(full) : createCfg();
        }
        return this.cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return getNextRace();
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        ManasRace next = getNextRace();
        // List.of rejects null elements, so a missing neighbour has to become an empty list
        // explicitly.
        return (next == null) ? List.of() : List.of(next);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        ManasRace prev = getPreviousRace();
        return (prev == null) ? List.of() : List.of(prev);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance prevRace, LivingEntity livingEntity) {
        DragonConfig.VampiricDragonTier cfg = this.getCfg();
        // Negative config values are clamped to zero. With a blood count of 3, the map holds EP at
        // 50 and 3 consumed zane blood at 50. With 0 or -2, only the EP requirement remains,
        // weighted 100.
        int bloodReq = Math.max(0, cfg.getZaneBloodRequirement());
        if (bloodReq <= 0) return Map.of(new EvolutionRequirement.EPRequirement(cfg.getEpRequirement()), 100f);
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 50f,
                new EvolutionRequirement.ItemConsumeRequirement(
                        TensuraMobDropItems.ZANE_BLOOD.get(), bloodReq), 50f
        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Vampiric tiers get the dragon senses and skin, size condensing and dragon possession,
        // without dragon mode or elemental skills.
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DRAGON_POSSESSION.get());
        return list;
    }
}
