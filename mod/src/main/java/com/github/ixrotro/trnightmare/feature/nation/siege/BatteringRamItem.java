/*
 * Places a battering ram entity in the block beside the clicked face, facing the player's yaw,
 * after checking nation placement rights and free space. On the server, useOn calls mayDeploy,
 * creates and positions the entity, and tests its box for collisions. It then records the player
 * as placer, adds the entity to the world and uses up one item unless the player can build
 * instantly. On the client it only reports success.
 */
package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;

/**
 * 破城槌物品 —— 右键方块,在点击的那一面放下一台 {@link BatteringRamEntity}。
 *
 * <p>车头朝向与玩家朝向一致。在别国领地里放置,需与该国同盟或处于边境区块。
 */
public class BatteringRamItem extends Item {
    public BatteringRamItem(Properties properties) {
        super(properties);
    }

    @Override
    public net.minecraft.world.InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel server)) {
            // The client returns SUCCESS without placing anything, and the server decides.
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        // The ram goes in the block next to the clicked face. Clicking the top of a block at y 64
        // places it at y 65.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());

        // 放置许可不通过就不放。
        if (player instanceof ServerPlayer sp && !mayDeploy(sp, server, at)) {
            return net.minecraft.world.InteractionResult.FAIL;
        }

        BatteringRamEntity ram = NationSiegeRegistry.BATTERING_RAM.get().create(server);
        if (ram == null) return net.minecraft.world.InteractionResult.FAIL;
        // With no player, the ram faces yaw 0.
        float yaw = player == null ? 0f : player.getYRot();
        ram.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0f);
        // The collision test uses the box at the moved position, so moveTo must come first.
        if (!server.noCollision(ram, ram.getBoundingBox())) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ram_no_room")
                        .withStyle(ChatFormatting.RED), true);
            }
            return net.minecraft.world.InteractionResult.FAIL;
        }
        ram.setPlacer(player == null ? null : player.getUUID());
        server.addFreshEntity(ram);
        server.playSound(null, at, net.minecraft.sounds.SoundEvents.WOOD_PLACE,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.7f);
        server.gameEvent(player, net.minecraft.world.level.gameevent.GameEvent.ENTITY_PLACE, at);

        ItemStack stack = context.getItemInHand();
        // Players who can build instantly keep the item.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /** 放置许可:无主领地、本国成员、有权限的创造模式玩家直接放行;否则须同盟或边境区块。 */
    static boolean mayDeploy(ServerPlayer player, ServerLevel server, BlockPos at) {
        // Looks up the nation that owns the target chunk in this dimension.
        Nation target = NationService.nationAt(server.getServer(), server.dimension(), new ChunkPos(at));
        // Unclaimed land, members of the owning nation, and creative players with permission level
        // 2 may always place here.
        if (target == null || target.member(player.getUUID()) != null || (player.isCreative() && player.hasPermissions(2))) {
            return true;
        }
        // own is passed on as returned and may be null for a player without a nation.
        Nation own = NationService.nationOf(player);
        if (NationDiplomacy.allied(target, own)
                || NationSiege.borderChunk(target, own, server.dimension(), new ChunkPos(at))) {
            return true;
        }
        // The refusal names the owning nation on the action bar, and useOn then returns FAIL.
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.protected",
                target.name()).withStyle(ChatFormatting.RED), true);
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.battering_ram.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
