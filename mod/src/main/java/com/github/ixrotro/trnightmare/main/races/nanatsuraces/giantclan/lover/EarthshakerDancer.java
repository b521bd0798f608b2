/*
 * Defines the stage between BigCutie and GiantQueen. It extends BigCutie but declares its own
 * stats, skills, evolution links and spirit-chance rule. Compared with BigCutie, only health, the
 * spiritual health multiplier and attack damage change. Size, attack speed, knockback, jump and
 * both speeds keep the same values. Because getDefaultConfig is not overridden, BigCutie's version
 * runs with this instance passed in.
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
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class EarthshakerDancer extends BigCutie{
    @Override
    public double getBaseHealth() {
        // 888 health, compared with BigCutie's 380 and GiantQueen's 8500.
        return 888;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.5;
    }

    @Override
    public float getPlayerSize() {
        return 3.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15;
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
        // This list replaces BigCutie's rather than adding to it, because super is not called.
        // Pain resistance, pierce resistance, earth domination and envy are therefore not granted
        // by this method.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ELECTRICITY_RESISTANCE.get());
        list.add(ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        list.add(MeleeArts.EARTHSHATTER_KICK.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // GiantQueen is the only next stage, and the three routes below return the same race.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_QUEEN));
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Links back to BigCutie, just as GiantQueen links back to this class.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.BIG_CUTIE));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_QUEEN);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_QUEEN);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_QUEEN);
    }

    /**
     * Also true here, and GiantQueen keeps the same value.
     */
    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Uses the same earth rule as BigCutie. At GREATER level the chance is 100, and at other
        // levels it is doubled, so a default of 20 becomes 40. Other elements fall through to the
        // default.
        if (elemental.equals(Element.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Uses its own EPToEarthshakerDancer entry, separate from the BigCutie entry, as the only
        // requirement.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToEarthshakerDancer.get());
    }
}
