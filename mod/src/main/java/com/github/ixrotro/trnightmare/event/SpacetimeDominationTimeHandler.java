package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Builds the Spacetime Domination Time Stop area and starts its pulses via {@link TimestopHandler}. */
public final class SpacetimeDominationTimeHandler {
    /**
     * Defaults used when the config or its SpacetimeDomination section is absent.
     */
    private static final NightmareExtraSkillConfig.SpacetimeDomination FALLBACK =
            new NightmareExtraSkillConfig.SpacetimeDomination();

    private SpacetimeDominationTimeHandler() { }

    private static NightmareExtraSkillConfig.SpacetimeDomination cfg() {
        NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return root != null && root.SpacetimeDomination != null ? root.SpacetimeDomination : FALLBACK;
    }

    /** The cubic time-stop volume around {@code center} (radius = configured time-stop radius). */
    public static AABB timeStopAabb(Vec3 center) {
        // This is the half-width on each axis, so a radius of 8 gives a 16-block cube around
        // center.
        double r = cfg().timeStopRadiusBlocks;
        return new AABB(center.x - r, center.y - r, center.z - r, center.x + r, center.y + r, center.z + r);
    }

    /** Start a Time Stop pulse around {@code center}. It follows the caster when the volume is
     *  centered on them and {@link TimestopHandler#followsCaster()} allows it. */
    public static void addTimeStopPulse(ServerLevel level, LivingEntity caster, Vec3 center, int durationTicks) {
        // Following requires the centre to lie within 0.01 blocks of the caster, which is a
        // squared distance below 1.0e-4. A pulse placed anywhere else stays fixed.
        TimestopHandler.pulse(level, caster, TimestopHandler.timeStopAabb(center), durationTicks)
                .followCaster(TimestopHandler.followsCaster() && center.distanceToSqr(caster.position()) < 1.0e-4)
                .start();
    }
}
