/*
 * Defines a hard-difficulty giant race as fixed values that the Race base class reads. These cover
 * base stats, aura and magicule ranges, five intrinsic skills, and evolution targets looked up by
 * key in the race registry. Two branches, GIANT_WARRIOR and GIANT_DANCER, are offered as choices,
 * but each single-target evolution path in this class resolves to GIANT_WARRIOR. Earth spirits are
 * favoured by an override that leaves the inherited chance for every other element.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan;

import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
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

public class LesserGiantClan extends Race {

    public LesserGiantClan() {
        super(Difficulty.HARD);
    }

    public double getBaseHealth() {
        return 150.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 2;
    }

    public float getPlayerSize() {
        return 2.5F;
    }

    public double getBaseAttackDamage() {
        return 5;
    }

    public double getBaseAttackSpeed() {
        return 4;
    }

    public double getKnockbackResistance() {
        return 5.0;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0);
    }

    @Override
    public double getMovementSpeed() {
        // The float literal widens to double, so the value returned is about 0.11999999731779099
        // rather than exactly 0.12; the sprint speed widens the same way.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        // Both parts of the pair are 500, so unlike the magicule range below there is no spread
        // between them.
        return Pair.of(500., 500.);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(1500., 5500.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on every call, so a caller that changes it does not affect later
        // calls.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(IntrinsicSkills.HEAVVY_METAL.get());
        return list;
    }

    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // Each entry is resolved through the registry when the method runs, so the NightmareRaces
        // keys must already be registered by the time this is called.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GIANT_WARRIOR));
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GIANT_DANCER));
        return list;
    }

    @Nullable
    public Race getDefaultEvolution(Player player) {
        // The default, awakening and harvest-festival evolutions all resolve to the same warrior
        // race, so within this class GIANT_DANCER is offered only through the choice list above.
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GIANT_WARRIOR);
    }

    @Nullable
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GIANT_WARRIOR);
    }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.GIANT_WARRIOR);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        // For earth, a GREATER spirit always gets 100, and any other level doubles the inherited
        // chance, so a base of 15 becomes 30. Every other element keeps the inherited value
        // unchanged.
        if (elemental.equals(MagicElemental.EARTH)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0D : super.getElementalSpiritsChance(elemental, level) * 2.0D;
        } else {
            return super.getElementalSpiritsChance(elemental, level);
        }
    }
}
