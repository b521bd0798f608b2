/*
 * Defines the first race of the destruction line, reached from AbyssScourge and leading only to
 * FractureDragon, which extends this class. The protected constructor lets FractureDragonRace, and
 * through it RuinDragonRace, start from this class with their own stats. The public constructor
 * uses SHATTER_DRAGON stats. FractureDragonRace overrides every method declared here, so editing
 * these bodies changes ShatterDragon alone, not its descendants.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.DestructionDragon;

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

public class ShatterDragonRace extends AbyssScourgeRace {

    /**
     * Subclasses pass their own stats here instead of SHATTER_DRAGON.
     */
    protected ShatterDragonRace(NightmareRaceStats stats) {
        super(stats);
    }

    public ShatterDragonRace(){
        this(NightmareAttributeStats.SHATTER_DRAGON);
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new empty list on each call replaces any superclass intrinsics, so this race grants
        // none.
        var defaultIntrinsics = new ArrayList<TensuraSkill>();

        return defaultIntrinsics;
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previous = new ArrayList();
        // ABYSS_SCOURGE is also where the abyss line starts, so this race and AbyssWing share one
        // predecessor.
        previous.add(ManasRaceRegistryCompat.get(NightmareRaces.ABYSS_SCOURGE));
        return previous;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> next = new ArrayList();
        next.add(ManasRaceRegistryCompat.get(NightmareRaces.FRACTURE_DRAGON));
        return next;
    }

    /**
     * The successor is fixed here rather than read from getNextEvolutions. This getter and the two
     * that follow must be kept equal to that list by hand.
     */
    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FRACTURE_DRAGON);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FRACTURE_DRAGON);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.FRACTURE_DRAGON);
    }

    @Override
    public boolean hasGuaranteeElemental() {
        return true;
    }

    @Override
    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            // At GREATER level a flame spirit returns 100.0. Any other flame level doubles the
            // default, so 12.5 returns 25.0. Other elements keep the default chance.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100.0 : RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental,level);
    }

    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The EP cost comes from EPToShatterDragon, read at call time so config changes take
        // effect at the next check.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToShatterDragon.get());
    }
}
