package com.github.ixrotro.trnightmare.entity.humansoul;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.SoulMovementTracker;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The cyan water blast of the Patience soul. It hurts targets that are moving
 * when it touches them and leaves targets standing still untouched.
 *
 * <p>Each tick the blast checks the candidate targets it overlaps for movement
 * (see {@link SoulMovementTracker}); a moving target takes {@code damage} once
 * per blast. A block in its path makes it splash and vanish.</p>
 *
 * <p>Damage uses {@link TensuraDamageTypes#WATER_ELEMENTAL} tagged with
 * {@link Element#WATER}.</p>
 *
 * <p>Server-side, {@code noPhysics}, gravity-free, and never saved.</p>
 */
public class PatienceBlastEntity extends Entity {

    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(PatienceBlastEntity.class, EntityDataSerializers.FLOAT);

    /** Padding around the blast considered when finding candidate targets, so a
     *  fast mover is caught traveling into the hit box, not just inside it. */
    private static final double SAMPLE_MARGIN = 4.0D;

    private static final DustParticleOptions CYAN_DUST =
            new DustParticleOptions(new Vector3f(0.0F, 1.0F, 1.0F), 1.6F);
    private static final DustParticleOptions WHITE_DUST =
            new DustParticleOptions(new Vector3f(0.85F, 1.0F, 1.0F), 1.0F);

    private @Nullable LivingEntity owner;
    /** Skill instance used to build the damage source, if present. */
    private @Nullable ManasSkillInstance instance;
    private int mode;
    private float damage;
    /** Ticks the blast flies before it is discarded. */
    private int lifetime;
    /** Targets already struck — each is hurt at most once per blast. */
    private final Set<UUID> struck = new HashSet<>();

    public PatienceBlastEntity(EntityType<? extends PatienceBlastEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /** Fires a blast from {@code owner}'s eyes along their look. */
    public static void fire(LivingEntity owner, ManasSkillInstance instance, int mode,
                            float damage, float radius, double speed, int lifetime) {
        PatienceBlastEntity blast = new PatienceBlastEntity(NightmareEntityTypes.PATIENCE_BLAST.get(), owner.level());
        blast.owner = owner;
        blast.instance = instance;
        blast.mode = mode;
        blast.damage = damage;
        blast.lifetime = lifetime;
        blast.entityData.set(RADIUS, radius);

        Vec3 dir = owner.getLookAngle().normalize();
        // The blast starts radius + 0.5 blocks ahead of the eyes. At the default radius of 1.75,
        // that is 2.25 blocks.
        Vec3 start = owner.getEyePosition().add(dir.scale(radius + 0.5D));
        blast.setPos(start.x, start.y - 0.2D, start.z);
        blast.setDeltaMovement(dir.scale(speed));
        blast.faceMotion();
        owner.level().addFreshEntity(blast);

        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_2, SoundSource.PLAYERS, 1.2F, 0.7F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // This default holds until fire sets the real radius. The value is synced so clients see
        // the blast size.
        builder.define(RADIUS, 1.75F);
    }

    public float getRadius() {
        return this.entityData.get(RADIUS);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;
        // The lifetime check runs before any movement or hit check.
        if (this.tickCount > this.lifetime) {
            discard();
            return;
        }
        // Owner is not kept across reloads; without one the blast is removed.
        if (this.owner == null) {
            discard();
            return;
        }

        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());

        // A block ahead stops the blast with a splash.
        HitResult blocked = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The path is checked before moving, so the blast never crosses a block collider. Fluids
        // are ignored, so water does not stop it.
        if (blocked.getType() != HitResult.Type.MISS) {
            // The splash happens at the block hit point and the blast is removed there without
            // striking anything this tick.
            dissipate(level, blocked.getLocation());
            return;
        }

        setPos(to.x, to.y, to.z);
        strikeMovingTargets(level);

        // Trail particles go out only on even ticks.
        if (this.tickCount % 2 == 0) {
            level.sendParticles(CYAN_DUST, getX(), getY(), getZ(), 4,
                    getRadius() * 0.5D, getRadius() * 0.5D, getRadius() * 0.5D, 0.0D);
            level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY(), getZ(), 3,
                    getRadius() * 0.4D, getRadius() * 0.4D, getRadius() * 0.4D, 0.02D);
        }
    }

    /**
     * The core rule: strike only live targets that are <em>moving</em>. A target
     * standing still is skipped and not hurt.
     */
    private void strikeMovingTargets(ServerLevel level) {
        double radius = getRadius();
        // The hit area is a cube 2 * radius on a side, not a sphere.
        AABB hitBox = new AABB(position(), position()).inflate(radius);
        // Candidates come from the hit box grown by 4 blocks on every side and stretched 4 ticks
        // of motion ahead. For example, radius 1.75 at speed 1.5 reaches 5.75 blocks sideways and
        // 11.75 blocks forward. A hit still needs overlap with hitBox.
        AABB sampleBox = hitBox.inflate(SAMPLE_MARGIN).expandTowards(getDeltaMovement().scale(SAMPLE_MARGIN));

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sampleBox, this::isCandidate)) {
            // isMoving is asked for every candidate in the sample box, not only for those touching
            // the hit box.
            boolean moving = SoulMovementTracker.isMoving(target);
            if (moving && !this.struck.contains(target.getUUID())
                    && target.getBoundingBox().intersects(hitBox)) {
                // The UUID is recorded before hurt, so a target is never tried twice by one blast,
                // even if that hit was absorbed or cancelled.
                this.struck.add(target.getUUID());
                target.hurt(waterSource(), this.damage);
                level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                        target.getZ(), 30, target.getBbWidth() * 0.5D, target.getBbHeight() * 0.4D,
                        target.getBbWidth() * 0.5D, 0.3D);
                level.sendParticles(WHITE_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                        target.getZ(), 12, target.getBbWidth() * 0.5D, target.getBbHeight() * 0.4D,
                        target.getBbWidth() * 0.5D, 0.0D);
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.0F, 1.2F);
            }
        }
    }

    /** Alive, not the owner, not a spectator or creative player, and not an ally of the owner. */
    private boolean isCandidate(LivingEntity target) {
        // The owner is never a candidate, even when the hit box covers them.
        if (target == this.owner || !target.isAlive() || target.isSpectator()) return false;
        if (target instanceof Player player && player.isCreative()) return false;
        // Allies are checked only when an owner exists.
        return this.owner == null || !target.isAlliedTo(this.owner);
    }

    private DamageSource waterSource() {
        DamageSource raw;
        // With a Tensura skill instance, the skill builds the source with this mode. Otherwise the
        // blast is the direct source and the owner is the cause.
        if (this.instance != null && this.instance.getSkill() instanceof TensuraSkill skill) {
            raw = skill.createSource(this.instance, this.owner, TensuraDamageTypes.WATER_ELEMENTAL, this.mode);
        } else {
            raw = TensuraDamageTypes.getIndirectEntityDamageSource(this.level(),
                    TensuraDamageTypes.WATER_ELEMENTAL, this, this.owner);
        }
        // The cast requires every source built above to implement TensuraDamageSource. The WATER
        // element is set on it before the hit.
        return ((TensuraDamageSource) raw).tensura$setElement(Element.WATER);
    }

    private void dissipate(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 40,
                getRadius(), getRadius() * 0.5D, getRadius(), 0.4D);
        level.sendParticles(CYAN_DUST, at.x, at.y, at.z, 20,
                getRadius() * 0.7D, getRadius() * 0.7D, getRadius() * 0.7D, 0.0D);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_SPLASH,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        discard();
    }

    private void faceMotion() {
        Vec3 d = getDeltaMovement();
        setYRot((float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Owner and skill instance are never written to save data, so the blast is dropped on unload
     * instead of coming back ownerless.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
