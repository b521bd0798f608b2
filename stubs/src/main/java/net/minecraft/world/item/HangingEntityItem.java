// Stand-in for Minecraft's HangingEntityItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class HangingEntityItem extends Item { public HangingEntityItem(Item.Properties p) { super(p); } }
