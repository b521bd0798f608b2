/*
 * Describes a DivineOniRace subtype whose stats are constants, which grants spatial attack
 * nullification and names Divine Oni and Divine Fighter as the races it comes from.
 * getEvolutionPercentage is the only part that reads state: item counts come from a ServerPlayer,
 * and thresholds and an EP target come from NightmareRacesConfig.INSTANCE. It returns zero until
 * every count is met, and a base EP percentage after that.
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

public class ElementalSoulSpaceOniRace extends DivineOniRace {



    @Override
    public double getBaseHealth() {
        return 8000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 8.5;
    }


    @Override
    public float getPlayerSize() {
        return 2;
    }

    @Override
    public double getBaseAttackDamage() {return 15;}

    @Override
    public double getBaseAttackSpeed() {return 4;}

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
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        // Returned as a float literal widened to double, so the value is about 0.4499999881 rather
        // than 0.45.
        return 0.45F;
    }



    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Returns a fresh list on each call, so adding to it changes nothing held by the race.
        List<TensuraSkill> skills = new ArrayList<>();

        skills.add(ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION.get());

        return skills;
    }


    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> pre = new ArrayList<>();

        // Both predecessors are looked up in the race registry by id on every call and returned in
        // a fresh list, Divine Oni first.
        pre.add((TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.DIVINE_ONI.getId()));
        pre.add((TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.DIVINE_FIGHTER.getId()));
        return pre;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> requirement = new ArrayList<>();
        // Four keyed text components in order: the EP requirement, then the soul, element and
        // elder lines, which line up with the three count checks in getEvolutionPercentage.
        requirement.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        requirement.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        requirement.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        requirement.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return requirement;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Each count uses the same chain of calls on the server player with a different item;
            // the results are ints compared below against double thresholds.
            int soulEssence = ((ServerPlayer) player).m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            int elementEssence = ((ServerPlayer) player).m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int ElderEssence = ((ServerPlayer) player).m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            double ReqforElemSoulUni1 = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double ReqforElemSoulUni2 = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
            double ReqforElemSoulUni3 = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();

            if (soulEssence < ReqforElemSoulUni1 || elementEssence < ReqforElemSoulUni2
                    || ElderEssence < ReqforElemSoulUni3 ){
                return 0.0;
            }

            // Reached only when all three counts meet their thresholds; for example, base EP of
            // 30,000 against an EPToElementalSoulOni of 120,000 gives 25.0.
            return (TensuraPlayerCapability.getBaseEP(player) * 100.0) / NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get();
        }

        return 0.0;
    }
}
