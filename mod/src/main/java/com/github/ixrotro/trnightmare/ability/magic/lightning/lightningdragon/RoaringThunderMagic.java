package com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Roaring Thunder — charge a bolt, then slam it down. With a foe under the
 * crosshair it comes down on them; otherwise on the ground a few blocks ahead.
 */
public class RoaringThunderMagic extends ChantedLightningDragonMagic {

    public RoaringThunderMagic() {
        super("roaring_thunder");
    }

    private static NightmareLightningDragonMagicConfig.RoaringThunder cfg() { return config().RoaringThunder; }

    public int getDefaultCastTime() { return cfg().castTicks; }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override protected float circleSize() { return 3f; }

    @Override protected int chargeBit() { return 16; }

    @Override protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity,
                                     int heldTicks, int castTime) {
        // dry air crackling as the charge builds
        if (heldTicks % 12 == 0)
            LightningDragonMagic.zap(level, entity.position(), 0.6F, 1.4F + (float) heldTicks / Math.max(1, castTime * 2));
        super.onChant(level, instance, entity, heldTicks, castTime);
    }

    /** The ground beneath a point, so the bolt strikes what is under it rather than the air. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // The ray starts 1.5 above the point and runs 12 below it, so a point inside a step still
        // finds the top. It hits block colliders only; water does not stop it.
        BlockHitResult hit = level.clip(new ClipContext(at.add(0, 1.5, 0), at.add(0, -12, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // If nothing solid is within reach, such as over a deep drop, the original point is kept.
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareLightningDragonMagicConfig.RoaringThunder cfg = cfg();
        // Uses reach, not range, for the target search.
        LivingEntity target = DragonSlayerKit.lookTarget(entity, cfg.reach);
        Vec3 point;
        if (target != null) {
            point = target.position();
        } else {
            // three blocks out along the horizontal look; fall back to the body yaw
            // when looking straight up or down and the horizontal has no bearing
            Vec3 look = entity.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // A squared length under 0.0001 means the horizontal part is under 0.01, which is too
            // short to normalize reliably.
            if (flat.lengthSqr() < 0.0001) {
                float rad = entity.getYRot() * Mth.DEG_TO_RAD;
                // Heading from body yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
                flat = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
            }
            // Normalizing first makes the offset exactly three blocks however steep the look.
            point = ground(level, entity.position().add(flat.normalize().scale(3.0)));
        }
        // The target may be null here; point is always set.
        LightningDragonMagic.slam(level, striker(instance, entity, mode), target, point);
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.6F, 1.2F);
        // The cooldown starts whether or not a foe was hit.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
