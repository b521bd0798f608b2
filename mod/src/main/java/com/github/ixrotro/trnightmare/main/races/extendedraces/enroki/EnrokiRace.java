/*
 * Defines Enroki, the stage after Dark Apewolf Oni and before Divine Enroki, built by subclassing
 * Dark Apewolf Oni and overriding each evolution hook with Enroki's targets. The next-evolution
 * list, the default evolution and the harvest festival evolution all name Divine Enroki, so every
 * forward path leads to one race. The protected stats constructor is how Divine Enroki reuses
 * these overrides with its own stats.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.enroki;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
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

public class EnrokiRace extends DarkApeWolfOniRace{

    public EnrokiRace() {
        super(NightmareAttributeStats.ENROKI);
    }

    /**
     * Used by Divine Enroki, which passes its stats here and then overrides the forward evolutions
     * back to empty or null.
     */
    protected EnrokiRace(NightmareRaceStats stats){super(stats);}

    @Override
    public boolean isMajin(){
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Physical attack resistance appears again because the Dark Apewolf Oni list, which lacks
        // it, is replaced rather than extended.
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add((TensuraSkill) ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        skills.add((TensuraSkill) ExtraSkills.ULTRASPEED_REGENERATION.get());
        return skills;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_ENROKI));
        return races;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player){
        List<ManasRace> races = new ArrayList<>();
        // Points back one step. Without this override the inherited answer would be Apewolf Oni,
        // skipping Dark Apewolf Oni.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.DARK_APEWOLF_ONI));
        return races;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_ENROKI);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        // The first stage in the chain with a harvest festival route. It targets the same race as
        // the default evolution, so both routes lead to Divine Enroki.
        return ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_ENROKI);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousData, LivingEntity livingEntity) {
        // The EP comes from Enroki's config entry. The second argument, 6.0, sits between Dark
        // Apewolf Oni's 4.0 and Divine Enroki's 8.0.
        return NightmareEvolutionHelper.epAndApewolfDaemon( NightmareRacesConfig.INSTANCE.EPToEnroki.get(), 6.0);
    }
}
