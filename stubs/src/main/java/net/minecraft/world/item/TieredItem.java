// Stand-in for Minecraft's TieredItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;
    public TieredItem(Tier tier, Item.Properties properties) { super(properties.defaultDurability(tier.getUses())); this.tier = tier; }
    public Tier getTier() { return tier; }
    @Override public int getEnchantmentValue() { return tier.getEnchantmentValue(); }
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return tier.getRepairIngredient().test(repair) || super.isValidRepairItem(stack, repair); }
}
