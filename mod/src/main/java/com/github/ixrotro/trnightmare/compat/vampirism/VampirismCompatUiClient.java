/*
 * Opens one of Vampirism's radial screens on the client. Minecraft and the screen classes are
 * named only by strings and reached by reflection, so loading this class does not require them.
 * The work is queued onto the client thread through Minecraft.execute. A failure while scheduling
 * or while running is logged as a warning and not rethrown.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.TRNightmare;

import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;

import net.minecraft.world.entity.player.Player;

/**
 * Opens Vampirism radial screens on the client via reflection.
 * {@code screenId}: {@code 1} = action radial,
 * {@code 2} = minion task radial (lords only).
 */
public final class VampirismCompatUiClient {

    private VampirismCompatUiClient() {
    }

    public static void handle(int screenId) {
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object mc = mcClass.getMethod("getInstance").invoke(null);
            // The player checks run later on the client thread; the outer catch covers only the
            // lookup and the scheduling.
            mcClass.getMethod("execute", Runnable.class).invoke(mc, (Runnable) () -> {
                try {
                    Object playerObj = mcClass.getField("player").get(mc);
                    // Does nothing when there is no local player, or the player is dead or a
                    // spectator.
                    if (!(playerObj instanceof Player p) || !p.isAlive() || p.isSpectator()) {
                        return;
                    }
                    // Screen 2 needs a lord level of at least 1. Any id other than 1 or 2 does
                    // nothing.
                    if (screenId == 2) {
                        if (FactionPlayerHandler.get(p).getLordLevel() < 1) {
                            return;
                        }
                        Class<?> radial = Class.forName(
                                "de.teamlapen.vampirism.client.gui.screens.SelectMinionTaskRadialScreen");
                        radial.getMethod("show").invoke(null);
                        return;
                    }
                    if (screenId == 1) {
                        Class<?> radial = Class.forName(
                                "de.teamlapen.vampirism.client.gui.screens.SelectActionRadialScreen");
                        radial.getMethod("show").invoke(null);
                    }
                } catch (Throwable t1) {
                    TRNightmare.LOGGER.warn("Vampirism compat UI inner: {}", t1.toString());
                }
            });
        } catch (Throwable t) {
            TRNightmare.LOGGER.warn("Vampirism compat UI: {}", t.toString());
        }
    }
}
