/*
 * Light-element Grace skill: each server tick refreshes a sprint speed bonus and a chant speed
 * bonus, onBeingDamaged may cancel incoming hits as a dodge, and onPressed runs one of four
 * abilities chosen by mode index. Every ability reads the Flash config fresh, passes a gate (ready
 * or begin), scales its damage by power(instance, entity), and ends with finish and its own
 * cooldown. Sanctuary hands a timed zone to GraceZones instead of acting only once, and cleanup
 * resets both passive bonuses with the same values tickGrace uses.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.grace;

import com.github.ixrotro.trnightmare.config.ability.skill.GraceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Grace - <b>Flash</b>, the light element skill. Gives sprint speed and chant speed, a chance to
 * dodge attacks, and four modes: Step, Golden, Ruby and Sanctuary.
 */
public class GraceFlashSkill extends GraceSkill {

    /**
     * Mode indices in the same order as the mode names given to the constructor; onPressed
     * switches on them, and they are also passed to source, ready, begin and finish.
     */
    public static final int MODE_STEP = 0;
    public static final int MODE_GOLDEN = 1;
    public static final int MODE_RUBY = 2;
    public static final int MODE_SANCTUARY = 3;

    /**
     * Id of the sprint speed modifier; tickGrace and cleanup use the same id, so cleanup can set
     * it back to zero.
     */
    private static final ResourceLocation SPRINT = rl("grace_flash_sprint");

    public GraceFlashSkill() {
        super("grace_flash", GraceAuthority.Element.LIGHT, "step", "golden", "ruby", "sanctuary");
    }

    /**
     * Read on every call rather than cached, so config changes apply on the next tick or use.
     */
    public static GraceConfig.Flash cfg() {
        return GraceConfig.get().flash;
    }

    @Override
    public GraceConfig.Flash DefaultConfig() {
        return cfg();
    }

    @Override
    protected double masteredPower() {
        return cfg().masteredPower;
    }

