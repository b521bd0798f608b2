package com.github.ixrotro.trnightmare.event;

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
 * Stasis effect state mechanics: keeps magicule and aura from dropping below stored floor values while the
 * {@link NightmareMobEffects#STASIS_FIXED_STATE} effect is active.
 * The floor values are kept in persistent data.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class StasisGameplayHandler {

    private StasisGameplayHandler() {}

    /** Persistent data keys of the stored floor values. */
    public static final String TAG_MP_FLOOR = "trnightmare_stasis_mp_floor";
    public static final String TAG_AURA_FLOOR = "trnightmare_stasis_aura_floor";

    /**
     * Only server players are handled, and the floors are enforced every tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer serverPlayer) {
            if (serverPlayer.level().isClientSide()) return;
            applyFixedStateFloorsPlayer(serverPlayer);
        }
    }

    /**
     * Enforce fixed-state floors for a player: raise their MP and Aura back up to the stored floor values.
     * Clears the stored floors once the effect is gone.
     */
    public static void applyFixedStateFloorsPlayer(Player player) {
        CompoundTag pd = player.getPersistentData();

        // Clear floors if the effect is no longer present.
        if (!player.hasEffect(NightmareMobEffects.STASIS_FIXED_STATE)) {
            // Floors are dropped when the effect ends, so a later stasis never enforces values
            // from an earlier one.
            pd.remove(TAG_MP_FLOOR);
            pd.remove(TAG_AURA_FLOOR);
            return;
        }

        // Retrieve the saved values.
        if (!pd.contains(TAG_MP_FLOOR) || !pd.contains(TAG_AURA_FLOOR)) return;

        // Both keys must be present; if either is missing, neither floor is enforced.
        double floorMp = pd.getDouble(TAG_MP_FLOOR);
        double floorAura = pd.getDouble(TAG_AURA_FLOOR);

        // Boost up to the floor if the current value dropped below it.
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            // Floors only raise, never lower. With a floor of 100, a value of 80 becomes 100 and
            // 120 stays 120, so gains during stasis stick. Without the capability nothing is
            // enforced.
            if (cap.getMagicule() < floorMp) {
                TensuraPlayerCapability.setMagicule(player, floorMp);
            }
            if (cap.getAura() < floorAura) {
                TensuraPlayerCapability.setAura(player, floorAura);
            }
        });
    }

    /**
     * Enforce fixed-state floors for a non-player entity: raise their MP and Aura back up to the floor values.
     * Reads stored floor values from persistent data.
     */
    public static void applyFixedStateFloorsNonPlayer(LivingEntity entity) {
        // Players go through the capability path instead. Unlike that path, this one never clears
        // the stored floors when the effect ends.
        if (entity instanceof Player) return;
        if (!entity.hasEffect(NightmareMobEffects.STASIS_FIXED_STATE)) return;

        CompoundTag pd = entity.getPersistentData();
        if (!pd.contains(TAG_MP_FLOOR) || !pd.contains(TAG_AURA_FLOOR)) return;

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
