/*
 * Defines a hard-difficulty race that reuses the axolotl's AXOLOTT attribute stats but trades the
 * water skills for poison and fire-breath skills. It names AXOLOTL as its previous evolution and
 * leads back to the axolotl knight and wizard, with the knight as the target of default, awakening
 * and harvest festival evolution. Elemental spirit odds favour flame.
 */
package com.github.ixrotro.trnightmare.main.races.custom;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SalamanderRace extends NightmareDefaultRace {
    public SalamanderRace() {
        // Shares its stat block with AxolotlRace, so editing AXOLOTT changes both races at once.
        super(ManasRace.Difficulty.HARD, NightmareAttributeStats.AXOLOTT);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Keeps ABSORB_DISSOLVE and SELF_REGENERATION from the axolotl kit and adds poison
        // resistance, two breath skills and POISON.
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.POISON_RESISTANCE.get());
        skills.add(IntrinsicSkills.FLAME_BREATH.get());
        skills.add(IntrinsicSkills.POISONOUS_BREATH.get());
        skills.add(IntrinsicSkills.ABSORB_DISSOLVE.get());
        skills.add(CommonSkills.SELF_REGENERATION.get());
        skills.add(CommonSkills.POISON.get());
        return skills;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player oldPlayer) {
        // Lists only the base axolotl, not the knight or wizard, even though those are this race's
        // next evolutions.
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player oldPlayer) {
        // AxolotlRace's next evolutions, in the same order, without SALAMANDER itself.
        List<ManasRace> list = new ArrayList<>();
        // Same order as AxolotlRace's next evolutions with SALAMANDER left out, so a salamander
        // can still take either axolotl branch.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_WIZARD));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player oldPlayer) {
        // The knight is the target for all three single-race evolution queries, matching
        // AxolotlRace.
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player oldPlayer) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player oldPlayer) {
        return ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public  double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) {
        // Same rule as AxolotlRace but for flame: GREATER gives 100, other flame levels double the
        // parent chance, e.g. 25 becomes 50, and every other element keeps the parent chance.
        if (element.equals(Element.FLAME))
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100d
                    : RaceElementalSpiritsCompat.defaultParentChance(element, level)*2;

        return RaceElementalSpiritsCompat.defaultParentChance(element, level);
    }
}
