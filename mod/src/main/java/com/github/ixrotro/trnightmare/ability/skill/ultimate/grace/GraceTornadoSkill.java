/*
 * Runs a wind grace skill with passive upkeep, damage hooks and four keyed casts. Whenever
 * tickGrace runs, it refreshes two speed modifiers and clears fall distance. While the sphere
 * deadline stored in the instance tag lies ahead of the game time, it also destroys projectiles
 * and hits hostiles around the user. onPressed sends each mode to its own cast, each bracketed by
 * begin and finish with the mode's cost and cooldown. Kamakaze, Twin and Storm hand their work to
 * GraceZones objects, while Sphere only writes the deadline that sphere(), tickGrace and
 * onTakenDamage read.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.grace;

import com.github.ixrotro.trnightmare.config.ability.skill.GraceConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * TORNADO WINDS — wind grace.
 * One key, four modes: 0 Kamakaze · 1 Twin Blade Discs · 2 Tornado Sphere · 3 Storm.
 * Passively grants a veil of movement and flying speed, cancels fall damage and may deflect
 * incoming projectiles. While the sphere is up, non-allied projectiles entering it are
 * shredded and hostiles inside it are struck and thrown outward.
 */
public class GraceTornadoSkill extends GraceSkill {

    /**
     * Mode indices follow the order of the mode names given to the super constructor and select
     * the cases in onPressed.
     */
    public static final int MODE_KAMAKAZE = 0 ;
    public static final int MODE_TWIN = 1;
    public static final int MODE_SPHERE = 2;
    public static final int MODE_STORM = 3;

    /**
     * Tag key for the absolute game tick at which the sphere ends; a missing key reads as 0, so
     * the sphere counts as down.
     */
    private static final String TAG_SPHERE = "graceSphereUntil";
    /**
     * Fixed ids let tickGrace and cleanup address the same two attribute modifiers.
     */
    private static final ResourceLocation VEIL_SPEED = rl("grace_tornado_speed");
    private static final ResourceLocation VEIL_FLY = rl("grace_tornado_fly");

    public GraceTornadoSkill() {
        super("grace_tornado", GraceAuthority.Element.WIND, "kamakaze", "twin_blade", "sphere", "storm");
    }

    /**
     * Config is fetched again on every call instead of being held in a field.
     */
    public static GraceConfig.Tornado cfg() {
        return GraceConfig.get().tornado;
    }

    @Override
    public GraceConfig.Tornado DefaultConfig() {
        return cfg();
    }

    @Override
    protected double masteredPower() {
        return cfg().masteredPower;
    }

    /**
     * Strict comparison: a cast at tick 1000 with sphereTicks 200 stores 1200, so the sphere is up
     * through tick 1199.
     */
    private static boolean sphere(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(TAG_SPHERE) > entity.level().getGameTime();
    }

