/*
 * Drains magicule from survival players in the spiritual world, about once per second. Each player
 * post-tick runs through early returns: client side, non-server player, creative or spectator,
 * spiritual lifeform inside an inner world, not in the spiritual world, and off-second ticks. Only
 * then is the player's stored magicule lowered by the drain constant, floored at zero, and the
 * storage marked dirty.
 */
package com.github.ixrotro.trnightmare.event;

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
 * Drains magicule once a second from survival players standing in the spiritual world. Spiritual-race or
 * spiritual-form players inside an inner world are exempt.
 */
public final class SpiritualWorldDrainHandler {

    private SpiritualWorldDrainHandler() {}

    /** Magicule drained per second while in the spiritual world. */
    private static final double MAGICULE_DRAIN_PER_SECOND = 1.0;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        // Spiritual beings are at home in an inner world and pay nothing there.
        if (NightmareDimensions.isInnerWorld(player.level()) && isSpiritualLifeform(player)) {
            return;
        }
        if (!SkillUtils.inSpiritualWorld(player.level().dimension())) {
            return;
        }
        // Only ticks where tickCount is a multiple of 20 drain, so a player at tick 40 loses
        // magicule and one at tick 41 does not.
        if (player.tickCount % 20 != 0) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence == null) {
            return;
        }
        double current = existence.getMagicule();
        if (current <= 0.0) {
            return;
        }
        // Clamping at zero means a player holding 0.4 magicule ends at 0.0 rather than -0.6.
        existence.setMagicule(Math.max(0.0, current - MAGICULE_DRAIN_PER_SECOND));
        existence.markDirty();
    }

    /**
     * A spiritual form on the existence storage is checked first. Otherwise the result depends on
     * whether the player's race carries the spiritual tag. A player with no race gives false.
     */
    private static boolean isSpiritualLifeform(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence != null && existence.isSpiritualForm()) {
            return true;
        }
        return RaceAPI.getRaceFrom(player).getRace()
                .map(race -> race.is(TensuraRaceTags.SPIRITUAL))
                .orElse(false);
    }

}
