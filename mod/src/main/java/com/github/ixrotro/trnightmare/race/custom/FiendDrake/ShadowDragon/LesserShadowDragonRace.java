/*
 * Defines the first stage of the shadow dragon line, evolving from AbyssScourgeRace and into
 * GreaterShadowDragonRace. It supplies that stage's stat block, intrinsic skills, evolution links,
 * flame-favouring spirit chances and config-driven EP cost. GreaterShadowDragonRace extends this
 * class and overrides every method shown here, so edits here reach it only through the
 * constructors and through what this class inherits from AbyssScourgeRace.
 */
package com.github.ixrotro.trnightmare.race.custom.FiendDrake.ShadowDragon;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
import com.github.ixrotro.trnightmare.race.custom.FiendDrake.AbyssScourgeRace;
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

public class LesserShadowDragonRace extends AbyssScourgeRace{
    /**
     * Lets subclasses pass their own NightmareRaceStats through to AbyssScourgeRace.
     */
    protected LesserShadowDragonRace(NightmareRaceStats stats) { super(stats); }
    public LesserShadowDragonRace() {
        // The public constructor fixes the LESSER_SHADOW_DRAGON stat block.
        this(NightmareAttributeStats.LESSER_SHADOW_DRAGON);
    }

    /**
     * Builds a fresh list on each call, so a caller may add or remove entries without changing
     * what later calls return.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> intrinsicSkills = new ArrayList<>();
        intrinsicSkills.add(ResistanceSkills.DARKNESS_ATTACK_NULLIFICATION.get());
        intrinsicSkills.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        intrinsicSkills.add(IntrinsicSkills.POSSESSION.get());
        return intrinsicSkills;
    }

    /**
     * The abyss scourge is the only listed predecessor.
     */
    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previousEvolutions = new ArrayList<>();
        previousEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE));
        return previousEvolutions;
    }

    /**
     * The greater dragon is the single next stage.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvolutions = new ArrayList<>();
        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON));
        return nextEvolutions;
    }

    /**
     * All three evolution routes below lead to the greater dragon, matching the single entry in
     * getNextEvolutions.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON);
    }
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON);
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON);
    }

    @Override public boolean hasGuaranteeElemental() { return true; }
    /**
     * For FLAME, GREATER returns 100 and lower levels return twice the parent chance, so 8 becomes
     * 16; every other element returns the parent chance as is.
     */
    @Override public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : (RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2);
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    /**
     * EP cost read from EPToLesserShadowDragon on each call and passed to
     * NightmareEvolutionHelper.epOnly.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToLesserShadowDragon.get());
    }
}
