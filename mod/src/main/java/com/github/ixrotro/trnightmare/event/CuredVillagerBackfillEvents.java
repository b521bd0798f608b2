package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.EndorseRaguelHelper;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

// Backfills {@link EndorseRaguelHelper#CURED_ZOMBIE_VILLAGER} on login for players who
// already completed the vanilla "Zombie Doctor" advancement but have no recorded cures.
// Once the counter is above zero it's left alone.
@EventBusSubscriber(modid = "trnightmare")
public final class CuredVillagerBackfillEvents {

    private CuredVillagerBackfillEvents() {}

    private static final ResourceLocation ZOMBIE_DOCTOR =
            ResourceLocation.withDefaultNamespace("story/cure_zombie_villager");

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getServer() == null) return;
        // Only a zero counter is backfilled. One award sets it to 1, not to the true number of
        // cures, and a later login skips the player because the count is then above zero.
        if (player.getStats().getValue(Stats.CUSTOM.get(EndorseRaguelHelper.curedZombieVillagerStat())) > 0) return;

        AdvancementHolder doctor = player.getServer().getAdvancements().get(ZOMBIE_DOCTOR);
        // If the advancement isn't loaded on this server, nothing is backfilled.
        if (doctor == null) return;

        // getOrStartProgress gives an empty progress to players who never started it, and isDone
        // is false for that.
        if (player.getAdvancements().getOrStartProgress(doctor).isDone()) {
            player.awardStat(EndorseRaguelHelper.curedZombieVillagerStat());
        }
    }
}
