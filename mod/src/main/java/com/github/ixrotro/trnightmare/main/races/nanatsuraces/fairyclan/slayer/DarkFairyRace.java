/*
 * Defines a fairy-clan race on top of HigherFairyRace, with fixed combat and movement stats, four
 * intrinsic skills, a flight toggle and one evolution target, SLAYER_FAIRY. The listed, default,
 * awakening and harvest festival evolutions all look up that same race through
 * ManasRaceRegistryCompat. The default config goes through NightmareRaceStats.of. The EP needed to
 * reach this race comes from NightmareRacesConfig through NightmareEvolutionHelper.epAndFairyLife.
 * SlayerFairyRace extends this class and inherits every method it does not replace, including the
 * config hook.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.slayer;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.HigherFairyRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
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

public class DarkFairyRace extends HigherFairyRace {
    @Override
    public RaceConfig.Default getDefaultConfig() {
        // Because this passes this rather than a fixed race, a subclass that inherits the method,
        // such as SlayerFairyRace, reaches NightmareRaceStats.of as itself, along with the default
        // config that HigherFairyRace returns.
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    @Override
    public double getBaseHealth() {
        return 255.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.0;
    }

    @Override
    public float getPlayerSize() {
        return 1.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 8.0;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.5;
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

    public boolean canFly() {
        return true;
    }

    public boolean isMajin() {
        return true;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, so a caller can change the result without affecting
        // later calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        list.add(ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
        list.add(UtilityArts.VIOLENT_BREAK.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The list has a single entry, so the evolution tree never branches from this race.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.SLAYER_FAIRY));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SLAYER_FAIRY);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SLAYER_FAIRY);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SLAYER_FAIRY);
    }

    // Toggles flight for survival and adventure players
    @Override
    public void raceAbility(Player entity) {
        // Creative and spectator players are skipped because their game mode already governs
        // flight.
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            // mayfly holds the toggle state. If it is set, both flags are cleared and the player
            // drops at once. If not, both are set and the player is airborne right away, with no
            // double jump needed.
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                // onUpdateAbilities must follow each flag change so the client receives the new
                // abilities; without it the client keeps the old flight state.
                entity.onUpdateAbilities();
                // A null player excludes no one from hearing the sound, so the user hears it too.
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
        // The EP threshold is read from config on every call, so a changed value applies to the
        // next evolution check.
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToDarkFairy.get());
    }
}
