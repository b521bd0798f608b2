package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Once a second, drains magicule from players who are in one of Tensura's spiritual worlds
 * ({@link SkillUtils#inSpiritualWorld}), never below zero.
 *
 * <p>Creative and spectator players are skipped, and so are spiritual lifeforms while they are in
 * the inner world ({@link NightmareDimensions#isInnerWorld}).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpiritualWorldDrainHandler {

    /**
     * Magicule removed per drain, applied every 20 ticks.
     */
    private static final double MAGICULE_DRAIN_PER_SECOND = 1.0;

    private SpiritualWorldDrainHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side ticks are ignored, so magicule is only drained on the server.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        // Spiritual lifeforms are not drained inside the inner world.
        if (NightmareDimensions.isInnerWorld(player.level()) && isSpiritualLifeform(player)) {
            return;
        }
        if (!SkillUtils.inSpiritualWorld(player.level().dimension())) {
            return;
        }
        // One drain per 20 ticks, about once a second at the normal 20 ticks per second; at 1.0
        // per drain that is 60 magicule a minute.
        if (player.tickCount % 20 != 0) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return;
        }
        double currentMagicule = existence.getMagicule();
        // Already empty: skip the write and the markDirty call.
        if (currentMagicule <= 0.0) {
            return;
        }
        // Clamped at zero: 0.4 magicule becomes 0, not -0.6.
        existence.setMagicule(Math.max(0.0, currentMagicule - MAGICULE_DRAIN_PER_SECOND));
        existence.markDirty();
    }

    /**
     * A player counts as a spiritual lifeform if their existence is in spiritual form or their race
     * carries {@link TensuraRaceTags#SPIRITUAL}.
     */
    private static boolean isSpiritualLifeform(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence != null && existence.isSpiritualForm()) {
            return true;
        }
        // A player with no race counts as not spiritual.
        return RaceAPI.getRaceFrom(player).getRace()
                .map(race -> race.is(TensuraRaceTags.SPIRITUAL))
                .orElse(false);
    }
}
