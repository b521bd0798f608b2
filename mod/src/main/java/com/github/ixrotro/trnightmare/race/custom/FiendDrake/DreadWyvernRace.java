/*
 * Defines the second stage of the fiend drake line, a FiendDrakeRace subclass between FIEND_DRAKE
 * and ABYSS_SCOURGE. Every evolution getter and the next-evolution list point to ABYSS_SCOURGE, so
 * the route taken does not change the outcome. AbyssScourgeRace inherits this class's behaviour
 * unless it overrides it, and it keeps the guaranteed-elemental flag. The EP requirement comes
 * from the EPToDreadWyvern config value.
 */
package com.github.ixrotro.trnightmare.race.custom.FiendDrake;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DreadWyvernRace extends FiendDrakeRace
{

    /**
     * Used by AbyssScourgeRace to pass its own stats; difficulty is not a parameter because
     * FiendDrakeRace fixes it at HARD.
     */
    protected DreadWyvernRace(NightmareRaceStats stats)
    {
        super(stats);
    }

    public DreadWyvernRace()
    {
        this(NightmareAttributeStats.DREAD_WYVERN);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.BLACK_FLAME.get());
        return list;
    }

    /**
     * Lists FIEND_DRAKE as the only predecessor.
     */
    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.FIEND_DRAKE));
        return list;
    }
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE));
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE);
    }

    @Override
    public boolean hasGuaranteeElemental(){
        return true;
    }
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level){
        if(elemental.equals(Element.DARKNESS)){
            return level.equals( SpiritualMagic.SpiritLevel.GREATER)?100.0:RaceElementalSpiritsCompat.defaultParentChance(elemental,level)*2.0;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity){
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToDreadWyvern.get());
    }

}