    @Override
    protected void tickGrace(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Flash cfg = cfg();
        // Refreshed every 5 ticks to sprintSpeed while sprinting, else 0; with ADD_MULTIPLIED_BASE
        // a sprintSpeed of 0.3 adds 30% of base movement speed.
        if (entity.tickCount % 5 == 0) {
            modifier(entity, Attributes.MOVEMENT_SPEED, SPRINT, entity.isSprinting() ? cfg.sprintSpeed : 0.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
        if (entity.tickCount % 20 == 0) {
            // Clamped to at least 1.0 so the multiplier never slows chanting; cleanup passes the
            // same clamped value.
            AttributeHelper.multiplyChantSpeed(entity, Math.max(1.0, cfg.chantSpeed));
        }
    }

    @Override
    protected void cleanup(ManasSkillInstance instance, LivingEntity entity) {
        modifier(entity, Attributes.MOVEMENT_SPEED, SPRINT, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        AttributeHelper.removeChantSpeed(entity, Math.max(1.0, cfg().chantSpeed));
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Returning true leaves the damage alone; the only false return is the successful dodge at
        // the end.
        if (entity.level().isClientSide() || instance.getMastery() < 0
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        // Damage with neither a causing nor a direct entity, such as falls, is never dodged, and
        // neither is self-inflicted damage.
        if (source.getEntity() == null && source.getDirectEntity() == null) return true;
        if (source.getEntity() == entity) return true;

        // Dodge the attack with the configured chance.
        if (entity.getRandom().nextDouble() >= cfg().dodgeChance) return true;

        // Reaching here means the roll fell below dodgeChance, so a chance of 0.25 dodges about
        // one hit in four.
        if (entity.level() instanceof ServerLevel level) {
            fx(level, 30, entity, entity.position(), entity.position().add(0, 0.01, 0), 10, 0.5f, 1);
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Client side and negative mastery do nothing, and a mode index outside 0 to 3 matches no
        // case and is ignored.
        if (!(entity.level() instanceof ServerLevel level) || instance.getMastery() < 0) return;
        switch (mode) {
            case MODE_STEP -> step(instance, entity, level);
            case MODE_GOLDEN -> golden(instance, entity, level);
            case MODE_RUBY -> ruby(instance, entity, level);
            case MODE_SANCTUARY -> sanctuary(instance, entity, level);
        }
    }

    /** Flash Step - teleports behind the aimed target, or along the look direction, striking hostiles on the way. */
    private void step(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Flash cfg = cfg();
        // pay is called only after a landing spot passes the collision checks below, so a blocked
        // step returns before pay runs.
        if (!ready(instance, entity, MODE_STEP)) return;

        Vec3 start = entity.position();
        Vec3 look = entity.getLookAngle().normalize();

        // Land behind the target, opposite to where it is looking.
        LivingEntity target = aimTarget(entity, cfg.stepRange);
        Vec3 dest;
        if (target != null) {
            // Uses the target's horizontal facing, falling back to the user's flat look and then
            // to +X, so normalize never gets a zero vector.
            Vec3 flatLook = target.getLookAngle();
            Vec3 face = new Vec3(flatLook.x, 0, flatLook.z);
            if (face.lengthSqr() < 1.0E-4) face = new Vec3(look.x, 0, look.z);
            if (face.lengthSqr() < 1.0E-4) face = new Vec3(1, 0, 0);
            face = face.normalize();
            // Lands half the target's width plus 1.2 blocks behind it; a target 0.6 wide gives a
            // 1.5 block gap.
            double gap = target.getBbWidth() * 0.5 + 1.2;
            dest = target.position().subtract(face.scale(gap));
        } else {
            Vec3 eye = entity.getEyePosition();
            BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(cfg.stepRange)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // On a block hit, backs off 0.8 along the look so the user is not placed in the wall;
            // eye height is then subtracted because the ray starts at the eyes while teleportTo
            // takes the feet position.
            Vec3 stop = hit.getType() == HitResult.Type.MISS
                    ? hit.getLocation() : hit.getLocation().subtract(look.scale(0.8));
            dest = stop.subtract(0, entity.getEyeHeight(), 0);
        }

        // If the whole body would collide at the destination, try one block higher.
        if (!level.noCollision(entity, entity.getBoundingBox().move(dest.subtract(start)))) {
            dest = dest.add(0, 1.0, 0);
            if (!level.noCollision(entity, entity.getBoundingBox().move(dest.subtract(start)))) {
                notify(entity, "trnightmare.grace.flash.blocked");
                return;
            }
        }
        if (!pay(entity, cfg.stepCost)) return;

        // The strike path runs between body centres, at half the bounding box height at the start
        // and at the landing spot.
        Vec3 a = start.add(0, entity.getBbHeight() * 0.5, 0);
        Vec3 b = dest.add(0, entity.getBbHeight() * 0.5, 0);

        // Strike every hostile close to the straight path.
        Vec3 seg = b.subtract(a);
        double len = seg.length();
        DamageSource source = source(entity, instance, TensuraDamageTypes.LIGHT_ELEMENTAL, MODE_STEP);
        double ratio = power(instance, entity);
        // A zero-length path strikes no one and avoids dividing by zero when building the unit
        // vector.
        if (len > 0.001) {
            Vec3 unit = seg.scale(1.0 / len);
            // The AABB inflated by 1.2 is only a coarse prefilter; the distance test below decides
            // the hit.
            List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(a, b).inflate(1.2), e -> hostile(entity, e));
            for (LivingEntity e : hit) {
                Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
                // Projects the entity centre onto the path, clamped to [0, len], and hits when it
                // lies within half its width plus 1 of that point; on a 10-block path along X, an
                // entity 2 blocks off at x=4 is 2 away, over the 1.3 limit for width 0.6, so it is
                // missed.
                double t = Math.max(0, Math.min(len, c.subtract(a).dot(unit)));
                if (c.distanceTo(a.add(unit.scale(t))) <= e.getBbWidth() * 0.5 + 1.0) {
                    strike(e, source, cfg.stepDamage * ratio);
                }
            }
        }

        entity.teleportTo(dest.x, dest.y, dest.z);

        // Face the target after the step.
        if (target != null) {
            Vec3 face = target.position().subtract(dest);
            // Yaw follows Minecraft's convention where 0 faces +Z, so atan2(-x, z) for a target
            // due +X gives -90 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-face.x, face.z));
            entity.setYRot(yaw);
            entity.setYHeadRot(yaw);
        }
        // Clears fall distance so the fall before the step does not count on landing.
        entity.fallDistance = 0;

        fx(level, 30, entity, a, b, 16, 1.0f, 0);
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 2f, 2f);

        finish(instance, entity, MODE_STEP, cfg.stepCooldown);
    }

    /** Flash Golden - a radiant nova that shoves hostiles away. */
    private void golden(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Flash cfg = cfg();
        if (!begin(instance, entity, MODE_GOLDEN, cfg.goldenCost)) return;

        double radius = cfg.goldenRadius;
        double ratio = power(instance, entity);
        DamageSource source = source(entity, instance, TensuraDamageTypes.LIGHT_ELEMENTAL, MODE_GOLDEN);
        // The box query is refined by the distance check, so only entities within the sphere of
        // this radius are struck.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius),
                t -> hostile(entity, t) && t.distanceTo(entity) <= radius)) {
            // Unholy targets take the extra multiplier: goldenDamage 10, ratio 1.5 and multiplier
            // 2 give 30 damage, while other targets take 15.
            double damage = cfg.goldenDamage * ratio * (unholy(e) ? cfg.goldenUnholyMultiplier : 1.0);
            strike(e, source, damage);

            Vec3 out = e.position().subtract(entity.position());
            // A hostile exactly at the user's position is pushed along +X; the push is 1.2
            // horizontally with a fixed 0.45 upward, and hurtMarked makes the server send the new
            // velocity to clients.
            Vec3 push = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
            e.setDeltaMovement(push.x * 1.2, 0.45, push.z * 1.2);
            e.hurtMarked = true;
        }

        fx(level, 31, entity, entity.position(), Vec3.ZERO, 30, (float) radius, 0);
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2f, 1.8f);

        finish(instance, entity, MODE_GOLDEN, cfg.goldenCooldown);
    }

