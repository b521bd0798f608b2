/*
 * Right-clicking a block creates a frame entity at the placement position, centred on the block.
 * The frame's full bounding box must be free of block collisions and entities, and this is checked
 * on both sides. On the server it then sets the type and a yaw snapped to 22.5° steps, spawns the
 * frame, plays a sound, emits a placement game event, and uses up one item unless the player is in
 * creative. The tooltip shows a line for the specific type and a shared line.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

/**
 * Places a {@link DollFrameEntity} of this item's {@link DollType}, facing away from the
 * player in 22.5° steps, if the spot is free of blocks and entities.
 */
public class DollFrameItem extends Item {
    /**
     * Fixed for each item instance. It decides both the frame's doll type and the tooltip key.
     */
    private final DollType type;

    public DollFrameItem(DollType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public DollType dollType() {
        return type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // BlockPlaceContext gives the clicked block itself when it is replaceable, and otherwise
        // the neighbour on the clicked face.
        BlockPos pos = new BlockPlaceContext(context).getClickedPos();
        DollFrameEntity frame = GolemancyRegistry.DOLL_FRAME.get().create(level);
        // If the entity type cannot create an instance, the item fails and nothing is used up.
        if (frame == null) {
            return InteractionResult.FAIL;
        }
        double x = pos.getX() + 0.5D;
        double z = pos.getZ() + 0.5D;
        // The box comes from the frame type's registered dimensions, standing on the bottom of the
        // target block.
        AABB box = frame.getType().getDimensions().makeBoundingBox(x, pos.getY(), z);
        if (!level.noCollision(null, box) || !level.getEntities(null, box).isEmpty()) {
            return InteractionResult.FAIL;
        }

        if (level instanceof ServerLevel server) {
            Player player = context.getPlayer();
            // Faces away from the player. Without a player, the yaw is 0.
            float facing = player == null ? 0.0F : Mth.wrapDegrees(player.getYRot() + 180.0F);
            frame.setDollType(type);
            // For example, facing 100° gives 100/22.5 = 4.44, which rounds to 4 and snaps to 90°.
            frame.moveTo(x, pos.getY(), z, Math.round(facing / 22.5F) * 22.5F, 0.0F);
            server.addFreshEntity(frame);
            server.playSound(null, pos, SoundEvents.ARMOR_STAND_PLACE, SoundSource.BLOCKS, 0.8F, 0.85F);
            frame.gameEvent(GameEvent.ENTITY_PLACE, player);

            ItemStack stack = context.getItemInHand();
            // One item is used up unless the player is in creative. With no player, one is still
            // used up.
            if (player == null || !player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Each type has its own key built from type.id(). It is followed by a shared line in a
        // different colour.
        tooltip.add(Component.translatable("trnightmare.golemancy.frame.tooltip." + type.id())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("trnightmare.golemancy.frame.tooltip")
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
