/*
 * A Sacred Treasure weapon that hands its right-click abilities, charged-bow shot, held effect and
 * one damage rule to SacredTreasures static methods, chosen by the item's legend. Server-side
 * calls receive the ServerPlayer, this item and usually the stack, while the client side of use
 * only reports success. The bow path differs: use starts the draw, and releaseUsing passes the
 * ticks drawn to SacredTreasures.loose.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.feature.sacredtreasure.SacredTreasures;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A unique Sacred Treasure.
 *
 * <p>Right-click / shift right-click fire the treasure's primary / secondary ability
 * ({@link SacredTreasures#primary} / {@link SacredTreasures#secondary}); the Double Bow is
 * a charged bow. {@link SacredTreasures#held} runs once a second while the item is selected.</p>
 */
public class SacredTreasureItem extends LegendWeaponItem {

    public SacredTreasureItem(Legend legend) {
        super(legend);
    }

    public boolean bow() {
        // Only this legend counts as a bow; bow() switches use, duration, animation and release
        // handling.
        return this.legend() == LegendWeaponItem.Legend.DOUBLE_BOW_HERRITT;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (this.bow()) {
            // Consume keeps the draw going without firing an ability; shooting waits for release.
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        // Abilities run only on the server, and success or fail mirrors whether the chosen ability
        // reports that it fired.
        if (player instanceof ServerPlayer sp) {
            boolean fired = player.isShiftKeyDown()
                    ? SacredTreasures.secondary(sp, this, stack)
                    : SacredTreasures.primary(sp, this, stack);
            return fired ? InteractionResultHolder.success(stack) : InteractionResultHolder.fail(stack);
        }
        // The client always reports success here, whatever the server decides.
        return InteractionResultHolder.sidedSuccess(stack, true);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks, the usual bow hold, so the draw does not end by itself; other legends keep
        // the parent's duration.
        return this.bow() ? 72000 : super.getUseDuration(stack, entity);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return this.bow() ? UseAnim.BOW : super.getUseAnimation(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (this.bow() && entity instanceof ServerPlayer sp) {
            // Charge time is full duration minus ticks left, e.g. releasing with 71,980 left gives
            // 20 ticks; non-bows and client-side releases do nothing.
            SacredTreasures.loose(sp, this, stack, this.getUseDuration(stack, entity) - timeLeft);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        // Runs only on the server, only for the selected hotbar slot, and only when the player's
        // tick count is a multiple of 20; the parent tick runs first.
        if (selected && entity instanceof ServerPlayer sp && sp.tickCount % 20 == 0) {
            SacredTreasures.held(sp, this);
        }
    }

    @Override
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        // Rhitta adds (sunPower - 1) times the damage for its owning living attacker;
        // every other attack passes through untouched.
        if (this.legend() == LegendWeaponItem.Legend.DIVINE_AXE_RHITTA
                && source.getEntity() instanceof LivingEntity wielder
                && SacredTreasures.owns(wielder, this)) {
            // E.g. sunPower 1.5 and base damage 10 add 5, for 15 in total; a sunPower of 1 adds
            // nothing and below 1 gives a negative bonus.
            return damage * (float) (SacredTreasures.sunPower(wielder.level()) - 1.0);
        }
        return super.getAttackDamageBonus(target, damage, source);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Tooltip keys are "item.trnightmare." plus the legend id, with .primary, .secondary and
        // .owner suffixes.
        String k = "item.trnightmare." + this.legend().id;
        tooltip.add(Component.translatable(k + ".primary").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(k + ".secondary").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(k + ".owner").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Only the Lostvayne Sword shows a ganger count.
        if (this.legend() == LegendWeaponItem.Legend.LOSTVAYNE_SWORD) {
            // The count comes from SacredTreasures.gangerCount on this stack and fills the
            // translation's argument.
            tooltip.add(Component.translatable("item.trnightmare.lostvayne_sword.count",
                    SacredTreasures.gangerCount(stack)).withStyle(ChatFormatting.DARK_AQUA));
        }
    }
}
