/*
 * Defines an evolved race that follows the god slime race. It overrides fixed body stats and
 * grants two nullification resistances plus four dragon intrinsic skills. getEvolutionPercentage
 * first requires soul, dragon and elder essence counts taken from the server player's stats, each
 * at or above its config value. After that it reports base EP as a percentage of the slime drake
 * EP target. getRequirementsForRendering lists one menu line for EP and one for each of those
 * three essences.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.slime.GodSlimeRace;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.JumpPowerHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class SlimeDrakeRace extends GodSlimeRace {

    @Override
    public double getBaseHealth() {
        // Widening the long literal gives a double of exactly 8000.0.
        return 8000L;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        // The spiritual health multiplier is 8 here, not the 10 the mirror demonoid race uses.
        return 8;
    }

    @Override
    public float getPlayerSize() {
        return 2F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15;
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
        // The float literal reaches callers as a double close to, but not exactly, 0.12; the same
        // happens to the sprint speed of 0.45F.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // The list is rebuilt on each call with six skills: the two nullifications first, then the
        // four dragon skills. Each one is resolved from its registry object when the method runs.
        List<TensuraSkill> list = new ArrayList();
        list.add((TensuraSkill) ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add((TensuraSkill) ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_MODE.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_EYE.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_EAR.get());
        list.add((TensuraSkill) IntrinsicSkills.DRAGON_SKIN.get());
        return list;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList();
        // The only predecessor is the god slime race, taken from the race registry by its id.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.GOD_SLIME.getId()));
        return list;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // The keys are added in the order shown, with EP first and then souls, dragon and elder.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.dragon"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        // Only a ServerPlayer exposes the stats read below; any other Player gets the trailing
        // return of 0.
        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            // How many of each essence the player has consumed so far
            int soulEssenceVAl = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            // Here zaneSVal counts dragon essence, not demon essence, and it is compared with
            // ExtendedDragonReq.
            int zaneSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DRAGON_ESSENCE.get()));
            int elderSVal = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            double sReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get());
            double zReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedDragonReq.get());
            double eReqs = (double) (NightmareRacesConfig.INSTANCE.ExtendedElderReq.get());

            // One shortfall is enough to give 0 progress: with soul, dragon and elder requirements
            // of 10, 10 and 5, counts of 10, 10 and 4 still return 0.
            if (soulEssenceVAl < sReqs || zaneSVal < zReqs || elderSVal < eReqs) {
                return 0;
            }

            // The result is baseEP*100 divided by EPToSlimeDrake, for example 250000*100/1000000 =
            // 25. A target of 0 produces Infinity, or NaN when base EP is also 0, because the
            // division is done in double.
            return (TensuraPlayerCapability.getBaseEP(player) * 100) / (double) (NightmareRacesConfig.INSTANCE.EPToSlimeDrake.get());
        }

        return 0;
    }
}
