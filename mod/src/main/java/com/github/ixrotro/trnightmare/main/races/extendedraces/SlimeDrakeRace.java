/*
 * Defines a race that extends GodSlimeRace with fixed stats, a spiritual health multiplier of 8
 * and six intrinsic skills: two nullification resistances plus four dragon abilities. God Slime is
 * its only listed predecessor. getDefaultConfig passes this instance with God Slime's defaults to
 * NightmareRaceStats.of. The evolution requirement is built by NightmareEvolutionHelper.slimeDrake
 * from a config EP value read on each call.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.slime.GodSlimeRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class SlimeDrakeRace extends GodSlimeRace {

    public SlimeDrakeRace() {
        // Getters reached from this call dispatch to this class even mid-construction. They return
        // literals or a helper result and read no fields, so the values match those seen later.
        applyDefaultAttributeModifiers();
    }

    /**
     * The stats below as a stat row like the other Nightmare races' (spiritual health is health
     * times the multiplier), with God Slime's aura, magicule and swim speed. The constructor
     * applies it as the race's attribute modifiers.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 8000.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8D;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15.0D;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.0D;
    }

    @Override
    public double getKnockbackResistance() {
        return 500.0D;
    }

    @Override
    public double getJumpHeight() {
        // Jump height comes from JumpPowerCompat.defaultPlayer(2f) rather than a literal, the same
        // call every race in this package makes.
        return JumpPowerCompat.defaultPlayer(2f);
    }

    @Override
    public double getMovementSpeed() {
        // 0.12f widens to 0.11999999731779099 as a double, and the 0.45f sprint speed widens the
        // same way.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // The parameters are unused, so every entity gets the same six skills in this order. The
        // list is new per call, and a cast throws ClassCastException if an entry is not a
        // TensuraSkill.
        final List<ManasSkill> list = new ArrayList<ManasSkill>();
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_MODE.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_EYE.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_EAR.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_SKIN.get());
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        final List<ManasRace> list = new ArrayList<ManasRace>();
        // God Slime is the only predecessor, resolved by id through the compat registry on each
        // call.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.GOD_SLIME.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity livingEntity) {
        // The requirement map ignores both parameters. EPToSlimeDrake is read afresh each time, so
        // config changes apply to the next check.
        return NightmareEvolutionHelper.slimeDrake(NightmareRacesConfig.INSTANCE.EPToSlimeDrake.get());
    }
}
