/*
 * Defines a race whose stats are fixed constants, whose evolution progress is limited by whichever
 * of three requirements is furthest behind, and whose race ability toggles two player flags
 * together. getEvolutionPercentage reads holy and demon essence counts from the stat counters of
 * either a server or a client player, and compares them and base EP against config-driven targets.
 * getRequirementsForRendering lists the same three requirements for display. The class holds no
 * fields, so every value is recomputed on each call.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;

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

public class BrotherOfChaosGoddessRace extends NamelessGoddessRace{

    /**
     * Fixed at 6000, far above the 250 returned by HigherClassGoddessRace in this document.
     */
    @Override
    public double getBaseHealth() {
        return 6000;
    }

    /**
     * Returns the spiritual health multiplier for the race
     *
     * @return The player's spiritual health multiplier
     */
    @Override
    public double getSpiritualHealthMultiplier() {
        return 6.0;
    }

    /**
     * Returns the size of the player compared to normal
     *
     * @return The player size
     */
    @Override
    public float getPlayerSize() {
        return 4.0f;
    }

    /**
     * Returns the base attack damage for the race
     *
     * @return Base attack damage value for the race
     */
    @Override
    public double getBaseAttackDamage() {
        return 31f;
    }

    /**
     * Returns the base attack speed for the race
     *
     * @return Attack speed
     */
    @Override
    public double getBaseAttackSpeed() {
        return 4.3f;
    }

    /**
     * Returns the base movement speed for the race
     *
     * @return Movement speed
     */
    @Override
    public double getMovementSpeed() {
        return 0.23f;
    }

    /**
     * Returns the sprint speed for the race
     *
     * @return Sprint Speed
     */
    @Override
    public double getSprintSpeed() {
        return 0.67f;
    }

    /**
     * Constant true for this race, whatever the player's state.
     */
    @Override
    public boolean isMajin() {
        return true;
    }

    /**
     * Returns a percent from 0 to 100. For example, with GoddessHolyEssence at 10 both essence
     * targets are 35, so 35 holy (1.0), 14 demon (0.4) and half the EP (0.5) give min = 0.4,
     * returned as 40.
     */
    @Override
    public double getEvolutionPercentage(Player player) {
        // Both counts stay 0 when the player is neither a ServerPlayer nor a LocalPlayer, which
        // makes the essence ratios, and so the result, 0.
        int holyEssenceUsed = 0;
        int demonEssenceUsed = 0;

        if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
            demonEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            holyEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
            demonEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
        }

        // The demon target always equals the holy target, 3.5 times the configured base. It stays
        // a double, so a base of 1 needs 3.5 of each.
        double requiredHolyEssence = NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 3.5;
        double requiredDemonEssence = requiredHolyEssence;

        double epRequired = NightmareRacesConfig.INSTANCE.EPToBrotherOfChaos.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);

        // Prints the raw counts and targets to standard output on every call.
        System.out.println("Brother of Chaos Evolution Check");
        System.out.println("- Holy Essence: " + holyEssenceUsed + " / " + requiredHolyEssence);
        System.out.println("- Demon Essence: " + demonEssenceUsed + " / " + requiredDemonEssence);
        System.out.println("- Current EP: " + currentEP + " / " + epRequired);

        // A zero or negative target would give infinite, NaN or negative ratios, so progress is
        // reported as 0 instead.
        if (requiredHolyEssence <= 0 || requiredDemonEssence <= 0 || epRequired <= 0) {
            return 0.0;
        }

        // Each ratio is capped at 1, so a surplus in one requirement cannot make up for a
        // shortfall in another.
        double holyProgress = Math.min((double) holyEssenceUsed / requiredHolyEssence, 1.0);
        double demonProgress = Math.min((double) demonEssenceUsed / requiredDemonEssence, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);

        double essenceProgress = Math.min(holyProgress, demonProgress);

        double totalProgress = Math.min(essenceProgress, epProgress);

        return totalProgress * 100.0;
    }

    /**
     * Builds a new empty list on each call, so no next evolution is listed for this race.
     */
    @Override
    public List<Race> getNextEvolutions(Player player) {
        List<Race> raceList = new ArrayList<>();

        return raceList;
    }

    /**
     * Three translation keys in the order EP, holy essence, demon essence, matching the three
     * checks in getEvolutionPercentage.
     */
    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> components = new ArrayList<>();

        components.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        components.add(Component.m_237115_("trnightmare.evolution_menu.holy_essence"));
        components.add(Component.m_237115_("trnightmare.evolution_menu.demon_essence"));

        return components;
    }

    // Toggles flight
    @Override
    public void raceAbility(Player entity) {
        // Returns early, changing nothing and playing no sound, when either check on the player is
        // true.
        if (entity.m_7500_() || entity.m_5833_()) return;

        Level level = entity.m_9236_();

        // The first flag picks the branch, and then both flags are set to its opposite, so they
        // stay equal after each toggle. Both branches then make the same call and play the same
        // sound through the level.
        if (entity.m_150110_().f_35936_) {
            entity.m_150110_().f_35936_ = false;
            entity.m_150110_().f_35935_ = false;

            entity.m_6885_();

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);

        } else {
            entity.m_150110_().f_35936_ = true;
            entity.m_150110_().f_35935_ = true;

            entity.m_6885_();

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);

        }
    }

}
