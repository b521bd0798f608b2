/*
 * Void Ray: a piercing lance. cast aims from the eye toward a point lifted 0.8 above the aim
 * target and starts slightly ahead of the eye. It clips to the first solid block, then samples the
 * segment every block and damages each target near a sample. A set of UUIDs keeps that to one hit
 * per target. When mastered and the lance ended on a block, it opens a weaker vacuum rift on the
 * nearby floor. It then plays sounds and returns true.
 */
package com.github.ixrotro.trnightmare.ability.magic.voidmagic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidRiftEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidTargets;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A piercing spatial lance along the aimed line; at mastery
 *  it leaves a vacuum rift at its terminus. */
public class VoidRayMagic extends VoidMagic {

    public VoidRayMagic() {
        super(AspectualMagic.AspectualType.SPACE);
    }

    private static NightmareVoidMagicConfig.VoidRay c() {
        return cfg().VoidRay;
    }

    @Override protected int castSeconds() { return c().castTime; }
    @Override protected int cooldownSeconds() { return c().cooldown; }
    @Override protected double cost() { return c().magiculeCost; }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                           int mode, boolean mastered) {
        var cfg = c();
        double range = clampRange(cfg.range);
        // Lifting the aim by 0.8 steers toward a target's body instead of the feet position
        // aimPoint returns.
        Vec3 dir = aimPoint(caster, range).add(0, 0.8, 0).subtract(caster.getEyePosition());
        // If the aim point almost coincides with the eye (length² below 1e-6), it uses the look
        // direction to avoid normalising a zero vector.
        dir = dir.lengthSqr() < 1.0e-6 ? caster.getLookAngle() : dir.normalize();
        // Starts 0.6 out along the direction and 0.2 below the eye, so the beam leaves in front of
        // the face.
        Vec3 from = caster.getEyePosition().add(dir.scale(0.6)).subtract(0, 0.2, 0);

        // Travels until the first solid wall; the lance hits on the way.
        BlockHitResult hit = level.clip(new ClipContext(from,
                from.add(dir.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss runs the full range; otherwise the lance stops at the block face.
        Vec3 end = hit.getType() == HitResult.Type.MISS ? from.add(dir.scale(range)) : hit.getLocation();
        double length = end.distanceTo(from);

        DamageSource source = createSource(instance, caster, TensuraDamageTypes.DIMENSION_RAY, mode);
        float damage = scaled(cfg.damage, cfg.damageMastered, mastered);
        // Each entity is struck once per lance, however many samples cover it.
        Set<UUID> struck = new HashSet<>();
        // Samples at d = 0, 1, 2 … up to the length, so 10.5 blocks gives 11 samples. A 1.2 radius
        // around 1-block steps leaves no gaps along the line.
        for (double d = 0; d <= length; d += 1.0) {
            Vec3 point = from.add(dir.scale(d));
            for (LivingEntity target : VoidTargets.around(level, caster, caster, point, 1.2)) {
                // Set.add returns false for a UUID already struck, which skips repeat damage from
                // overlapping samples.
                if (struck.add(target.getUUID())) {
                    // Clears the hurt cooldown so a recent hit elsewhere does not block this one.
                    target.invulnerableTime = 0;
                    target.hurt(source, damage);
                }
            }
        }
        // The mastered beam is drawn wider, 0.7 instead of 0.5.
        VoidFxEntity.spawn(level, 1, from, end, mastered ? 0.7f : 0.5f, 18);

        // A rift needs a surface, so a lance that ended in open air never opens one.
        if (mastered && hit.getType() != HitResult.Type.MISS) {
            // Starts the floor search 0.5 above the impact so a hit on a floor's top face finds
            // that floor.
            Vec3 feet = ground(level, end.add(0, 0.5, 0));
            // Open the rift only if the floor is close to the impact point.
            if (Math.abs(feet.y - end.y) < 3.0) {
                // Rift damage is 40% of lance damage, so 20 becomes 8. The other arguments are
                // fixed literals.
                VoidRiftEntity.open(level, feet.add(0, 0.05, 0), caster,
                        damage * 0.4f, 100, 8.0, 0.8f);
            }
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDER_DRAGON_SHOOT,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        return true;
    }
}
