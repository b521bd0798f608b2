/*
 * Defines Divine Enroki, the final stage of the Apewolf chain, reached only from Enroki. It
 * subclasses Enroki through Enroki's stats constructor, then closes every forward path: the
 * next-evolution list is empty, and the default, awakening and harvest festival evolutions are
 * null. Entry still depends on a configured EP value passed to the shared requirements helper,
 * like every earlier stage.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.enroki;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DivineEnrokiRace extends EnrokiRace {
    public DivineEnrokiRace() {
        super(NightmareAttributeStats.DIVINE_ENROKI);
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Four skills with no super call, so nothing from Enroki's list carries over. Ultrasonic
        // waves comes from the intrinsic registry rather than the extra or resistance ones.
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add((TensuraSkill) ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        skills.add((TensuraSkill) ExtraSkills.ULTRA_INSTINCT.get());
        skills.add((TensuraSkill) ExtraSkills.BLACK_LIGHTNING.get());
        skills.add((TensuraSkill) IntrinsicSkills.ULTRASONIC_WAVES.get());

        return skills;
    }

    /**
     * Replaces Enroki's answer, which would otherwise name Dark Apewolf Oni as the previous stage.
     */
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.ENROKI));
        return races;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // Returning an empty list rather than null lets callers iterate without a check. The list
        // is immutable, so adding to it throws.
        return Collections.emptyList();
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        // Null replaces Enroki's default, which would point this race at itself.
        return null;
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return null;
    }


    /**
     * Must stay null: the inherited Enroki version returns Divine Enroki, which would make this
     * race its own harvest festival target.
     */
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previousData, LivingEntity livingEntity) {
        // 8.0 is the largest second argument in the chain, after Enroki's 6.0. The EP comes from
        // Divine Enroki's own config entry.
        return NightmareEvolutionHelper.epAndApewolfDaemon(NightmareRacesConfig.INSTANCE.EPToDivineEnroki.get(), 8.0);
    }
}
