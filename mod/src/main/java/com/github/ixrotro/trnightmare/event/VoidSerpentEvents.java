/*
 * Starts the void serpent ritual when a player right-clicks bedrock in the End with a space
 * elemental shard, either near a lodestone altar or within 5 blocks of x=0, z=0. The interaction
 * is cancelled on both sides, then the server checks VoidAnchorEntity.fightReady, places an anchor
 * on the clicked face, takes one shard unless the player builds instantly, and passes the altar or
 * portal spot to VoidAnchorEntity.tryRitual. While the ritual is enabled the shard's tooltip shows
 * how many shards are required.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidAnchorEntity;

import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class VoidSerpentEvents {

    /**
     * Half-width in blocks of the square around x=0, z=0 counted as the void portal.
     */
    private static final int PORTAL_REACH = 5;

    private VoidSerpentEvents() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack held = event.getItemStack();
        if (!held.is(TensuraMaterialItems.SPACE_ELEMENTAL_SHARD.get())) return;

        Level level = event.getLevel();
        BlockPos clicked = event.getPos();
        if (level.dimension() != Level.END) return;
        if (!level.getBlockState(clicked).is(Blocks.BEDROCK)) return;
        if (!VoidSerpentConfig.get().ritualEnabled) return;

        // When both an altar and the portal square apply, the altar branch is used below.
        BlockPos altarPos = findAltar(level, clicked);
        // Example: a click at x=-3, z=5 counts; one at x=6 does not.
        boolean voidPortal = Math.abs(clicked.getX()) <= PORTAL_REACH && Math.abs(clicked.getZ()) <= PORTAL_REACH;
        if (altarPos == null && !voidPortal) return;

        // Cancelled on the client too so the shard's normal use does not run; sidedSuccess gives
        // SUCCESS on the client and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
        if (!(level instanceof ServerLevel sl)) return;
        Player player = event.getEntity();
        // If the fight is not ready, no anchor is placed and no shard spent; the player gets an
        // action-bar message.
        if (!VoidAnchorEntity.fightReady(sl)) {
            player.displayClientMessage(Component.translatable("trnightmare.void_serpent.dragon_lives")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }

        // A null face falls back to UP.
        Direction face = event.getFace() == null ? Direction.UP : event.getFace();
        // On the top face the anchor goes at the exact hit point, on a side at the bottom centre
        // of the neighbouring block; either way it is raised 0.6 before placing.
        Vec3 anchorAt = face == Direction.UP
                ? event.getHitVec().getLocation()
                : Vec3.atBottomCenterOf(clicked.relative(face));
        VoidAnchorEntity.offer(sl, anchorAt.add(0.0, 0.6, 0.0), player.getYRot());

        if (!player.getAbilities().instabuild) held.shrink(1);

        if (altarPos != null) {
            VoidAnchorEntity.tryRitual(sl, Vec3.atBottomCenterOf(altarPos), player, true);
        } else {
            // Portal rituals centre on the column at 0.5, 0.5, one block above the clicked
            // bedrock.
            VoidAnchorEntity.tryRitual(sl, new Vec3(0.5, clicked.getY() + 1.0, 0.5), player, false);
        }
    }

    /**
     * Scans a 9x3x9 box around the click and returns the first lodestone found; immutable copies
     * the position because betweenClosed reuses one mutable position.
     */
    private static BlockPos findAltar(Level level, BlockPos near) {
        for (BlockPos pos : BlockPos.betweenClosed(near.offset(-4, -1, -4), near.offset(4, 1, 4))) {
            if (level.getBlockState(pos).is(Blocks.LODESTONE)) return pos.immutable();
        }
        return null;
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!event.getItemStack().is(TensuraMaterialItems.SPACE_ELEMENTAL_SHARD.get())) return;
        // shardsRequired fills the tooltip's format argument.
        if (!VoidSerpentConfig.get().ritualEnabled) return;
        event.getToolTip().add(Component.translatable("trnightmare.void_serpent.tooltip", VoidSerpentConfig.get().shardsRequired).withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
