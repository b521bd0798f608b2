package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

/**
 * Item for {@link NationSiegeRegistry#SAPPER_CHARGE_ITEM}. Click a block to stick a
 * demo-charge to it, igniting the fuse. Placement is refused outside an enemy
 * border or where a charge already sits.
 */
public class SapperChargeItem extends Item {

    public SapperChargeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success. All placement runs on the server.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;

        Player player = context.getPlayer();
        BlockPos block = context.getClickedPos();
        Direction face = context.getClickedFace();

        // The border check applies only to server players. Placement with no player skips it.
        if (player instanceof ServerPlayer sp && !SiegeEngineItem.enemyBorder(sp, serverLevel, block)) {
            return InteractionResult.FAIL;
        }
        // A charge's centre sits 0.12 off a face of its block, while charges on neighbouring blocks
        // sit at least 0.5 outside this block, so one charge blocks further charges on the same
        // block whatever face they would use, without counting charges on neighbours.
        AABB near = new AABB(block).inflate(0.25);
        if (!serverLevel.getEntitiesOfClass(SapperChargeEntity.class, near,
                e -> near.contains(e.getBoundingBox().getCenter())).isEmpty()) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("trnightmare.nation.msg.sapper_taken")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        SapperChargeEntity sapper = NationSiegeRegistry.SAPPER_CHARGE.get().create(serverLevel);
        if (sapper == null) return InteractionResult.FAIL;
        // A null placer means no owner is told of the result, and the blast damage has no owning
        // player.
        sapper.setPlacer(player == null ? null : player.getUUID());
        // Attach before adding, so position, face and fuse are set when the entity is first
        // spawned and synced.
        sapper.attach(block, face);
        serverLevel.addFreshEntity(sapper);

        serverLevel.playSound(null, block, SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1f, 0.8f);
        serverLevel.gameEvent(player, GameEvent.ENTITY_PLACE, block);

        ItemStack stack = context.getItemInHand();
        // Creative players keep the stack. Without a player it is always consumed.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable(this.getDescriptionId() + ".tooltip").withStyle(ChatFormatting.GRAY));
    }
}
