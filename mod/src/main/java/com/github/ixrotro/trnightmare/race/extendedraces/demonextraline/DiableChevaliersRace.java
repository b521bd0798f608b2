/*
 * Defines a demon race that extends the arch daemon race with fixed stat values, two intrinsic
 * skills and one evolution step on each side. It evolves from the arch daemon race and leads on to
 * the daemon lord race. Both races are resolved by registry id through ManasRaceRegistryCompat.
 * Jump height goes through JumpPowerCompat.defaultPlayer. The evolution requirements are built by
 * NightmareEvolutionHelper.diableChevaliers from an EP value read from the config on each call.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.demonextraline;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.demon.ArchDaemonRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class DiableChevaliersRace extends ArchDaemonRace {

    public double getBaseHealth() {
        return 220.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 3.0;
    }

    public float getPlayerSize() {
        return 1.6f;
    }

    public double getBaseAttackDamage() {
        return 8.0;
    }

    public double getBaseAttackSpeed() {
        return 4.0;
    }

    public double getKnockbackResistance() {
        return 500.0;
    }

    /**
     * The returned jump value is whatever JumpPowerCompat.defaultPlayer makes of 2.0, not the
     * literal itself.
     */
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2.0f);
    }

    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * A fresh list is returned each call, and the player is not read, so every player gets the
     * same regeneration and nullification skills.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        return skills;
    }
    
    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The previous evolution is the arch daemon race, resolved by the id of the registered
        // ARCH_DAEMON entry.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.ARCH_DAEMON.getId()));
        return races;
    }

    @NotNull
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The daemon lord race is the only next evolution, resolved the same way by registry id.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DAEMON_LORD.getId()));
        return races;
    }

    /**
     * EPToDiableChevaliers is read from the config each time, so config changes affect the next
     * check. The previous instance and the entity are not used.
     */
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return NightmareEvolutionHelper.diableChevaliers(
                NightmareRacesConfig.INSTANCE.EPToDiableChevaliers.get());
    }
    
}
