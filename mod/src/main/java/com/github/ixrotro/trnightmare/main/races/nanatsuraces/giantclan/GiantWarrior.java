/*
 * Defines the giant-clan race that LesserGiantClan evolves into by default. It is built with
 * GIANT_WARRIOR stats through the parent's protected constructor and so shares its HARD
 * difficulty. It narrows the skill list to four entries and names LESSER_GIANT_CLAN as its
 * previous race. It offers GIANT_ELDER or MUTANT_GIANT next, and GIANT_ELDER is returned for the
 * default, awakening and harvest festival evolutions. Spirit chances follow the parent's
 * earth-favoring rule. The evolution cost is EP alone, taken from the EPToGiantWarrior entry.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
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

public class GiantWarrior extends LesserGiantClan {

    public GiantWarrior() {
        super(NightmareAttributeStats.GIANT_WARRIOR);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // This override replaces the parent's list, so HEAVVY_METAL is not among this race's
        // intrinsic skills.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // GIANT_ELDER is listed first and is also the target the single-target methods below
        // return.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.MUTANT_GIANT));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Returns a new single-entry list on each call, naming the race that evolves into this
        // one.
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
            // Same rule as LesserGiantClan. For EARTH, GREATER gives 100.0 and other levels double
            // the default chance, for example 12.5 becomes 25.0. Other elements get the default
            // unchanged.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }

        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance previous,
                                                                                LivingEntity entity){
        // Read on each call, so a change to EPToGiantWarrior affects the next evolution check.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGiantWarrior.get());
    }
}