    /** Flash Ruby - a burst that blinds hostiles and makes mobs drop the user as target. */
    private void ruby(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Flash cfg = cfg();
        if (!begin(instance, entity, MODE_RUBY, cfg.rubyCost)) return;

        double radius = cfg.rubyRadius;
        double ratio = power(instance, entity);
        DamageSource source = source(entity, instance, TensuraDamageTypes.LIGHT_ELEMENTAL, MODE_RUBY);
        Vec3 eye = entity.getEyePosition();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius),
                t -> hostile(entity, t) && t.distanceTo(entity) <= radius)) {
            strike(e, source, cfg.rubyDamage * ratio);
            // Vanilla blindness and true blindness share rubyBlindTicks, and a mob currently
            // targeting the user loses that target.
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, cfg.rubyBlindTicks, 0, false, true));
            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS),
                    cfg.rubyBlindTicks, 0, false, true));
            if (e instanceof Mob mob && mob.getTarget() == entity) mob.setTarget(null);
        }

        fx(level, 32, entity, eye, Vec3.ZERO, 28, (float) radius, 0);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 2f, 0.6f);

        finish(instance, entity, MODE_RUBY, cfg.rubyCooldown);
    }

    /** Flash Sanctuary - a protective ward. */
    private void sanctuary(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Flash cfg = cfg();
        if (!begin(instance, entity, MODE_SANCTUARY, cfg.sanctuaryCost)) return;

        // At least one tick, so a zero or negative config still creates a zone; the same duration
        // is passed to the effect.
        int duration = Math.max(1, cfg.sanctuaryTicks);
        Vec3 at = entity.position();
        // power is evaluated once here, so the ward keeps the strength the user had at cast time.
        GraceZones.add(new GraceZones.Sanctuary(level, entity, instance, MODE_SANCTUARY, power(instance, entity),
                at, cfg.sanctuaryRadius, duration, cfg.sanctuaryReduction));

        fx(level, 33, entity, at, Vec3.ZERO, duration, (float) cfg.sanctuaryRadius, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2f, 0.8f);

        finish(instance, entity, MODE_SANCTUARY, cfg.sanctuaryCooldown);
    }
}
