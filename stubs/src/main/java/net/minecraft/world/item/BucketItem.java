// Stand-in for Minecraft's BucketItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    public final Fluid content;
    public BucketItem(Fluid content, Item.Properties properties) { super(properties); this.content = content; }
    public Fluid getFluid() { return content; }
}
