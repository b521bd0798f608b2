// Stand-in for Minecraft's MaceItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class MaceItem extends Item { public MaceItem(Item.Properties properties) { super(properties); } }
