/*
 * Damage helpers for Asriel's attacks: canTarget filters candidates, elemental builds a source
 * credited to the Asriel Dreemurr skill for the given mode and applies it, and voidDamage hands
 * off to the void helper; both damage paths zero the target's invulnerability timer first.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Targeting and damage helpers for Asriel's own hostile damage.
 */
public final class AsrielDamage {
    private AsrielDamage() {
    }

    /**
     * Rejects non-living, self, dead, spectator and creative-player targets, then anything the
     * attacker counts as allied; unlike AsrielCore.isEnemy this checks only isAlliedTo, not
     * subordinates.
     */
    public static boolean canTarget(LivingEntity attacker, Entity target) {
        if (!(target instanceof LivingEntity living) || living == attacker || !living.isAlive() || living.isSpectator()) {
            return false;
        }
        // Creative players are skipped.
        if (living instanceof Player player && player.isCreative()) {
            return false;
        }
        // Allies are skipped.
        return !attacker.isAlliedTo(living);
    }

    // --- elemental damage credited to the Asriel Dreemurr skill ---

    public static DamageSource elementalSource(LivingEntity attacker, ResourceKey<DamageType> type, int mode) {
        return TensuraDamageHelper.getAbilityDamageSource(type, attacker,
                new AbilitySlot(UltimateSkills.ASRIEL_DREEMURR.get(), mode));
    }

    public static void elemental(LivingEntity target, LivingEntity attacker, ResourceKey<DamageType> type,
                                 float amount, int mode) {
        // Zero or negative amounts return before invulnerability is cleared, so a no-damage call
        // leaves the target's timer untouched.
        if (amount <= 0.0F) {
            return;
        }
        target.invulnerableTime = 0; // bursts must not eat each other
        target.hurt(elementalSource(attacker, type, mode), amount);
    }

    public static void voidDamage(LivingEntity target, LivingEntity attacker, float amount) {
        // Cleared as in elemental, so an earlier hit's invulnerability window does not block this
        // one.
        target.invulnerableTime = 0;
        VoidDamageHelper.hurtWithVoid(target, attacker, amount);
    }
}
