/*
 * Turns a right-click on a lit soul campfire with a Nether Star into a summoning ritual for the
 * Lich of Gehenna, and adds a tooltip line to Nether Stars naming the offering count. The click
 * handler runs its checks in a fixed order: item, block, config, side, dimension, skull count and
 * existing Lich. Each failed check returns before anything is used up. Only when every check
 * passes does it burn the nearest skulls, take the star, put out the fire, announce the ritual and
 * spawn the Lich facing the player.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mob.LichOfGehennaConfig;
import com.github.ixrotro.trnightmare.entity.gehenna.LichOfGehennaEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-click a lit soul campfire with a Nether Star in hand to burn the
 * configured number of nearby Wither skulls as offerings and summon the Lich
 * of Gehenna. The skulls closest to the campfire are consumed first.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LichOfGehennaEvents {

    private LichOfGehennaEvents() {}

    /**
     * Matches both the floor and the wall form of the Wither skeleton skull, so either placement
     * counts as an offering.
     */
    private static boolean skull(BlockState state) {
        return state.is(Blocks.WITHER_SKELETON_SKULL) || state.is(Blocks.WITHER_SKELETON_WALL_SKULL);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // These first checks return before the event is cancelled, so any other item or block
        // keeps its normal right-click behaviour.
        if (!stack.is(Items.NETHER_STAR)) return;
        Level level = event.getLevel();
        BlockPos fire = event.getPos();
        BlockState state = level.getBlockState(fire);
        if (!state.is(Blocks.SOUL_CAMPFIRE) || !state.getValue(CampfireBlock.LIT)) return;
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        if (!cfg.ritualEnabled) return; // leave vanilla interaction untouched
        // The event is cancelled on both sides. sidedSuccess gives SUCCESS on the client, which
        // swings the arm, and CONSUME on the server, so neither side falls through to the vanilla
        // campfire interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
        // Everything after this point changes the world, so it runs only on the server; the client
        // stops after the cancellation.
        if (!(level instanceof ServerLevel server)) return;
        Player player = event.getEntity();
        if (cfg.ritualNetherOnly && server.dimension() != Level.NETHER) {
            player.displayClientMessage(Component.translatable("trnightmare.lich_of_gehenna.wrong_world")
                    .withStyle(ChatFormatting.DARK_GREEN), true);
            return;
        }
        // A negative configured count is treated as zero, so subList(0, 0) below burns no skulls
        // and only the star is used.
        int need = Math.max(0, cfg.skullsRequired);
        // The radius is clamped to 1..8 and the scan is always 5 blocks tall. At r = 8 the box is
        // 17 × 17 × 5 = 1445 positions.
        int r = Mth.clamp(cfg.ritualRadius, 1, 8);
        List<BlockPos> skulls = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(fire.offset(-r, -2, -r), fire.offset(r, 2, r))) {
            // betweenClosed hands out one reused mutable position, so each hit is copied with
            // immutable() before being kept.
            if (skull(server.getBlockState(pos))) skulls.add(pos.immutable());
        }
        if (skulls.size() < need) {
            player.displayClientMessage(Component.translatable("trnightmare.lich_of_gehenna.offering",
                    skulls.size(), need).withStyle(ChatFormatting.DARK_GREEN), true);
            return;
        }
        Vec3 at = Vec3.atBottomCenterOf(fire.above());
        // A living Lich anywhere in a 96-block box around the summon point blocks the ritual. This
        // keeps a second Lich from being summoned near one that is still alive.
        boolean occupied = !server.getEntitiesOfClass(LichOfGehennaEntity.class,
                new AABB(at, at).inflate(96.0), Entity::isAlive).isEmpty();
        if (occupied) {
            player.displayClientMessage(Component.translatable("trnightmare.lich_of_gehenna.occupied")
                    .withStyle(ChatFormatting.DARK_GREEN), true);
            return;
        }
        // Consume the skulls closest to the campfire first.
        skulls.sort(Comparator.comparingDouble(pos -> pos.distSqr(fire)));
        // After sorting, the first need entries are the closest skulls. The size check above
        // guarantees the subList bounds are valid.
        for (BlockPos pos : skulls.subList(0, need)) {
            // 2001: block-break particles and sound
            server.levelEvent(2001, pos, Block.getId(server.getBlockState(pos)));
            // Each skull becomes soul fire where soul fire can survive on that spot, and air
            // otherwise. Flag 3 updates neighbours and sends the change to clients.
            server.setBlock(pos, Blocks.SOUL_FIRE.defaultBlockState().canSurvive(server, pos)
                    ? Blocks.SOUL_FIRE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        }
        // Players in creative (instabuild) keep their Nether Star.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // The campfire is put out, so it has to be relit before the ritual can be done again.
        server.setBlock(fire, state.setValue(CampfireBlock.LIT, false), 3);
        server.playSound(null, at.x, at.y, at.z,
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3.0F, 0.5F);
        Component message = Component.translatable("trnightmare.lich_of_gehenna.ritual")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC);
        // Only players in this level within 96 blocks of the summon point get the message,
        // compared by squared distance (9216).
        for (Player nearby : server.players()) {
            if (nearby.distanceToSqr(at) <= 96.0 * 96.0) nearby.sendSystemMessage(message);
        }
        // Converts the direction from the summon point to the player into a Minecraft yaw so the
        // Lich faces the summoner. For a player due south (+z), atan2(1, 0) is 90°, and 90 − 90 =
        // 0, which is the yaw that faces +z.
        float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * Mth.RAD_TO_DEG) - 90.0F;
        LichOfGehennaEntity.summon(server, at, yaw);
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // The tooltip shows the configured skullsRequired as written, without the clamping the
        // ritual applies.
        if (event.getItemStack().is(Items.NETHER_STAR) && LichOfGehennaConfig.get().ritualEnabled) {
            event.getToolTip().add(Component.translatable("trnightmare.lich_of_gehenna.tooltip",
                    LichOfGehennaConfig.get().skullsRequired).withStyle(ChatFormatting.DARK_GREEN));
        }
    }
}
