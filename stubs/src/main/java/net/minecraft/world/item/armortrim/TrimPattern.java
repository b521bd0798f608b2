// Stand-in for Minecraft's TrimPattern: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.armortrim;

public record TrimPattern(net.minecraft.resources.ResourceLocation assetId) {}
