/*
 * Defines the race between ShatterDragon and RuinDragon in the destruction line. Every forward
 * getter returns RUIN_DRAGON straight from the registry without consulting getNextEvolutions. A
 * subclass must therefore override each getter separately to change where it leads, as
 * RuinDragonRace does. The protected constructor carries a subclass's stats through to
 * ShatterDragonRace, and the public one uses FRACTURE_DRAGON stats. Flame spirits are favoured,
 * and the EP cost has its own config entry.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DestructionDragon;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FractureDragonRace extends ShatterDragonRace {
    /**
     * RuinDragonRace enters here to reuse these overrides with its own stats.
     */
    protected FractureDragonRace(NightmareRaceStats stats) {
        super(stats);
    }

    public FractureDragonRace(){
        this(NightmareAttributeStats.FRACTURE_DRAGON);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new empty list on each call, so this race grants no intrinsic skills of its own.
        var defaultIntrinsics = new ArrayList<TensuraSkill>();

        return defaultIntrinsics;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previous = new ArrayList();
        // The predecessor is the superclass's race, looked up again on every call.
        previous.add(ManasRaceRegistryCompat.get(NightmareRaces.SHATTER_DRAGON));
        return previous;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> next = new ArrayList();
        next.add(ManasRaceRegistryCompat.get(NightmareRaces.RUIN_DRAGON));
        return next;
    }

    /**
     * The race is hard-coded here rather than derived from getNextEvolutions. This getter and the
     * two after it must be edited along with that list.
     */
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.RUIN_DRAGON);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.RUIN_DRAGON);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.RUIN_DRAGON);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            // GREATER flame returns 100.0. Other flame levels get twice the default, so 15.0
            // becomes 30.0. Non-flame elements are unchanged.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP threshold is read from EPToFractureDragon each time this is called.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToFractureDragon.get());
    }
}
