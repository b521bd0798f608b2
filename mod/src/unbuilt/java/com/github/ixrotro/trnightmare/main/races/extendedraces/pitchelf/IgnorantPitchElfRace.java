/*
 * Defines the race that follows the pitch elf. It has higher base stats, three possible next races
 * looked up by id in the race registry, and an evolution progress value. getEvolutionPercentage
 * reads the player's base EP and a soul essence item statistic. It compares each against its
 * config threshold and reports the weaker of the two as a value from 0 to 100.
 */
package com.github.ixrotro.trnightmare.main.races.extendedraces.pitchelf;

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
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

public class IgnorantPitchElfRace extends PitchElfRace{
    @Override
    public double getBaseHealth() {
        return 100.0;
    }

    @Override
    public double getBaseAttackDamage() {
        return 2.0;
    }

    @Override
    public double getBaseAttackSpeed() {
        return 4.3;
    }

    @Override
    public double getJumpHeight() {
        return JumpPowerHelper.defaultPlayer(1.0);
    }

    @Override
    public double getSprintSpeed() {
        return 0.6d;
    }

    public double getAdditionalSpiritualHealth() {
        return 30;
    }

    public double getSpiritualHealthMultiplier() {
        return 2.5;
    }

    @Override
    public List<Race> getNextEvolutions(Player player) {
        // Each call looks the races up by id again, and callers get them in this order: two races
        // from this mod, then the base elf saint.
        List<Race> list = new ArrayList<>();
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.SAINT_VIVID_ELF));
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DEVIL_PITCH_ELF));
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(TensuraRaces.ELF_SAINT.getId()));
        return list;
    }

    @Override
    public List<Race> getPreviousEvolutions(Player player) {
        List<Race> list = new ArrayList<>();
        list.add((Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.PITCH_ELF));
        return list;
    }

    @Nullable
    @Override
    public Race getDefaultEvolution(Player player) {
        // getHarvestFestivalEvolution delegates to this method, so changing the target here
        // changes both.
        return (Race) ((IForgeRegistry)TensuraRaces.RACE_REGISTRY.get()).getValue(NightmareRaces.DEVIL_PITCH_ELF);
    }

    @Nullable
    @Override
    public Race getHarvestFestivalEvolution(Player player) {
        return getDefaultEvolution(player);
    }

    public double getEvolutionPercentage(Player player) {
        double requiredSouls = NightmareRacesConfig.INSTANCE.DemonClanSouls.get();
        double epRequired = NightmareRacesConfig.INSTANCE.EPToMidDemon.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        // Stays 0 for any Player that is neither a ServerPlayer nor a LocalPlayer. Otherwise it
        // holds the integer item statistic for soul essence, read from that player's own stat
        // record.
        int soulEssenceUsed = 0;
        if(player instanceof ServerPlayer serverPlayer)
            soulEssenceUsed = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        else if(player instanceof LocalPlayer localPlayer)
            soulEssenceUsed = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
        System.out.println("Soul Essence Used: " + soulEssenceUsed + " / " + requiredSouls);
        System.out.println("Current EP: " + currentEP + " / " + epRequired);
        // A zero or negative threshold would make the ratios meaningless, so progress is reported
        // as 0 instead.
        if(requiredSouls <= 0 || epRequired <= 0)
            return 0.0D;
        // Overall progress follows whichever requirement is least complete
        double soulProgress = Math.min(soulEssenceUsed / requiredSouls, 1.0);
        double epProgress = Math.min(currentEP / epRequired, 1.0);
        // Each part is capped at 1.0 and scaled to 50, then the smaller one is doubled. For
        // example, 5 of 10 souls (0.5 → 25) with 2000 of 1000 EP (capped at 1.0 → 50) gives
        // min(25, 50) × 2 = 50.
        double limitedSoul = soulProgress * 50;
        double limitedEP = epProgress * 50;
        return Math.min(limitedSoul, limitedEP) * 2.0;
    }

    public List<Component> getRequirementsForRendering(Player player) {
        // Only the EP line is listed, although the percentage also depends on soul essence.
        List<Component> list = new ArrayList<>();
        list.add(Component.m_237115_("tensura.evolution_menu.ep_requirement"));
        return list;
    }
}
