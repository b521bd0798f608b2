// Stand-in for Minecraft's ItemLike: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike { Item asItem(); }
