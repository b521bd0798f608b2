/*
 * Defines the middle stage of the shadow dragon line, reached from LesserShadowDragonRace and
 * leading to TyrantShadowDragonRace. It extends the lesser race but overrides each evolution link,
 * clears the inherited intrinsic skills and takes its evolution cost from its own config entry.
 * Evolution targets are looked up by key through ManasRaceRegistryCompat on each call rather than
 * held in fields.
 */
package com.github.ixrotro.trnightmare.race.custom.FiendDrake.ShadowDragon;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.race.NightmareRaceStats;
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
     * Protected so TyrantShadowDragonRace can pass its own stat block up the chain while keeping
     * this class's overrides.
     */
    protected GreaterShadowDragonRace(NightmareRaceStats stats) { super(stats); }
    /**
     * Uses the GREATER_SHADOW_DRAGON stat block; subclasses use the protected constructor instead.
     */
    public GreaterShadowDragonRace() {
        this(NightmareAttributeStats.GREATER_SHADOW_DRAGON);
    }

    /**
     * Returns an empty list without calling super, so the darkness resistances and possession
     * listed by LesserShadowDragonRace are not listed for this stage.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        return new ArrayList<>();
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previousEvolutions = new ArrayList<>();
        previousEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_SHADOW_DRAGON));
        return previousEvolutions;
    }

    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        List<ManasRace> nextEvolutions = new ArrayList<>();
        nextEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON));
        return nextEvolutions;
    }

    /**
     * Default, awakening and harvest-festival evolutions all point at the tyrant, the only entry
     * in getNextEvolutions.
     */
    @Override
    public @Nullable ManasRace getDefaultEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON);
    }
    @Override
    public @Nullable ManasRace getAwakeningEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON);
    }
    @Override
    public @Nullable ManasRace getHarvestFestivalEvolution(Player player) {
        return ManasRaceRegistryCompat.get(NightmareRaces.TYRANT_SHADOW_DRAGON);
    }

    @Override public boolean hasGuaranteeElemental() { return true; }
    /**
     * For FLAME, a GREATER spirit returns 100 and any other level gets double the parent chance,
     * so a parent chance of 15 becomes 30; other elements keep the parent chance unchanged.
     */
    @Override public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : (RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2);
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    /**
     * Reads EPToGreaterShadowDragon with get() on every call and passes it to
     * NightmareEvolutionHelper.epOnly to build the requirement map.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToGreaterShadowDragon.get());
    }
}
