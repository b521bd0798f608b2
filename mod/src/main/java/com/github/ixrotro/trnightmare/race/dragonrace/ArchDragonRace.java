/*
 * Defines the arch dragon tier: it evolves from MEDIUM_DRAGON, and its next race depends on the
 * owner's state. Vampiric infliction takes priority, then a curse; with neither, the default
 * target is ELEMENT_DRAGON. getNextEvolutions applies the same priority but also offers
 * DRAGON_LORD in the unafflicted case. The ArchDragon config section is cached lazily by getCfg,
 * and EP is the only evolution requirement.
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
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class ArchDragonRace extends DragonRaceBase {

    private DragonConfig.ArchDragon cfg;

    public ArchDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    public ArchDragonRace() {
        // The default difficulty here is INTERMEDIATE, unlike the HARD used by the daemonic dragon
        // tiers.
        this(Difficulty.INTERMEDIATE);
        applyDefaultAttributeModifiers();
    }

    private DragonConfig.ArchDragon getCfg() {
        // The section is fetched once; a null registry result leaves a default-constructed section
        // cached for good.
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            cfg = (full != null) ? full.ArchDragon : new DragonConfig.ArchDragon();
        }
        return cfg;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity owner) {
        // Infliction is checked before the curse, so an owner with both becomes VAMPIRIC_DRAGON.
        // For example, curse only gives DEATH_DRAGON, and neither gives ELEMENT_DRAGON.
        if (this.hasVampiricInfliction(owner)) return NeoNightmareRaces.VAMPIRIC_DRAGON.get();
        return this.hasCurse(owner) ? NeoNightmareRaces.DEATH_DRAGON.get() : NeoNightmareRaces.ELEMENT_DRAGON.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity owner) {
        return this.getDefaultEvolution(instance, owner);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        // This uses the same order as getDefaultEvolution, so the default pick always appears in
        // this list.
        if (this.hasVampiricInfliction(owner)) return List.of(NeoNightmareRaces.VAMPIRIC_DRAGON.get());
        if (this.hasCurse(owner)) return List.of(NeoNightmareRaces.DEATH_DRAGON.get());
        // Only the unafflicted case offers two choices, and DRAGON_LORD is reachable only from
        // this branch.
        return List.of(NeoNightmareRaces.ELEMENT_DRAGON.get(), NeoNightmareRaces.DRAGON_LORD.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity owner) {
        return List.of(NeoNightmareRaces.MEDIUM_DRAGON.get());
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity owner) {
        // EP is the sole requirement and carries the full weight of 100.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 100.0f
        );
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity owner) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        // Fully qualified because Tensura's IntrinsicSkills is imported under the same simple
        // name.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }

}
