/*
 * Sets up a DivineHumanRace variant whose base stats are constant literals. Its default config
 * comes from NightmareRaceStats.of(this, parent default). The single previous evolution is Divine
 * Human, looked up through ManasRaceRegistryCompat. Evolution requirements come from
 * NightmareEvolutionHelper.extendedEpAndItems using the EPToElementalHybrid config value, which
 * every ElementalSoul hybrid here shares.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.human.DivineHumanRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulFlameHybridRace extends DivineHumanRace {
    public ElementalSoulFlameHybridRace() {
        // The constant-returning getters mean no subclass field has to be set before this call.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // The parent's config default is computed first, then passed with this race to
        // NightmareRaceStats.of.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() { return 8000.0; }

    @Override
    public double getSpiritualHealthMultiplier() { return 8.5; }

    @Override
    public float getPlayerSize() { return 2.0f; }

    @Override
    public double getBaseAttackDamage() { return 15.0; }

    @Override
    public double getBaseAttackSpeed() { return 4.0; }

    @Override
    public double getKnockbackResistance() { return 500.0; }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2.0f);
    }

    @Override
    public double getMovementSpeed() { return 0.12f; }

    @Override
    public double getSprintSpeed() { return 0.45f; }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // A new empty list is returned each time, so this race has no intrinsic skills.
        return new ArrayList<>();
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        List<ManasRace> list = new ArrayList<>();
        // The result always holds one entry: whatever ManasRaceRegistryCompat returns for Divine
        // Human's id.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId()));
        return list;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The config entry is re-read on each call, and the method parameters are not used.
        return NightmareEvolutionHelper.extendedEpAndItems(NightmareRacesConfig.INSTANCE.EPToElementalHybrid.get());
    }
}
