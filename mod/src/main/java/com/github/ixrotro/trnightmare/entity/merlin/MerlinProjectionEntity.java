/*
 * Implements a stationary decoy mob tied to one owner by UUID. On the server, project() dissolves
 * that owner's previous decoy, builds a new one with height and health derived from the owner,
 * places it on ground beside the owner, registers it in a static per-owner map and pulls attackers
 * onto it at once. Each server tick it checks that it is still the registered decoy, that the
 * owner lives and holds Merlin magic, and that its lifetime remains. It redirects mobs every 10
 * ticks and turns every 4 ticks. Death, lifetime end and replacement go through dissolve(), which
 * unregisters, plays effects and discards once.
 */
package com.github.ixrotro.trnightmare.entity.merlin;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.merlin.MerlinMagicHelper;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.MerlinMagics;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 施法者的投影分身：不移动、不主动攻击，会把附近正在攻击主人的生物的仇恨引到自己身上。
 * 主人死亡、不再持有 Merlin 魔法或持续时间结束时消散；每个主人同时只有一个分身。
 */
public class MerlinProjectionEntity extends PathfinderMob implements OwnableEntity {

    /**
     * Synced so the client can also resolve the owner, which only succeeds for players.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(MerlinProjectionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** 模型高度，取主人身高（限制在 0.6 ~ 4.0 之间）。 */
    private static final EntityDataAccessor<Float> MODEL_HEIGHT =
            SynchedEntityData.defineId(MerlinProjectionEntity.class, EntityDataSerializers.FLOAT);
    /** 总持续时长（tick），到时消散。 */
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(MerlinProjectionEntity.class, EntityDataSerializers.INT);

    /**
     * Shared across all levels and keyed by owner UUID. A projection whose entry no longer points
     * at itself discards itself on its next server tick.
     */
    private static final Map<UUID, MerlinProjectionEntity> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Reused only while it is not removed, has the synced UUID and shares this level.
     */
    @Nullable
    private LivingEntity ownerCache;
    /**
     * project() overwrites this, so 24 applies only to projections created some other way.
     */
    private double aggroRadius = 24.0;
    /**
     * Guards dissolve() so effects and sounds fire once, even when die() and tickDeath() both
     * reach it.
     */
    private boolean dissolved;

