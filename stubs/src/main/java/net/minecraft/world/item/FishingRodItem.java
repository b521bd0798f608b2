// Stand-in for Minecraft's FishingRodItem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

public class FishingRodItem extends Item { public FishingRodItem(Item.Properties properties) { super(properties); } }
