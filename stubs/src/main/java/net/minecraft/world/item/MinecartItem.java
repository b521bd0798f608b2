// Stand-in for Minecraft's MinecartItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class MinecartItem extends Item { public MinecartItem(Item.Properties p) { super(p); } }
