// Stand-in for Minecraft's MilkBucketItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class MilkBucketItem extends Item {
    public MilkBucketItem(Item.Properties properties) { super(properties); }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }
    @Override public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) { return 32; }
}