    public MerlinProjectionEntity(EntityType<? extends MerlinProjectionEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    /**
     * Zero movement speed keeps it in place, and knockback resistance 1 cancels knockback.
     * project() replaces the max-health base for each owner.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    // ---- ACTIVE：每个主人当前的分身索引（按主人 UUID）----

    @Nullable
    public static MerlinProjectionEntity of(LivingEntity owner) {
        // Returns null for a removed or other-level entry but leaves that stale entry in the map.
        MerlinProjectionEntity p = ACTIVE.get(owner.getUUID());
        if (p == null || p.isRemoved() || p.level() != owner.level()) return null;
        return p;
    }

    /**
     * Does not dissolve anything. Live projections drop out silently on their next tick, because
     * the map no longer returns them.
     */
    public static void clearAll() {
        ACTIVE.clear();
    }

    /** 为主人生成新的分身，旧分身随之消散；不在服务端时返回 null。 */
    @Nullable
    public static MerlinProjectionEntity project(LivingEntity owner, int lifetimeTicks, double healthRatio, double aggroRadius) {
        if (!(owner.level() instanceof ServerLevel level)) return null;

        // Removed before the new one is stored, so the old one's two-argument remove inside
        // dissolve() cannot evict its successor.
        MerlinProjectionEntity old = ACTIVE.remove(owner.getUUID());
        if (old != null && !old.isRemoved()) old.dissolve();

        MerlinProjectionEntity p = new MerlinProjectionEntity(MerlinMagics.PROJECTION_ENTITY.get(), level);
        p.entityData.set(OWNER, Optional.of(owner.getUUID()));
        // For example, an owner 1.8 tall stays 1.8, 0.5 becomes 0.6, and 5.0 becomes 4.0.
        p.entityData.set(MODEL_HEIGHT, Math.max(0.6f, Math.min(4.0f, owner.getBbHeight())));
        // Lifetime is never under 20 ticks, so a zero or negative request still lasts one second.
        p.entityData.set(LIFETIME, Math.max(20, lifetimeTicks));
        p.aggroRadius = aggroRadius;

        AttributeInstance mh = p.getAttribute(Attributes.MAX_HEALTH);
        // An owner with 20 max health and ratio 0.5 gives 10. Ratio 0.25 gives 5, which is raised
        // to the floor of 10.
        if (mh != null) mh.setBaseValue(Math.max(10.0, owner.getMaxHealth() * healthRatio));
        // Needed because raising the max does not refill current health.
        p.setHealth(p.getMaxHealth());

        // Pitch is dropped. Looking straight up or down leaves a near-zero vector, hence the +Z
        // fallback before normalizing.
        Vec3 fwd = new Vec3(owner.getLookAngle().x, 0, owner.getLookAngle().z);
        if (fwd.lengthSqr() < 1e-6) fwd = new Vec3(0, 0, 1);
        fwd = fwd.normalize();
        // Rotates fwd a quarter turn. fwd (0,0,1) gives right (-1,0,0), so the wanted spot is
        // owner + (-2.2, 0, 0.6).
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // 分身落在施法者侧方约两格、略靠前的地面上，避免悬空
        Vec3 spawn = p.groundSpot(owner, owner.position().add(right.scale(2.2)).add(fwd.scale(0.6)));
        p.moveTo(spawn.x, spawn.y, spawn.z, owner.getYRot(), owner.getXRot());
        p.yHeadRot = owner.getYRot();
        p.yBodyRot = owner.getYRot();

        // Registered before the spawn, so the first tick already finds itself in the map.
        ACTIVE.put(owner.getUUID(), p);
        level.addFreshEntity(p);
        MerlinMagicHelper.fx(level, spawn,
                new MerlinFxPacket(7, -1, spawn,
                        new Vec3(p.getBbWidth(), p.modelHeight(), 0), 18, 1f, 1,
                        level.getRandom().nextLong()));
        // Redirects current attackers immediately instead of waiting for the 10-tick cycle.
        p.lure();
        return p;
    }

    public float modelHeight() {
        return this.entityData.get(MODEL_HEIGHT);
    }

    public int lifetime() {
        return this.entityData.get(LIFETIME);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(MODEL_HEIGHT, 1.8f);
        builder.define(LIFETIME, 600);
    }

    /** 不挂目标选择器；引流在 tick 里手动进行。 */
    @Override
    protected void registerGoals() {
    }

    // ---- 主人绑定（OwnableEntity）----

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        // An unset owner reads as null, which makes tick() discard the entity.
        return this.entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        if (ownerCache != null && !ownerCache.isRemoved() && ownerCache.getUUID().equals(id)
                && ownerCache.level() == this.level()) {
            return ownerCache;
        }
        ownerCache = null;
        // The server resolves any loaded entity by UUID. The client can resolve only players.
        if (this.level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity living) {
            ownerCache = living;
        } else if (this.level().isClientSide()) {
            ownerCache = this.level().getPlayerByUUID(id);
        }
        return ownerCache;
    }

    /**
     * Cheap UUID checks come first: itself, the owner, and anything owned by the same owner. Team
     * alliance in either direction and ExplosionBlasts.ally follow, and these need the owner
     * loaded.
     */
    public boolean friendOf(Entity other) {
        if (other == this) return true;
        UUID ownerId = getOwnerUUID();
        if (ownerId == null) return false;
        if (other.getUUID().equals(ownerId) || (other instanceof OwnableEntity o && ownerId.equals(o.getOwnerUUID()))) {
            return true;
        }
        LivingEntity owner = getOwner();
        if (owner == null) return false;
        return owner.isAlliedTo(other) || other.isAlliedTo(owner)
                || (other instanceof LivingEntity living && ExplosionBlasts.ally(owner, living));
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Adds owner-based friendship on top of the default team check.
        return friendOf(other) || super.isAlliedTo(other);
    }

    // ---- 朝向：直接把实体转向指定点 ----

    public void faceToward(Vec3 target) {
        Vec3 from = this.getEyePosition();
        Vec3 d = target.subtract(from);
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // Converts radians to degrees and subtracts 90 so a target along +Z gives yaw 0:
        // atan2(1,0) is 90°, and 90 − 90 = 0. The pitch goes negative when the target is above.
        float yaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90.0f;
        float pitch = (float) -(Mth.atan2(d.y, horiz) * 57.2957763671875);
        setYRot(yaw);
        setXRot(pitch);
        this.yHeadRot = yaw;
        this.yBodyRot = yaw;
    }

    // ---- tick：朝向、定时引流；主人失效或到时则消散 ----

