// Stand-in for Minecraft's MenuProvider: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider extends net.minecraft.world.inventory.MenuConstructor {
    Component getDisplayName();
}
