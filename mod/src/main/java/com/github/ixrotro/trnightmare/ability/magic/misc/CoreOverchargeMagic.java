/*
 * Overcharges the construct the caster is looking at (within commandRange), using the golemancy
 * base's cast flow. castSeconds returns 0, so the default cast time is 0. problem reports "none",
 * "dormant" or "busy" for the looked-at construct. perform looks it up again and asks it to
 * overcharge for the configured seconds converted to ticks.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Core Overcharge — instant cast that overcharges the construct you're
 * looking at for a configured time. Fails on dormant constructs and on
 * ones already overcharged or stalled.
 */
public class CoreOverchargeMagic extends AbstractGolemancyMagic {

    public CoreOverchargeMagic() {
        super("core_overcharge");
    }

    private static GolemancyConfig cfg() {
        return GolemancyConfig.get();
    }

    @Override
    protected int castSeconds() {
        // A default cast time of 0 means the base draws no magic circle unless something raises
        // the casting time.
        return 0;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().overchargeCooldownSeconds;
    }

    @Override
    protected double cost(final LivingEntity entity) {
        return cfg().overchargeCost;
    }

    @Override
    @Nullable
    protected String problem(final ServerLevel level, final LivingEntity entity, final ManasSkillInstance instance) {
        final AbstractConstructEntity golem = GolemCommands.lookedAtConstruct(entity, cfg().commandRange);
        if (golem == null) return "none";
        if (golem.isDormant()) return "dormant";
        // One "busy" reason covers both an active overcharge and a stall.
        if (golem.isOvercharged() || golem.isStalled()) return "busy";
        return null;
    }

    @Override
    @Nullable
    protected Component perform(final ServerLevel level, final LivingEntity entity, final ManasSkillInstance instance) {
        final AbstractConstructEntity golem = GolemCommands.lookedAtConstruct(entity, cfg().commandRange);
        // The base calls problem and perform separately, so the construct is found again here. A
        // null result, or overcharge refusing, makes the base report "spawn". overchargeSeconds 0
        // clamps to 1, which gives 20 ticks.
        if (golem == null || !golem.overcharge(Math.max(1, cfg().overchargeSeconds) * 20)) {
            return null;
        }
        // The message shows the seconds clamped the same way as the duration that was applied.
        return Component.translatable("trnightmare.magic.core_overcharge.done",
                golem.getName(), Math.max(1, cfg().overchargeSeconds));
    }
}
