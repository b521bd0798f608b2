/*
 * Defines an evolution above DivineBeastRace with very high base attack and no intrinsic skills of
 * its own. getPreviousEvolutions lists two predecessors, so the race can be reached from either
 * one. On a ServerPlayer, getEvolutionPercentage checks soul, elemental and elder essence
 * statistic counts against config minimums before computing EP progress. Any other player type
 * gets 0.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.beastfolk.DivineBeastRace;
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

public class ElementalBeastRace extends DivineBeastRace {
    public double getBaseHealth() {
        return 10000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 5.0;
    }
    @Override
    public float getPlayerSize() {
        return 2.0F;
    }

    public double getBaseAttackDamage() {
        // This is about 34 times the ChaosElfRace and DeathGodRace value of 15.0, while health is
        // comparable.
        return 505.0;
    }

    public double getBaseAttackSpeed() {
        return 4.0;
    }

    public double getKnockbackResistance() {
        return 500.0;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    public double getMovementSpeed() {
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> list = new ArrayList<>();
        return list;
    }
    @Override @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        // Two predecessors, DIVINE_ONI and DIVINE_FIGHTER, each looked up by registry id on every
        // call.
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_ONI.getId()));
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_FIGHTER.getId()));
        return list;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elemental"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }
    public double getEvolutionPercentage(Player player) {
        // Item statistics exist only on the ServerPlayer, so any other player type returns 0 from
        // the final line.
        if (player instanceof ServerPlayer serverPlayer) {
            //Common EP Req
            int GeyoniRegalia = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            int ElementalBlood = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int ElderDrop = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            double GeyoniReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double ElementalReq = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
            double ElderReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // All three must meet their config minimums. Counts of 10, 10 and 2 against
            // requirements of 10, 10 and 3 still return 0 because elder essence falls short.
            if (GeyoniReq > GeyoniRegalia || ElementalBlood < ElementalReq || ElderDrop < ElderReq) {
                return 0;
            }
            // The threshold is read from the EPToGodVampire config entry, so that setting governs
            // this race too. For example, 60,000 EP against 300,000 gives 20.0; the result is not
            // clamped, and a zero threshold gives Infinity or NaN.
            double epRequired = NightmareRacesConfig.INSTANCE.EPToGodVampire.get();
            double currentEP = TensuraPlayerCapability.getBaseEP(player);
            return 100 * currentEP / epRequired;
        }
        // Fallback for non-server players.
        return 0;
    }

}
