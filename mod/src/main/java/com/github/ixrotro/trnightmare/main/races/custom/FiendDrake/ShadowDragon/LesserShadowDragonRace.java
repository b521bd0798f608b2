/*
 * Defines the first shadow dragon stage, which follows AbyssScourgeRace in the FiendDrake line and
 * evolves only into GreaterShadowDragonRace. It grants darkness attack nullification, darkness
 * attack resistance and possession as intrinsic skills. For flame spirits it doubles the parent
 * chance at non-greater levels and returns a fixed 100 for a greater one. GreaterShadowDragonRace
 * and TyrantShadowDragonRace extend this class, and its protected constructor is how they pass
 * their own stats to the base race.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.ShadowDragon;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssScourgeRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LesserShadowDragonRace extends AbyssScourgeRace {

    /**
     * Hands the stats straight to AbyssScourgeRace. Subclasses use this instead of the public
     * constructor, so they are not tied to the lesser-stage stats.
     */
    protected LesserShadowDragonRace(NightmareRaceStats stats) {
        super(stats);
    }

    public LesserShadowDragonRace() {
        this(NightmareAttributeStats.LESSER_SHADOW_DRAGON);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list is built on each call, so a caller may change it without affecting later
        // calls.
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        skills.add(IntrinsicSkills.POSSESSION.get());
        return skills;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // Only the abyss scourge race is listed as a predecessor, matching the single path into
        // this stage.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE));
        return races;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON));
        return races;
    }

    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // The default, awakening and harvest festival routes all resolve to the greater stage, the
        // same race getNextEvolutions lists, so the way of evolving does not change the outcome.
        return ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON);
    }

    /**
     * Returns true for every player; the odds for each element are set in
     * getElementalSpiritsChance below.
     */
    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)){
            // For FLAME, GREATER returns 100 outright, while a lesser flame spirit with a parent
            // default of 10 returns 20. Non-flame elements fall through to the unchanged default.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? (100) : RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // The requirement is EP alone, taken from the lesser shadow dragon config value at call
        // time.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToLesserShadowDragon.get());
    }

}
