/*
 * Marks damage sources as memory attacks and recognises them later. applyBypasses lifts bypass
 * levels and sets a memory flag. isMemoryAttack accepts either that flag or a player attacker for
 * whom MemorySkillSealHelper.isHoldingMemory is true.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class MemoryDamageHelper {
    private MemoryDamageHelper() {
    }

    /**
     * Sources that are not TensuraDamageSource are left unchanged. Math.max never lowers an
     * existing level, so 15 stays 15 while 4 becomes 10.
     */
    public static void applyBypasses(DamageSource source) {
        if (!(source instanceof TensuraDamageSource tensuraSource)) {
            return;
        }
        tensuraSource.tensura$setDodgeBypass();
        tensuraSource.tensura$setResistanceBypassLevel(Math.max(
                tensuraSource.tensura$getResistanceBypassLevel(),
                10.0F
        ));
        tensuraSource.tensura$setBarrierBypassLevel(Math.max(
                tensuraSource.tensura$getBarrierBypassLevel(),
                10.0F
        ));

        // Only sources that also implement NightmareDamageSource get the flag; others still pass
        // isMemoryAttack only through resolveMemoryAttacker.
        if (source instanceof NightmareDamageSource nightmareDamageSource) {
            nightmareDamageSource.nightmare$setMemory();
        }
    }

    public static boolean isMemoryAttack(DamageSource source) {
        if (source instanceof NightmareDamageSource nightmareDamageSource && nightmareDamageSource.nightmare$isMemory()) {
            return true;
        }
        return resolveMemoryAttacker(source) != null;
    }

    @Nullable
    public static Player resolveMemoryAttacker(DamageSource source) {
        // The causing entity is checked before the direct entity. Null means neither is a Player
        // holding memory.
        if (source.getEntity() instanceof Player player && MemorySkillSealHelper.isHoldingMemory(player)) {
            return player;
        }
        if (source.getDirectEntity() instanceof Player player && MemorySkillSealHelper.isHoldingMemory(player)) {
            return player;
        }
        return null;
    }

    @Nullable
    public static ItemStack resolveMemoryStack(Player player) {
        // If both hands hold a memory stack, the main hand wins.
        if (MemorySkillSealHelper.isMemoryStack(player.getMainHandItem())) {
            return player.getMainHandItem();
        }
        if (MemorySkillSealHelper.isMemoryStack(player.getOffhandItem())) {
            return player.getOffhandItem();
        }
        return null;
    }
}
