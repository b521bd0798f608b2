/*
 * Defines a race one step above the divine elf race. It inherits that parent's behaviour except
 * where it overrides it: fixed stat values, its intrinsic skills, the link back to its predecessor
 * and its evolution requirements. Jump height is the only stat not returned as a literal; it goes
 * through JumpPowerCompat. Each list method builds a new ArrayList on every call, so a caller that
 * edits the result does not change what later calls return.
 */
package com.github.ixrotro.trnightmare.race.extendedraces;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.elf.DivineElfRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class ChaosElfRace extends DivineElfRace {
    @Override public double getBaseHealth() { return 8000; }
    @Override public double getSpiritualHealthMultiplier() { return 8; }
    @Override public float getPlayerSize() { return 2; }
    @Override public double getBaseAttackDamage() { return 15; }
    @Override public double getBaseAttackSpeed() { return 4; }
    @Override public double getKnockbackResistance() { return 500; }
    /**
     * Unlike the neighbouring constants, this value depends on JumpPowerCompat.defaultPlayer
     * applied to 2.0F.
     */
    @Override public double getJumpHeight() { return JumpPowerCompat.defaultPlayer(2.0F); }
    /**
     * The float literal is widened to double on return, so 0.12f reaches callers as roughly
     * 0.11999999731779099 rather than exactly 0.12.
     */
    @Override public double getMovementSpeed() { return 0.12f; }
    @Override public double getSprintSpeed() { return 0.45f; }

    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity player) {
        // Four nullification resistances are granted, added in this order: spiritual, abnormal
        // condition, light and darkness.
        var skills = new ArrayList<ManasSkill>();
        skills.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        skills.add(ResistanceSkills.LIGHT_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        return skills;
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity player) {
        var races = new ArrayList<ManasRace>();
        // There is only one predecessor. It is resolved through the registry compat layer from the
        // divine elf id, so the result depends on what that lookup returns for the id.
        races.add(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_ELF.getId()));
        return races;
    }

    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance race, LivingEntity entity) {
        // The EPToChaosElf config value is read on every call rather than cached. A changed config
        // therefore applies the next time requirements are requested.
        return NightmareEvolutionHelper.chaosElf(NightmareRacesConfig.INSTANCE.EPToChaosElf.get());
    }
}
