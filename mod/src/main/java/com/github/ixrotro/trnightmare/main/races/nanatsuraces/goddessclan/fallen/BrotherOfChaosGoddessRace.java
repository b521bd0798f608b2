/*
 * Defines a fallen goddess race that counts as majin, offers no further evolution and uses its
 * race ability to toggle flight. Evolution progress is the lowest of three capped ratios: holy
 * essence uses, daemon essence uses, and base EP against a configured target. The essence counts
 * come from the player's item-use statistics on either the server or the client player object. The
 * requirement map used by the evolution check is built separately by NightmareEvolutionHelper from
 * the same EP setting.
 */
package com.github.ixrotro.trnightmare.main.races.nanatsuraces.goddessclan.fallen;

import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.main.races.NightmareAttributeStats;
import com.github.ixrotro.trnightmare.main.races.NightmareEvolutionHelper;
import com.github.ixrotro.trnightmare.main.races.NightmareRaceStats;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class BrotherOfChaosGoddessRace extends NamelessGoddessRace {
    protected BrotherOfChaosGoddessRace(NightmareRaceStats stats) {
        super(stats);
    }

    /**
     * The public constructor always uses the BROTHER_OF_CHAOS_GODDESS stats, while the protected
     * one lets a subclass pass its own stats on to NamelessGoddessRace.
     */
    public BrotherOfChaosGoddessRace(){
        this(NightmareAttributeStats.BROTHER_OF_CHAOS_GODDESS);
    }
    @Override
    public boolean isMajin(){
        return true;
    }

    public double getEvolutionPercentage(Player player) {
        int holyEssenceUsed = 0;
        int demonEssenceUsed = 0;
        // Both counts are read from item-use statistics on whichever side holds them. Any other
        // Player subtype leaves both counts at 0, which makes the final result 0.
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssenceUsed = serverPlayer.getStats().getValue(Stats.ITEM_USED.get((Item) NightmareMobDrops.HOLY_ESSENCE.get()));
            demonEssenceUsed = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            holyEssenceUsed = localPlayer.getStats().getValue(Stats.ITEM_USED.get((Item) NightmareMobDrops.HOLY_ESSENCE.get()));
            demonEssenceUsed = localPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()));
        }

        // Both essences share one target of 3.5 times the configured goddess holy essence, so a
        // setting of 10 means each essence needs 35 uses.
        double requiredEssence = (double) NightmareRacesConfig.INSTANCE.GoddessHolyEssence.get() * 3.5;
        double epRequired = (double) NightmareRacesConfig.INSTANCE.EPToBrotherOfChaos.get();
        double currentEP = TensuraPlayerCapability.getBaseEP(player);
        // A target of zero or below would divide by zero or give a meaningless ratio, so the
        // method reports 0 instead.
        if (!(requiredEssence <= 0.0) && !(epRequired <= 0.0)) {
            double holyProgress = Math.min((double) holyEssenceUsed / requiredEssence, 1.0);
            double demonProgress = Math.min((double) demonEssenceUsed / requiredEssence, 1.0);
            double epProgress = Math.min(currentEP / epRequired, 1.0);
            double essenceProgress = Math.min(holyProgress, demonProgress);
            // Taking the minimum means the bar fills only as fast as the weakest requirement. For
            // example, 20 holy and 40 daemon uses against 35 give 0.571 and 1.0, and 500 of 1000
            // EP gives 0.5, so the result is 50.0.
            double totalProgress = Math.min(essenceProgress, epProgress);
            return totalProgress * 100.0;
        } else {
            return 0.0;
        }
    }

    /**
     * Returns only the three labels, in the order EP, holy essence, daemon essence. The player
     * argument isn't read.
     */
    public List<Component> getRequirementsForRendering(Player player) {
        List<Component> list = new ArrayList<>();
        list.add(Component.translatable("tensura.evolution_menu.ep_requirement"));
        list.add(Component.translatable("trnightmare.evolution_menu.holy_essence"));
        list.add(Component.translatable("trnightmare.evolution_menu.demon_essence"));
        return list;
    }
    @Override
    public List<ManasRace> getNextEvolutions(Player player) {
        // An empty list means this race offers no further evolution.
        return new ArrayList<>();
    }
    @Override
    public void raceAbility(Player entity) {
        // Spectator and creative players are skipped, so the toggle never touches the flight their
        // game mode already gives them.
        if (!entity.isSpectator() && !entity.isCreative()) {
            Level level = entity.level();
            // The ability is a toggle. If flight is allowed, it is removed and the player stops
            // flying; otherwise flight is granted and started at once.
            if (entity.getAbilities().mayfly) {
                    entity.getAbilities().mayfly = false;
                    entity.getAbilities().flying = false;
                    // onUpdateAbilities pushes the changed flags to the client, so the client sees
                    // the change.
                    entity.onUpdateAbilities();
                    // A null player in playSound plays the sound for everyone nearby, the user
                    // included. The same sound marks both directions of the toggle.
                    level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);

            } else {
                    entity.getAbilities().mayfly = true;
                    entity.getAbilities().flying = true;
                    entity.onUpdateAbilities();
                    level.playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);

            }

        }

    }
    @Override
    protected Map<EvolutionRequirement, Float> getNightmareEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        // The helper builds the map from the EPToBrotherOfChaos threshold, the same value
        // getEvolutionPercentage divides by.
        return NightmareEvolutionHelper.epAndGoddessHoly((double) NightmareRacesConfig.INSTANCE.EPToBrotherOfChaos.get());
    }
}
