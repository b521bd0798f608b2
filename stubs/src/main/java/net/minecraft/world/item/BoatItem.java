// Stand-in for Minecraft's BoatItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class BoatItem extends Item { public BoatItem(Item.Properties p) { super(p); } }
