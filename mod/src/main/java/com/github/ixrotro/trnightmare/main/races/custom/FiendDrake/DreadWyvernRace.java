/*
 * Defines Dread Wyvern, the middle stage of the fiend drake line between Fiend Drake and Abyss
 * Scourge. Every evolution hook points to Abyss Scourge: the next-evolutions list, default,
 * awakening and harvest festival. The only listed predecessor is Fiend Drake. It swaps in darkness
 * and spiritual resistances plus Black Flame, guarantees an elemental, favours darkness spirits
 * and gates entry on an EP amount taken from config.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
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

public class DreadWyvernRace extends FiendDrakeRace {

    /**
     * Takes the stat table as a parameter so Abyss Scourge can pass its own while inheriting
     * everything else here.
     */
    protected DreadWyvernRace(NightmareRaceStats stats) {
        super(stats);
    }

    public DreadWyvernRace() {
        // Binds the DREAD_WYVERN stats for the no-arg instance.
        this(NightmareAttributeStats.DREAD_WYVERN);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Rebuilt per call with the player ignored; it does not include Fiend Drake's skills.
        List<TensuraSkill> list = new ArrayList<>();
        list.add((TensuraSkill) ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get());
        list.add((TensuraSkill) ExtraSkills.BLACK_FLAME.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Fiend Drake, whose next-evolutions list and single-target hooks all name this race.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.FIEND_DRAKE));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Single entry, so there is no branch at this stage.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE));
        return list;
    }

    @Override
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE);
    }

    @Override
    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE);
    }

    @Override
    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        // Abyss Scourge inherits this true value because it does not override the method.
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.DARKNESS)) {
            // Same rule as Fiend Drake: greater darkness is 100.0, other darkness levels double
            // the default (8.0 becomes 16.0), and other elements are unchanged.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2.0;
        } else {
            return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
        }
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP requirement comes from the EPToDreadWyvern config entry, fetched on each call;
        // both arguments are unused.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToDreadWyvern.get());
    }
}
