package com.github.ixrotro.trnightmare.event;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Helpers that fire Tensura's Architectury events through their invokers and
 * report whether a listener vetoed the operation.
 *
 * <h3>API contract</h3>
 * Each veto helper returns {@code true} when the invoker's {@link EventResult}
 * is false, i.e. the underlying op <b>must be vetoed</b>.
 */
public final class TensuraEventCompat {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TensuraEventCompat() {}

    /**
     * Fire {@code TensuraSkillEvents.SKILL_PLUNDER} and report whether the plunder
     * was vetoed by a listener.
     *
     * @return {@code true} if vetoed (caller should bail)
     */
    public static boolean isSkillPlunderVetoed(Entity plunderTarget, Entity plunderer,
                                               boolean steal, ManasSkill skill) {
        // The skill is wrapped so that listeners may replace it. This method does not read the
        // holder back, so such a replacement is not seen by the caller.
        io.github.manasmods.manascore.network.api.util.Changeable<ManasSkill> holder =
            io.github.manasmods.manascore.network.api.util.Changeable.of(skill);
        EventResult r = TensuraSkillEvents.SKILL_PLUNDER.invoker()
            .plunder(plunderTarget, plunderer, steal, holder);
        // Only an explicit false counts as a veto. A pass result, with no opinion, lets the
        // plunder go ahead.
        return r.isFalse();
    }

    /**
     * Fire {@code TensuraEntityEvents.POSSESSION_EVENT} and report whether the
     * possession was vetoed by a listener.
     *
     * @return {@code true} if vetoed (caller should bail)
     */
    public static boolean isPossessionVetoed(LivingEntity possessed, Entity possessor) {
        EventResult r = TensuraEntityEvents.POSSESSION_EVENT.invoker()
            .possess(possessed, possessor);
        // Only an explicit false counts as a veto. A pass result lets the possession go ahead.
        return r.isFalse();
    }

    /**
     * Fire {@code TensuraSkillEvents.SKILL_GRIEF_PRE} and report whether the grief
     * was vetoed by a listener.
     *
     * @param pos the {@link BlockPos} the grief would target
     * @return {@code true} if vetoed (caller should skip the destructive op)
     */
    public static boolean isSkillGriefPreVetoed(ManasSkillInstance instance, Level level,
                                                Entity actor, BlockPos pos) {
        // Adding 0.5 to x and z centres the point on the block's column. y stays at the block's
        // bottom face.
        double x = pos.getX() + 0.5;
        double y = pos.getY();
        double z = pos.getZ() + 0.5;
        EventResult r = TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
            .grief(instance, level, actor, x, y, z);
        return r.isFalse();
    }

    /**
     * Fire {@code TensuraSkillEvents.SKILL_GRIEF_POS}; the result is ignored.
     */
    public static void fireSkillGriefPost(ManasSkillInstance instance, Level level,
                                          Entity actor, BlockPos pos) {
        // The same block-centre conversion as the pre event, so listeners get matching coordinates
        // for both events.
        double x = pos.getX() + 0.5;
        double y = pos.getY();
        double z = pos.getZ() + 0.5;
        // This fires after the op for notification only. A listener's result cannot undo it.
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(instance, level, actor, x, y, z);
    }
}
