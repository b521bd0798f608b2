/*
 * A demon-clan race that branches from the high-class demon. It extends HighClassDemonRace with
 * ROYAL_DEMON stats by default, or with stats that a subclass passes in. Its previous evolution is
 * HIGH_CLASS_DEMON. DEMON_PRINCE is the only next step and also the default, awakening and harvest
 * festival result, fetched from ManasRaceRegistryCompat on every call. Evolution requirements come
 * from abilityMinSoulsAndEp with Coffin of Darkness. No method reads its Player or entity
 * arguments.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.royal;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.HighClassDemonRace;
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

public class RoyalDemonRace extends HighClassDemonRace {
    public RoyalDemonRace()
    {
        super(NightmareAttributeStats.ROYAL_DEMON);
    }

    /**
     * Used by DemonPrinceRace to inherit this class while passing DEMON_PRINCE stats.
     */
    protected RoyalDemonRace(NightmareRaceStats stat)
    {
        super(stat);
    }

    @Override
    public boolean isMajin()
    {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Built fresh on each call. DemonPrinceRace replaces this list entirely, so additions made
        // here do not reach that race.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
        list.add(ResistanceSkills.ELECTRICITY_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.MAJESTY.get());
        list.add(IntrinsicSkills.ASSAULT_MODE.get());
        return list;
    }

    /**
     * Four getters name DEMON_PRINCE as the successor, so changing this line's next step means
     * editing all of them. DemonPrinceRace overrides each of them with DEMON_KING.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.HIGH_CLASS_DEMON));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DEMON_PRINCE);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance currentRace, LivingEntity entity) {
        // The parameter names differ from the other races' overrides, but both parameters are
        // unused here. The EPToRoyalDemon value is read from the config at each call. The other
        // arguments match DemonPrinceRace apart from 5.0 in place of 10.0.
        return NightmareEvolutionHelper.abilityMinSoulsAndEp(UniqueSkills.COFFIN_OF_DARKNESS.get(),true,5.0,NightmareRacesConfig.INSTANCE.EPToRoyalDemon.get(),34.0f,66.0f);
    }

}
