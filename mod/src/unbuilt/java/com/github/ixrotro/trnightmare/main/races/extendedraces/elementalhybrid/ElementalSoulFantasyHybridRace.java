/*
 * Provides a race subclassing DivineHumanRace whose numbers are fixed constants and whose
 * evolution progress is computed from player statistics and NightmareRacesConfig. In
 * getEvolutionPercentage, three item counters are read from a ServerPlayer and must each reach
 * their configured minimum. Only then is base EP converted to a percentage of EPToElementalHybrid.
 * getRequirementsForRendering supplies four menu lines describing those same conditions.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.elementalhybrid;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.human.DivineHumanRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulFantasyHybridRace extends DivineHumanRace {
    public double getBaseHealth() {
        return 8000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 8.5;
    }

    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        return 15.0;
    }

    public double getBaseAttackSpeed() {
        return 4.0;
    }

    public double getKnockbackResistance() {
        return 500.0;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0);
    }

    public double getMovementSpeed() {
        return 0.11999999731779099;
    }

    public double getSprintSpeed() {
        // 0.44999998807907104 equals the float 0.45F widened to double rather than the exact
        // decimal 0.45.
        return 0.44999998807907104;
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList();
        return list;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList();
        list.add((Race)((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.DIVINE_HUMAN.getId()));
        return list;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList();
        // Four keys are added in a fixed order, EP first and then soul, element and elder,
        // matching the order of the checks in getEvolutionPercentage.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // All three counters come from the same statistics object, each keyed by
            // Stats.f_12982_ for one item. A counter that has never been set is what these reads
            // return for that item.
            int soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            int zaneBloodUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int elderEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double requiredSoulEssence = (double) NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double requiredElementalEssence = (double) NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
            double requiredElderEssence = (double) NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // All three comparisons must hold, and a value equal to its requirement passes. A
            // shortfall in any one, for example 0 elder essence against a requirement of 1,
            // returns 0.0 regardless of EP.
            if ((double) soulEssenceUsed >= requiredSoulEssence && (double) zaneBloodUsed >= requiredElementalEssence && (double) elderEssenceUsed >= requiredElderEssence) {
                // There is no clamp to 100: 200000 base EP against a target of 100000 yields
                // 200.0, and a target of 0 gives Infinity, or NaN at 0 EP.
                return TensuraPlayerCapability.getBaseEP(player) * 100.0 / (double)(Double)NightmareRacesConfig.INSTANCE.EPToElementalHybrid.get();
            }
        }
        return 0.0;
    }
}
