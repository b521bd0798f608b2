/*
 * Defines the top stage of the giant-clan lover line, which is reached from EarthshakerDancer. It
 * has far higher health and damage and a skill list made mostly of nullification skills plus magic
 * resistance. The previous-evolution list still points back to EarthshakerDancer. Every forward
 * route gives an empty list or null. The earth-spirit rule and the single EP requirement match its
 * parent classes.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan.lover;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Last stage of this line, since no next evolution is listed. Stats, skills and evolutions are all
 * redeclared here rather than inherited.
 */
public class GiantQueen extends EarthshakerDancer {
    @Override
    public double getBaseHealth() {
        // 8500 health is nearly ten times EarthshakerDancer's 888. Attack damage rises from 15 to
        // 35.
        return 8500;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 6;
    }

    @Override
    public float getPlayerSize() {
        return 3.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 35;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5;
    }

    @Override
    public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2); }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Built fresh on each call, without calling super, so EarthshakerDancer's resistances,
        // perception and kick are not part of this list.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.PAIN_NULLIFICATION.get());
        list.add(ResistanceSkills.PIERCE_NULLIFICATION.get());
        list.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // Returns an empty list instead of null, so callers that loop over the next evolutions
        // simply find nothing to offer.
        return new ArrayList<>();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.EARTHSHAKER_DANCER));
        return list;
    }

    /**
     * Returns null, like the awakening and harvest festival routes below, which matches the empty
     * next-evolution list.
     */
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Keeps the earth rule: earth at GREATER level gives a flat 100, and lower earth levels double
     * the default, so 25 becomes 50. Non-earth elements stay at the default chance.
     */
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold comes from the EPToGiantQueen config entry and is read on every call.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGiantQueen.get());
    }
}
