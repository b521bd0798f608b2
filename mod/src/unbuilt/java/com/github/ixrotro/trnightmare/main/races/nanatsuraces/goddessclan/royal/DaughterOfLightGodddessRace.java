/*
 * Builds on PrincessOfGoddessRace with its own stat values, and makes the race able to fly and
 * count as majin. Every evolution path leads to the single registry entry ACCURSED_GODDESS.
 * getEvolutionPercentage compares holy essence used and base EP against config targets, and
 * getRequirementsForRendering lists those same two requirements. raceAbility repeats the parent's
 * flag toggle.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.royal;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.JumpPowerHelper;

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

public class DaughterOfLightGodddessRace extends PrincessOfGoddessRace {


    @Override
    public double getBaseHealth() {
        return 3500;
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
        return 2.700000047683716;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5;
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

    public boolean canFly() {
        return true;
    }
    @Override
    public boolean isMajin() {
        return true;
    }
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        // The race is looked up in the registry on every call rather than cached, and the list
        // holds only this one entry. The three evolution getters below return the same lookup.
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ACCURSED_GODDESS));
      return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ACCURSED_GODDESS);
    }

    @Nullable
    @Override
    public Race getAwakeningEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ACCURSED_GODDESS);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.ACCURSED_GODDESS);
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        int holyEssenceUsed = 0;
        // The LocalPlayer branch is tried first and also needs the world flag f_46443_; otherwise
        // a ServerPlayer is read. If the player is neither, the count stays 0, which keeps the
        // result at or below 0.
        if (player.m_9236_().f_46443_ && player instanceof LocalPlayer localPlayer) {
            holyEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        }




        // The essence target uses the parent's formula, the config value times 3.5. Only the EP
        // target differs, coming from EPToDaughter, and both targets are read again on each call.
        double requiredEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 3.5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToDaughter.get() ;
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // These three lines print on every call, before the zero check below.
        System.out.println("Daughter Evolution Check");
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);

        // Returns before either division when a target is zero or negative.
        if (requiredEssence <= 0 || epRequired <= 0) return 0.0;

        double essenceProgress = Math.min(holyEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        double limitedEssence = essenceProgress * 50.0;
        double limitedEP = epProgress * 50.0;

        // Each progress is capped at 1, so the result is 100 times the smaller one. Example: with
        // 14 of 35 essence used the essence progress is 0.4, and EP at 0.9 of its target gives
        // min(20, 45) × 2 = 40.
        double finalPercentage = (Math.min(limitedEssence, limitedEP) * 2.0);  // max 100 if both conditions are met

        return finalPercentage;
    }


    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));

        return list;
    }

    @Override
    public void raceAbility(Player player) {
        // Does nothing if m_7500_ or m_5833_ is true. Otherwise both flags are set to the opposite
        // of f_35936_, m_6885_ runs, and the same sound plays in either branch.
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
