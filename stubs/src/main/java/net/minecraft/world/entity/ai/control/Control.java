// Stand-in for Minecraft's Control: marker for a mob's move/look/jump controllers.
package net.minecraft.world.entity.ai.control;

public interface Control {}
