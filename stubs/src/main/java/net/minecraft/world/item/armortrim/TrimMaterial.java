// Stand-in for Minecraft's TrimMaterial: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName, net.minecraft.network.chat.Component description) {}
