package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mob.DragoWardenConfig;
import com.github.ixrotro.trnightmare.entity.dragowarden.EssenceOfferingEntity;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-clicking a block near a shrieker with Dragon or Elder Essence places it
 * as an offering (consumed unless in creative) and tries to start the ritual.
 * Hovering either essence shows the required amounts.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DragoWardenEvents {

    private DragoWardenEvents() {}

    /** 0 for Dragon Essence, 1 for Elder Essence, -1 for anything else. */
    private static int kind(ItemStack stack) {
        // A stack matching neither item returns -1, which both handlers use to ignore it.
        if (stack.is(TensuraMobDropItems.DRAGON_ESSENCE.get())) return 0;
        if (stack.is(NightmareMobDrops.ELDER_ESSENCE.get())) return 1;
        return -1;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        int kind = kind(stack);
        if (kind < 0) return;

        Level level = event.getLevel();
        BlockPos clicked = event.getPos();
        BlockPos shrieker = EssenceOfferingEntity.findShrieker(level, clicked);
        // Without a shrieker nearby the event is left alone, so the essence keeps its normal use.
        if (shrieker == null) return; // no shrieker nearby — normal use

        // Cancelled on both sides so the block's own use doesn't also run; sidedSuccess gives
        // SUCCESS on the client and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
        // Placing, consuming and the ritual happen only on the server.
        if (!(level instanceof ServerLevel server)) return;

        Player player = event.getEntity();
        // With no face, UP is assumed, so the exact hit location is used.
        Direction face = event.getFace() == null ? Direction.UP : event.getFace();
        // Spawn the entity at the exact face coordinate: on the top of the clicked
        // block it sits at the click point; on any other face it lands in the
        // neighbouring block on that side.
        Vec3 at = face == Direction.UP
                ? event.getHitVec().getLocation()
                : Vec3.atBottomCenterOf(clicked.relative(face));
        EssenceOfferingEntity offering =
                EssenceOfferingEntity.place(server, at, player.getYRot(), kind, shrieker);
        // Creative players keep the essence; otherwise one item is taken per offering.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // The ritual is tried after every offering, so the last essence placed can complete it.
        EssenceOfferingEntity.tryRitual(server, offering, player);
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (kind(event.getItemStack()) < 0) return;
        // Read on each tooltip render, so config changes show without a restart.
        DragoWardenConfig cfg = DragoWardenConfig.get();
        event.getToolTip().add(Component.translatable("trnightmare.drago_warden.tooltip",
                cfg.dragonEssenceRequired, cfg.elderEssenceRequired).withStyle(ChatFormatting.DARK_AQUA));
    }
}
