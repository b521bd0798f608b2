// Stand-in for Minecraft's PlayerEnderChestContainer: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer { public PlayerEnderChestContainer() { super(27); } }
