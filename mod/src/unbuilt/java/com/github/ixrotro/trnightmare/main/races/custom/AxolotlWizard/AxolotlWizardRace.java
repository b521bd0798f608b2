/*
 * Defines a wizard variant of AxolotlRace with small fixed body stats, flight, fixed aura and
 * magicule ranges, and a water-leaning skill set. Its evolution methods look up race keys in the
 * Tensura race registry on each call. The next-evolutions list offers SALAMANDER and
 * AXOLOTL_KNIGHT, while the default, awakening and harvest festival paths lead only to
 * AXOLOTL_KNIGHT. Water spirit chances are raised the same way as in AxolotlSteelSpiritDragon.
 */
package com.github.ixrotro.trnightmare.main.races.custom.AxolotlWizard;

import com.github.ixrotro.trnightmare.main.races.custom.AxolotlRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

public class AxolotlWizardRace extends AxolotlRace {
    @Override
    public double getBaseHealth() {
        return 5;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 2;
    }

    @Override
    public float getPlayerSize() {
        return 0.5f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 1;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5f;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    @Override
    public double getMovementSpeed() {
        // 0.12f is a float literal widened to double, so the exact returned value is about
        // 0.1200000048 rather than 0.12. The same holds for the other f-suffixed values in these
        // classes.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    public boolean canFly() {
        return true;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        // Both ends of the pair are 500, so the aura range collapses to a single value, unlike the
        // magicule range of 1500 to 5500 below.
        return Pair.of(500.0, 500.0);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(1500.0, 5500.0);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Builds a fresh list on each call, and the player argument is unused. These
        // IntrinsicSkills come from the Tensura registry, not from the mod's own registry that
        // AxolotlSteelSpiritDragon draws on.
        List<TensuraSkill> playerSkills = new ArrayList<>();
        playerSkills.add(ResistanceSkills.WIND_ATTACK_RESISTANCE.get());
        playerSkills.add(IntrinsicSkills.WATER_BREATHING.get());
        playerSkills.add(CommonSkills.SELF_REGENERATION.get());
        playerSkills.add(CommonSkills.HYDRAULIC_PROPULSION.get());
        playerSkills.add(CommonSkills.WATER_CURRENT_CONTROL.get());
        playerSkills.add(CommonSkills.WATER_BLADE.get());
        return playerSkills;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // Each entry is looked up in the race registry on every call. The list keeps the order the
        // entries are added: SALAMANDER, then AXOLOTL_KNIGHT.
        List<Race> nextEvolves = new ArrayList<>();
        nextEvolves.add((Race) ((IForgeRegistry) TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.SALAMANDER));
        nextEvolves.add((Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.AXOLOTL_KNIGHT));
        return nextEvolves;
    }

    @Override
    @Nullable
    public Race getDefaultEvolution(Player player) {
        // Uses the same registry lookup as getNextEvolutions but returns only AXOLOTL_KNIGHT, so
        // SALAMANDER is reachable only through the next-evolutions list. The method is marked
        // nullable, so callers must handle a null race.
        return (Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Override
    @Nullable
    public Race getAwakeningEvolution(Player player) {
        return (Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.AXOLOTL_KNIGHT);
    }
    @Override
    @Nullable
    public Race getHarvestFestivalEvolution(Player player) {
        return (Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(MagicElemental element, SpiritualMagic.SpiritLevel spiritLevel) {
        // GREATER water spirits are fixed at 100. Other water levels double the parent's chance,
        // so 10 becomes 20, with no cap above 100. All other elements keep the parent's value.
        if (element.equals(MagicElemental.WATER)) return spiritLevel.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : super.getElementalSpiritsChance(element,spiritLevel)*2;
        else return super.getElementalSpiritsChance(element,spiritLevel);
    }

}
