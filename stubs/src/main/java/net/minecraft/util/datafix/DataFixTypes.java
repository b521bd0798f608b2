// Stand-in for Minecraft's DataFixTypes: kinds of saved data (no data fixing is done here).
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, PLAYER, CHUNK, SAVED_DATA_COMMAND_STORAGE }
