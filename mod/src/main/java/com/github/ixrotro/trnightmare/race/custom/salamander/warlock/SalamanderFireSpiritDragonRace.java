/*
 * Defines the last stage of the salamander fire-spirit line. It evolves only from
 * SALAMANDER_FIRE_SPIRIT and offers no further step: the default, awakening and harvest-festival
 * hooks return null and the next-evolution list is empty. Its settings come from the FireDragon
 * section of SalamanderConfig through getConfig, which supplies both the intrinsic-skill ids and
 * the EP threshold. Evolving into it weighs an EP requirement and a boss requirement at 50 each.
 */
package com.github.ixrotro.trnightmare.race.custom.salamander.warlock;

import com.github.ixrotro.trnightmare.config.races.axolotlraces.SalamanderConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class SalamanderFireSpiritDragonRace extends SalamanderFireSpiritRace {
    public SalamanderFireSpiritDragonRace() {
        applyDefaultAttributeModifiers();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasRace> list = new ArrayList<>();
        list.add(NeoNightmareRaces.SALAMANDER_FIRE_SPIRIT.get());
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return null;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        return List.of();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        List<ManasSkill> list = new ArrayList<>();
        // Each configured id is parsed twice, once for the membership check and once for the
        // lookup. An id with no registered skill is skipped without error, so a mistyped id drops
        // that skill from the list.
        for (String defSkill : this.getConfig().getIntrinsicSkills()) {
            if (SkillAPI.getSkillRegistry().contains(ResourceLocation.parse(defSkill))) {
                list.add(SkillAPI.getSkillRegistry().get(ResourceLocation.parse(defSkill)));
            }
        }
        ManasSkill skill = IntrinsicSkills.DRAGONIFICATION.get();
        // DRAGONIFICATION is always present, and is not added a second time when the config
        // already lists it. Duplicates inside the configured list itself are kept as they are.
        if (!list.contains(skill)) {
            list.add(skill);
        }
        return list;
    }

    public boolean is(TagKey<ManasRace> tag) {
        // Returns true only for the DIVINE tag. A null tag and every other tag give false, and no
        // superclass check is consulted.
        return tag != null && tag.equals(TensuraRaceTags.DIVINE);
    }

    @Override
    public SalamanderConfig.AxoConfig getConfig() {
        return ConfigRegistry.getConfig(SalamanderConfig.class).FireDragon;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        // The EP threshold is read through getConfig, while the boss requirement reads FireDragon
        // directly. Both point at the same section in this class, but a subclass overriding
        // getConfig would change only the EP side. The two weights are 50 + 50 = 100.
        return Map.of(
                new EvolutionRequirement.EPRequirement(this.getConfig().getEpRequirement()), 50.0f,
                new EvolutionRequirement.BossRequirement(ConfigRegistry.getConfig(SalamanderConfig.class).FireDragon.bossRequirement),
                50.0f
        );
    }
}
