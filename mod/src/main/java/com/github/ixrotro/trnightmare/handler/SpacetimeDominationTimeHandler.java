package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Time-Stop helpers for Spacetime Domination. The area of a pulse comes from
 * {@link NightmareExtraSkillConfig.SpacetimeDomination#timeStopRadiusBlocks}; the pulse itself is
 * handled by {@link TimestopHandler#addTimeStopPulse}.
 */
public final class SpacetimeDominationTimeHandler {

    /**
     * Default values used when the config or its section is unavailable.
     */
    private static final NightmareExtraSkillConfig.SpacetimeDomination FALLBACK =
            new NightmareExtraSkillConfig.SpacetimeDomination();

    private SpacetimeDominationTimeHandler() {}

    /**
     * Read on every call rather than cached, so it reflects what ConfigRegistry holds now. A null
     * root or section falls back to the defaults.
     */
    private static NightmareExtraSkillConfig.SpacetimeDomination cfg() {
        NightmareExtraSkillConfig root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return (root != null && root.SpacetimeDomination != null)
                ? root.SpacetimeDomination
                : FALLBACK;
    }

    /**
     * The cube around {@code center}, extending the configured radius in every direction, inside which
     * a Time-Stop pulse is felt.
     *
     * @param center the pulse's center position
     */
    public static AABB timeStopAabb(Vec3 center) {
        // r is half the side: with r = 8 around (0, 64, 0) the box runs from (-8, 56, -8) to (8,
        // 72, 8), a 16-block cube with its corners included.
        double r = cfg().timeStopRadiusBlocks;
        return new AABB(
                center.x - r, center.y - r, center.z - r,
                center.x + r, center.y + r, center.z + r);
    }

    /**
     * Convenience pass-through — see {@link TimestopHandler#addTimeStopPulse}.
     */
    public static void addTimeStopPulse(ServerLevel level, LivingEntity caster, Vec3 center,
                                        int durationTicks) {
        // Arguments are passed through unchanged.
        TimestopHandler.addTimeStopPulse(level, caster, center, durationTicks);
    }
}
