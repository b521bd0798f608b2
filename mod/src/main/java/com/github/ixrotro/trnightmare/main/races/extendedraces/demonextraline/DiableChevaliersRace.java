/*
 * Extends the arch daemon race with its own constant stats, two intrinsic skills and one race on
 * each side of it in the evolution chain. The constructor applies the inherited default attribute
 * modifiers. getDefaultConfig passes the parent's default config through NightmareRaceStats. The
 * previous and next races are each looked up by Tensura id through ManasRaceRegistryCompat.
 * Requirements come from NightmareEvolutionHelper.diableChevaliers, fed by an EP value that
 * NightmareRacesConfig supplies on each call.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.demonextraline;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.demon.ArchDaemonRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class DiableChevaliersRace extends ArchDaemonRace {

    public DiableChevaliersRace() {
        // Runs during construction, and any overridden getter it reaches already returns its fixed
        // value.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The parent's default config is built first, then replaced by what NightmareRaceStats.of
        // returns for this race.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 220.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        // Not derived from the base health of 220 but from 3000: 3000.0 / 1000 gives a multiplier
        // of 3.0.
        return 3000.0 / 1000;
    }

    @Override
    public float getPlayerSize() {
        return 1.6f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 8.0;
    }
    @Override
    public double getBaseAttackSpeed() {
        return 4.0;
    }

    @Override
    public double getKnockbackResistance() {
        return 500.0;
    }

    @Override
    public double getJumpHeight() {
        // 2.0f is converted through JumpPowerCompat.
        return JumpPowerCompat.defaultPlayer(2.0f);
    }

    @Override
    public double getMovementSpeed(){
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // A new two-skill list per call, with each holder resolved by get() at that moment.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        return skills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // ARCH_DAEMON, resolved by id, is the only predecessor.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.ARCH_DAEMON.getId()));
        return list;
    }

    @Override
    public @NotNull List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // DAEMON_LORD is offered as the only next race, resolved by id through the compat registry
        // on each call.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DAEMON_LORD.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity entity) {
        // Uses the diableChevaliers helper with the EP value read from config at call time to
        // build the requirement map.
        return NightmareEvolutionHelper.diableChevaliers(NightmareRacesConfig.INSTANCE.EPToDiableChevaliers.get());
    }
}
