/*
 * Defines the last stage of the Vivid Elf chain, after Saint Vivid Elf. It inherits Saint and
 * Enlightened behaviour, then overrides every evolution lookup so that no further evolution is
 * offered. Its only requirement comes from the configured EP threshold for this stage, passed to
 * the helper with 2.0.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.vividelf;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DivineVividElfRace extends SaintVividElfRace {
    public DivineVividElfRace() {
        // Passes this stage's own stats to the protected Saint constructor, which forwards them up
        // to VividElfRace.
        super(NightmareAttributeStats.DIVINE_VIVID_ELF);
    }

    /**
     * Returns an empty list because this is the last stage; without the override, the inherited
     * Saint list would offer this same race again.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        return new ArrayList<>();
    }

    /**
     * Does not call super, so the list holds only this one skill, not the VividElf resistance and
     * sense skills.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());

        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_VIVID_ELF));
        return races;
    }

    /**
     * Returns null here because the inherited Saint version would return this same race as its own
     * default.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    /**
     * VividElfRace would delegate to getDefaultEvolution; returning null directly keeps the result
     * independent of that chain.
     */
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    /**
     * Enlightened's version calls getDefaultEvolution, so this override is what pins the result to
     * null.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity living) {
        return NightmareEvolutionHelper.epAndDemonSouls(NightmareRacesConfig.INSTANCE.EPToDivineVividElf.get(), 2.0);
    }

}
