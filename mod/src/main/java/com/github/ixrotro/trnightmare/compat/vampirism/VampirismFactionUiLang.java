/*
 * Returns the faction suffix for the client's own player. It answers "generic" outside the client
 * distribution, when no local player is loaded, when the faction is neither vampire nor hunter, or
 * when any step throws. The client game class is reached by name through reflection rather than
 * referenced directly.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Client-only read of the local player's Vampirism faction, used to pick a
 * faction-specific suffix at runtime.
 */
public final class VampirismFactionUiLang {
    private VampirismFactionUiLang() {}

    /** {@code vampire}, {@code hunter}, or {@code generic}. Safe on dedicated server. */
    public static String factionSuffixForLocalPlayer() {
        if (!FMLEnvironment.dist.isClient()) {
            return "generic";
        }
        try {
            // Calls the static getInstance and reads the public player field; before a world is
            // joined the field is null, so the instanceof test below fails and "generic" is
            // returned.
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object mc     = mcClass.getMethod("getInstance").invoke(null);
            Object playerObj = mcClass.getField("player").get(mc);
            if (!(playerObj instanceof Player p)) {
                return "generic";
            }
            FactionPlayerHandler h = FactionPlayerHandler.get(p);
            // Each faction constant is null-checked before equals compares it with the current
            // faction.
            if (VReference.VAMPIRE_FACTION != null && VReference.VAMPIRE_FACTION.equals(h.getCurrentFaction())) {
                return "vampire";
            }
            if (VReference.HUNTER_FACTION != null && VReference.HUNTER_FACTION.equals(h.getCurrentFaction())) {
                return "hunter";
            }
            return "generic";
        } catch (Throwable ignored) {
            return "generic";
        }
    }
}
