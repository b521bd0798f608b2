package com.github.ixrotro.trnightmare.feature.devilfruit;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A Devil Fruit. Each fruit exists once in the world: the copy that is out carries the token
 * the registry issued for it ({@link #stamp}); eating it ({@link DevilFruits#eat}) grants the
 * fruit's power only when the token still matches.
 */
public class DevilFruitItem extends Item {
    private static final String TAG_TOKEN = "trnightmareDevilFruitToken";
    private final DevilFruit fruit;

    public DevilFruitItem(DevilFruit fruit, Item.Properties properties) {
        super(properties.stacksTo(1).food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).alwaysEdible().build()));
        this.fruit = fruit;
    }

    public DevilFruit fruit() {
        return fruit;
    }

    /** Writes the registry token onto the stack. */
    public static void stamp(ItemStack stack, long token) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong(TAG_TOKEN, token));
    }

    /** The stack's token, 0 when unstamped. */
    public static long token(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0L : data.copyTag().getLong(TAG_TOKEN);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        long token = token(stack);
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            DevilFruits.eat(player, fruit, token);
        }
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("trnightmare.devil_fruit." + fruit.id() + ".desc").withStyle(ChatFormatting.GRAY));
    }
}