    @Override
    public void tick() {
        super.tick();
        // The client only runs the base entity tick.
        if (!(this.level() instanceof ServerLevel)) return;

        UUID ownerId = getOwnerUUID();
        // A replaced or ownerless projection is discarded without dissolve effects.
        if (ownerId == null || ACTIVE.get(ownerId) != this) {
            discard();
            return;
        }
        LivingEntity owner = getOwner();
        // Any of these ends it with effects: the owner is missing or dead, no longer holds Merlin
        // magic, or the lifetime is reached.
        if (owner == null || !owner.isAlive() || !MerlinMagicHelper.holdsMerlin(owner) || tickCount >= lifetime()) {
            dissolve();
            return;
        }
        if (tickCount % 10 == 0) lure();

        // 64 * 64 is 4096, so it turns only while within 64 blocks of the owner.
        if (tickCount % 4 == 0 && owner.distanceToSqr(this) < 64 * 64) {
            // A mob owner uses its AI target. Other owners use the last mob they hurt.
            LivingEntity target = owner instanceof Mob m ? m.getTarget() : owner.getLastHurtMob();
            if (target != null && target.isAlive()) {
                faceToward(target.getEyePosition());
            } else {
                // 无目标时跟随主人体与视线
                setYRot(owner.getYRot());
                this.yHeadRot = owner.getYHeadRot();
                this.yBodyRot = owner.yBodyRot;
                setXRot(owner.getXRot());
            }
        }
    }

    /** 把范围内"正在攻击主人"的非友方生物目标改为分身。 */
    private void lure() {
        LivingEntity owner = getOwner();
        if (owner == null) return;
        // The inflated box is a cube around the hitbox, so corner mobs a bit beyond the radius are
        // also caught.
        AABB box = this.getBoundingBox().inflate(this.aggroRadius);
        for (Mob mob : this.level().getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && m.getTarget() == owner && !friendOf(m))) {
            mob.setTarget(this);
        }
    }

    // ---- 消散 ----

    public void dissolve() {
        // Does nothing on the client or on a second call.
        if (dissolved || !(this.level() instanceof ServerLevel level)) return;
        dissolved = true;
        UUID ownerId = getOwnerUUID();
        // The two-argument remove leaves a newer projection's entry intact.
        if (ownerId != null) ACTIVE.remove(ownerId, this);
        Vec3 c = this.position();
        MerlinMagicHelper.fx(level, c,
                new MerlinFxPacket(11, this.getId(), c,
                        new Vec3(this.getBbWidth(), modelHeight(), 0), 20, 1f, 0, this.getRandom().nextLong()));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.2f, 0.8f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0f, 1.4f);
        discard();
    }

    // ---- 友军伤害免疫（绕过无敌的伤害除外）----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Damage from friends is ignored unless its type bypasses invulnerability.
        if (attacker != null && friendOf(attacker) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // Dissolving right after death removes the body before the default death handling.
        super.die(source);
        dissolve();
    }

    @Override
    protected void tickDeath() {
        // Replaces the default dying animation. The removed check skips an entity that is already
        // gone.
        if (!this.level().isClientSide() && !this.isRemoved()) {
            dissolve(); // ACTIVE 清理 + 消散 FX（不走原版死亡动画）
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        UUID ownerId = getOwnerUUID();
        // Covers removals that skip dissolve(), such as chunk unloading.
        if (!this.level().isClientSide() && ownerId != null) ACTIVE.remove(ownerId, this);
    }

    // ---- 落地位点：脚下有碰撞方块且自身不与地形碰撞，找不到则用主人位置 ----

    private Vec3 groundSpot(LivingEntity owner, Vec3 want) {
        // Scans six heights from owner Y+2 down to Y−3 at the wanted X/Z. The first spot with a
        // solid block below and room for the hitbox wins, so higher spots are preferred.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos bp = BlockPos.containing(want.x, owner.getY() + dy, want.z);
            AABB here = this.getType().getDimensions().makeBoundingBox(bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5);
            if (!this.level().getBlockState(bp.below()).getCollisionShape(this.level(), bp.below()).isEmpty()
                    && this.level().noCollision(this, here)) {
                return new Vec3(bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5);
            }
        }
        // Falls back to the owner's exact position when no height qualifies.
        return owner.position();
    }

    // ---- 行为开关 ----

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, since the in-memory registry would not survive a reload anyway.
        return false;
    }

    /** 不因远离玩家而消失。 */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // 无脚步声
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Amethyst sounds match the crystal effects played in dissolve().
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.AMETHYST_CLUSTER_BREAK;
    }
}
