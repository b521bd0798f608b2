/*
 * Defines the majin race stage that follows ENROKI. It extends EnrokiRace and overrides stats,
 * skills, the previous stage and evolution progress. Movement speed, next evolutions and the
 * default evolution are not overridden here, so EnrokiRace's versions apply. Progress uses the
 * same formula as the earlier stages. The essence requirement is eight times the config cost, and
 * the EP threshold still comes from EPToApewolfOni.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.enroki;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

public class DivineEnrokiRace extends EnrokiRace {


    @Override
    public double getBaseHealth() {
        // Sixteen times DarkApeWolfOniRace's 560.
        return 8960D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 2.5D;
    }

    @Override
    public float getPlayerSize() {
        return 3.5F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 15.4F;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4D;
    }

    @Override
    public double getSprintSpeed() {
        return  0.58F;
    }


    @Override
    public boolean isMajin() {
        return true;
    }


    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // A new list of four skills is built on each call without super, so EnrokiRace's skill
        // list is not merged in.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.ULTRA_INSTINCT.get());
        list.add(ExtraSkills.BLACK_LIGHTNING.get());
        list.add(IntrinsicSkills.ULTRASONIC_WAVES.get());
        return list;
    }


    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ENROKI));
        return list;
    }

    @Override
    public double getEvolutionPercentage(Player player) {
       // Example: a config cost of 10 requires 80 essences. Using 40 gives a soulProgress of 0.5,
       // so the result is at most 50 percent whatever the EP.
       double requiredSouls = NightmareRacesConfig.INSTANCE.ApewolfDemonCost.get()*8;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToApewolfOni.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        int soulEssenceUsed = 0;
        // Number of demon essences the player has used, read from the stats
        if (player instanceof ServerPlayer serverPlayer) {
            // Reads the same counter the earlier stages use, so all essences used so far count
            // toward this higher total.
            soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        }
        // Logging values for debugging/tracking
        System.out.println("Soul Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        // Prevent division by zero if a requirement is not positive
        if (requiredSouls <= 0 || epRequired <= 0) {
            return 0.0;
        }

        // With 80 or more essences and base EP at or above the threshold, both shares cap at 1.0,
        // giving min(50, 50) * 2 = 100 percent.
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Multiply by 50 each
        double limitedSoul = soulProgress * 50;
        double limitedEP = epProgress * 50;

        // The lower of both progresses decides the percentage
        return Math.min(limitedSoul,limitedEP) * 2.0;
    }
}
