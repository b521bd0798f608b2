/*
 * Defines the race between AbyssWing and BurningEmperorDragon and holds the evolution logic its
 * subclass relies on. Unlike its siblings, its default evolution comes from getNextEvolutions: it
 * is BURNING_EMPEROR_DRAGON while that list has entries and null when the list is empty. The
 * awakening and harvest festival getters delegate to getDefaultEvolution. Because the calls
 * dispatch virtually, a subclass that empties getNextEvolutions closes all three paths at once.
 * Flame spirits get the same bonus as in AbyssWingRace.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.AbyssDragon;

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

public class InfernalWingRace extends AbyssWingRace {
    /**
     * This lets BurningEmperorDragonRace supply its own stats while inheriting the evolution
     * getters below.
     */
    protected InfernalWingRace(NightmareRaceStats stats) {
        super(stats);
    }

    public InfernalWingRace(){
        this(NightmareAttributeStats.INFERNAL_WING);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new empty list on each call means this race grants no intrinsic skills.
        var defaultIntrinsics = new ArrayList<TensuraSkill>();

        return defaultIntrinsics;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previous = new ArrayList();
        previous.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_WING));
        return previous;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> next = new ArrayList();
        next.add(ManasRaceRegistryCompat.get(NightmareRaces.BURNING_EMPEROR_DRAGON));
        return next;
    }

    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        // The list is only checked for emptiness. Its contents are ignored and the registry is
        // queried again, so a different entry in the list would not change what is returned.
        return getNextEvolutions(player).isEmpty() ? null : ManasRaceRegistryCompat.get(NightmareRaces.BURNING_EMPEROR_DRAGON);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        // This delegates rather than looking the race up itself, so a subclass that changes
        // getDefaultEvolution or getNextEvolutions changes this path too.
        return getDefaultEvolution(player);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            // A flame spirit at GREATER level is certain. Other flame levels double the default,
            // so 10.0 becomes 20.0. Other elements keep the default.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The config value is read at call time, not cached.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToInfernalWing.get());
    }
}
