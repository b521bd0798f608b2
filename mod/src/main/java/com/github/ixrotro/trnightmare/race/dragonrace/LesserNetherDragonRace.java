/*
 * Defines the nether branch of the lesser dragon, reached from LESSER_DRAGON and evolving only
 * into MEDIUM_NETHER_DRAGON. Its config section, resolved lazily on first use, sets both the EP
 * threshold and how much ancient debris must be carried; its intrinsic skills add flame and heat
 * resistance plus flame breath.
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
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class LesserNetherDragonRace extends DragonRaceBase {
    
    private DragonConfig.LesserNetherDragon cfg;

    public LesserNetherDragonRace(Difficulty difficulty) {
        super(difficulty);
    }

    /**
     * Uses INTERMEDIATE difficulty like the other lesser dragon races in this package, and is the
     * only constructor here that applies default attribute modifiers.
     */
    public LesserNetherDragonRace() {
        this(ManasRace.Difficulty.INTERMEDIATE);
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.LesserNetherDragon getCfg() {
        // The first call caches either the loaded section or a default one; later calls return
        // that cached object unchanged.
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            this.cfg = full != null ? full.LesserNetherDragon : new DragonConfig.LesserNetherDragon();
        }
        return this.cfg;
    }

    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    /**
     * Returned regardless of the entity; getHarvestFestivalEvolution also resolves to this.
     */
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return NeoNightmareRaces.MEDIUM_NETHER_DRAGON.get();
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance previous, LivingEntity entity) {
        return this.getDefaultEvolution(previous, entity);
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.MEDIUM_NETHER_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance previous, LivingEntity entity) {
        return List.of(NeoNightmareRaces.LESSER_DRAGON.get());
    }

    /**
     * Weighted 50.0F apiece; the debris amount comes from getAncientDebrisRequirement, while the
     * ender variant hardcodes its egg count as 1.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ins, LivingEntity sender) {
        return Map.of(new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0F,
                new EvolutionRequirement.ItemCarryingRequirement(Items.ANCIENT_DEBRIS, getCfg().getAncientDebrisRequirement()), 50.0F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.HEAT_RESISTANCE.get());
        list.add(IntrinsicSkills.FLAME_BREATH.get());
        // Taken from this mod's registry, which shares its simple name with the imported Tensura
        // one.
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
