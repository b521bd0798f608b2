// Stand-in for Minecraft's Cat: the vanilla cat, tamed with raw fish.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) { super(type, level); }
    @Override public boolean isFood(ItemStack stack) { return stack.is(Items.COD) || stack.is(Items.SALMON); }
    /** An untamed cat given raw cod or salmon eats one; at a chance of one in three the giver tames it, and it sits. */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !isFood(stack)) return super.mobInteract(player, hand);
        if (!level().isClientSide) {
            usePlayerItem(player, hand, stack);
            if (random.nextInt(3) == 0) { tame(player); setOrderedToSit(true); setInSittingPose(true); }
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
}
