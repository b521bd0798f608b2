package com.github.ixrotro.trnightmare.feature.spellcraft;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.world.level.Level;

/**
 * Delayed work for spells (follow-up strikes, echoes, falling stars): runs a task on the server thread a
 * number of ticks from now. On a client level the task is dropped.
 */
public final class SpellcraftTasks {
    private SpellcraftTasks() {}

    public static void later(Level level, int ticks, Runnable task) {
        MinecraftServer server = level.getServer();
        if (server == null) return;
        server.tell(new TickTask(server.getTickCount() + Math.max(1, ticks), task));
    }
}
