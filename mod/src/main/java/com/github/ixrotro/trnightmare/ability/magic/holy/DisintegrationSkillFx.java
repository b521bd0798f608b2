/*
 * Static helpers for a single-mode disintegration caster. chant sends cast progress on held ticks
 * 0, 1 and every 5th, release sends the cast end, and both do nothing on the client. track
 * registers a single-variant pillar with its caster.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.network.play2client.DisintegrationFxPacket;

import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class DisintegrationSkillFx {

    private static final int SYNC_INTERVAL = 5;

    private DisintegrationSkillFx() {
    }

    public static void chant(LivingEntity caster, int heldTicks, int castTicks) {
        if (caster.level().isClientSide()) return;
        if (heldTicks <= 1 || heldTicks % SYNC_INTERVAL == 0) {
            DisintegrationFxPacket.cast(caster, heldTicks, Math.max(1, castTicks), 0);
        }
    }

    public static void release(LivingEntity caster, boolean fired) {
        if (caster.level().isClientSide()) return;
        DisintegrationFxPacket.castEnd(caster, fired);
    }

    public static void track(DisintegrationEntity pillar, LivingEntity caster) {
        // Power is fixed at 1.0 here, whatever the pillar's damage.
        DisintegrationPillars.track(pillar, DisintegrationPillars.SINGLE, List.of(caster), 1.0f);
    }
}
