/*
 * Defines the race that DarkFairyRace evolves into. It extends that class with higher health, size
 * and attack values and its own four intrinsic skills. Knockback, jump, movement, flight and majin
 * status repeat the parent's values. The inherited getDefaultConfig still passes this instance to
 * NightmareRaceStats.of. The next-evolution list is empty, and the default, awakening and harvest
 * festival evolutions each name LOST_FAIRY. The EP needed to reach this race comes from the
 * EPToSlayerFairy config entry through NightmareEvolutionHelper.epAndFairyLife.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SlayerFairyRace extends DarkFairyRace {
    @Override
    public double getBaseHealth() {
        return 3000.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 4.0;
    }

    @Override
    public float getPlayerSize() {
        return 2.0f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 10.0;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 6.0;
    }

    @Override
    public double getKnockbackResistance() {
        return 5.0;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2.0F);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public boolean canFly() {
        return true;
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // This list replaces DarkFairyRace's list rather than adding to it. The two nullifications
        // take the place of the parent's matching resistances, and the parent's transform skill
        // and VIOLENT_BREAK are not included.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        list.add(ExtraSkills.INFINITE_REGENERATION.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // A new empty ArrayList is returned on each call rather than a shared constant, so a
        // caller can add to it without affecting other calls.
        return new ArrayList<>();
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        // Each of the three single-target evolution methods looks up LOST_FAIRY in the registry on
        // every call.
        return ManasRaceRegistryCompat.get(NightmareRaces.LOST_FAIRY);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.LOST_FAIRY);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.LOST_FAIRY);
    }

    // Toggles flight for survival and adventure players
    @Override
    public void raceAbility(Player entity) {
        // Uses the same toggle as DarkFairyRace: mayfly decides the branch, both flags change
        // together, and onUpdateAbilities pushes the change before the sound plays.
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                entity.onUpdateAbilities();
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.getAbilities().mayfly = true;
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            }

        }
    }

    @Override
    protected Map<EvolutionRequirement,Float> getNightmareEvolutionRequirements(ManasRaceInstance previous,
                                                                                LivingEntity entity){
        // Uses the EPToSlayerFairy entry, so the EP cost of this race is tuned separately from the
        // EPToDarkFairy entry the parent uses.
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToSlayerFairy.get());
    }
}
