package com.github.ixrotro.trnightmare.ability.magic.voidmagic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared skeleton of the void magics: hold-to-cast over
 * {@link AspectualMagic} with cast time, cooldown and a flat magicule cost from
 * config, {@code canIgnoreCoolDown} honoured, and translatable feedback on failure.
 *
 * <p>Subclasses implement {@link #cast}; damage sources are built through
 * {@link #createSource}.
 */
public abstract class VoidMagic extends AspectualMagic {

    protected VoidMagic(AspectualType type) {
        super(type);
    }

    protected static NightmareVoidMagicConfig cfg() {
        return NightmareVoidMagicConfig.get();
    }

    // Per-magic config values.

    protected abstract int castSeconds();
    /**
     * All three values are in config units, and none is validated here.
     */
    protected abstract int cooldownSeconds();
    protected abstract double cost();

    /** Fire the magic; return false (after explaining why via {@link #fail}) to
     *  consume no cooldown. */
    protected abstract boolean cast(ServerLevel level, ManasSkillInstance instance,
                                    LivingEntity caster, int mode, boolean mastered);

    public int getDefaultCastTime() {
        // Seconds become ticks at 20 per second, and negative values count as 0. For example, 3
        // gives 60.
        return Math.max(0, castSeconds()) * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cost();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int mode) {
        // Returning false stops the hold while cooling down, unless the instance may ignore its
        // cooldown.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;
        // The blocked check runs only on the first held tick, so a cast already started is not cut
        // off later.
        if (heldTicks == 0 && isCastingBlocked(instance, caster)) return false;
        int castTime = getCastingTime(instance, caster);
        // Only players get the charge visual, and only while the hold is still short of the cast
        // time.
        if (caster instanceof Player player && heldTicks < castTime) {
            applyCastingVisual(instance, player, heldTicks, mode, castTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster,
                          int heldTicks, int keyNumber, int mode) {
        // Effects run only on the server. Clients do nothing on release.
        if (!(caster.level() instanceof ServerLevel level)) return;
        if (heldTicks < getCastingTime(instance, caster)) return;
        // Cooldown and energy are checked again at release, because either can change while the
        // key is held.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;
        // Mastery points and cooldown are granted only when the cast reports success.
        if (cast(level, instance, caster, mode, instance.isMastered(caster))) {
            caster.swing(InteractionHand.MAIN_HAND, true);
            instance.addMasteryPoint(caster);
            instance.setCoolDown(Math.max(0, cooldownSeconds()), mode);
        }
    }

    // ---- shared cast helpers ----

    /** What the caster is "aiming at": the entity they face (or their current
     *  target within range, for mobs), else the eye-ray's first block, else the
     *  cast distance straight ahead — always a world point. */
    protected static Vec3 aimPoint(LivingEntity caster, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.0, true, true, true);
        // Mobs fall back to their current target, but only if it is within range.
        if (target == null && caster instanceof Mob mob
                && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        // If the caster finds itself, that is ignored and the block ray is used instead.
        if (target != null && target != caster) return target.position();

        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().scale(range));
        BlockHitResult hit = caster.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /** The top of the first solid block at or up to 24 blocks below a point
     *  (the point itself if none) — so ground-anchored magics sit on the floor. */
    protected static Vec3 ground(ServerLevel level, Vec3 point) {
        // The scan starts half a block up, so a point just inside the floor's top block still
        // resolves to that block's top. Both 63.4 and 64.0 give 64.0 over a solid block 63.
        var cursor = BlockPos.containing(point.x, point.y + 0.5, point.z).mutable();
        // Checks the start block and the 23 below it; beyond that the point is returned unchanged.
        for (int scan = 0; scan < 24; scan++) {
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return new Vec3(point.x, cursor.getY() + 1.0, point.z);
            }
            cursor.move(0, -1, 0);
        }
        return point;
    }

    protected static void fail(LivingEntity caster, String key) {
        if (caster instanceof Player player) {
            // Shown on the action bar, not in chat. Non-player casters get no message.
            player.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    protected static float scaled(float normal, float mastered, boolean isMastered) {
        // Picks one value or the other, with no blending.
        return isMastered ? mastered : normal;
    }

    protected static double clampRange(double range) {
        // For example, 200 becomes 128 and 0 becomes 2.
        return Mth.clamp(range, 2.0, 128.0);
    }
}
