/*
 * Defines a race reached from AbyssScourge whose only way forward is InfernalWing. The next list
 * and the default, awakening and harvest festival getters all name that one race, looked up
 * through ManasRaceRegistryCompat on every call. InfernalWingRace extends this class and reuses it
 * through the protected constructor. Flame spirits are favoured, and the EP cost to reach this
 * race comes from its own config entry.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbyssWingRace extends AbyssScourgeRace {
    /**
     * Subclasses pass their own stats here, so the overrides below run with another race's stat
     * block.
     */
    protected AbyssWingRace(NightmareRaceStats stats) {
        super(stats);
    }

    public AbyssWingRace(){
        this(NightmareAttributeStats.ABYSS_WING);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new empty list is built on each call. It replaces whatever the superclass lists, so
        // this race grants no intrinsic skills.
        var defaultIntrinsics = new ArrayList<TensuraSkill>();

        return defaultIntrinsics;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        // There is only one predecessor. The registry lookup is repeated on every call, not stored
        // in a field.
        List<ManasRace> previous = new ArrayList();
        previous.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE));
        return previous;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> next = new ArrayList();
        next.add(ManasRaceRegistryCompat.get(NightmareRaces.INFERNAL_WING));
        return next;
    }

    /**
     * The default, awakening and harvest festival getters return the same race. None of them reads
     * getNextEvolutions, so they must be kept in step with that list by hand.
     */
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.INFERNAL_WING);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.INFERNAL_WING);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.INFERNAL_WING);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        // A flame spirit at GREATER level returns 100.0 outright. Other flame levels double the
        // default, so a default of 10.0 returns 20.0. Other elements get the default unchanged.
        if (elemental.equals(Element.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The config value is read on each call, so a changed EPToAbyssWing setting applies at the
        // next check.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToAbyssWing.get());
    }
}
