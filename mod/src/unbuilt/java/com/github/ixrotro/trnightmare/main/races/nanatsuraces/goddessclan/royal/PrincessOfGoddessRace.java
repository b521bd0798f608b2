/*
 * Overrides the parent's health, size, attack and sprint values and keeps its other stats, and
 * evolves into DAUGHTER_OF_LIGHT. getEvolutionPercentage turns holy essence used and base EP into
 * one percentage capped at 100. getRequirementsForRendering names those two inputs, and
 * raceAbility toggles two ability flags together.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.HigherClassGoddessRace;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class PrincessOfGoddessRace extends HigherClassGoddessRace {



    /**
     * The body is empty, so construction is left entirely to HigherClassGoddessRace's no-argument
     * constructor.
     */
    public PrincessOfGoddessRace() {

    }

    @Override
    public double getBaseHealth() {
        return 1000;
    }

    @Override
    public double getSpiritualHealthMultiplier() {
        return 3.0;
    }

    @Override
    public float getPlayerSize() {
        return 2.0f;
    }

    @Override
    public double getBaseAttackDamage() {
        return 7.400000095367432;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }


    @Override
    public double getSprintSpeed() {
        return 1.5800000429153442;
    }
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The race is resolved from the registry on every call, and the list holds this one entry.
        // getDefaultEvolution and getHarvestFestivalEvolution return the same race.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DAUGHTER_OF_LIGHT));
      return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DAUGHTER_OF_LIGHT);
    }



    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.DAUGHTER_OF_LIGHT);
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        int holyEssenceUsed = 0;
        // ServerPlayer is checked first here, and the LocalPlayer branch also needs the world flag
        // f_46443_. If the player is neither type, the count stays 0 and the result is held at or
        // below 0.
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            holyEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        }




        // The essence target matches DaughterOfLightGodddessRace, the config value times 3.5; only
        // the EP target, EPtoPrincess, differs.
        double requiredEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 3.5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPtoPrincess.get() ;
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        System.out.println("Princess Evolution Check");
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);

        // The lines above print on every call, and this check keeps the divisions below from using
        // a zero or negative target.
        if (requiredEssence <= 0 || epRequired <= 0) return 0.0;

        double essenceProgress = Math.min(holyEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        double limitedEssence = essenceProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // The int count divided by the double target gives a fraction. Example: with 35 of 70
        // essence used the essence progress is 0.5, EP at 1.2 of its target caps to 1.0, and
        // min(25, 50) × 2 = 50.
        double finalPercentage = (Math.min(limitedEssence, limitedEP) * 2.0);  // max 100 if both conditions are met

        return finalPercentage;
    }


    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        // The keys are listed as EP first, then holy essence, and carry none of the numbers
        // computed above.
        list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));

        return list;
    }

    @Override
    public void raceAbility(Player player) {
        // Runs only when m_7500_ and m_5833_ are both false. Each call flips f_35936_, sets
        // f_35935_ to match, then calls m_6885_ and plays the same sound either way.
        if (!player.m_7500_() && !player.m_5833_()) {
            Level world = player.m_9236_();
            if (player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
                world.m_6263_((Player)null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                player.m_150110_().f_35936_ = true;
                player.m_150110_().f_35935_ = true;
                player.m_6885_();
                world.m_6263_((Player)null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

}
