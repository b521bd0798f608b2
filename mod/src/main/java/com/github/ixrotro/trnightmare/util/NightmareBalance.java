/*
 * Gives runtime access to the nightmare combat rebalance settings and decides whether the
 * rebalance applies. cfg uses the registered config, or a default instance when none is
 * registered. Each section getter also falls back to that default's section when the live section
 * is null, so callers never get null. The enabled check needs a running server and a registered
 * gamerule.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.config.mechanic.NightmareBalanceConfig;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Runtime access to nightmare combat rebalance behind the gamerule gate.
 */
public final class NightmareBalance {

    /**
     * A default-constructed config that is used whenever the registry has no config or a section
     * field is null.
     */
    private static final NightmareBalanceConfig FALLBACK = new NightmareBalanceConfig();

    private NightmareBalance() {}

    public static NightmareBalanceConfig cfg() {
        NightmareBalanceConfig registered = ConfigRegistry.getConfig(NightmareBalanceConfig.class);
        return registered != null ? registered : FALLBACK;
    }

    /** The gamerule toggle alone. */
    public static boolean enabled() {
        // With no current server, the rebalance counts as off.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null
                && TRNightmareGamerules.NIGHTMARE_COMBAT_REBALANCE != null
                && server.getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_COMBAT_REBALANCE);
    }

    /**
     * Damage counts as vanilla when its damage type key has the namespace "minecraft"; a type with
     * no registry key counts as not vanilla.
     */
    public static boolean vanilla(DamageSource source) {
        return source.typeHolder().unwrapKey()
                .map(key -> "minecraft".equals(key.location().getNamespace()))
                .orElse(false);
    }

    /** Whether the rebalance applies to damage from this source. */
    public static boolean appliesTo(DamageSource source) {
        // For example, with the gamerule on and ignoreVanillaDamage true, minecraft fall damage
        // returns false, while a modded damage type returns true.
        return enabled() && !(cfg().ignoreVanillaDamage && vanilla(source));
    }

    public static NightmareBalanceConfig.Resistances resistances() {
        NightmareBalanceConfig.Resistances r = cfg().Resistances;
        return r != null ? r : FALLBACK.Resistances;
    }

    public static NightmareBalanceConfig.HealFatigue fatigue() {
        NightmareBalanceConfig.HealFatigue f = cfg().HealFatigue;
        return f != null ? f : FALLBACK.HealFatigue;
    }

    public static NightmareBalanceConfig.AttackSpeed attackSpeed() {
        NightmareBalanceConfig.AttackSpeed a = cfg().AttackSpeed;
        return a != null ? a : FALLBACK.AttackSpeed;
    }
}
