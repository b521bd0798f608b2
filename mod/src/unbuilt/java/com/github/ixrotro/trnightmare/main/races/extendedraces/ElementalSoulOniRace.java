/*
 * Defines a player race built on the divine oni race, with fixed stats and no intrinsic skills of
 * its own; either Divine Oni or Divine Fighter can lead into it. Evolution progress depends on
 * three per-item statistics of a ServerPlayer: soul essence, elemental essence and elder essence.
 * Each one is checked against its own configured threshold. Base EP counts toward the percentage
 * only once all three thresholds are met. The requirement keys shown in the evolution menu list
 * the same conditions in the same order.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.ogre.DivineOniRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class ElementalSoulOniRace extends DivineOniRace {

    /**
     * The stat overrides from here through the sprint speed return constants and take no player,
     * so they are the same for every holder of this race.
     */
    @Override
    public double getBaseHealth() {return 10000;}

    @Override
    public double getSpiritualHealthMultiplier() {
        return 5;
    }
    @Override
    public float getPlayerSize() {
        return 2f;
    }
    @Override
    public double getBaseAttackDamage() {
        return 505;
    }
    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }
    @Override
    public double getKnockbackResistance() {
        return 500;
    }
    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }
    @Override
    public double getMovementSpeed() {
        return 0.11999999731779099;
    }

    @Override
    public double getSprintSpeed() {
        return 0.44999998807907104;
    }

    /**
     * Returns a new empty list, so this race grants no intrinsic skills through this method.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        List<TensuraSkill> list = new ArrayList<>();
        return list;
    }
    /**
     * Both earlier races are fetched from the Tensura race registry by id, which makes Divine Oni
     * and Divine Fighter each a valid path into this race.
     */
    @NotNull
    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_ONI.getId()));
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_FIGHTER.getId()));
        return list;
    }
    /**
     * Builds one translatable entry for each condition that getEvolutionPercentage checks, in the
     * order EP, soul essence, elemental essence, elder essence.
     */
    @NotNull
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> requirements = new ArrayList<>();
        requirements.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.elemental"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return requirements;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Statistics are read only for a ServerPlayer; for any other Player the method falls
        // through to 0.
        if (player instanceof ServerPlayer serverPlayer) {
            // Each count is the player's statistic under Stats.f_12982_ for that item; here
            // zaneBlood holds the elemental essence count.
            int soulEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            int zaneBlood = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int elderEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            double soulEssencesReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double zaneBloodReq = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
            double elderEssencesReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // No progress until every required item has been used often enough
            if (soulEssences < soulEssencesReq || zaneBlood < zaneBloodReq || elderEssences < elderEssencesReq) {
                return 0;
            }
            // The EP target comes from the EPToGodVampire config value. For example, with all
            // three thresholds met, 40,000 base EP against a target of 160,000 gives 25. The
            // result is not capped at 100.
            return ( TensuraPlayerCapability.getBaseEP(player) * 100 ) / NightmareRacesConfig.INSTANCE.EPToGodVampire.get();
        }
        return 0;
    }


}
