/*
 * Defines a fairy race on the higher-fairy base, sibling to FairyDruid rather than its descendant.
 * It shares the druid's size, speeds, knockback value and flight toggle. It differs in health,
 * skills, a favoured earth element and its evolution target. Every evolution query resolves
 * SACRED_TREE_CHILD. The requirements map comes from the configured EPToFairyPrince value.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.JumpPowerCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.HigherFairyRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.config.race.RaceConfig;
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

public class FairyPrince extends HigherFairyRace {

    /**
     * Passes this race and the higher-fairy base defaults to NightmareRaceStats.of, whose result
     * becomes the default config for the race.
     */
    @Override
    public RaceConfig.Default getDefaultConfig() {
        return NightmareRaceStats.of(this, super.getDefaultConfig());
    }

    /**
     * 350.0, against the druid's 285.0. Spiritual multiplier, attack damage and attack speed match
     * the druid.
     */
    @Override
    public double getBaseHealth() {
        return 350.0D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.0D;
    }

    @Override
    public float getPlayerSize() {
        return 1.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1.0D;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.0D;
    }

    @Override
    public double getKnockbackResistance() {
        return 5.0D;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerCompat.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12F;
    }

    public double getSprintSpeed() {
        return 0.45F;
    }

    /**
     * Built anew on each call, with each skill resolved from its registry entry. It gives four
     * entries, two resistances and two extra skills, with none of the druid's skills.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List intrinsics = new ArrayList();
        intrinsics.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        intrinsics.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        intrinsics.add(ExtraSkills.GRAVITY_MANIPULATION.get());
        intrinsics.add(ExtraSkills.INFINITE_REGENERATION.get());
        return intrinsics;
    }

    /**
     * A one-element list holding SACRED_TREE_CHILD, the same race returned by the default,
     * awakening and harvest-festival getters, so this race has a single evolution path.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> next = new ArrayList<>();
        next.add(ManasRaceRegistryCompat.get(NightmareRaces.SACRED_TREE_CHILD));
        return next;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SACRED_TREE_CHILD);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SACRED_TREE_CHILD);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.SACRED_TREE_CHILD);
    }

    /**
     * Flips flight on or off for survival-style players. Clearing mayfly without flying, or the
     * reverse, would leave the flags inconsistent, so both change together. The abilities are then
     * re-sent and the sound played for all nearby.
     */
    @Override
    public void raceAbility(Player entity) {
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            if (entity.getAbilities().mayfly) {
                entity.getAbilities().mayfly = false;
                entity.getAbilities().flying = false;
                entity.onUpdateAbilities();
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
    public boolean hasGuaranteeElemental() {
        return true;
    }

    /**
     * Earth takes the place wind holds for the druid. At LORD level the chance is 100.0; at other
     * levels the parent default is doubled, so 10.0 gives 20.0. All other elements get the default
     * as is.
     */
    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.LORD) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2.0;
        } else {
            return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
        }
    }

    /**
     * Built from EPToFairyPrince through epAndFairyLife, the same helper the druid and princess
     * use with their own config values.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity livingEntity) {
        return NightmareEvolutionHelper.epAndFairyLife(NightmareRacesConfig.INSTANCE.EPToFairyPrince.get());
    }
}
