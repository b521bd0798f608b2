/*
 * Defines a final-tier dragon race that sits at the end of its line, since it reports no next or
 * previous races and no default or harvest-festival evolution. Settings come from the
 * DivineNetheriteDragon section of the shared dragon config, looked up once and cached in a field.
 * That section doubles as the race's default config and sets the EP and Ancient Debris amounts
 * checked when evolving into it. Its intrinsic skills lean toward fire and heat.
 */
package com.github.ixrotro.trnightmare.race.dragonrace;

import com.github.ixrotro.trnightmare.config.races.canonraces.DragonConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class DivineNetheriteDragonRace extends DragonRaceBase {

    private DragonConfig.DivineNetheriteDragon cfg;

    public DivineNetheriteDragonRace(ManasRace.Difficulty difficulty) {
        super(difficulty);
    }

    public DivineNetheriteDragonRace() {
        this(ManasRace.Difficulty.HARD);
        // Default attribute modifiers are applied only on this path, not in the difficulty
        // constructor.
        this.applyDefaultAttributeModifiers();
    }

    private DragonConfig.DivineNetheriteDragon getCfg() {
        if (cfg == null) {
            DragonConfig full = ConfigRegistry.getConfig(DragonConfig.class);
            // A null registry result caches a default-built section, so later registry contents
            // are not seen by this instance.
            cfg = full != null ? full.DivineNetheriteDragon : new DragonConfig.DivineNetheriteDragon();
        }
        return cfg;
    }

    public RaceConfig.Default getDefaultConfig() { return getCfg(); }

    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance ins, LivingEntity e) { return null; }
    public @Nullable ManasRace getHarvestFestivalEvolution(ManasRaceInstance ins, LivingEntity e) { return null; }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance ins, LivingEntity e) { return List.of(); }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance ins, LivingEntity e) { return List.of(); }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance ins, LivingEntity e) {
        // EP and Ancient Debris each carry weight 50; debris uses an item-carrying requirement,
        // not the consume kind used for Daemon Essence elsewhere.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().getEpRequirement()), 50.0f,
                new EvolutionRequirement.ItemCarryingRequirement(Items.ANCIENT_DEBRIS, getCfg().getAncientDebrisRequirement()), 50.0f
        );
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance ins, LivingEntity e) {
        // A fresh list per call; SIZE_CONDENSE is the only entry taken from this mod's own
        // registry.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        skills.add(ResistanceSkills.HEAT_RESISTANCE.get());
        skills.add(IntrinsicSkills.FLAME_BREATH.get());
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.SIZE_CONDENSE.get());
        return skills;
    }
}
