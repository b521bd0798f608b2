/*
 * Defines a goddess-clan race's fixed stats, where it evolves, how far along that evolution is,
 * and a flight toggle. Every evolution query resolves the same registry key, LANCE_CORPORAL.
 * Progress weighs a per-item stat count for the holy essence item and the player's base EP against
 * config-derived requirements, and reports the lesser of the two as a percentage. raceAbility
 * works on the player's ability flags directly and shares no state with the other methods.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.soldier;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.HigherClassGoddessRace;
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

public class DivineSoldierGoddessRace extends HigherClassGoddessRace {

    public double getBaseHealth() {
        return 350;
    }

    public double getSpiritualHealthMultiplier() {
        return 3;
    }

    public float getPlayerSize() {
        return 2;
    }

    public double getBaseAttackDamage() {
        return 9;
    }

    public double getBaseAttackSpeed() {
        return 4;
    }

    @Override
    public double getKnockbackResistance() {
        return 5;
    }

    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(2);
    }

    /**
     * The float literal widens to double, so the value returned is about 0.1199999973 rather than
     * exactly 0.12; the sprint speed below widens the same way.
     */
    public double getMovementSpeed() {
        return 0.12f;
    }

    public double getSprintSpeed() {return  0.45f;}



    /**
     * Next, default, awakening and harvest-festival evolutions all resolve the same registry key,
     * so retargeting this race means changing all four methods.
     */
    public List<Race> getNextEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LANCE_CORPORAL));
        return list;
    }

    public @Nullable Race getDefaultEvolution(Player player) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LANCE_CORPORAL);
    }

    @Override
    public @Nullable Race getAwakeningEvolution(Player entity) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LANCE_CORPORAL);
    }

    @Override
    public @Nullable Race getHarvestFestivalEvolution(Player entity) {
        return TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.LANCE_CORPORAL);
    }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Stays 0 for any Player that is neither a ServerPlayer nor a LocalPlayer; each branch
        // reads the same holy essence item stat from the stat store that player type exposes.
        int holyEssenceUsed = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            holyEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
        }
        // The essence requirement is the shared config value scaled by 3.5, so a config value of
        // 10 needs 35; the EP requirement has its own config entry.
        double requiredEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 3.5;
        double epRequired = NightmareRacesConfig.INSTANCE.EPToDivineSoldier.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        System.out.println("Divine Soldier Evolution Check");
        System.out.println("- Holy Essence Used: " + holyEssenceUsed + " / " + requiredEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);
        // A zero or negative requirement returns 0 at once instead of being used as a divisor.
        if (requiredEssence <= 0 || epRequired <= 0) return 0;
        // Overall progress follows whichever requirement is further behind
        double essenceProgress = Math.min((double) holyEssenceUsed / requiredEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        // Scaling each capped fraction by 50 and the minimum by 2 gives 100 × min(essence, EP),
        // from 0 to 100; e.g. 14 of 35 essence (0.4) and 80000 of 100000 EP (0.8) give 20 and 40,
        // so the result is 40.
        double limitedEssence = essenceProgress * 50.0;
        double limitedEP = epProgress * 50.0;
        double result = Math.min(limitedEssence, limitedEP);
        return result * 2.0;
    }

    /**
     * Keys for the two requirements that getEvolutionPercentage checks, EP first, then holy
     * essence.
     */
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));
        return list;
    }


    // Toggles flight for players outside spectator and creative mode
    public void raceAbility(Player entity) {
        if (!entity.m_5833_() && !entity.m_7500_()) {
            Level world = entity.m_9236_();
            // Both flags are set from the first one's value, so they end equal after either branch
            // even if they started out of step; the abilities update call follows each change, and
            // the same sound plays at the player's position whichever way it toggles.
            if (entity.m_150110_().f_35936_) {
                entity.m_150110_().f_35936_ = false;
                entity.m_150110_().f_35935_ = false;
                entity.m_6885_();
                world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                entity.m_150110_().f_35936_ = true;
                entity.m_150110_().f_35935_ = true;
                entity.m_6885_();
                world.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }


}
