// Stand-in for Minecraft's Npc: marker for non-player characters.
package net.minecraft.world.entity.npc;

public interface Npc {}
