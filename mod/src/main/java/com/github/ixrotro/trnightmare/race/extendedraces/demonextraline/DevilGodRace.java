/*
 * Defines a demon race that extends the devil lord race with fixed stat values, a fixed set of
 * intrinsic skills and its evolution links. The stat getters return constants, except jump height,
 * which goes through JumpPowerCompat.defaultPlayer. Its only previous evolution is the devil lord
 * race, looked up by id, and its list of next evolutions is empty. The evolution requirements come
 * from NightmareEvolutionHelper, using the EP value read from the config when they are requested.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.demonextraline;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.demon.DevilLordRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class DevilGodRace extends DevilLordRace {

    public double getBaseHealth() {
        return 8000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 8.0;
    }

    public float getPlayerSize() {
        return 2.0f;
    }

    public double getBaseAttackDamage() {
        return 15.0;
    }

    public double getBaseAttackSpeed() {
        return 4.0;
    }

    public double getKnockbackResistance() {
        return 500.0;
    }

    public double getJumpHeight() {
        // The literal 2.0 is passed through JumpPowerCompat.defaultPlayer, so the returned jump
        // value depends on that conversion and not on the literal alone.
        return JumpPowerCompat.defaultPlayer(2.0f);
    }

    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * A new list is built on each call, so callers get their own copy. The player argument is not
     * read, so every player gets the same six skills.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        return skills;
    }
    
    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The previous race is resolved through ManasRaceRegistryCompat from the id of the
        // registered DEVIL_LORD entry, not by creating a race object here.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DEVIL_LORD.getId()));
        return races;
    }

    @NotNull
    public List<ManasRace> getNextEvolutions(Player player) {
        return new ArrayList<>();
    }

    /**
     * EPToDevilGod is read from the config on every call, so a changed value applies to the next
     * requirements check. The previous instance and the entity are ignored.
     */
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        return NightmareEvolutionHelper.soulDragonElderMinThenEp(
                NightmareRacesConfig.INSTANCE.EPToDevilGod.get());
    }
    
}
