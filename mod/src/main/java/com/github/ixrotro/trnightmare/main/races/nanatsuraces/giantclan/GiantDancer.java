/*
 * Defines a giant-clan race one tier above LesserGiantClan. It passes GIANT_DANCER stats through
 * the parent's protected constructor, so it keeps the HARD difficulty. It replaces the skill list
 * and names LESSER_GIANT_CLAN as its only previous race. It offers BIG_CUTIE or GIANT_ELDER as
 * next races, and GIANT_ELDER is the default, awakening and harvest festival target. Earth spirit
 * chances repeat the parent's rule. Reaching this race costs only EP, taken from the
 * EPToGiantDancer config entry.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class GiantDancer extends LesserGiantClan {

    public GiantDancer() {
        // Calls the protected constructor, which fixes difficulty to HARD, instead of the public
        // one, which would load LESSER_GIANT_CLAN stats.
        super(NightmareAttributeStats.GIANT_DANCER);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Matches the parent's list except that GIANT_DANCE takes the place of HEAVVY_METAL, so
        // this race does not list that parent skill.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.GIANT_DANCE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // BIG_CUTIE is listed first, but the single-target methods below return the second entry,
        // GIANT_ELDER.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.BIG_CUTIE));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_GIANT_CLAN));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.EARTH)) {
            // EARTH at GREATER level gives a flat 100.0, and any other EARTH level doubles the
            // default chance, so a default of 5.0 becomes 10.0. elemental must not be null,
            // because equals is called on it.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }

        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance previous,
                                                                                LivingEntity entity){
        // Unlike the fairy races' epAndFairyLife, epOnly builds the requirement map from the
        // configured EP value alone.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGiantDancer.get());
    }
}
