/*
 * Staff weapons that hand each use to LegendStaffs, chosen by the staff's legend. The
 * MEGUMIN_STAFF legend chants instead of casting. On the server, use starts only if
 * LegendStaffs.canChant allows it. Each use tick passes the ticks held so far to chantTick, and
 * letting go passes the final count to release. Other staves cast on the server at once: secondary
 * while sneaking, primary otherwise. While the staff is the selected slot, held is called every 20
 * ticks. The tooltip adds primary and secondary lines keyed by the legend id.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.feature.legendstaff.LegendStaffs;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The legend staves. Right-click casts the primary ability, sneak + right-click the secondary;
 * the Megumin staff instead charges a chant while held (see {@code feature/legendstaff}).
 */
public class LegendStaffItem extends LegendWeaponItem {
    public LegendStaffItem(Legend legend) {
        super(legend);
    }

    /**
     * Checks the legend against four constants; any other legend returns false.
     */
    public static boolean isStaff(Legend legend) {
        return legend == Legend.FRIEREN_STAFF || legend == Legend.FERN_STAFF
                || legend == Legend.MEGUMIN_STAFF || legend == Legend.STAFF_OF_AINZ_OOAL_GOWN;
    }

    private boolean chants() {
        return legend() == Legend.MEGUMIN_STAFF;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (chants()) {
            // a chant starts by holding use, if the server allows it
            if (player instanceof ServerPlayer sp && !LegendStaffs.canChant(sp)) {
                return InteractionResultHolder.fail(stack);
            }
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        if (player instanceof ServerPlayer sp) {
            boolean ok = player.isShiftKeyDown()
                    ? LegendStaffs.secondary(sp, this, stack)
                    : LegendStaffs.primary(sp, this, stack);
            return ok ? InteractionResultHolder.success(stack) : InteractionResultHolder.fail(stack);
        }
        // The client reports success without casting anything; casting happens only in the server
        // branch above.
        return InteractionResultHolder.sidedSuccess(stack, true);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Other staves keep the parent's duration, so only the chant uses this long hold.
        return chants() ? 72000 : super.getUseDuration(stack, entity); // chanting can be held indefinitely
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return chants() ? UseAnim.SPEAR : super.getUseAnimation(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (chants() && entity instanceof ServerPlayer sp) {
            // Ticks held are 72000 minus remaining, so remaining 71990 reports 10.
            LegendStaffs.chantTick(sp, getUseDuration(stack, entity) - remaining);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (chants() && entity instanceof ServerPlayer sp) {
            // The same subtraction gives the total ticks held when use is let go, e.g. 72000 -
            // 71960 = 40.
            LegendStaffs.release(sp, getUseDuration(stack, entity) - timeLeft);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        // The player's tickCount modulo 20 limits the held callback to one tick in 20, about once
        // a second.
        if (selected && entity instanceof ServerPlayer sp && sp.tickCount % 20 == 0) {
            LegendStaffs.held(sp, this);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        String key = "item.trnightmare." + legend().id;
        tooltip.add(Component.translatable(key + ".primary").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(key + ".secondary").withStyle(ChatFormatting.GOLD));
        // Only this staff shows a gem line, whose nested key ends with what LegendStaffs.gem
        // returns for this stack.
        if (legend() == Legend.STAFF_OF_AINZ_OOAL_GOWN) {
            tooltip.add(Component.translatable("item.trnightmare.staff_of_ainz_ooal_gown.gem",
                    Component.translatable("item.trnightmare.staff_of_ainz_ooal_gown.gem."
                            + LegendStaffs.gem(stack))).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
