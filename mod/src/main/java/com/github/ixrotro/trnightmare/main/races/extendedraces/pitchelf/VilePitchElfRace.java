/*
 * The vile stage is the last stage of the pitch elf line and is reached only from the devil stage.
 * It extends DevilPitchElfRace but overrides every evolution link so that nothing follows it. Its
 * intrinsic skills are replaced rather than extended. It still inherits the darkness spirit
 * chances from PitchElfRace.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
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

public class VilePitchElfRace extends DevilPitchElfRace {
    public VilePitchElfRace() {
        // Passes the vile stat set through the protected constructor chain of DevilPitchElfRace.
        super(NightmareAttributeStats.VILE_PITCH_ELF);
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty next-evolution list marks this race as the end of the chain.
        return new ArrayList<>();
    }

    /**
     * Does not call super, so the inherited darkness resistance and magic sense are dropped and
     * only divine ki release is granted.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> prevEvos = new ArrayList<>();
        prevEvos.add(ManasRaceRegistryCompat.get(NightmareRaces.DEVIL_PITCH_ELF));
        return prevEvos;
    }

    /**
     * This method and the awakening and harvest festival methods below return null, which
     * overrides the inherited delegation that would otherwise point somewhere.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance oldInstance, LivingEntity livingEntity) {
        // Needs the configured EP plus a fixed second argument of 2, not a configured value,
        // passed to the demon-soul helper.
        return NightmareEvolutionHelper.epAndDemonSouls(NightmareRacesConfig.INSTANCE.EPToVilePitchElf.get(), 2);
    }
}
