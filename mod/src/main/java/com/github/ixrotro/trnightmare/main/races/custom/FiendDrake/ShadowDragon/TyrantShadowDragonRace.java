/*
 * Defines the final shadow dragon stage: it follows GreaterShadowDragonRace, adds no intrinsic
 * skills and offers no further evolution. It reuses the greater stage's protected constructor to
 * apply the tyrant stats. It keeps the same flame spirit odds and the same EP-only requirement
 * pattern, with its own config threshold.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.ShadowDragon;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class TyrantShadowDragonRace extends GreaterShadowDragonRace {

    public TyrantShadowDragonRace() {
        // Calls GreaterShadowDragonRace's protected constructor, which passes the tyrant stats
        // down the chain instead of the greater ones.
        super(NightmareAttributeStats.TYRANT_SHADOW_DRAGON);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // The list is empty, so the tyrant stage grants no intrinsic skills of its own.
        return new ArrayList<>();
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON));
        return races;
    }

    /**
     * The default, awakening and harvest festival evolutions below return null to match.
     */
    public List<ManasRace> getNextEvolutions(Player player) {
        // A fresh empty list is returned on each call, which makes this stage the end of the line.
        return new ArrayList<>();
    }

    public ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)){
            // Same rule as the earlier stages: a greater flame spirit gives 100, other flame
            // levels get twice the parent default, and other elements get the default.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? (100) : RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // The EP threshold is read from the tyrant config entry each time the requirements are
        // built.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToTyrantShadowDragon.get());
    }

}
