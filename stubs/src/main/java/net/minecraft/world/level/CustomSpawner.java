// Stand-in for Minecraft's CustomSpawner: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface CustomSpawner { int tick(ServerLevel level, boolean spawnEnemies, boolean spawnFriendlies); }
