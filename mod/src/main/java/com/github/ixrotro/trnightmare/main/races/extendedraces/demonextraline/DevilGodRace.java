/*
 * Extends the devil lord race with constant stat getters, six intrinsic skills, a single
 * predecessor and an empty list of next evolutions. Construction applies the inherited default
 * attribute modifiers. getDefaultConfig wraps the parent's default config through
 * NightmareRaceStats. Predecessors are resolved through ManasRaceRegistryCompat. Evolution
 * requirements come from NightmareEvolutionHelper.soulDragonElderMinThenEp, using an EP value that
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
import io.github.manasmods.tensura.race.demon.DevilLordRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class DevilGodRace extends DevilLordRace {

    public DevilGodRace() {
        // Invoked in the constructor; the getters it may reach return constants and need no
        // fields.
        applyDefaultAttributeModifiers();
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        // NightmareRaceStats.of gets this race and the parent's default config, and its result is
        // what callers see.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 8000.0;
    }
    @Override
    public double getSpiritualHealthMultiplier() {
        // Derived from the 8000 base health: 8000.0 / 1000 gives 8.0.
        return 8000.0 / 1000;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15.0;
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
        // 2.0f goes through JumpPowerCompat rather than being returned directly.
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
        // Each call builds its own list and resolves the six skill holders with get() as it runs.
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(IntrinsicSkills.DRAGON_MODE.get());
        skills.add(IntrinsicSkills.DRAGON_EYE.get());
        skills.add(IntrinsicSkills.DRAGON_EAR.get());
        skills.add(IntrinsicSkills.DRAGON_SKIN.get());
        return skills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> list = new ArrayList<>();
        // The one predecessor is DEVIL_LORD, found by its Tensura id through the compat registry.
        list.add(ManasRaceRegistryCompat.get(TensuraRaces.DEVIL_LORD.getId()));
        return list;
    }

    @Override
    public @NotNull List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Replaces whatever the parent returns with a new empty list, so this override offers no
        // further race after this one.
        return new ArrayList<>();
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previousRace, LivingEntity entity) {
        // Uses soulDragonElderMinThenEp instead of extendedEpAndItems, passing the configured EP,
        // which is read again on each call.
        return NightmareEvolutionHelper.soulDragonElderMinThenEp(NightmareRacesConfig.INSTANCE.EPToDevilGod.get());
    }
}
