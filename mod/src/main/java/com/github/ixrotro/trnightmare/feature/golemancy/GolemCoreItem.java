/*
 * Magic-core item that carries one GolemCoreTier, fixed at construction. Callers read that tier
 * with tier() or the static tierOf. The tier also drives the enchant glint and every tooltip
 * value; those values are read fresh from config on each call.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * The magic core that powers Golemancy constructs, parameterized by {@link GolemCoreTier}.
 */
public class GolemCoreItem extends Item {

    /**
     * Set once in the constructor; one item instance per tier, shared by all its stacks.
     */
    private final GolemCoreTier tier;

    public GolemCoreItem(GolemCoreTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public GolemCoreTier tier() {
        return tier;
    }

    /** The tier of the core in {@code stack}, or {@code null} if it isn't a magic core. */
    @Nullable
    public static GolemCoreTier tierOf(ItemStack stack) {
        // Any non-core item, empty stacks included, yields null, so callers must check before use.
        return stack.getItem() instanceof GolemCoreItem core ? core.tier : null;
    }

    // The Hihiirokane core "awakens" — glows.
    @Override
    public boolean isFoil(ItemStack stack) {
        // Depends only on the tier, not on stack data, so every stack of an item glints alike.
        return tier.canAwaken();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("trnightmare.golemancy.core.tier",
                tier.tier(), tier.displayName()).withStyle(ChatFormatting.GRAY));
        // "%,.0f" under Locale.ROOT rounds to a whole number with comma grouping, e.g. 12345.6
        // shows as "12,346".
        tooltip.add(Component.translatable("trnightmare.golemancy.core.ep",
                String.format(Locale.ROOT, "%,.0f", tier.maxEp())).withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("trnightmare.golemancy.core.charge",
                String.format(Locale.ROOT, "%,.0f", tier.chargeCapacity())).withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("trnightmare.golemancy.core.cost",
                String.format(Locale.ROOT, "%,.0f", tier.creationCost())).withStyle(ChatFormatting.DARK_PURPLE));
        // Only the HIHIIROKANE tier passes this check.
        if (tier.canAwaken()) {
            tooltip.add(Component.translatable("trnightmare.golemancy.core.awaken")
                    .withStyle(ChatFormatting.GOLD));
        }
        tooltip.add(Component.translatable("trnightmare.golemancy.core.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