    // passive veil: speed modifiers refreshed every second and no fall distance; while the sphere
    // is up it shreds non-allied projectiles and strikes and throws back hostiles inside it;
    @Override
    protected void tickGrace(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Tornado c = cfg();

        // Keyed to the entity's own tickCount, so modifiers are reapplied once every 20 of its
        // ticks.
        if(entity.tickCount % 20 == 0) {
            modifier(entity, Attributes.MOVEMENT_SPEED, VEIL_SPEED, c.veilSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

            modifier(entity, Attributes.FLYING_SPEED, VEIL_FLY, c.veilFlySpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        // Zeroed on every call, so fall distance never builds up; onBeingDamaged also cancels fall
        // damage.
        entity.fallDistance = 0 ;

        if(!sphere(instance , entity)) return ;
        double r = c.sphereRadius;
        // Distances are measured from the user's mid-height, not the feet.
        Vec3 core = entity.position().add(0 , entity.getBbHeight() * 0.5 , 0);
        // The box, grown by r + 1, is only a coarse search; the predicates below apply the exact
        // distance limit r + 0.5 from the core.
        AABB box = entity.getBoundingBox().inflate(r + 1);
        // Caps effects at four per call (counts 0 to 3); every matching projectile is still
        // discarded.
        int shreds = 0 ;

        // The user's own projectiles are excluded here; those from allied shooters are skipped
        // inside the loop.
        for(Projectile p : level.getEntitiesOfClass(Projectile.class , box , candidate -> candidate.getOwner() != entity && candidate.position().distanceTo(core) <= r + 0.5)) {
            if(p.getOwner() instanceof LivingEntity shooter && allied(entity , shooter)) continue;
            if(shreds++ < 4) fx(level , 15 , entity , p.position() , p.getDeltaMovement() , 12 , 1f , 0);
            p.discard();
        }

        // Hostiles inside are hit only every tenth tick, unlike projectiles, which are removed on
        // every call.
        if(entity.tickCount % 10 == 0) {
            DamageSource src = source(entity , instance , TensuraDamageTypes.WIND_ELEMENTAL, MODE_SPHERE);
            double power = power(instance , entity);

            for(LivingEntity target : level.getEntitiesOfClass(LivingEntity.class , box , e -> hostile(entity ,e) && e.position().distanceTo(core) <= r + 0.5)) {
                strike(target , src , c.sphereDamage * power);
                // A target standing on the user's position would give a zero vector, so +X is used
                // instead of normalizing it.
                Vec3 out = target.position().subtract(entity.position());
                Vec3 dir = out.lengthSqr() < 1.0E-4 ? new Vec3(1 , 0 , 0) : out.normalize();
                // Horizontal push of 0.9 outward with a fixed lift of 0.3, whatever the target's
                // distance.
                target.setDeltaMovement(dir.x * 0.9 , 0.3, dir.z * 0.9);
                // Marks the new velocity for sending to clients.
                target.hurtMarked = true;
                fx(level , 15 , entity , target.position().add(0 , target.getBbHeight() * 0.5 , 0) , dir.scale(-1) , 12 , 1f , 0);
            }

            // Ring effect sized to the sphere radius, shown at the same pace as the strikes.
            fx(level , 11 , entity , entity.position() , Vec3.ZERO , 14 , (float) r , 0);
        }
    }

    @Override
    protected void cleanup(ManasSkillInstance instance, LivingEntity entity) {
        // Sets both veil modifiers to zero through the same ids that tickGrace uses.
        modifier(entity, Attributes.MOVEMENT_SPEED, VEIL_SPEED, 0 , AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(entity , Attributes.FLYING_SPEED , VEIL_FLY , 0 , AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    // fall damage is cancelled; incoming projectiles may be deflected by the gale;
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Returning true lets the damage through; the client side and negative mastery never alter
        // it.
        if(entity.level().isClientSide() || instance.getMastery() < 0.0D) return true;
        // Returning false cancels fall damage outright.
        if(source.is(DamageTypeTags.IS_FALL)) return false;

        // Only damage whose direct source is a projectile can be deflected, and never damage that
        // bypasses invulnerability.
        if(source.getDirectEntity() instanceof Projectile projectile && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if(entity.getRandom().nextDouble() < cfg().veilDeflectChance) {
                // Reverses and slows the projectile: a velocity of (0, 0, 2) becomes (0, 0, -1.2).
                projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.6));
                projectile.hurtMarked = true;
                entity.level().playSound(null , entity.getX() , entity.getY() , entity.getZ(), SoundEvents.BREEZE_DEFLECT , SoundSource.PLAYERS, 1 , 1.2f);

                return false;
            }
        }

        return true;
    }

    // the Sphere softens attacks and strikes back at a nearby hostile melee attacker;
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if(entity.level().isClientSide() || !amount.isPresent() || !sphere(instance , entity)) return true;
        GraceConfig.Tornado c = cfg();
        // Reduction is clamped at zero: with sphereReduction 0.4, 10 damage becomes 6; a value of
        // 1 or more gives 0. It applies before the counter checks, so every hit taken while the
        // sphere is up is reduced.
        amount.set(amount.get() * (float) Math.max(0.0 , 1 - c.sphereReduction));

        // Counters only when the attacker struck directly (the direct entity is also the cause, so
        // not a projectile), is hostile and is within sphereRadius + 3.
        if(!(entity.level() instanceof ServerLevel level) || !(source.getDirectEntity() instanceof LivingEntity striker) || striker != source.getEntity() || !hostile(entity, striker) || striker.distanceTo(entity) > c.sphereRadius + 3) return true;

        strike(striker , source(entity , instance , TensuraDamageTypes.WIND_ELEMENTAL, MODE_SPHERE) , c.sphereDamage * power(instance , entity));
        Vec3 at = striker.position().add(0 , striker.getBbHeight() * 0.5 , 0) ;
        fx(level , 15 , entity , at , at.subtract(entity.position()) , 12 , 1.4f , 0);

        return true;
    }


    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Nothing happens on the client, with negative mastery, or for a mode outside 0 to 3.
        if (!(entity.level() instanceof ServerLevel level) || instance.getMastery() < 0.0D) return;
        switch (mode) {
            case MODE_KAMAKAZE -> kamakaze(instance, entity, level);
            case MODE_TWIN -> twin(instance, entity, level);
            case MODE_SPHERE -> sphereCast(instance, entity, level);
            case MODE_STORM -> storm(instance, entity, level);
        }
    }

    // launches a razor of wind from in front of the user along the gaze, travelling at
    // kamakazeSpeed up to kamakazeRange.
    private void kamakaze(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Tornado c = cfg();
        // A false result from begin ends the cast before anything is spawned, and finish is never
        // reached.
        if (!begin(instance, entity, MODE_KAMAKAZE, c.kamakazeCost)) return;

        Vec3 look = entity.getLookAngle().normalize();
        // Starts at mid-height, one block ahead along the look direction.
        Vec3 origin = entity.position().add(0, entity.getBbHeight() * 0.5, 0).add(look.scale(1.0));

        // The 0.2 floor keeps the crescent moving and keeps the life division below finite.
        double speed = Math.max(0.2, c.kamakazeSpeed);

        GraceZones.add(new GraceZones.Crescent(level, entity, instance, MODE_KAMAKAZE, power(instance, entity), origin, look, c.kamakazeRange, speed, c.kamakazeHeight, c.kamakazeWidth, c.kamakazeDamage, c.kamakazeCutsFoliage));

        // Effect life covers the travel time plus 16 ticks: range 30 at speed 1.5 gives ceil(20) +
        // 16 = 36.
        int life = (int) Math.ceil(c.kamakazeRange / speed) + 16;
        fx(level, 12, entity, origin, look.scale(speed), life, (float) c.kamakazeHeight, (int) Math.round(c.kamakazeRange));

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 2.5F, 0.5F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 0.5F);

        finish(instance, entity, MODE_KAMAKAZE, c.kamakazeCooldown);
    }

