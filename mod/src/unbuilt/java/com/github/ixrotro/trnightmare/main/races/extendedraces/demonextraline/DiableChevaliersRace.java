/*
 * Defines a race that extends ArchDaemonRace with lower fixed attributes than the other extended
 * races, two intrinsic skills, and both a previous and a next evolution. getEvolutionPercentage
 * reads soul, demon and elder essence counts from a server player's statistics. It returns 0
 * unless each count reaches its config threshold; otherwise it gives base EP as a percentage of
 * EPToDiableChevaliers. getRequirementsForRendering shows a menu key for EP and each essence kind.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.demonextraline;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.daemon.ArchDaemonRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class DiableChevaliersRace extends ArchDaemonRace {

    @Override
    public double getBaseHealth() {
        // Base health here is 220, much lower than the 8000 of the other extended races.
        return 220.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3;
    }

    @Override
    public float getPlayerSize() {
        return 1.6F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 8;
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
        // The float literal widens to about 0.1199999973 as a double.
        return 0.12f;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45f;
    }

    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Only two skills are listed, and the list is rebuilt on each call.
        List<TensuraSkill> list = new ArrayList<>();

        list.add(ExtraSkills.ULTRASPEED_REGENERATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());

        return list;
    }

    public @NotNull List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The previous race, ARCH_DAEMON, is resolved by id from the registry.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.ARCH_DAEMON.getId()));
        return list;
    }

    @Override
    public @NotNull List<Race> getNextEvolutions(Player player){
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DAEMON_LORD.getId()));
        return list;
    }

    public @NotNull List<Component> getRequirementsForRendering(Player player) {
        // The keys are in display order and match the three essence checks plus the EP
        // requirement.
        List<Component> list = new ArrayList();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.demon"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // A non-server player skips every statistic read and gets 0 from the final else.
        if (player instanceof ServerPlayer serverPlayer) {
            int soulEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            // zaneBlood here holds the demon essence count and is compared with ExtendedDemonReq.
            int zaneBlood = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
            int elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double soulEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double zaneBloodReq = (double) NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get();
            double elderEssenceReq = (double) NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // The thresholds are checked in order (soul, then demon, then elder), and each
            // comparison passes on equality.
            if (soulEssences < soulEssenceReq) {
                return 0.0;
            } else if (zaneBlood < zaneBloodReq) {
                return 0.0;
            } else {
                // There is no clamp. Base EP 30000 over an EPToDiableChevaliers of 20000 gives
                // 150.0, and a zero config value divides by zero.
                return elderEssence < elderEssenceReq ? 0.0 : 100.0 * TensuraPlayerCapability.getBaseEP(player)/ (double) NightmareRacesConfig.INSTANCE.EPToDiableChevaliers.get();
            }
        } else {
            return 0.0;
        }
    }
}
