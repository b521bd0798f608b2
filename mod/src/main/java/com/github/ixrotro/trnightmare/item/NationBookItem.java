/*
 * Gives the nation book its server-side behaviour for three kinds of use. A plain use opens page 0
 * of the book. Using it on a living entity that OwnershipCompatHelper counts as the player's
 * subordinate stores that entity's UUID and the current game time in the player's persistent data.
 * Clicking a block resolves it to a bed through NationHousing: a sneak-click releases the bed, a
 * normal click assigns the stored pick or reports who holds the bed, and a sneak-click on a block
 * that is not a bed asks NationBuilds to upgrade it. The pick must therefore be made first, and
 * the bed clicked within PICK_TICKS.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.nation.NationBook;
import com.github.ixrotro.trnightmare.feature.nation.NationBuilds;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;

/**
 * The Nation Book.
 *
 * <ul>
 *   <li><b>Use</b>: open the nation book on its first page</li>
 *   <li><b>Use on a subordinate</b>: pick it for bed assignment (valid for one minute)</li>
 *   <li><b>Click a bed</b>: assign the picked subordinate, or show who holds the bed</li>
 *   <li><b>Sneak + click bed</b>: release its reservation</li>
 *   <li><b>Sneak + click another block</b>: upgrade the building there, if you belong to a nation</li>
 * </ul>
 */
public class NationBookItem extends Item {

    /**
     * Persistent-data key that carries the picked subordinate's UUID from interactLivingEntity to
     * the later bed click.
     */
    private static final String TAG_PICK = "trnightmare_bed_pick";
    /**
     * Key for the game time of the pick, which onItemUseFirst compares against PICK_TICKS.
     */
    private static final String TAG_PICK_AT = "trnightmare_bed_pick_at";
    /**
     * 20 ticks per second times 60 gives 1200 ticks. A pick made at tick 5000 still counts at tick
     * 6200 (a difference of 1200, and the test is <=) but not at tick 6201.
     */
    private static final long PICK_TICKS = 20L * 60;

    public NationBookItem(Properties properties) {
        // The stack size is forced to one, whatever the passed properties say.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server opens the book. sidedSuccess yields SUCCESS on the client, which swings
        // the hand, and CONSUME on the server.
        if (player instanceof ServerPlayer serverPlayer) {
            NationBook.open(serverPlayer, 0);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // On the client, or for a target that is not a subordinate, this returns PASS.
        if (player instanceof ServerPlayer serverPlayer
                && OwnershipCompatHelper.isSubordinate(player, target)) {
            CompoundTag data = serverPlayer.getPersistentData();
            // A new pick overwrites any earlier one, so each player has at most one pending
            // subordinate.
            data.putUUID(TAG_PICK, target.getUUID());
            data.putLong(TAG_PICK_AT, serverPlayer.serverLevel().getGameTime());
            // The true flag sends the message to the action bar instead of chat.
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.nation.bed.picked", target.getDisplayName())
                            .withStyle(ChatFormatting.GOLD), true);
            // A null player sends the sound to everyone nearby, the user included.
            serverPlayer.serverLevel().playSound(null, target.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Without a server level and player, this guesses the result from what is visible. Because
        // && binds tighter than || and ?: is lowest, the test reads as (the player is non-null and
        // sneaking) or (the clicked block is a BedBlock), which mirrors the server branches below.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return context.getPlayer() != null && context.getPlayer().isShiftKeyDown()
                    || context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof BedBlock
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }

        // Every reservation call below uses this returned position, not the clicked one.
        BlockPos bed = NationHousing.bedHead(level, context.getClickedPos());
        if (bed == null) {
            // Not a bed: sneak-use upgrades the clicked building for nation members.
            if (player.isShiftKeyDown() && NationService.nationOf(player) != null) {
                // The boolean returned by upgrade decides whether the click is consumed or passed
                // on.
                return NationBuilds.upgrade(player, context.getClickedPos())
                        ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        }

        // Release is checked before the pick, so a sneak-click leaves any pending pick stored and
        // still usable.
        if (player.isShiftKeyDown()) {
            // A null result means the bed had no reservation; the click counts as SUCCESS either
            // way.
            UUID released = NationHousing.release(level, bed);
            player.displayClientMessage(Component.translatable(released == null
                    ? "trnightmare.nation.bed.not_reserved" : "trnightmare.nation.bed.released")
                    .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.SUCCESS;
        }

        CompoundTag data = player.getPersistentData();
        Entity pick = null;
        // An expired pick is ignored but not removed; it is cleared only by a successful
        // assignment or overwritten by a new pick. getEntity finds the UUID only among entities in
        // this level.
        if (data.hasUUID(TAG_PICK)
                && level.getGameTime() - data.getLong(TAG_PICK_AT) <= PICK_TICKS) {
            pick = level.getEntity(data.getUUID(TAG_PICK));
        }
        // Ownership and liveness are checked again at assignment time. If either check fails, the
        // code falls through to the holder report.
        if (pick instanceof LivingEntity subordinate && subordinate.isAlive()
                && OwnershipCompatHelper.isSubordinate(player, subordinate)) {
            NationHousing.assign(level, subordinate, bed);
            // Removing both keys makes a pick single-use, so the next click on a bed reports its
            // holder.
            data.remove(TAG_PICK);
            data.remove(TAG_PICK_AT);
            player.displayClientMessage(Component.translatable("trnightmare.nation.bed.assigned",
                    subordinate.getDisplayName()).withStyle(ChatFormatting.GREEN), true);
            level.playSound(null, bed, SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1.0F, 1.0F);
            return InteractionResult.SUCCESS;
        }

        UUID holder = NationHousing.reservedBy(level, bed);
        // entity stays null when the holder is not found in this level, and the message then shows
        // the "away" text in place of a name.
        Entity entity = holder == null ? null : level.getEntity(holder);
        if (holder == null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.bed.how")
                    .withStyle(ChatFormatting.GRAY), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.nation.bed.owner",
                    entity != null ? entity.getDisplayName()
                            : Component.translatable("trnightmare.nation.bed.away"))
                    .withStyle(ChatFormatting.AQUA), true);
        }
        // Every bed click that reaches here is consumed, so the bed's own interaction does not
        // run.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Adds three fixed tooltip lines, the general line first and then the bed and upgrade
        // hints.
        tooltip.add(Component.translatable("item.trnightmare.nation_book.tooltip")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.trnightmare.nation_book.beds")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.trnightmare.nation_book.upgrade")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