    // two floating blades are thrown, one to either side of the aim.
    private void twin(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Tornado c = cfg();
        if (!begin(instance, entity, MODE_TWIN, c.twinCost)) return;

        Vec3 look = entity.getLookAngle().normalize();

        // Sideways vector from look x world-up; falls back to +X when looking straight up or down.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();

        Vec3 eye = entity.getEyePosition();

        double power = power(instance, entity);

        // Each blade starts offset to its own side and ahead of the eyes, angled slightly outward.
        for (int i = 0; i < 2; i++) {
            // s is -1 for the first blade and +1 for the second, mirroring offset and tilt.
            double s = i == 0 ? -1 : 1;

            // Tilts the aim outward by 0.35 of the side vector: look (0, 0, 1) with side (-1, 0,
            // 0) and s = -1 gives about (0.33, 0, 0.94), roughly 19 degrees off the gaze.
            Vec3 dir = look.add(side.scale(s * 0.35)).normalize();

            Vec3 start = eye.add(side.scale(s * 1.2)).add(look.scale(0.8));
            // The blade index i is passed on, and the blade's life is floored at one tick.
            GraceZones.add(new GraceZones.TwinDisc(level, entity, instance, MODE_TWIN, power, start, dir.scale(c.twinSpeed), i, c.twinDamage, c.twinBurstDamage, c.twinBurstRadius, c.twinSpeed, c.twinSeek, Math.max(1, c.twinLife)));
        }

        entity.swing(InteractionHand.MAIN_HAND, true);

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.5F, 0.8F);

        finish(instance, entity, MODE_TWIN, c.twinCooldown);
    }

    // wraps the user in a storming sphere for sphereTicks.
    // While active it shreds non-allied projectiles, strikes nearby hostiles and
    // reduces incoming damage.
    private void sphereCast(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Tornado c = cfg();
        if (!begin(instance, entity, MODE_SPHERE, c.sphereCost)) return;

        // Stores an absolute deadline rather than a countdown, so tickGrace and the damage hooks
        // only compare it with the game time.
        instance.getOrCreateTag().putLong(TAG_SPHERE, level.getGameTime() + Math.max(1, c.sphereTicks));
        // Flags the instance as changed after its tag is written.
        instance.markDirty();
        // Same ring effect that tickGrace repeats every tenth tick while the sphere lasts.
        fx(level, 11, entity, entity.position(), Vec3.ZERO, 14, (float) c.sphereRadius, 0);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.4F, 0.7F);

        finish(instance, entity, MODE_SPHERE, c.sphereCooldown);
    }

    // summons a storm at the user's position for stormTicks.
    private void storm(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        GraceConfig.Tornado c = cfg();
        if (!begin(instance, entity, MODE_STORM, c.stormCost)) return;

        // Floored at one tick; the same count sets both the zone's duration and the effect's life.
        int ticks = Math.max(1, c.stormTicks);

        Vec3 at = entity.position();

        GraceZones.add(new GraceZones.Storm(level, entity, instance, MODE_STORM, power(instance, entity), at, c.stormRadius, ticks, c.stormDamage, c.stormPull));

        // Storm effect is anchored at the cast position, matching the zone, not at the user.
        fx(level, 13, entity, at, Vec3.ZERO, ticks, (float) c.stormRadius, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.0F, 1.4F);

        // Cooldown is applied only after the storm zone has been added.
        finish(instance, entity, MODE_STORM, c.stormCooldown);
    }
}
