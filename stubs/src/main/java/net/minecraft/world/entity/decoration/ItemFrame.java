// Stand-in for Minecraft's ItemFrame: the item frame.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
    public ItemStack getItem() { return item; }
    /**
     * A plain field in this stub, not Minecraft's synced entity data.
     */
    public void setItem(ItemStack s) { item = s; }
}
