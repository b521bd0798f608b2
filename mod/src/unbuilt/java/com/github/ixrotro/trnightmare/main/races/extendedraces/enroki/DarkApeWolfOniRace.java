/*
 * Defines the majin race stage after APEWOLF_ONI and before ENROKI. It subclasses ApewolfOniRace
 * but overrides every member it shows, so the parent's bodies are not used for these. Stats match
 * the parent except base health, which rises from 140 to 560. Evolution progress uses the same
 * essence-and-EP formula. The essence requirement is raised to four times the config cost, while
 * the EP threshold stays at the parent's config value.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.enroki;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DarkApeWolfOniRace extends ApewolfOniRace {




    @Override
    public double getBaseHealth() {
        return 560D;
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
        // Built without calling super, so this stage lists only these two skills and not the
        // parent's three.
        List<TensuraSkill> list = new ArrayList<>();
        list.add(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        // This ExtraSkills is the mod's own registry class imported above, not the Tensura class
        // that ApewolfOniRace imports.
        list.add(ExtraSkills.SOUL_MANI.get());
        return list;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // ENROKI is the only next stage and is also the default evolution below.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ENROKI));


        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.APEWOLF_ONI));
        return list;
    }

    @Override
    @Nullable
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ENROKI);
    }

    @Override
    public double getEvolutionPercentage(Player player) {
       // Example: a config cost of 10 needs 40 essences, and 20 used gives a soulProgress of 0.5.
       // A config cost of 0 or less gives a product of 0 or less, so the guard below returns 0.
       double requiredSouls = NightmareRacesConfig.INSTANCE.ApewolfDemonCost.get()*4;
        // Uses the same EP key as ApewolfOniRace, so the EP share for this stage follows the
        // earlier threshold.
        double epRequired = NightmareRacesConfig.INSTANCE.EPToApewolfOni.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        // Uses the same demon essence counter as ApewolfOniRace, so essences counted for that
        // stage also count toward this larger requirement.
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
            return 0.0;
        }

        // With 20 of 40 essences and EP at 80000 of 40000, the shares are 0.5 and 1.0 (capped).
        // That gives min(25, 50) * 2 = 50 percent.
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        // Multiply by 50 each
        double limitedSoul = soulProgress * 50;
        double limitedEP = epProgress * 50;

        // The lower of both progresses decides the percentage
        return Math.min(limitedSoul,limitedEP) * 2.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        // Same single EP requirement key as the parent.
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }
}
