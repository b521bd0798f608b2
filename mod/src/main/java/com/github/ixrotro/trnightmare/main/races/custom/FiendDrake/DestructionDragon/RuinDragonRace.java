/*
 * Defines the end race of the destruction line, reached from FractureDragon, with no intrinsic
 * skills and no further evolution. FractureDragonRace returns RUIN_DRAGON from its evolution
 * getters without checking the next list. This class therefore overrides each of those getters to
 * return null, because an empty getNextEvolutions alone would not stop them. Flame spirits and the
 * EP cost follow the same scheme as its ancestors.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DestructionDragon;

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

public class RuinDragonRace extends FractureDragonRace {

    public RuinDragonRace() {
        // This uses FractureDragonRace's protected constructor to swap in this race's stats.
        super(NightmareAttributeStats.RUIN_DRAGON);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        var defaultIntrinsics = new ArrayList<TensuraSkill>();

        return defaultIntrinsics;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previous = new ArrayList();
        previous.add(ManasRaceRegistryCompat.get(NightmareRaces.FRACTURE_DRAGON));
        return previous;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        // The result is an empty list rather than null, so callers can iterate it without a check.
        return new ArrayList();
    }

    /**
     * Without this override the inherited getter would return RUIN_DRAGON, making this race its
     * own successor. The same holds for the awakening and harvest festival getters below.
     */
    public ManasRace getDefaultEvolution(Player player) {
        return null;
    }

    public ManasRace getAwakeningEvolution(Player player) {
        return null;
    }

    public ManasRace getHarvestFestivalEvolution(Player player) {
        return null;
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            // A GREATER flame spirit is certain at 100.0. Other flame levels double the default,
            // for example 10.0 to 20.0.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The config value is read on each call.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToRuinDragon.get());
    }
}
