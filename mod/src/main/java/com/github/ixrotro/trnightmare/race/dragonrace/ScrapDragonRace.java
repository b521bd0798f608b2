/*
 * Defines a hard-difficulty dragon race that follows MEDIUM_NETHER_DRAGON and evolves only into
 * NETHERITE_DRAGON. Settings come from the ScrapDragon section of DragonConfig. getCfg loads that
 * section lazily, and getDefaultConfig and getEvolutionRequirements reuse it. Evolution asks for
 * EP and ancient debris. Its skills lean toward fire, with flame attack and heat resistance and
 * flame breath beside the shared dragon senses and size condensing.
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

public class ScrapDragonRace extends DragonRaceBase {
    private DragonConfig.ScrapDragon cfg;
    private DragonConfig.ScrapDragon getCfg() {
        // The first call pulls the ScrapDragon section. With no registered DragonConfig, a
        // default-constructed section is cached, so later calls skip the lookup.
        if (this.cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            this.cfg = (full != null) ? full.ScrapDragon : new DragonConfig.ScrapDragon();
        }
        return this.cfg;
    }
    public ScrapDragonRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.getCfg();
    }

    /**
     * Default constructor, using HARD difficulty. Attribute modifiers are applied only here, after
     * the delegated constructor has run.
     */
    public ScrapDragonRace() {
        this(ManasRace.Difficulty.HARD);
        this.applyDefaultAttributeModifiers();

    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return NeoNightmareRaces.NETHERITE_DRAGON.get();
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // The harvest festival evolution is the same as the default one.
        return getDefaultEvolution(manasRaceInstance, livingEntity);
    }


    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(NeoNightmareRaces.NETHERITE_DRAGON.get());
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of(
                NeoNightmareRaces.MEDIUM_NETHER_DRAGON.get()
        );
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance prevRace, LivingEntity livingEntity) {
        // EP and ancient debris are weighted 50 each. The debris uses ItemCarryingRequirement
        // where SaintDragonRace uses ItemConsumeRequirement, and its count comes from
        // getAncientDebrisRequirement in the config.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getCfg().getEpRequirement()), 50f,
                new EvolutionRequirement.ItemCarryingRequirement(Items.ANCIENT_DEBRIS, this.getCfg().getAncientDebrisRequirement()), 50f

        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // Returns a fresh list on each call, holding the eight intrinsic skills in a fixed order.
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DRAGON_EAR.get());
        list.add(IntrinsicSkills.DRAGON_EYE.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(IntrinsicSkills.DRAGON_MODE.get());
        list.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.HEAT_RESISTANCE.get());
        list.add(IntrinsicSkills.FLAME_BREATH.get());
        list.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return list;
    }
}
