/*
 * A wind-element Oni race on top of DivineOniRace that returns fixed numeric stats, three
 * intrinsic skills and two predecessor races. Its default config comes from passing the parent's
 * default through NightmareRaceStats. Its evolution requirements are built from a configured EP
 * value.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni;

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
import io.github.manasmods.tensura.race.ogre.DivineOniRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

/**
 * Only stats, skills, predecessors and requirements are overridden here; the next, default and
 * other evolution targets come unchanged from DivineOniRace.
 */
public class ElementalSoulWindOniRace extends DivineOniRace {

    /**
     * The stat getters below return constants, so they yield the same values if consulted while
     * the modifiers are applied.
     */
    public ElementalSoulWindOniRace() {
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The parent's default config is handed to NightmareRaceStats together with this race, and
        // the helper's result is returned in its place.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth(){
        return 8000;
    }

    @Override
    public double getSpiritualHealthMultiplier(){
        return 8.5;
    }

    @Override
    public float getPlayerSize(){
        return 2.0F;
    }

    @Override
    public double getBaseAttackDamage(){
        return 15;
    }

    @Override
    public double getBaseAttackSpeed(){
        return 4;
    }

    @Override
    public double getKnockbackResistance(){
        return 500;
    }

    /**
     * The jump height comes from JumpPowerCompat applied to 2.0, not from a raw value, so the
     * number returned is whatever that helper derives.
     */
    @Override
    public double getJumpHeight(){
        return JumpPowerCompat.defaultPlayer(2.0F);
    }
    /**
     * These float literals widen to double, so 0.12F comes back as about 0.11999999731779099
     * rather than exactly 0.12; the same holds for 0.45F.
     */
    @Override
    public double getMovementSpeed(){ return 0.12F; }

    @Override
    public double getSprintSpeed(){ return 0.45F; }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // Each call builds a fresh mutable list holding the two nullification resistances and then
        // Black Lightning, in that order.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add((TensuraSkill)ResistanceSkills.WIND_ATTACK_NULLIFICATION.get());
        skills.add((TensuraSkill)ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        skills.add((TensuraSkill)ExtraSkills.BLACK_LIGHTNING.get());
        return skills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player){
        List<ManasRace> races = new ArrayList<>();
        // Both predecessors are looked up by registry id on every call.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_ONI.getId()));
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_FIGHTER.getId()));
        return races;
    }


    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousData, LivingEntity livingEntity) {
        // The EP threshold is read from the config each time, so a changed config value takes
        // effect on the next call.
        return NightmareEvolutionHelper.elementalSoulOniEpAndItems(NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get());
    }
}
