/*
 * Defines an evolved oni race on top of DivineOniRace: fixed stat overrides, one granted
 * nullification resistance, two earlier races and an evolution gate. getEvolutionPercentage reads
 * the player's statistic for three essence items and checks each against a configured minimum.
 * Only when all three pass does it turn base EP into a percentage of a configured EP target.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.elementalsouloni;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.ogre.DivineOniRace;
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

public class ElementalSoulBattleOniRace extends DivineOniRace {

    @Override
    public double getBaseHealth() {
        return 8000.0;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8.5D;
    }

    @Override
    public float getPlayerSize() {
        return 2.0F;
    }
    @Override
    public double getBaseAttackDamage() {
        return 15.0F;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.0F;
    }

    @Override
    public double getKnockbackResistance() {
        return 500;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2.0D);
    }

    @Override
    public double getMovementSpeed() {
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }

    /**
     * A new list is built on each call, so a caller can change it without affecting later calls;
     * it holds only the physical attack nullification resistance.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        return skills;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        // Both races are looked up in the race registry by id on every call, DIVINE_ONI first,
        // then DIVINE_FIGHTER.
        List<Race> races = new ArrayList<>();
        races.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_ONI.getId()));
        races.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_FIGHTER.getId()));
        return races;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        // One menu line per requirement enforced in getEvolutionPercentage, in this order: the EP
        // target, then the soul, elemental and elder essence counts.
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        // The statistics below are read from a ServerPlayer, so any other Player instance gets 0
        // without further checks.
        if (!(player instanceof ServerPlayer)){ return 0D; }

        ServerPlayer serverPlayer = (ServerPlayer) player;
        int soulUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        int zaneUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        int elderUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
        // Requirements are configured as doubles and the int counts are widened to compare, so a
        // count equal to its requirement passes: with a requirement of 10, a count of 10 passes
        // and 9 does not.
        double soulReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
        double zaneReq = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
        double elderReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
        // EP progress only counts once every essence requirement is met
        if (soulUsed < soulReq || zaneUsed < zaneReq || elderUsed < elderReq) {
            return 0D;
        }

        // Base EP times 100 over the configured target, with no clamp: 150000 EP against a target
        // of 300000 gives 50, and 600000 EP gives 200.
        return (TensuraPlayerCapability.getBaseEP(player) * 100D) / NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get();
    }
}
