/*
 * Defines the second stage of the shadow dragon line, reached from LesserShadowDragonRace and
 * leading only to TyrantShadowDragonRace. It extends the lesser stage and overrides its skills,
 * evolution links and EP requirement, while keeping the same flame spirit odds. The public
 * constructor supplies the greater-stage stats. The protected one lets TyrantShadowDragonRace
 * reuse this class with its own stats.
 */
package com.github.ixrotro.trnightmare.main.races.custom.FiendDrake.ShadowDragon;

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

public class GreaterShadowDragonRace extends LesserShadowDragonRace {

    /**
     * Passes the given stats up through LesserShadowDragonRace to AbyssScourgeRace.
     * TyrantShadowDragonRace calls this constructor to swap in its own stats.
     */
    protected GreaterShadowDragonRace(NightmareRaceStats stats) {
        super(stats);
    }

    public GreaterShadowDragonRace() {
        this(NightmareAttributeStats.GREATER_SHADOW_DRAGON);
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Returns a fresh empty list, so this stage adds no intrinsic skills and does not repeat
        // the three that LesserShadowDragonRace lists.
        return new ArrayList<>();
    }

    @NotNull
    public List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_SHADOW_DRAGON));
        return races;
    }

    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> races = new ArrayList<>();
        // The default, awakening and harvest festival getters below all point to the same tyrant
        // race as this single entry.
        races.add(ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON));
        return races;
    }

    @Nullable
    public ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON);
    }

    @Nullable
    public ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON);
    }

    public boolean hasGuaranteeElemental() {
        return true;
    }

    public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)){
            // Flame spirits are favoured: a greater one returns a fixed 100, and any other flame
            // level doubles the parent default, so a default of 15 gives 30. Other elements keep
            // the default unchanged.
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? (100) : RaceElementalSpiritsCompat.defaultParentChance(elemental, level)*2;
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance manasRaceInstance, LivingEntity livingEntity) {
        // The EP threshold comes from this stage's config entry and is read on each call rather
        // than cached here. epOnly builds the requirement map from that one value.
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGreaterShadowDragon.get());
    }

}
