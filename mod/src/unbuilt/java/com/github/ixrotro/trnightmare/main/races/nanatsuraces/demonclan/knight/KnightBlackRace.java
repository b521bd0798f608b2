/*
 * Defines a final stage of the demon knight line with fixed stat getters, DEMON_KNIGHT as its only
 * previous form, and no forward evolutions. Evolution progress is computed on the server from a
 * per-player soul essence statistic and base EP, each measured against a config threshold. The two
 * menu keys in the requirement list name the same two requirements that the percentage checks.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.demonclan.knight;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

public class KnightBlackRace extends DemonKnightRace {

    public double getBaseHealth() {
        return 8500.0;
    }

    public double getSpiritualHealthMultiplier() {
        return 6.5;
    }
    public float getPlayerSize() {
        return 2.8F;
    }

    public double getBaseAttackDamage() {
        return 21.0;
    }

    public double getBaseAttackSpeed() {
        return 5.7F;
    }

    public double getMovementSpeed() {
        return 0.43F;
    }

    public double getSprintSpeed() {
        return 1.9F;
    }

    public boolean isSpiritual() {
        return true;
    }

    public boolean isDivine() {
        return true;
    }

    /**
     * Looks up DEMON_KNIGHT in the shared race registry as the only race that leads here.
     */
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList();
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DEMON_KNIGHT));
        return list;
    }

    /**
     * An empty list, together with the three null evolution getters below, leaves this race with
     * no way forward.
     */
    public List<Race> getNextEvolutions(Player player) { return new ArrayList(); }

    @Nullable
    public Race getDefaultEvolution(Player player) { return null; }

    @Nullable
    public Race getAwakeningEvolution(Player player) { return null; }

    @Nullable
    public Race getHarvestFestivalEvolution(Player player) { return null; }

    @Override
    public double getEvolutionPercentage(Player player) {
        // Any player that is not a ServerPlayer gets 0, because the statistics counter read below
        // is taken from the server-side player.
        if(player instanceof ServerPlayer serverPlayer) {
            int soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));

            // The soul target is six times the shared demon clan soul setting, so a setting of 100
            // needs 600.
            double requiredSouls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get() * 6;
            double epRequired = NightmareRacesConfig.INSTANCE.EPToKnightBlack.get();

            double currentEP = TensuraPlayerCapability.getBaseEP(player);

            System.out.println("Knight of Black Evolution Check");
            System.out.println("- Soul Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
            System.out.println("- EP: " + currentEP + " / " + epRequired);

            // Returns 0 instead of dividing by a target that is zero or negative, so a bad setting
            // never reads as instantly complete.
            if (requiredSouls <= 0.0 || epRequired <= 0.0) {
                return 0.0;
            }

            double soulProgress = Math.min((double) soulEssenceUsed / requiredSouls, 1.0);
            double epProgress = Math.min(currentEP / epRequired, 1.0);

            // Scaling by 50 and then doubling gives 100 times the lower ratio, a value from 0 to
            // 100. For example, 300 of 600 souls gives 25, EP at 80% gives 40, and the result is
            // 25 * 2 = 50.
            double limitedSoul = soulProgress * 50.0;
            double limitedEP = epProgress * 50.0;

            // overall progress follows whichever requirement is further behind
            return Math.min(limitedSoul, limitedEP) * 2.0;
        }

        return 0.0;
    }

    @Override
    public List<Component> getRequirementsForRendering(Player player) {
        // One menu line for each requirement that getEvolutionPercentage checks.
        List<Component> list = new ArrayList();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        list.add(Component.m_237115_("trnightmare.evolution_menu.souls"));

        return list;
    }
}
