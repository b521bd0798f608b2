/*
 * Defines the second stage of the axolotl knight line, between AxolotlKnight and
 * GrandAxolotlKnight, by answering each race hook with a fixed value. The stat block comes in
 * through the constructor. Skills, the neighbouring races in the evolution chain, the elemental
 * spirit odds and the EP gate each come from one override. Every evolution lookup resolves a
 * NightmareRaces key through ManasRaceRegistryCompat on each call, so no race reference is held in
 * the instance.
 */
package com.github.ixrotro.trnightmare.main.races.custom.AxolotlKnight;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * GrandAxolotlKnight and the stages above it extend this class, so any hook they leave alone
 * resolves here or in AxolotlKnight.
 */
public class ArchAxolotlKnight extends AxolotlKnight {

    /**
     * Protected so a subclass can pass its own stats up to AxolotlKnight and still reuse this
     * class's hooks.
     */
    protected ArchAxolotlKnight(NightmareRaceStats stats) {
        super(stats);
    }

    /**
     * Chains to the protected constructor with the arch-knight stat block.
     */
    public ArchAxolotlKnight() {
        this(NightmareAttributeStats.AXOLOTT_ARCH_KNIGHT);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Builds a new list on every call and never calls super, so the three AxolotlKnight skills
        // are not part of this list.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(ExtraSkills.ULTRA_INSTINCT.get());
        return list;
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // The only earlier stage is AxolotlKnight.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.AXOLOTL_KNIGHT));
        return list;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> list = new ArrayList<>();
        // Holds the same single target that the default, awakening and harvest-festival methods
        // below return.
        list.add(ManasRaceRegistryCompat.get(NightmareRaces.GRAND_AXOLOTL_KNIGHT));
        return list;
    }


    /**
     * All three evolution paths name GrandAxolotlKnight, so which path is taken does not change
     * the resulting race.
     */
    @Nullable
    @Override
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GRAND_AXOLOTL_KNIGHT);
    }


    @Nullable
    @Override
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GRAND_AXOLOTL_KNIGHT);
    }


    @Nullable
    @Override
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GRAND_AXOLOTL_KNIGHT);
    }
    @Override
    public boolean hasGuaranteeElemental() {
        // Returns true, the same as the parent, so every stage of this line reports a guaranteed
        // elemental.
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // Water is the only element boosted. At GREATER level the chance is a fixed 100, and at
        // any other level the parent chance is doubled: a parent chance of 15 becomes 30.
        if (elemental.equals(Element.WATER)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER)?100d: RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        // Every element other than water gets the unmodified parent chance.
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // Ignores previous and entity, and requires only EP. The amount is read from the config on
        // each call, so a changed value applies the next time requirements are asked for.
        return NightmareEvolutionHelper.epOnly(
                NightmareRacesConfig.INSTANCE.EPToArchAxolotlKnight.get()
        );
    }
}
