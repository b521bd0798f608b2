/*
 * Defines the entry race of the giant clan and the base class for its next tier. The protected
 * constructor takes a stats object and fixes difficulty to HARD. The public no-argument
 * constructor supplies LESSER_GIANT_CLAN stats, so subclasses can swap stats while keeping the
 * same difficulty. The race lists five intrinsic skills and offers GIANT_WARRIOR or GIANT_DANCER
 * next. GIANT_WARRIOR is the target of the default, awakening and harvest festival evolutions, and
 * earth spirits are favored.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.giantclan;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class LesserGiantClan extends NightmareDefaultRace {

    /**
     * Subclasses call this to supply their own stats. They cannot change the difficulty through
     * this path.
     */
    protected LesserGiantClan(NightmareRaceStats stats) {
        super(ManasRace.Difficulty.HARD, stats);
    }

    public LesserGiantClan() {
        // Delegates to the protected constructor, so the HARD difficulty is set in one place.
        this(NightmareAttributeStats.LESSER_GIANT_CLAN);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.EARTH_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.EARTH_MANIPULATION.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        // HEAVVY_METAL is the entry that GiantWarrior drops and GiantDancer replaces when they
        // override this list.
        list.add(IntrinsicSkills.HEAVVY_METAL.get());
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR));
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_DANCER));
        return list;
    }

    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR);
    }

    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR);
    }

    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.EARTH)) {
            // GREATER earth spirits get a fixed 100.0, and other earth levels get twice the
            // default, so a default of 20.0 gives 40.0. Other elements fall through to the default
            // unchanged.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }

        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }
}
