/*
 * Defines an evolution above DivineSkeletonRace whose progress is gated on three item statistics
 * before EP is counted. On a ServerPlayer, getEvolutionPercentage reads the recorded counts for
 * soul, dragon and elder essence, returns 0 if any falls short of its config minimum, and
 * otherwise returns EP progress. getRequirementsForRendering lists the matching four keys. Other
 * player types always get 0.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.wight.DivineSkeletonRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class DeathGodRace extends DivineSkeletonRace {
    public double getBaseHealth() {
        return 9000.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 8.0;
    }

    public float getPlayerSize() {
        return 2.0F;
    }

    // Stats
    public double getBaseAttackDamage() {return 15.0;}

    public double getBaseAttackSpeed() {return 4.0;}

    /**
     * This knockback resistance matches the value in ChaosElfRace and ElementalBeastRace.
     */
    public double getKnockbackResistance() {return 500.0;}

    // Jump Height
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    // Speed
    public double getMovementSpeed() {
        return 0.12F;
    }

    public double getSprintSpeed() {
        return 0.45F;
    }

    // Miscellaneous
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Three nullification resistances, spiritual, abnormal condition and physical, built fresh
        // on each call.
        List<TensuraSkill> list = new ArrayList<>();

        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        return list;
    }

    @Override @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The single predecessor is resolved through the id of TensuraRaces.DIVINE_SKELETON.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_SKELETON.getId())); return list;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.dragon"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }
    public double getEvolutionPercentage(Player player) {
        // Statistics are read from the ServerPlayer, so client-side calls skip to return 0.
        if (player instanceof ServerPlayer serverPlayer) {
            //Common EP Req
            int GeyoniRegalia = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            int zaneBlood = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DRAGON_ESSENCE.get()));
            int ElderDrop = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            double GeyoniReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double zaneReq = NightmareRacesConfig.INSTANCE.ExtendedDragonReq.get();
            double ElderReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // GeyoniReq > GeyoniRegalia is the same test as count below requirement, written the
            // other way round. Any one shortfall returns 0; for example, 5 dragon essence against
            // a requirement of 6 blocks progress even when the other counts are met.
            if (GeyoniReq > GeyoniRegalia || zaneBlood < zaneReq || ElderDrop < ElderReq) {
                return 0;
            }
            // The EP threshold is read from the EPToSlimeDrake config entry, so changing that
            // entry also moves this race's progress. The result is 100 × base EP / threshold and
            // is unbounded above 100.
            double epRequired = NightmareRacesConfig.INSTANCE.EPToSlimeDrake.get();
            double currentEP = TensuraPlayerCapability.getBaseEP(player);
            return 100 * currentEP / epRequired;
        }
        // Fallback for non-server players.
        return 0;}
}
