/*
 * A demon-clan race that sits between RoyalDemonRace and DEMON_KING. It extends RoyalDemonRace
 * with DEMON_PRINCE stats and lists ROYAL_DEMON as its previous evolution. DEMON_KING is its only
 * next step and also the default, awakening and harvest festival result. It supplies its own
 * intrinsic skill set and builds its evolution requirements through
 * NightmareEvolutionHelper.abilityMinSoulsAndEp with the Coffin of Darkness unique skill. None of
 * the methods read the Player arguments.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DemonPrinceRace extends RoyalDemonRace {
    public DemonPrinceRace()
    {
        // Goes through RoyalDemonRace's protected constructor, which forwards these stats to
        // HighClassDemonRace.
        super(NightmareAttributeStats.DEMON_PRINCE);
    }

    @Override
    public boolean isMajin()
    {
        return true;
    }

    public boolean isDivine()
    {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Replaces the parent's list rather than extending it. Because super is not called, Royal
        // Demon entries such as Majesty and Assault Mode are not in this result. The six entries
        // are added in a fixed order to a new list on each call.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_NULLIFICATION.get());
        list.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
        list.add(IntrinsicSkills.DARK_MAGIC_RELEASE.get());
        return list;
    }

    /**
     * Each forward getter here overrides the parent's DEMON_PRINCE result with DEMON_KING, so none
     * of them can return this race itself.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ROYAL_DEMON));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEMON_KING);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance ownedRace, LivingEntity livingEntity) {
        // Uses the same helper and arguments as RoyalDemonRace, except that 10.0 takes the place
        // of 5.0 and the EPToDemonPrince config value is used. That config value is read on each
        // call.
        return NightmareEvolutionHelper.abilityMinSoulsAndEp(UniqueSkills.COFFIN_OF_DARKNESS.get(),true,10.0,NightmareRacesConfig.INSTANCE.EPToDemonPrince.get(),34.0f,66.0f);
    }
}
