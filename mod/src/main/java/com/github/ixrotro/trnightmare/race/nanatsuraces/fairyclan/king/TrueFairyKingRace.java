/*
 * Defines the end of a race line that evolves from SacredTreeChild. It grants six intrinsic skills
 * and points back to that single predecessor. It offers no further evolution: the next-evolution
 * list is empty and the default, awakening and harvest-festival getters return null. Its tuning
 * values come from the TrueFairyKing section of FairyClanConfig, looked up on first use and reused
 * by getDefaultConfig and the evolution requirements. Those requirements weigh an EP threshold and
 * a life-essence cost equally.
 */
package com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan.king;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.FairyClanConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king.SacredTreeChild;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class TrueFairyKingRace extends SacredTreeChild {

    public TrueFairyKingRace() {
        this.applyDefaultAttributeModifiers();
    }

    /**
     * Cached TrueFairyKing config section; it stays null until getCfg first runs, and after that
     * the same object is returned for the life of this race instance.
     */
    private FairyClanConfig.TrueFairyKing cfg;
    private FairyClanConfig.TrueFairyKing getCfg() {
        // The config lookup waits until a value is first needed instead of running in the
        // constructor, so the registry is consulted only once and only on demand.
        if (cfg == null) {
            FairyClanConfig full = ConfigRegistry.getConfig(FairyClanConfig.class);
            cfg = full.TrueFairyKing;
        }
        return cfg;
    }

    @Override
    public io.github.manasmods.tensura.config.race.RaceConfig.Default getDefaultConfig(){
        // Hands the framework the same cached section, so the default stats and the EP and essence
        // thresholds below all read one config object.
        return getCfg();
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // Builds a new ArrayList on each call, so a caller that edits the result cannot change
        // what later calls return.
        List<ManasSkill> list = new ArrayList<>();
        list.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.LIGHT_ATTACK_RESISTANCE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Empty immutable list: nothing evolves from this race, matching the null results of the
        // three evolution getters below.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // Sacred Tree Child is the only listed predecessor, the same race as the superclass this
        // class extends.
        list.add(NeoNightmareRaces.SACRED_TREE_CHILD.get());
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Two requirements weighted 50 and 50, adding up to 100: an EP threshold and a count of
        // life essence items to consume, both read from config. Map.of builds an unmodifiable map
        // and throws if the keys are equal or either is null.
        return Map.of(
                new EvolutionRequirement.EPRequirement(getCfg().epRequirement), 50.0F,
                new EvolutionRequirement.ItemConsumeRequirement(NightmareMobDrops.LIFE_ESSENCE.get(), getCfg().essenceRequirementLife), 50.0F
        );
    }

    /**
     * Answers true only for the DIVINE race tag. A null tag returns false before equals is called,
     * and every other tag also returns false.
     */
    public boolean is(TagKey<ManasRace> tag) {
        return tag != null && tag.equals(TensuraRaceTags.DIVINE);
    }

}
