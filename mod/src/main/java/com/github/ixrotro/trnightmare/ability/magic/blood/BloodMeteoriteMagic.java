/*
 * Blood Meteorite, a chanted blood technique: while the key is held onChant plays a rising
 * heartbeat, and once the inherited release logic has paid the health cost, cast picks an impact
 * point with aim, starts the meteor through BloodTechnique and sets the cooldown. The impact point
 * is a living entity along the look, a mob's own target within range, or where the look meets a
 * block or runs out of range.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Blood Meteorite: chant, then drop a blood meteor on the aimed point within {@code BloodMeteorite.range}.
 * With nothing to hit, it lands where the look ends.
 */
public class BloodMeteoriteMagic extends ChantedBloodTechniqueMagic {

    public BloodMeteoriteMagic() {
        super("blood_meteorite");
    }

    private static NightmareBloodTechniqueConfig.BloodMeteorite cfg() {
        return config().BloodMeteorite;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float healthCost() {
        return cfg().healthCost;
    }

    @Override
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int castTime) {
        // Sounds every 10 ticks starting at tick 0, and the pitch climbs with progress: castTime
        // 40 gives 0.6 at tick 0, 1.1 at tick 20 and 1.6 at tick 40, while Math.max keeps a zero
        // cast time from dividing by zero.
        if (heldTicks % 10 != 0) return;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1f, 0.6f + heldTicks / (float) Math.max(1, castTime));
    }

    /** Where the meteor lands: a living target caught along the look, or the ground it was looking at. */
    private static Vec3 aim(ServerLevel level, LivingEntity entity, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, range, 1.5D, true, true, true);
        // a mob falls back to its current target if it is within range
        if (target == null && entity instanceof Mob mob
                && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }

        Vec3 point;
        if (target != null) {
            point = target.position();
        } else {
            // With no entity, a ray runs from the eyes along the look for the full range against
            // block colliders, ignoring fluids, and a miss lands at the ray's far end.
            Vec3 eye = entity.getEyePosition();
            Vec3 reach = eye.add(entity.getLookAngle().scale(range));
            BlockHitResult hit = level.clip(new ClipContext(
                    eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            point = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        return BloodTechnique.ground(level, point, 1.0D, 24.0D);
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The impact point is computed once and reused for both the meteor and the landing sound.
        Vec3 impact = aim(level, entity, cfg().range);
        BloodTechnique.startMeteor(level, entity, bloodSource(instance, entity, mode),
                impact, entity.getRandom().nextLong());

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1f, 0.5f);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2f, 0.5f);
        // The cooldown is set here because the inherited onRelease only checks, pays the blood
        // price, casts and adds mastery.
        instance.setCoolDown(cfg().cooldown, mode);
    }
}
