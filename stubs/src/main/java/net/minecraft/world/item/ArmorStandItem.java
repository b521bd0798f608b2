// Stand-in for Minecraft's ArmorStandItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class ArmorStandItem extends Item { public ArmorStandItem(Item.Properties p) { super(p); } }
