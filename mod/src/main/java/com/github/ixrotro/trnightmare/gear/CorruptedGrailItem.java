package com.github.ixrotro.trnightmare.gear;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import java.util.List;

/**
 * The Corrupted Grail summoned by Draco (see DracoCombat).
 * A summoned stack carries its owner and the summon id it was created with; DracoCombat
 * only accepts the stack of the current summon, and a stack that is no longer valid vanishes.
 */
public class CorruptedGrailItem extends SwordItem {
    private static final String TAG_OWNER = "CorruptedGrailOwner";
    private static final String TAG_SUMMON = "CorruptedGrailSummon";

    public CorruptedGrailItem() {
        super(Tiers.NETHERITE, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
                .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 7, -2.6F)));
    }

    /** A new stack bound to {@code owner} for summon number {@code summon}. */
    public static ItemStack summon(Item item, LivingEntity owner, long summon) {
        ItemStack stack = new ItemStack(item);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID(TAG_OWNER, owner.getUUID());
            tag.putLong(TAG_SUMMON, summon);
        });
        return stack;
    }

    private static CompoundTag data(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    public static boolean isGrail(ItemStack stack) {
        return stack != null && stack.getItem() instanceof CorruptedGrailItem;
    }

    public static boolean isOwnedBy(ItemStack stack, Entity entity) {
        CompoundTag tag = data(stack);
        return entity != null && tag.hasUUID(TAG_OWNER) && tag.getUUID(TAG_OWNER).equals(entity.getUUID());
    }

    /** Summon id stamped on the stack, 0 when none. */
    public static long summonId(ItemStack stack) {
        return data(stack).getLong(TAG_SUMMON);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        super.inventoryTick(stack, level, holder, slot, selected);
        if (level.isClientSide()) return;
        if (!com.github.ixrotro.trnightmare.ability.skill.unique.draco.DracoCombat.grailValid(stack, holder)) stack.setCount(0);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped summon dissolves at once.
        if (entity.level() instanceof ServerLevel) entity.discard();
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.corrupted_grail.tooltip").withStyle(ChatFormatting.DARK_RED));
    }
}
