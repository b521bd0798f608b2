// Stand-in for Minecraft's ClickType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
