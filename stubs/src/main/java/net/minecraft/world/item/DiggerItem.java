// Stand-in for Minecraft's DiggerItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> mineable;
    public DiggerItem(Tier tier, TagKey<Block> mineable, Item.Properties properties) { super(tier, properties); this.mineable = mineable; }
    public static ItemAttributeModifiers createAttributes(Tier tier, float damage, float speed) {
        return ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage + tier.getAttackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND).build();
    }
    @Override public float getDestroySpeed(ItemStack stack, BlockState state) { return mineable != null && state.is(mineable) ? getTier().getSpeed() : 1f; }
    /**
     * Only the mineable tag counts; unlike Minecraft, the tier's incorrect-for-drops blocks are
     * not excluded.
     */
    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return mineable != null && state.is(mineable); }
}
