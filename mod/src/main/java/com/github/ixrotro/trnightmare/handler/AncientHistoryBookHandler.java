/*
 * Handles a server player's right-click on any bed. If the player carries an Ancient History Book
 * that is both completed and sleep-ready, the bed use is cancelled and the player is moved into
 * their own inner-world level beside a Veldanava boss. findReadyBook picks the book first.
 * ensureVeldanava then finds the boss or spawns one, and the teleport happens only after both
 * succeed. The book stack itself is never changed here.
 */
package com.github.ixrotro.trnightmare.handler;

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

/** Transfers players who right-click a bed with a completed Ancient History Book to the inner Veldanava space. */
public final class AncientHistoryBookHandler {

    private AncientHistoryBookHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Client-side players return early, so the transfer runs only on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        BlockState state = player.level().getBlockState(event.getPos());
        if (!(state.getBlock() instanceof BedBlock)) {
            return;
        }
        ItemStack book = findReadyBook(player);
        // Without a ready book the event is left alone, and the bed behaves as usual.
        if (book.isEmpty()) {
            return;
        }
        // The cancel with SUCCESS happens before the transfer, so normal bed use is blocked even
        // if the boss lookup fails afterward.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The inner world is keyed by the player's UUID, so each player gets a separate level.
        ServerLevel innerWorld = InnerWorldDimensionService.getOrCreate(player.getServer(), player.getUUID());
        // The boss is placed at the service's fixed spawn coordinates, not relative to the
        // player's current position.
        TrSentientBossVeldanavaEntity veldanava = ensureVeldanava(innerWorld, player.blockPosition());
        // A null result comes only from the entity type's create call. The player gets a message
        // and stays put, while the bed click stays cancelled.
        if (veldanava == null) {
            player.displayClientMessage(Component.literal("§cThe inner world remains silent."), false);
            return;
        }
        // The player lands 1.5 blocks toward +X and 0.5 toward +Z from the boss at the boss's
        // height, and keeps their own facing.
        LegacySkillHelper.moveAcrossDimensionTo(
                player,
                veldanava.getX() + 1.5D,
                veldanava.getY(),
                veldanava.getZ() + 0.5D,
                player.getYRot(),
                player.getXRot(),
                innerWorld);
    }

    private static ItemStack findReadyBook(Player player) {
        // The main inventory is scanned before the offhand, and the first stack meeting all three
        // checks wins. Armor slots are never checked.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(TRNightmareItems.ANCIENT_HISTORY_BOOK.get())
                    && AncientHistoryBookItem.isCompleted(stack)
                    && AncientHistoryBookItem.isSleepReady(stack)) {
                return stack;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(TRNightmareItems.ANCIENT_HISTORY_BOOK.get())
                    && AncientHistoryBookItem.isCompleted(stack)
                    && AncientHistoryBookItem.isSleepReady(stack)) {
                return stack;
            }
        }
        // EMPTY rather than null marks "no book", and the caller tests it with isEmpty.
        return ItemStack.EMPTY;
    }

    private static TrSentientBossVeldanavaEntity ensureVeldanava(ServerLevel level, BlockPos fromPos) {
        // The box spans x and z from -512 to 512 and y from -64 to 320. Any Veldanava already
        // there is reused instead of a second one being spawned, and when there are several only
        // the first is returned.
        List<TrSentientBossVeldanavaEntity> existing = level.getEntitiesOfClass(
                TrSentientBossVeldanavaEntity.class,
                new AABB(-512, -64, -512, 512, 320, 512));
        if (!existing.isEmpty()) {
            return existing.get(0);
        }
        TrSentientBossVeldanavaEntity veldanava =
                SentientBossEntityRegistration.SENTIENT_BOSS_VELDANAVA.get().create(level);
        if (veldanava == null) {
            return null;
        }
        veldanava.moveTo(
                InnerWorldDimensionService.spawnX(),
                InnerWorldDimensionService.spawnY(),
                InnerWorldDimensionService.spawnZ(),
                180.0F,
                0.0F);
        // Invulnerable, AI-less and persistent, the boss stays in place at yaw 180 and is not
        // despawned.
        veldanava.setInvulnerable(true);
        veldanava.setNoAi(true);
        veldanava.setPersistenceRequired();
        level.addFreshEntity(veldanava);
        return veldanava;
    }
}
