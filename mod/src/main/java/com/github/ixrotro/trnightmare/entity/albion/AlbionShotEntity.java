package com.github.ixrotro.trnightmare.entity.albion;

import com.github.ixrotro.trnightmare.config.mob.AlbionConfig;
import com.github.ixrotro.trnightmare.registry.entity.AlbionEntityRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * An Albion's round: a fireball or a cannon shell. It flies in a straight line without gravity or
 * drag, and on impact (or after its lifetime) hurts and knocks back what is in its radius, then
 * lingers for the client's blast animation.
 */
public class AlbionShotEntity extends Projectile {

    /**
     * Every check tests for FIREBALL, so any other kind value behaves as a shell.
     */
    public static final int FIREBALL = 0;
    public static final int SHELL = 1;

    /** Ticks a detonation lingers before the entity is removed. */
    public static final int BLAST_TICKS = 24;

    /** Longest a round flies before it bursts in the air. */
    private static final int MAX_LIFE = 160;

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(AlbionShotEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at launch, cast to int; age() is measured from it.
     */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(AlbionShotEntity.class, EntityDataSerializers.INT);
    /**
     * Synced so client and server read the same value through seed().
     */
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(AlbionShotEntity.class, EntityDataSerializers.INT);
    /** Start tick of the blast, for the client's animation. */
    private static final EntityDataAccessor<Integer> BLAST = SynchedEntityData.defineId(AlbionShotEntity.class, EntityDataSerializers.INT);

    /** The explosion itself never damages entities; the blast damage is applied separately. */
    private static final ExplosionDamageCalculator TERRAIN_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(@NotNull Explosion explosion, @NotNull Entity entity) {
            return false;
        }
    };

    private int life;

    public AlbionShotEntity(EntityType<? extends AlbionShotEntity> type, Level level) {
        super(type, level);
        // Flight has no gravity. tick() also adds no drag, so velocity stays constant.
        this.setNoGravity(true);
    }

    /** Launches a round of {@code kind} from {@code from} with the given {@code velocity}. */
    public static void launch(LivingEntity owner, int kind, Vec3 from, Vec3 velocity) {
        AlbionShotEntity shot = new AlbionShotEntity(AlbionEntityRegistration.ALBION_SHOT.get(), owner.level());
        shot.setOwner(owner);
        // from is the round's centre; shifting down half the height centres the box on it.
        shot.setPos(from.x, from.y - shot.getBbHeight() * 0.5, from.z);
        shot.setDeltaMovement(velocity);
        shot.entityData.set(KIND, kind);
        shot.entityData.set(BORN, (int) owner.level().getGameTime());
        shot.entityData.set(SEED, owner.getRandom().nextInt());
        owner.level().addFreshEntity(shot);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, FIREBALL);
        builder.define(BORN, 0);
        builder.define(SEED, 0);
        // Far in the past, so a fresh round is never mistaken for a live blast.
        builder.define(BLAST, -1000);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    /** This round's age in ticks, plus the partial tick. */
    public float age(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(BORN) + partialTick;
    }

    /** This round's random seed. */
    public long seed() {
        return this.entityData.get(SEED);
    }

    public boolean blasting() {
        // True for 0 to 24 ticks after BLAST. The server discards the round when the gap reaches
        // 24.
        return this.level().getGameTime() - this.entityData.get(BLAST) <= BLAST_TICKS;
    }

    /** Ticks since this round detonated, plus the partial tick. */
    public float sinceBlast(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(BLAST) + partialTick;
    }

    /** The configured blast radius for this round's kind. */
    public float blastRadius() {
        AlbionConfig cfg = AlbionConfig.get();
        return (float) (kind() == FIREBALL ? cfg.fireballRadius : cfg.cannonRadius);
    }

