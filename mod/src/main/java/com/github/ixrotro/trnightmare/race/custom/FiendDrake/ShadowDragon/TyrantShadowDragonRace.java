/*
 * Defines the last stage of the shadow dragon line, reached from GreaterShadowDragonRace. It
 * extends the greater dragon, whose default, awakening and harvest-festival evolution methods are
 * not overridden here and so still return TYRANT_SHADOW_DRAGON, while getNextEvolutions returns an
 * empty list.
 */
package com.github.ixrotro.trnightmare.race.custom.FiendDrake.ShadowDragon;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.RaceElementalSpiritsCompat;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.race.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.race.NightmareEvolutionHelper;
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
    /**
     * Passes the TYRANT_SHADOW_DRAGON stat block through GreaterShadowDragonRace's protected
     * constructor.
     */
    public TyrantShadowDragonRace() {
        super(NightmareAttributeStats.TYRANT_SHADOW_DRAGON);
    }

    /**
     * Empty, and super is not called, so none of the lesser dragon's intrinsic skills are listed.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        return new ArrayList<>();
    }

    @Override
    public @NotNull List<ManasRace> getPreviousEvolutions(Player player) {
        List<ManasRace> previousEvolutions = new ArrayList<>();
        previousEvolutions.add(ManasRaceRegistryCompat.get(NightmareRaces.GREATER_SHADOW_DRAGON));
        return previousEvolutions;
    }

    /**
     * An empty list: no race is offered after the tyrant.
     */
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        return new ArrayList<>();
    }

    @Override public boolean hasGuaranteeElemental() { return true; }
    /**
     * FLAME at GREATER level gives 100, other flame levels double the parent chance so 5 becomes
     * 10, and other elements return the parent chance.
     */
    @Override public double getElementalSpiritsChance(Element elemental, SpiritualMagic.SpiritLevel level) {
        if (elemental.equals(Element.FLAME)) {
            return level.equals(SpiritualMagic.SpiritLevel.GREATER) ? 100 : (RaceElementalSpiritsCompat.defaultParentChance(elemental, level) * 2);
        }
        return RaceElementalSpiritsCompat.defaultParentChance(elemental, level);
    }

    /**
     * Reads EPToTyrantShadowDragon on each call and builds the EP-only requirement map from it.
     */
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        return NightmareEvolutionHelper.epOnly(NightmareRacesConfig.INSTANCE.EPToTyrantShadowDragon.get());
    }
}
