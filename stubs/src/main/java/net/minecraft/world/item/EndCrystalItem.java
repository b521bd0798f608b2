// Stand-in for Minecraft's EndCrystalItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class EndCrystalItem extends Item { public EndCrystalItem(Item.Properties p) { super(p); } }
