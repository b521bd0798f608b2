package com.github.ixrotro.trnightmare.feature.dragon.form;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where a dragon-form player shoots from: the head joint of the shared
 * {@link DragonFormState#skeleton pose}, aimed from the mouth toward the block
 * or point the caster's crosshair is on.
 */
public final class DragonFormCast {

    private DragonFormCast() {}

    /**
     * The world position a shot should leave from: the form's mouth, or
     * {@code fallback} whenever the form isn't shown.
     */
    public static Vec3 origin(Entity caster, float a, Vec3 fallback) {
        Vec3 jaw = mouth(caster, a);
        return jaw != null ? jaw : fallback;
    }

    /**
     * The form's mouth this instant, or {@code null} outside a shown form.
     */
    @Nullable
    public static Vec3 mouth(Entity caster, float a) {
        // Only players have a form; any other caster gets null, so origin() falls back.
        if (!(caster instanceof Player p) || !DragonFormState.shown(p)) return null;
        DragonFormState.Spec sp = DragonFormState.spec(p);
        if (sp == null) return null;
        Vec3[] pose = DragonFormState.skeleton(p, sp, a);
        // The mouth follows the view pitch only between -50 and 60 degrees; looking straight up
        // places it as at -50.
        float pitch = Mth.clamp(p.getViewXRot(a), -50.0F, 60.0F);
        // rotLerp interpolates head yaw the short way across the ±180 wrap.
        float yaw = Mth.rotLerp(a, p.yHeadRotO, p.yHeadRot);
        Vec3 fwd = Vec3.directionFromRotation(pitch, yaw);
        // pose[0] is the head joint; the mouth offset grows with the form scale times the spec's
        // head size.
        return AbstractTrWingedDragonBossEntity.mouthOf(pose[0], fwd,
                DragonFormState.scale(p, sp) * sp.head());
    }

    /**
     * Direction from {@code eye} toward where the caster's look ray first hits
     * a block (or its far end); the plain view vector if that point is too close.
     */
    public static Vec3 aim(LivingEntity caster, Vec3 eye) {
        Vec3 from = caster.getEyePosition();
        Vec3 to = from.add(caster.getViewVector(1.0F).scale(AIM_RANGE));
        Vec3 hit = caster.level().clip(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
        Vec3 d = hit.subtract(eye);
        // A hit within 0.001 of the eye (squared length under 1e-6) has no usable direction, so
        // the view vector is used.
        return d.lengthSqr() < 1.0e-6 ? caster.getViewVector(1.0F) : d.normalize();
    }

    /** Look ray length for {@link #aim}. */
    private static final double AIM_RANGE = 96.0;

    /**
     * Moves a freshly fired projectile to the mouth and re-aims it toward the
     * caster's aim, keeping its speed. Only projectiles still within this
     * distance of the caster's eye are caught.
     */
    private static final double CATCH_RADIUS = 3.0;

    public static void redirect(Projectile belched) {
        if (!(belched.getOwner() instanceof LivingEntity caster)) return;
        // Partial tick 1.0 samples the pose for the current tick.
        Vec3 jaw = mouth(caster, 1.0F);
        if (jaw == null) return;
        // Only projectiles spawned near the caster's eye are moved; ones the same owner fired from
        // elsewhere keep their path.
        if (belched.position().distanceTo(caster.getEyePosition()) > CATCH_RADIUS) return;
        Vec3 delta = belched.getDeltaMovement();
        double speed = delta.length();
        // Below 0.05 blocks per tick the speed is too small to re-aim and the projectile is left
        // alone.
        if (speed < 0.05) return;
        Vec3 aim = aim(caster, jaw);
        Vec3 v = aim.scale(speed);
        float yRot = (float) (Mth.atan2(aim.x, aim.z) * Mth.RAD_TO_DEG);
        float xRot = (float) (Mth.atan2(aim.y, aim.horizontalDistance()) * Mth.RAD_TO_DEG);
        // Lower by half the hitbox height so the projectile is centred on the mouth.
        Vec3 pos = jaw.subtract(0, belched.getBbHeight() * 0.5, 0);
        belched.moveTo(pos.x, pos.y, pos.z, yRot, xRot);
        // Speed is kept: a delta of length 1.5 becomes the aim direction times 1.5.
        belched.setDeltaMovement(v);
    }
}
