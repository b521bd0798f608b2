/*
 * Defines the first giant stage as a race, built on the Race base class with Difficulty.EASY.
 * Stats are fixed constants returned by overrides, and the intrinsic skills are five entries
 * placed in a new list on each call. The next-evolution list, default, awakening and
 * harvest-festival evolutions all resolve to GREATER_GIANT through the race registry.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.giant;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class GiantRace extends Race {
    @Override
    public double getBaseHealth() {
        // Base health 65. The four-armed line raises it to 1040, 4160 and then 8000.
        return 65D;

    }
    public double getSpiritualHealthMultiplier(){
        return 2.5D;
    }
    public float getPlayerSize() {
        return 2F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1.7f;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4D;
    }
    public double getKnockbackResistance() {
        return 5.0D;
    }
    @Override
    public double getJumpHeight() {
        // Jump height is derived through JumpPowerHelper with factor 2.0 rather than given as a
        // raw value. FourArmedGiantRace passes 2.2f instead.
        return JumpPowerHelper.defaultPlayer(2.0);
    }
    @Override
    public double getMovementSpeed() {
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    public GiantRace() {
        // The difficulty is fixed by the constructor and passed straight to the Race base class.
        super(Difficulty.EASY);
    }

    @Override
    public boolean isMajin() {
        return true;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        // The first value (5500) is below the second (15500). The magicule pair shares the same
        // upper value of 15500.
        return Pair.of(5500D, 15500D);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(12500D, 15500D);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ExtraSkills.STEEL_STRENGTH.get());
        list.add(ExtraSkills.STRENGTHEN_BODY.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(ExtraSkills.MAGIC_SENSE.get());
        return list;
    }

    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The single next race is looked up in the registry on every call rather than cached.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_GIANT));
        return list;
    }

    @Nullable
    public Race getDefaultEvolution(Player player){
        // Default, awakening and harvest festival each repeat the same GREATER_GIANT lookup, so
        // changing the next stage means editing all three along with getNextEvolutions.
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_GIANT);
    }

    @Nullable
    public Race getAwakeningEvolution(Player player){
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_GIANT);
    }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player){
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GREATER_GIANT);
    }
}
