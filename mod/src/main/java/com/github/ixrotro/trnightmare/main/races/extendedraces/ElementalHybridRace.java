/*
 * Defines a race that follows Tensura's divine human as an end stage with fixed stats and a
 * flame-weighted elemental spirit chance. Stat getters return constants, the default config is
 * wrapped through NightmareRaceStats, and the race grants no intrinsic skills.
 * getElementalSpiritsChance starts from the parent chance supplied by RaceElementalSpiritsCompat
 * and raises it only for FLAME. Evolution comes from DIVINE_HUMAN, with a cost from the
 * EPToElementalHybrid config entry.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.human.DivineHumanRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class ElementalHybridRace extends DivineHumanRace {
    public ElementalHybridRace() {
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Same wrapping as DeathGodRace: the parent's default config is passed, with this race, to
        // NightmareRaceStats.of.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 10000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }

    @Override
    public float getPlayerSize() {
        return 2;
    }

    @Override
    public double getBaseAttackDamage() {
        return 505;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 500;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    //Intrinsic skills
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // An empty list, so this race adds no intrinsic skills of its own and, without a super
        // call, none from DivineHumanRace either.
        return new ArrayList<>();
    }

    //Evolution Requirement
    @NotNull
    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> list = new ArrayList<>();
        // The predecessor is found through the compat lookup using the Tensura registry id of
        // DIVINE_HUMAN.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId()));
        return list;
    }

    @NotNull
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity player) {
        // No successors: this race is an end point.
        return new ArrayList<>();
    }

    @Override
    public boolean hasGuaranteeElemental() {
        // Always true for this race, whatever the player or instance.
        return true;
    }

    // Elemental spirit getters
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // FLAME at GREATER level is fixed at 100. FLAME at any other level doubles the parent
        // chance, so a parent chance of 10 becomes 20; this method applies no upper clamp.
        if(elemental.equals(Element.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        // Every element other than FLAME keeps the unchanged parent chance at every level.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The requirement map is built by epOnly from the EPToElementalHybrid config value, read
        // on each call.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToElementalHybrid.get());
    }
}
