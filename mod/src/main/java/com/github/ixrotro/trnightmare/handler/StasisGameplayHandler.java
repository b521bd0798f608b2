package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Per-tick enforcement of {@link NightmareMobEffects#STASIS_FIXED_STATE}: while the effect is active,
 * magicule and aura are raised back up to the floors stored in the entity's persistent data. Once a
 * player no longer has the effect, the stored floors are removed.
 */
public final class StasisGameplayHandler {

    /** Persistent-data keys of the stored magicule and aura floors. */
    public static final String TAG_MP_FLOOR = "trnightmare_stasis_mp_floor";
    public static final String TAG_AURA_FLOOR = "trnightmare_stasis_aura_floor";

    private StasisGameplayHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Floors are applied only on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.level().isClientSide()) {
            return;
        }
        applyFixedStateFloorsPlayer(player);
    }

    /**
     * Player half: clamps magicule and aura up to the stored floors through the player capability, or
     * removes the floors when the effect is no longer present.
     */
    public static void applyFixedStateFloorsPlayer(Player player) {
        CompoundTag pd = player.getPersistentData();
        boolean hasFx = player.hasEffect(NightmareMobEffects.STASIS_FIXED_STATE);
        // Floors are removed only on this player path.
        if (!hasFx) {
            // Effect gone: drop any leftover floors.
            pd.remove(TAG_MP_FLOOR);
            pd.remove(TAG_AURA_FLOOR);
            return;
        }
        // Both floors are required, since getDouble reads a missing key as 0. With only one floor
        // stored, nothing is clamped.
        if (!pd.contains(TAG_MP_FLOOR) || !pd.contains(TAG_AURA_FLOOR)) {
            return;
        }
        double floorMp = pd.getDouble(TAG_MP_FLOOR);
        double floorAura = pd.getDouble(TAG_AURA_FLOOR);
        // Values are only raised, never lowered: with a floor of 100, magicule 80 becomes 100 and
        // 150 stays 150.
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            if (cap.getMagicule() < floorMp) {
                TensuraPlayerCapability.setMagicule(player, floorMp);
            }
            if (cap.getAura() < floorAura) {
                TensuraPlayerCapability.setAura(player, floorAura);
            }
        });
    }

    /**
     * Non-player half: same clamp using Tensura's {@code IExistence} storage
     * ({@code TensuraStorages.getExistenceFrom}).
     */
    public static void applyFixedStateFloorsNonPlayer(LivingEntity entity) {
        // Players are skipped so they are clamped once, through the capability, and not also
        // through IExistence.
        if (entity instanceof Player) {
            return; // players go through applyFixedStateFloorsPlayer (capability path)
        }
        // Unlike the player half, this does not remove stored floors once the effect has ended.
        if (!entity.hasEffect(NightmareMobEffects.STASIS_FIXED_STATE)) {
            return;
        }
        CompoundTag pd = entity.getPersistentData();
        if (!pd.contains(TAG_MP_FLOOR) || !pd.contains(TAG_AURA_FLOOR)) {
            return;
        }
        double floorMp = pd.getDouble(TAG_MP_FLOOR);
        double floorAura = pd.getDouble(TAG_AURA_FLOOR);
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex.getMagicule() < floorMp) {
            ex.setMagicule(floorMp);
        }
        if (ex.getAura() < floorAura) {
            ex.setAura(floorAura);
        }
    }

}
