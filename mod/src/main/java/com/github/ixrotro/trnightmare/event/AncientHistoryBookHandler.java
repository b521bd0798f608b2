/*
 * Turns a right-click on a bed into a trip to the player's inner world when they carry a
 * completed, sleep-ready Ancient History Book. The handler first finds the book, then cancels the
 * bed use. It next gets or creates the player's inner world level, makes sure a Veldanava boss
 * exists there and moves the player beside it. This code only checks the book and does not change
 * it.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldanavaEntity;
import com.github.ixrotro.trnightmare.item.AncientHistoryBookItem;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Handles bed interaction for the Ancient History Book item.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AncientHistoryBookHandler {

    private AncientHistoryBookHandler() {
    }


    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server players are handled, so the client-side copy of the click is left alone.
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        BlockState state = serverPlayer.level().getBlockState(event.getPos());
        if (!(state.getBlock() instanceof BedBlock)) return;

        // Without a ready book the bed behaves normally, because the event has not been cancelled
        // yet.
        ItemStack bookStack = findReadyBook(serverPlayer);
        if (bookStack.isEmpty()) return;

        // Cancel the vanilla bed interaction so the player does NOT sleep normally
        event.setCanceled(true);
        // Reports the click as handled, so the cancelled interaction still counts as a success.
        event.setCancellationResult(InteractionResult.SUCCESS);

        // --- Teleport player to Veldanava in the inner world ---
        ServerLevel innerWorld = InnerWorldDimensionService.getOrCreate(
                serverPlayer.getServer(), serverPlayer.getUUID());

        // Veldanava is looked up or spawned before the teleport, because the player's destination
        // is taken from its position.
        TrSentientBossVeldanavaEntity veldanava = ensureVeldanava(innerWorld, serverPlayer.blockPosition());

        // The bed use stays cancelled even here, so a failed spawn leaves the player in place and
        // not asleep.
        if (veldanava == null) {
            serverPlayer.displayClientMessage(
                    Component.literal("§cThe inner world remains silent."), false);
            return;
        }

        // The player lands 1.5 blocks along X and 0.5 along Z from Veldanava, at its height, and
        // keeps their current facing.
        LegacySkillHelper.moveAcrossDimensionTo(
                serverPlayer,
                veldanava.getX() + 1.5,
                veldanava.getY(),
                veldanava.getZ() + 0.5,
                serverPlayer.getYRot(),
                serverPlayer.getXRot(),
                innerWorld
        );
    }

    /**
     * Searches the main inventory and offhand for a completed + sleep-ready Ancient History Book.
     */
    private static ItemStack findReadyBook(Player player) {
        // Main inventory
        for (ItemStack stack : player.getInventory().items) {
            // All three checks must pass on the same stack. The main inventory is scanned before
            // the offhand, and the first match wins.
            if (stack.is(TRNightmareItems.ANCIENT_HISTORY_BOOK.get())
                    && AncientHistoryBookItem.isCompleted(stack)
                    && AncientHistoryBookItem.isSleepReady(stack)) {
                return stack;
            }
        }
        // Offhand
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(TRNightmareItems.ANCIENT_HISTORY_BOOK.get())
                    && AncientHistoryBookItem.isCompleted(stack)
                    && AncientHistoryBookItem.isSleepReady(stack)) {
                return stack;
            }
        }
        // The empty stack means no ready book; the caller tests it with isEmpty.
        return ItemStack.EMPTY;
    }

    /**
     * Finds an existing Veldanava entity in the inner world, or creates one.
     */
    private static TrSentientBossVeldanavaEntity ensureVeldanava(ServerLevel level, BlockPos fromPos) {
        // Searches a fixed box from -512 to 512 on X and Z and from -64 to 320 in height, so a
        // Veldanava outside that box is not found.
        List<TrSentientBossVeldanavaEntity> existing = level.getEntitiesOfClass(
                TrSentientBossVeldanavaEntity.class,
                new AABB(-512, -64, -512, 512, 320, 512)
        );
        if (!existing.isEmpty()) {
            // If several exist, the first one returned is used and no new one is spawned.
            return existing.get(0);
        }

        TrSentientBossVeldanavaEntity veldanava = SentientBossEntityRegistration.SENTIENT_BOSS_VELDANAVA
                .get().create(level);
        // create can return null, and the caller treats null as the silent-world case.
        if (veldanava == null) return null;

        // A new Veldanava is placed at the inner world's spawn coordinates, facing yaw 180 with
        // level pitch.
        veldanava.moveTo(
                InnerWorldDimensionService.spawnX(),
                InnerWorldDimensionService.spawnY(),
                InnerWorldDimensionService.spawnZ(),
                180.0F, 0.0F
        );
        // It is made invulnerable, has its AI turned off and is kept from despawning, so it stays
        // put as a fixed meeting point for later visits.
        veldanava.setInvulnerable(true);
        veldanava.setNoAi(true);
        veldanava.setPersistenceRequired();
        level.addFreshEntity(veldanava);
        return veldanava;
    }

}
