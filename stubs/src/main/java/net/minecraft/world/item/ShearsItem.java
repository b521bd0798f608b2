// Stand-in for Minecraft's ShearsItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class ShearsItem extends Item { public ShearsItem(Item.Properties properties) { super(properties); } }
