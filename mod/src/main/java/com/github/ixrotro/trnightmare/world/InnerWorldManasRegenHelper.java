/*
 * Once per second for each server player, moves a small share of magicule from a host entity into
 * a Manas-race player who is a mind guest in an Inner World. onPlayerTick drops client-side and
 * off-interval ticks. tickManasRegen then checks race, dimension, guest status and projection
 * state, and resolves the host. transferMagicule works out and applies the amount, never taking
 * the host below half of its maximum. syncEntity then pushes both changed existences out.
 */
package com.github.ixrotro.trnightmare.world;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionSessionHelper;

import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Gradual Manas magicule regeneration in Inner Worlds, drawn from the host. */
@EventBusSubscriber(modid = "trnightmare")
public final class InnerWorldManasRegenHelper {

    /**
     * At the standard 20 ticks per second, this runs the transfer once per second.
     */
    private static final int REGEN_INTERVAL_TICKS = 20;
    /** Fraction of max magicule regenerated per interval (slow trickle). */
    private static final double REGEN_FRACTION = 0.01;
    /** Host keeps at least this fraction of its max magicule. */
    private static final double HOST_RESERVE_FRACTION = 0.5;

    private InnerWorldManasRegenHelper() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // Each player's own tick counter is used, so different players reach their transfer tick
        // on different server ticks.
        if (player.tickCount % REGEN_INTERVAL_TICKS != 0) {
            return;
        }
        tickManasRegen(player);
    }

    /**
     * Public entry point that applies every gate except the interval, so a direct caller sets its
     * own frequency.
     */
    public static void tickManasRegen(ServerPlayer manas) {
        if (!DivineWisdomCoreHelper.isManasRace(manas)) {
            return;
        }
        if (!NightmareDimensions.isInnerWorld(manas.level())) {
            return;
        }
        if (!InnerWorldAccess.isMindGuestInInnerWorld(manas)) {
            return;
        }
        if (MindProjectionSessionHelper.isProjecting(manas)) {
            return;
        }
        // The guest record comes first; when it has no host, the owner encoded in the Inner
        // World's dimension key is used instead.
        UUID hostId = InnerWorldAccess.getGuestHostUuid(manas);
        if (hostId == null) {
            hostId = NightmareDimensions.ownerFromInnerWorld(manas.level());
        }
        // A Manas that owns the Inner World it stands in would otherwise drain itself.
        if (hostId == null || hostId.equals(manas.getUUID())) {
            return;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(manas, hostId);
        if (host == null || !host.isAlive()) {
            return;
        }
        transferMagicule(manas, host);
    }

    private static void transferMagicule(ServerPlayer manas, LivingEntity host) {
        IExistence manasEx = TensuraStorages.getExistenceFrom(manas);
        IExistence hostEx = TensuraStorages.getExistenceFrom(host);

        double manasMax = EnergyHelper.getMaxMagicule(manas);
        double hostMax = EnergyHelper.getMaxMagicule(host);
        if (manasMax <= 0 || hostMax <= 0) {
            return;
        }

        // Early exit when the host is already at or below its reserve, before any amount is
        // computed.
        if (hostEx.getMagicule() <= hostMax * HOST_RESERVE_FRACTION) {
            return;
        }

        // Example: manasMax 1000 gives gain 10; holding 995 leaves room 5, so gain 5; a host with
        // max 2000 holding 1003 has reserve 1000 and available 3, so 3 moves.
        double gain = manasMax * REGEN_FRACTION;
        if (gain <= 0) {
            return;
        }

        double manasRoom = Math.max(0.0, manasMax - manasEx.getMagicule());
        gain = Math.min(gain, manasRoom);
        if (gain <= 0) {
            return;
        }

        double hostReserve = hostMax * HOST_RESERVE_FRACTION;
        double available = hostEx.getMagicule() - hostReserve;
        double transfer = Math.min(gain, available);
        if (transfer <= 0) {
            return;
        }

        hostEx.setMagicule(hostEx.getMagicule() - transfer);
        // Clamped to the maximum so the Manas never ends above its cap.
        manasEx.setMagicule(Math.min(manasEx.getMagicule() + transfer, manasMax));
        hostEx.markDirty();
        manasEx.markDirty();
        syncEntity(host);
        syncEntity(manas);
    }

    /**
     * Players that implement StorageHolder get an explicit sync; other entities only get their
     * existence marked dirty again.
     */
    private static void syncEntity(LivingEntity entity) {
        if (entity instanceof ServerPlayer player && entity instanceof StorageHolder holder) {
            holder.manasCore$sync(player);
        } else {
            TensuraStorages.getExistenceFrom(entity).markDirty();
        }
    }
}
