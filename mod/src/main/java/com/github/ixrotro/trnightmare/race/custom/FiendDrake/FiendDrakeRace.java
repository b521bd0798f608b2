/*
 * Defines the first stage of the fiend drake line on top of NightmareDefaultRace. It fixes HARD
 * difficulty for itself and for DreadWyvernRace and AbyssScourgeRace, which reach its constructor
 * through the protected one. All evolution getters lead to DREAD_WYVERN, and spirit chances favour
 * darkness.
 */
package com.github.ixrotro.trnightmare.race.custom.FiendDrake;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareDefaultRace;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class FiendDrakeRace extends NightmareDefaultRace
{

    /**
     * Subclasses pass their stats here; the difficulty argument is not exposed, so the whole line
     * shares HARD.
     */
    protected FiendDrakeRace(NightmareRaceStats stats)
    {
        super(ManasRace.Difficulty.HARD, stats);
    }

    public FiendDrakeRace()
    {
        this(NightmareAttributeStats.FIEND_DRAKE);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.FLAME_ATTACK_RESISTANCE.get());
        list.add(IntrinsicSkills.FLAME_BREATH.get());
        list.add(IntrinsicSkills.DRAGON_SKIN.get());
        list.add(CommonSkills.SELF_REGENERATION.get());
        list.add(ExtraSkills.SHADOW_MOTION.get());

        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN));
        return list;
    }

    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN);
    }

    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN);
    }

    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.DREAD_WYVERN);
    }

    public boolean hasGuaranteeElemental(){
        // Returns true unconditionally; DreadWyvernRace repeats the same answer.
        return true;
    }
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level){
        // Darkness at GREATER level is fixed at 100.0, and other darkness levels double the
        // default, e.g. 20.0 becomes 40.0; all other elements use the default chance.
        if(elemental.equals(Element.DARKNESS)){
            return level.equals( SpiritualMagic.SpiritLevel.GREATER)?100.0:RaceElementalSpiritsCompat.defaultParentChance(elemental,level)*2.0;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }
}
