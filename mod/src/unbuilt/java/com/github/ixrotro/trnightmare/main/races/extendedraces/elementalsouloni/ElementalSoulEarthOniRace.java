/*
 * Defines an evolved oni race derived from DivineOniRace with fixed stat values, a single granted
 * nullification resistance and two earlier races. Evolution progress comes from
 * getEvolutionPercentage. It first requires the player's statistic for each of three essence items
 * to reach a configured minimum. Only then does it express base EP as a percentage of a configured
 * EP target.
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

public class ElementalSoulEarthOniRace extends DivineOniRace {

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
     * Each call returns a new list holding just the earth attack nullification resistance, so
     * changes a caller makes stay local to that call.
     */
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        List<TensuraSkill> skills = new ArrayList<>();
        skills.add(ResistanceSkills.EARTH_ATTACK_NULLIFICATION.get());
        return skills;
    }

    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        // Two registry lookups by id run on every call and keep a fixed order: DIVINE_ONI, then
        // DIVINE_FIGHTER.
        List<Race> races = new ArrayList<>();
        races.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_ONI.getId()));
        races.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_FIGHTER.getId()));
        return races;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        // Menu lines for the requirements checked in getEvolutionPercentage, in the same order: EP
        // target, soul essence, elemental essence, elder essence.
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return list;
    }

    public double getEvolutionPercentage(Player player) {
        // Reading statistics needs a ServerPlayer; any other Player instance is answered with 0
        // immediately.
        if (!(player instanceof ServerPlayer)){ return 0D; }

        ServerPlayer serverPlayer = (ServerPlayer) player;
        int soulUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        int zaneUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        int elderUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
        // Each requirement is a config double while each count is an int widened for the test, so
        // a count equal to the requirement passes: a requirement of 20 accepts 20 but not 19.
        double soulReq = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
        double zaneReq = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
        double elderReq = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();
        // EP progress only counts once every essence requirement is met
        if (soulUsed < soulReq || zaneUsed < zaneReq || elderUsed < elderReq) {
            return 0D;
        }

        // No upper limit is applied: 100000 base EP against a target of 400000 gives 25, while
        // 800000 EP gives 200.
        return (TensuraPlayerCapability.getBaseEP(player) * 100D) / NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get();
    }
}