    @Override
    public void tick() {
        super.tick();

        if (blasting()) {
            // A detonated round stays put while the client plays its blast.
            setDeltaMovement(Vec3.ZERO);
            if (!this.level().isClientSide() && sinceBlast(0.0F) >= BLAST_TICKS) {
                discard();
            }
            return;
        }

        // Hit tests and lifetime run only on the server. The client just moves the round along its
        // velocity.
        if (!this.level().isClientSide()) {
            // Traces the whole step from the current position, so a fast round cannot pass through
            // a thin target between ticks.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                explode(hit.getLocation());
                return;
            }
            // Counts only server ticks in flight. After 160 the round bursts where it is.
            if (++life > MAX_LIFE) {
                explode(getBoundingBox().getCenter());
                return;
            }
        }
        Vec3 v = getDeltaMovement();
        // Direct move with no block collision; the hit test above stops it first.
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
    }

    @Override
    protected boolean canHitEntity(@NotNull Entity target) {
        // Rounds pass through Albions and other rounds.
        return super.canHitEntity(target)
                && !(target instanceof AlbionEntity)
                && !(target instanceof AlbionShotEntity);
    }

    private void explode(Vec3 at) {
        if (!(this.level() instanceof ServerLevel level)) return;

        AlbionConfig cfg = AlbionConfig.get();
        boolean fire = kind() == FIREBALL;
        // Same centring as in launch(), so the blast sits on the hit point.
        setPos(at.x, at.y - getBbHeight() * 0.5, at.z);
        setDeltaMovement(Vec3.ZERO);
        // Setting BLAST starts blasting(), so the next tick only lingers and no round explodes
        // twice.
        this.entityData.set(BLAST, (int) level.getGameTime());

        Entity owner = getOwner();
        double radius = fire ? cfg.fireballRadius : cfg.cannonRadius;
        float damage = (float) (fire ? cfg.fireballDamage : cfg.cannonDamage);
        DamageSource source = fire
                ? TensuraDamageTypes.getIndirectEntityDamageSource(level, TensuraDamageTypes.FIRE_ELEMENTAL, this, owner)
                : damageSources().explosion(this, owner);

        // Hurts every living thing in reach except the owner and Albions, with damage falling off to half at the edge.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius))) {
            if (target == owner || target instanceof AlbionEntity) continue;
            if (!target.isAlive() || target.isSpectator()) continue;
            Vec3 away = target.getBoundingBox().getCenter().subtract(at);
            double dist = away.length();
            // Reach grows by half the target's width, so wide targets are hit a little beyond
            // radius.
            if (dist > radius + target.getBbWidth() * 0.5) continue;

            // 1 at the centre, 0.5 at or beyond radius. Radius 4 and distance 2 give 0.75.
            double falloff = 1.0 - 0.5 * Math.min(1.0, dist / radius);
            // Clears hurt immunity so a recently hit target still takes the blast.
            target.invulnerableTime = 0;
            if (target.hurt(source, (float) (damage * falloff))) {
                // A target at the exact centre is pushed straight up instead of normalising a zero
                // vector.
                Vec3 push = away.lengthSqr() < 1.0E-4 ? new Vec3(0.0D, 1.0D, 0.0D) : away.normalize();
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.1 * falloff)).add(0.0D, 0.35 * falloff, 0.0D));
                // Marks the velocity change to be sent to the client.
                target.hurtMarked = true;
                if (fire) {
                    // Burns only targets the blast actually hurt.
                    target.igniteForSeconds(6.0F);
                }
            }
        }

        // A real explosion only with a positive configured power and mob griefing on; otherwise just the sound.
        double power = fire ? cfg.fireballExplosion : cfg.cannonExplosion;
        if (power > 0.0 && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            // TERRAIN_ONLY stops the explosion from damaging entities a second time. The fire flag
            // sets fires only for fireballs.
            level.explode(this, null, TERRAIN_ONLY, at.x, at.y, at.z, (float) power, fire, Level.ExplosionInteraction.MOB);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, fire ? 0.6F : 0.85F);
        }
        if (fire) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3.0F, 0.5F);
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 160 blocks.
        return distance < 160.0 * 160.0;
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Kind", kind());
        // Saved so the 160-tick limit carries over a reload.
        tag.putInt("Life", life);
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(KIND, tag.getInt("Kind"));
        this.life = tag.getInt("Life");
        // BORN is not saved; age() restarts from the load time.
        this.entityData.set(BORN, (int) level().getGameTime());
    }
}
