/*
 * Defines a player race built on the divine skeleton race, with fixed stats and a spiritual health
 * multiplier of 8. It grants two Tensura nullification resistances plus two skills from this mod's
 * own skill registry. Divine Skeleton is its only earlier race. Evolution progress stays at zero
 * until a ServerPlayer's statistics for soul essence, demon essence and elder essence each reach
 * their configured thresholds. After that, base EP is taken as a percentage of the EPToGrimReaper
 * target.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.ExtraSkills;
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

public class GrimReaperRace extends DivineSkeletonRace {

    /**
     * The stat overrides from here through the sprint speed return constants and take no player,
     * so they are the same for every holder of this race.
     */
    @Override
    public double getBaseHealth() {return 8500;}

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8;
    }

    @Override
    public float getPlayerSize() {
        return 2f;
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
        return 0.11999999731779099;
    }

    @Override
    public double getSprintSpeed() {
        return 0.44999998807907104;
    }

    /**
     * Here ExtraSkills is this mod's registry, imported instead of the Tensura one, so both of the
     * last two entries come from it.
     */
    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player){
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get());
        list.add(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get());
        list.add(ExtraSkills.SOUL_MANI.get());
        list.add(ExtraSkills.FORBIDDEN_KNOWLEDGE.get());
        return list;
    }

    /**
     * The single earlier race is fetched from the Tensura race registry by the Divine Skeleton id,
     * and a new list is built on each call.
     */
    @NotNull
    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_SKELETON.getId()));
        return list;
    }

    /**
     * Builds one translatable entry for each condition that getEvolutionPercentage checks, in the
     * order EP, soul essence, demon essence, elder essence.
     */
    @NotNull
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> requirements = new ArrayList<>();
        requirements.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.demon"));
        requirements.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return requirements;
    }
    @Override
    public double getEvolutionPercentage(Player player) {
        // Statistics are read only for a ServerPlayer; for any other Player the method falls
        // through to 0.
        if (player instanceof ServerPlayer serverPlayer) {
            int soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            // Here zaneBlood holds the demon essence count, compared below against the
            // ExtendedDemonReq threshold.
            int zaneBlood = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
            int elderEssences = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            double soulEssenceReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double zaneBloodReq = NightmareRacesConfig.INSTANCE.ExtendedDemonReq.get();
            double elderEssencesReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
            // No progress until every required item has been used often enough
            if (soulEssence < soulEssenceReq || zaneBlood < zaneBloodReq || elderEssences < elderEssencesReq) {
                return 0;
            }
            // For example, with all three thresholds met, 42,500 base EP against a configured
            // 85,000 gives 50. Nothing here caps the result, so EP beyond the target reports more
            // than 100.
            return ( TensuraPlayerCapability.getBaseEP(player) * 100 ) / NightmareRacesConfig.INSTANCE.EPToGrimReaper.get();
        }
        return 0;
    }

}
