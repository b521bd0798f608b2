// Stand-in for Minecraft's Unbreakable: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {}
