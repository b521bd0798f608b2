/*
 * Describes the first fairy tier as fixed stat values, a skill list, evolution targets, a flight
 * toggle and elemental spirit chances, all read by the race framework through the overridden
 * getters. Each getter builds its result on every call and keeps no state between calls. The
 * protected constructor lets HigherFairyRace reuse this class with its own stats. Chances for
 * spirits that are not wind, or wind at a non-guaranteed level, come from
 * RaceElementalSpiritsCompat. HigherFairyRace reaches that default through its super call, so both
 * tiers share one source for those chances.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Entry fairy tier, created at HARD difficulty. The default, awakening and harvest festival paths
 * all lead to HIGHER_FAIRY.
 */
public class LesserFairyRace extends NightmareDefaultRace {
    /**
     * Subclasses pass their own stats, but every race built through this constructor gets HARD
     * difficulty, because the difficulty is fixed here and not taken as an argument.
     */
    protected LesserFairyRace(NightmareRaceStats stats) {
        super(ManasRace.Difficulty.HARD, stats);
    }

    /**
     * Only this constructor selects LESSER_FAIRY stats, so a subclass that calls it would get this
     * tier's stats instead of its own.
     */
    public LesserFairyRace() {
        this(NightmareAttributeStats.LESSER_FAIRY);
    }

    @Override
    public double getBaseHealth() {
        // Health is a ninth of HigherFairyRace's 45, so evolving raises base health from 5 to 45.
        return 5;
    }

    public double getSpiritualHealthMultiplier() {
        return 2;
    }

    public float getPlayerSize() {
        // Half of HigherFairyRace's size of 1, so evolving doubles the player's size.
        return 0.5F;
    }

    public double getBaseAttackDamage() {
        return 1;
    }

    public double getBaseAttackSpeed() {
        return 4;
    }

    public double getKnockbackResistance() {
        return 5;
    }

    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2);
    }

    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {
        return 0.45f;
    }

    /**
     * Both values of the aura range are 500, while the magicule range runs from 1500 to 5500.
     * HigherFairyRace keeps both ranges.
     */
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(500.0, 500.0);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(1500.0, 5500.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        // A new list is built on each call, so callers may change the returned list without
        // affecting later calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.WIND_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player){
        // Only one next evolution is offered here, while HigherFairyRace replaces this list with
        // three choices.
        List<ManasRace>list =new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player){return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY);}
    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_FAIRY);
    }

    /**
     * Flips the two fields together, based on the first field's current value, and plays the same
     * sound in both branches. Nothing happens when either check on the entity returns true.
     */
    public void raceAbility(Player entity) {
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();

            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                // Changing the ability fields alone does not apply them, so this call must follow
                // both assignments for the new flight state to take effect.
                entity.onUpdateAbilities();

                // Passing a null player means no listener is left out, so the toggling player
                // hears the sound as well as those nearby.
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.getAbilities().mayfly = true;
                entity.getAbilities().flying = true;
                entity.onUpdateAbilities();

                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }


    @Override
    public boolean hasGuaranteeElemental(){
        return true;
    }

    /**
     * Wind spirits at GREATER level are guaranteed at 100. Other wind levels get twice the parent
     * chance. HigherFairyRace moves the guarantee to LORD.
     */
    @Override
    public double getElementalSpiritsChance(Element name, SpiritualMagic.SpiritLevel level) {
        // Example: WIND at GREATER returns 100, WIND at any other level returns twice the default
        // parent chance, and FIRE returns the default parent chance unchanged.
        if(name.equals(Element.WIND)){
            return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100:RaceElementalSpiritsCompat.defaultParentChance(name,level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(name,level);
    }

}
