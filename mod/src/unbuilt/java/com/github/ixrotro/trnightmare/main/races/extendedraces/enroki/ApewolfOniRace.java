/*
 * Defines a majin player race that sits between APEWOLF and DARK_APEWOLF_ONI in an evolution
 * chain, with fixed body stats, a starting skill set and registry lookups for the races before and
 * after it. Evolution progress in getEvolutionPercentage combines two config thresholds: how many
 * demon essences the player has used and how much base EP they hold. Each share is capped at full,
 * and the smaller share sets the percentage, so neither requirement alone can complete the
 * evolution. The subclass below reuses this shape and changes the numbers.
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
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ApewolfOniRace extends ApewolfRace {

    @Override
    public double getBaseHealth() {
        return 140D;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3D;
    }

    @Override
    public float getPlayerSize() {
        return 2F;
    }

    @Override
    public double getBaseAttackDamage() {
        return 5.4F;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.3F;
    }

    @Override
    public double getMovementSpeed() {
        return 0.23F;
    }

    @Override
    public double getSprintSpeed() {
        return 0.67F;
    }

    @Override
    public boolean isMajin() {
        return true;
    }


    @Override
    public List<TensuraSkill> getIntrinsicSkills(Player player) {
        // Builds a fresh list on every call and fetches each skill from its registry entry at call
        // time, so the registries must be filled before this is queried.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        list.add(ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        list.add(ExtraSkills.UNIVERSAL_PERCEPTION.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // Holds exactly one race, the same one getDefaultEvolution returns.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DARK_APEWOLF_ONI));


        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.APEWOLF));
        return list;
    }

    @Override
    @Nullable
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DARK_APEWOLF_ONI);
    }

    public double getEvolutionPercentage(Player player) {
       double requiredSouls = NightmareRacesConfig.INSTANCE.ApewolfDemonCost.get();
        double epRequired = NightmareRacesConfig.INSTANCE.EPToApewolfOni.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        // Stays 0 for a player that is neither a ServerPlayer nor a LocalPlayer, which makes the
        // result 0.
        int soulEssenceUsed = 0;
        // Number of demon essences the player has used, read from the stats
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        }
        // Logging values for debugging/tracking
        System.out.println("Soul Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);

        // Prevent division by zero if a requirement is not positive
        if (requiredSouls <= 0 || epRequired <= 0) {
            // A zero or negative config value shows 0 percent instead of reaching the divisions
            // below.
            return 0.0;
        }

        // An int divided by a double is real division, so 5 essences against a cost of 10 gives
        // 0.5.
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Multiply by 50 each
        double limitedSoul = soulProgress * 50;
        // Continuing the example: EP of 60000 against 40000 caps at 1.0, which gives 25 and 50.
        // The smaller value, 25, doubled is 50 percent. Non-negative inputs keep the result within
        // 0 to 100.
        double limitedEP = epProgress * 50;

        // The lower of both progresses decides the percentage
        return Math.min(limitedSoul,limitedEP) * 2.0;
    }

    public List<net.minecraft.network.chat.Component> getRequirementsForRendering(Player player) {
        List<net.minecraft.network.chat.Component> list = new ArrayList<>();
        // Only the EP key is listed; the demon essence count has no line here.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }

}
