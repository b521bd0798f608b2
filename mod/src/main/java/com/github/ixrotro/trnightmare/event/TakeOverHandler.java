package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverAbsorb;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverForms;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverSouls;
import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverTier;
import com.github.ixrotro.trnightmare.feature.cosmetic.TakeOverCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.TakeOverLookPayload;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Take Over event plumbing:
 *
 * <ul>
 *   <li>ends a player's form on death, and hands other deaths to the absorb logic;</li>
 *   <li>ticks the form every tick and re-broadcasts the look and type to the player and
 *       everyone tracking them when they change;</li>
 *   <li>blocks incoming hits the form absorbs and rescales a player's outgoing damage;</li>
 *   <li>sends the look to players who start tracking a Take Over user;</li>
 *   <li>mirrors souls and clears stale form flags on login, and cleans up on logout.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TakeOverHandler {

    private TakeOverHandler() {}

    /** Last look and type sent per player, so unchanged state is not broadcast again. */
    private static final Map<UUID, int[]> SENT = new HashMap<>();
    /**
     * Both maps are keyed by player UUID. Removing a player's entry forces the next broadcast tick
     * to send the look again.
     */
    private static final Map<UUID, String> SENT_TYPE = new HashMap<>();

    /** A dying player's form ends immediately; any other death may count as an absorb kill. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // A cancelled death neither ends the form nor counts as an absorb kill.
        if (victim.level().isClientSide() || event.isCanceled()) return;
        if (victim instanceof ServerPlayer sp) {
            TakeOverForms.end(sp, false, false);
        } else {
            TakeOverAbsorb.onKill(victim, event.getSource());
        }
    }

    /** Ticks the form, and every fifth tick broadcasts the look and type if they differ from what was last sent. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The form ticks every tick. The look check below runs only when tickCount % 5 == 2, that
        // is on ticks 2, 7, 12 and so on.
        TakeOverForms.tick(sp);
        if (sp.tickCount % 5 != 2) return;
        boolean knows = TakeOverTier.knowsAny(sp);
        // A player who knows no tier still gets an entry: an empty look and an empty type, sent
        // once and then suppressed while unchanged.
        int[] layers = knows ? TakeOverCosmetics.look(sp) : new int[0];
        String type = knows ? TakeOverCosmetics.typeOf(sp) : "";
        int[] last = SENT.get(sp.getUUID());
        // A missing entry always sends. Arrays are compared by content, and a missing stored type
        // never equals the current one.
        if (last != null && Arrays.equals(last, layers) && type.equals(SENT_TYPE.get(sp.getUUID()))) return;
        SENT.put(sp.getUUID(), layers);
        SENT_TYPE.put(sp.getUUID(), type);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp, new TakeOverLookPayload(sp.getId(), layers, type));
    }

    /** Incoming: hits the form blocks are cancelled. Outgoing: a player's damage is rescaled by their form. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        // Blocking is checked first. A cancelled hit returns before any rescaling.
        if (TakeOverForms.blocksIncoming(target, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // Only player attackers are rescaled, and never for damage a player deals to themselves.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && attacker != target) {
            float scaled = TakeOverForms.outgoing(attacker, target, event.getSource(), event.getAmount());
            if (scaled != event.getAmount()) event.setAmount(scaled);
        }
    }

    /** A player who starts tracking a Take Over user is sent that user's current look. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer owner)) return;
        // Players who know no tier send nothing to new viewers.
        if (TakeOverTier.knowsAny(owner))
            PacketDistributor.sendToPlayer(viewer, new TakeOverLookPayload(
                    owner.getId(), TakeOverCosmetics.look(owner), TakeOverCosmetics.typeOf(owner)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        TakeOverSouls.mirrorAll(sp);
        // An active form never survives a login — clear the flags left in the skill's NBT.
        for (TakeOverTier tier : TakeOverTier.values())
            tier.instance(sp).ifPresent(inst -> {
                // Tags are only changed, and marked dirty, when the active flag is present.
                if (inst.getOrCreateTag().contains("TakeOverActive")) {
                    inst.getOrCreateTag().remove("TakeOverActive");
                    inst.getOrCreateTag().remove("TakeOverSpecial");
                    inst.markDirty();
                }
            });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The form ends before its state is forgotten. The sent caches are dropped as well, so
            // a returning player is broadcast again.
            TakeOverForms.end(sp, false, false);
            TakeOverForms.forget(sp.getUUID());
            SENT.remove(sp.getUUID());
            SENT_TYPE.remove(sp.getUUID());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Clearing the caches forces a resend on the next broadcast tick, even if the look has not
        // changed.
        SENT.remove(event.getEntity().getUUID());
        SENT_TYPE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SENT.remove(event.getEntity().getUUID());
        SENT_TYPE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The maps are static and outlive a server stop, so they are emptied here to keep state
        // from reaching the next server in the same process.
        TakeOverForms.clearAll();
        SENT.clear();
        SENT_TYPE.clear();
    }
}
