/*
 * Models a DivineOniRace subtype with constant stats that grants three skills: wind attack
 * nullification, electricity nullification and black lightning. Divine Oni and Divine Fighter are
 * returned as its predecessors, and four requirement lines feed the evolution menu. Progress comes
 * from getEvolutionPercentage, which needs a server player whose three essence counts meet
 * thresholds in NightmareRacesConfig.INSTANCE before base EP counts toward EPToElementalSoulOni.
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

public class ElementalSoulWindOniRace extends DivineOniRace {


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
        // 0.12F widens to about 0.1199999973 as a double; the sprint value below behaves the same
        // way.
        return 0.12F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.45F;
    }



    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A fresh list on each call, holding the three skills in the order added: two resistances,
        // then the extra skill.
        List<TensuraSkill> skills = new ArrayList<>();

        skills.add(ResistanceSkills.WIND_ATTACK_NULLIFICATION.get());
        skills.add(ResistanceSkills.ELECTRICITY_NULLIFICATION.get());
        skills.add(ExtraSkills.BLACK_LIGHTNING.get());

        return skills;
    }


    @NotNull
    public List<Race> getPreviousEvolutions(Player player) {
        // Both predecessors come from the race registry by id on each call; Divine Oni is listed
        // first.
        List<Race> pre = new ArrayList<>();

        pre.add((TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.DIVINE_ONI.getId()));
        pre.add(TensuraRaces.RACE_REGISTRY.get().getValue(TensuraRaces.DIVINE_FIGHTER.getId()));
        return pre;
    }

    @NotNull
    public List<Component> getRequirementsForRendering(Player player) {
        // The requirement keys are fixed strings; they name the EP target and the three essence
        // thresholds but carry no numbers themselves.
        List<Component> requirement = new ArrayList<>();
        requirement.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        requirement.add(Component.m_237115_("trnightmare.evolution_menu.souls"));
        requirement.add(Component.m_237115_("trnightmare.evolution_menu.element"));
        requirement.add(Component.m_237115_("trnightmare.evolution_menu.elder"));
        return requirement;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Three counts are read through the same call chain with different items and stored as
            // ints.
            int soulEssence = ((ServerPlayer) player).m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            int elementEssence = ((ServerPlayer) player).m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            int ElderEssence = ((ServerPlayer) player).m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));

            // Thresholds are read from the shared config on every call rather than cached in the
            // race.
            double ReqforElemSoulUni1 = NightmareRacesConfig.INSTANCE.ExtendedSoulReq.get();
            double ReqforElemSoulUni2 = NightmareRacesConfig.INSTANCE.ExtendedElementalReq.get();
            double ReqforElemSoulUni3 = NightmareRacesConfig.INSTANCE.ExtendedElderReq.get();

            // All three must be met; a count equal to its threshold passes because the test is
            // strict less-than, so a soul count of 10 against an ExtendedSoulReq of 10 continues.
            if (soulEssence < ReqforElemSoulUni1 || elementEssence < ReqforElemSoulUni2
                    || ElderEssence < ReqforElemSoulUni3 ){
                return 0.0;
            }

            // Uncapped percentage: 40,000 base EP over a target of 160,000 gives 25.0.
            return (TensuraPlayerCapability.getBaseEP(player) * 100.0) / NightmareRacesConfig.INSTANCE.EPToElementalSoulOni.get();
        }

        return 0.0;
    }
}
