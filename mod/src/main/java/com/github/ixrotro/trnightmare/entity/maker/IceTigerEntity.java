/*
 * A summoned ice tiger mob that follows its owner, bites and pounces at enemies, and shatters when
 * its lifetime runs out or its owner is lost. summon builds and configures it on the server and
 * registers it in the static ACTIVE map under the owner's UUID, shattering any tiger already
 * there. Each server tick checks that the map still points to this instance, that the owner is
 * present, and that lifetime remains. Pouncing is a small state machine in tickPounce, driven from
 * customServerAiStep. The synced BITE_AT and POUNCE_AT game-time stamps feed sinceBite and
 * sincePounce, and every removal path clears the map entry only if it still points to this tiger.
 */
package com.github.ixrotro.trnightmare.entity.maker;

import com.github.ixrotro.trnightmare.ability.magic.maker.IceMolding;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeElement;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakerMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.registry.entity.IceMoldingRegistration;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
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
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 冰形: 虎 — 跟随并守护召唤者的冰虎, 会撕咬与扑击敌人;
 * 寿命耗尽或召唤者离开时碎裂。
 */
public class IceTigerEntity extends PathfinderMob implements OwnableEntity {

    /**
     * Synced so that getOwner can also resolve the owner on the client, where it looks the UUID up
     * among players.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(IceTigerEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Game time of the last bite or pounce hit, cast to int to fit the INT serializer; sinceBite
     * subtracts it from the current time.
     */
    private static final EntityDataAccessor<Integer> BITE_AT =
            SynchedEntityData.defineId(IceTigerEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the last pounce was launched; read back through sincePounce.
     */
    private static final EntityDataAccessor<Integer> POUNCE_AT =
            SynchedEntityData.defineId(IceTigerEntity.class, EntityDataSerializers.INT);

    /** 每个召唤者同一时刻只有一头存活的冰虎。 */
    private static final Map<UUID, IceTigerEntity> ACTIVE = new HashMap<>();

    /**
     * Reused by getOwner only while it is not removed, still has the owner UUID and is in the same
     * level.
     */
    @Nullable private LivingEntity ownerCache;
    /**
     * Stays null for a tiger not created through summon, in which case source() falls back to an
     * ordinary mob attack.
     */
    @Nullable private DamageSource source;

    /**
     * Fallback values; summon overwrites all of these from its arguments and the config.
     */
    private float biteDamage = 12.0F;
    private float pounceDamage = 25.0F;
    private int pounceInterval = 80;
    private double pounceMin = 3.0;
    private double pounceMax = 10.0;
    private int lifetime = 400;
    /**
     * Counts server ticks up from zero; tick shatters the tiger when it reaches lifetime.
     */
    private int life;
    /**
     * Delay before the first pounce; after each launch it is reset to pounceInterval and counts
     * down only while no pounce is in flight.
     */
    private int pounceCooldown = 30;
    /**
     * -1 means no pounce is in flight; 0 or more counts the ticks since launch.
     */
    private int pounceTicks = -1;
    /**
     * Set once a pounce strikes a foe, so each leap damages at most one target.
     */
    private boolean pounceHit;
    /**
     * Makes shatter run once, since tick, die and tickDeath can each call it.
     */
    private boolean shattered;

    public IceTigerEntity(EntityType<? extends IceTigerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    /**
     * Default attributes for the entity type; summon then overrides health, armor, speed and
     * attack damage per cast.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.ATTACK_DAMAGE, 12.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.2D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    /**
     * 召唤一头冰虎跟随在施法者身边；若该施法者已有冰虎则旧的碎裂。
     * 仅在服务器端生效，失败时返回 null。
     */
    @Nullable
    public static IceTigerEntity summon(LivingEntity owner, DamageSource source,
                                        float biteDamage, float pounceDamage,
                                        NightmareMakerMagicConfig.IceMoldingTiger cfg) {
        // Client levels get nothing, so all spawning, registration and effects happen on the
        // server.
        if (!(owner.level() instanceof ServerLevel server)) {
            return null;
        }
        IceTigerEntity tiger = new IceTigerEntity(IceMoldingRegistration.ICE_TIGER.get(), server);
        tiger.entityData.set(OWNER, Optional.of(owner.getUUID()));
        // The config values are clamped from below, for example maxHealth 0 becomes 1 and speed 0
        // becomes 0.05.
        tiger.setBase(Attributes.MAX_HEALTH, Math.max(1.0D, cfg.maxHealth));
        tiger.setBase(Attributes.ARMOR, Math.max(0.0D, cfg.armor));
        tiger.setBase(Attributes.MOVEMENT_SPEED, Math.max(0.05D, cfg.speed));
        tiger.setBase(Attributes.ATTACK_DAMAGE, Math.max(0.5D, biteDamage));
        // Health is set after max health is raised, so the tiger spawns at full health instead of
        // the default 60.
        tiger.setHealth(tiger.getMaxHealth());
        tiger.source = source;
        tiger.biteDamage = biteDamage;
        tiger.pounceDamage = pounceDamage;
        tiger.pounceInterval = Math.max(10, cfg.pounceIntervalTicks);
        tiger.pounceMin = Math.max(0.0D, cfg.pounceMinRange);
        // Keeps the pounce window non-empty: with min 8 and max 5 the max becomes 8.5.
        tiger.pounceMax = Math.max(tiger.pounceMin + 0.5D, cfg.pounceMaxRange);
        tiger.lifetime = Math.max(20, cfg.lifetimeTicks);

        // Both stamps are placed 1000 ticks back, so sinceBite and sincePounce start large and no
        // bite or pounce reads as having just happened.
        int now = (int) server.getGameTime();
        tiger.entityData.set(BITE_AT, now - 1000);
        tiger.entityData.set(POUNCE_AT, now - 1000);

        // The preferred spot is two blocks ahead of the owner on the horizontal plane; groundSpot
        // falls back to random nearby spots if it is blocked.
        Vec3 forward = MakerMagic.flatForward(owner);
        Vec3 want = owner.position().add(forward.scale(2.0D));
        Vec3 spot = tiger.groundSpot(owner, want);
        float yaw = owner.getYRot();
        tiger.moveTo(spot.x, spot.y, spot.z, yaw, 0.0F);
        tiger.yHeadRot = yaw;
        tiger.yBodyRot = yaw;

        // The new tiger replaces the old one in the map first, so the old tiger's shatter, which
        // removes only its own entry, leaves the new entry in place.
        IceTigerEntity old = ACTIVE.put(owner.getUUID(), tiger);
        if (old != null && old != tiger && !old.isRemoved()) {
            old.shatter();
        }
        // On a failed spawn the map entry is removed only if it still maps to this tiger.
        if (!server.addFreshEntity(tiger)) {
            ACTIVE.remove(owner.getUUID(), tiger);
            return null;
        }

        // Gives the tiger an immediate target from the owner's focus within 32 blocks, so it need
        // not wait for its target goals.
        LivingEntity focus = IceMolding.ownerFocus(owner, tiger, 32.0D);
        if (focus != null) {
            tiger.setTarget(focus);
        }
        // The impact seed comes from the tiger's random source.
        MakerMagic.impact(server, MakeElement.ICE, spot.add(0.0D, 0.6D, 0.0D), 1.6F, tiger.getRandom().nextLong());
        server.playSound(null, spot.x, spot.y, spot.z, MakeElement.ICE.formSound(), SoundSource.PLAYERS, 1.4f, 0.6f);
        server.playSound(null, spot.x, spot.y, spot.z, SoundEvents.POLAR_BEAR_WARNING, SoundSource.PLAYERS, 1.0f, 1.3f);
        return tiger;
    }

    /**
     * Does nothing if the entity has no instance of the attribute.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        // Very old defaults keep the time-since values large for a tiger never stamped by summon.
        builder.define(BITE_AT, -100000);
        builder.define(POUNCE_AT, -100000);
    }

    /**
     * Lower priorities win: melee at 2 takes MOVE from follow at 3. Targeting prefers whoever hurt
     * the owner, then whoever the owner hurt, then attackers of the tiger, then nearby mobs
     * targeting the owner.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.35D, true));
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new OwnerTargetGoal(this, true));
        this.targetSelector.addGoal(2, new OwnerTargetGoal(this, false));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(4,
                new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false, this::threatensOwner));
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        // With no owner UUID the tiger is ownerless, which tick answers by discarding it.
        UUID id = this.getOwnerUUID();
        if (id == null) {
            return null;
        }
        if (this.ownerCache != null && !this.ownerCache.isRemoved()
                && this.ownerCache.getUUID().equals(id) && this.ownerCache.level() == this.level()) {
            return this.ownerCache;
        }
        // The cache is cleared before the lookup, so a failed lookup returns null rather than a
        // stale entity.
        this.ownerCache = null;
        if (this.level() instanceof ServerLevel server
                && server.getEntity(id) instanceof LivingEntity living) {
            this.ownerCache = living;
        } else if (this.level().isClientSide()) {
            this.ownerCache = this.level().getPlayerByUUID(id);
        }
        return this.ownerCache;
    }

    public float sinceBite(float partial) {
        // Ticks since the last bite plus the partial tick, for smooth animation: at game time 5000
        // with BITE_AT 4990 and partial 0.5 this gives 10.5.
        return this.level().getGameTime() - this.entityData.get(BITE_AT) + partial;
    }

    public float sincePounce(float partial) {
        return this.level().getGameTime() - this.entityData.get(POUNCE_AT) + partial;
    }

    /** 目标是否正以召唤者为攻击对象且并非友方。 */
    private boolean threatensOwner(LivingEntity target) {
        // Used as the filter for the priority-4 target goal: only a non-friendly Mob whose current
        // target is the owner qualifies.
        LivingEntity owner = this.getOwner();
        if (owner == null) {
            return false;
        }
        if (!(target instanceof Mob mob) || mob.getTarget() != owner) {
            return false;
        }
        if (friendOf(target)) {
            return false;
        }
        return true;
    }

    public boolean friendOf(Entity other) {
        // The UUID check also counts the owner as a friend when the owner entity cannot be
        // resolved.
        return IceMolding.friend(this.getOwner(), this, other)
                || (this.getOwnerUUID() != null && other.getUUID().equals(this.getOwnerUUID()));
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Friends count as allies in addition to the vanilla team rules.
        return friendOf(other) || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Stops the vanilla goals from choosing the owner or the owner's friends.
        return !friendOf(target) && super.canAttack(target);
    }

    private DamageSource source() {
        // Summoned tigers deal damage through the caster's source, which attributes the damage to
        // whatever that source names.
        return this.source != null ? this.source : this.damageSources().mobAttack(this);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Called by the melee goal; it uses biteDamage through MakerMagic.hurt instead of the
        // vanilla attack.
        if (!(target instanceof LivingEntity living) || !(this.level() instanceof ServerLevel level)
                || friendOf(target)) {
            return false;
        }
        // Stamped before the damage roll, so the bite shows even when the hit is refused.
        this.entityData.set(BITE_AT, (int) level.getGameTime());
        boolean hurt = MakerMagic.hurt(living, source(), this.biteDamage);
        if (hurt) {
            LivingEntity owner = this.getOwner();
            // Secondary ice effects are credited to the owner when present, otherwise to the
            // tiger.
            MakerMagic.secondary(MakeElement.ICE, owner != null ? owner : this, living);
        }
        Vec3 at = living.getBoundingBox().getCenter();
        MakerMagic.impact(level, MakeElement.ICE, at, 0.6F, this.getId() * 41L + level.getGameTime());
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_HIT, SoundSource.PLAYERS, 1.0F, 0.8F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.POLAR_BEAR_WARNING, SoundSource.PLAYERS, 0.6F, 1.6f);
        // Returns whether the damage landed, which the melee goal reads as the attack result.
        return hurt;
    }

    @Override
    public void tick() {
        super.tick();
        // Lifetime and ownership are checked only on the server; clients just render.
        if (!(this.level() instanceof ServerLevel)) {
            return;
        }
        UUID id = this.getOwnerUUID();
        // Silent discard, with no shatter effect, for a tiger that was replaced in the map or has
        // no owner.
        if (id == null || ACTIVE.get(id) != this) {
            this.discard();
            return;
        }
        LivingEntity owner = this.getOwner();
        // An owner that is gone, dead or in another dimension ends the summon.
        if (owner == null || !owner.isAlive() || owner.level() != this.level()) {
            shatter();
            return;
        }
        // Pre-increment: with lifetime 400 the tiger shatters on its 400th server tick.
        if (++this.life >= this.lifetime) {
            shatter();
            return;
        }

        // The local target keeps its old value after setTarget(null), so the refocus below waits
        // at least until the next tick.
        LivingEntity target = this.getTarget();
        if (target != null && (!target.isAlive() || friendOf(target))) {
            this.setTarget(null);
        }
        // Every 10 ticks an idle tiger asks for the owner's focus again.
        if (target == null && this.tickCount % 10 == 0) {
            LivingEntity focus = IceMolding.ownerFocus(owner, this, 32.0D);
            if (focus != null) {
                this.setTarget(focus);
            }
        }

        // Footstep sound every 6 ticks while on the ground with horizontal speed above about 0.063
        // blocks per tick (0.004 squared).
        if (this.tickCount % 6 == 0 && this.getDeltaMovement().horizontalDistanceSqr() > 0.004D && this.onGround()) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.GLASS_STEP, SoundSource.NEUTRAL, 0.35F, 1.2F);
        }
    }

    @Override
    protected void customServerAiStep() {
        // Pouncing runs after the vanilla AI step, so the leap velocity it sets overrides goal
        // movement for that tick.
        super.customServerAiStep();
        if (this.level() instanceof ServerLevel level) {
            tickPounce(level);
        }
    }

    private void tickPounce(ServerLevel level) {
        // In-flight phase: look for one foe to hit, then end the leap when it lands or times out;
        // no new pounce can start meanwhile.
        if (this.pounceTicks >= 0) {
            this.pounceTicks++;
            if (!this.pounceHit) {
                LivingEntity owner = this.getOwner();
                // The hit box is the tiger's box grown by 0.6 blocks on every side.
                AABB box = this.getBoundingBox().inflate(0.6D);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> IceMolding.foe(owner, this, e))) {
                    this.pounceHit = true;
                    MakerMagic.hurt(e, source(), this.pounceDamage);
                    MakerMagic.secondary(MakeElement.ICE, owner != null ? owner : this, e);
                    Vec3 at = e.getBoundingBox().getCenter();
                    MakerMagic.impact(level, MakeElement.ICE, at, 1.4F, this.getId() * 59L + level.getGameTime());
                    level.playSound(null, at.x, at.y, at.z,
                            MakeElement.ICE.heavySound(), SoundSource.PLAYERS, 1.2F, 0.9f);
                    // A pounce hit also stamps BITE_AT, so the bite plays on contact.
                    this.entityData.set(BITE_AT, (int) level.getGameTime());
                    break;
                }
            }
            // A leap ends once it has lasted over 4 ticks and is on the ground, or after 30 ticks
            // regardless; a miss leaves a ground impact.
            if ((this.pounceTicks > 4 && this.onGround()) || this.pounceTicks > 30) {
                if (!this.pounceHit) {
                    MakerMagic.impact(level, MakeElement.ICE, this.position().add(0.0D, 0.2D, 0.0D),
                            0.9F, this.getId() * 61L + level.getGameTime());
                }
                this.pounceTicks = -1;
            }
            return;
        }

        if (this.pounceCooldown > 0) {
            this.pounceCooldown--;
            return;
        }
        LivingEntity target = this.getTarget();
        // Launch only from the ground, at a live target that is not a friend.
        if (target == null || !target.isAlive() || !this.onGround() || friendOf(target)) {
            return;
        }
        double d = this.distanceTo(target);
        // Distance is measured between positions and must lie in [pounceMin, pounceMax], with a
        // clear line of sight.
        if (d < this.pounceMin || d > this.pounceMax || !this.hasLineOfSight(target)) {
            return;
        }

        // Leap speed grows with horizontal distance h: hs = h/7 clamped to [0.45, 1.6], so h=7
        // gives 1.0 and h=3 gives 0.45. Lift is 0.42 plus 0.08 per block the target is higher,
        // capped at +0.30: a target 2 blocks up gives 0.58, a lower one 0.42.
        Vec3 to = target.position().subtract(this.position());
        Vec3 flat = new Vec3(to.x, 0.0D, to.z);
        double h = flat.length();
        // A target straight above or below has no horizontal direction, and dividing by h would
        // fail.
        if (h < 0.001D) {
            return;
        }
        Vec3 dir = flat.scale(1.0D / h);
        double hs = Mth.clamp(h / 7.0D, 0.45D, 1.6D);
        double vy = 0.42D + Mth.clamp(to.y * 0.08D, 0.0D, 0.30D);
        this.setDeltaMovement(dir.x * hs, vy, dir.z * hs);
        // Flags the new velocity to be sent to clients.
        this.hasImpulse = true;
        // Stops the path so navigation does not fight the leap.
        this.getNavigation().stop();
        // Minecraft yaw from the direction; the constant converts radians to degrees.
        float yaw = (float) (Mth.atan2(-dir.x, dir.z) * 57.2957763671875D);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;

        this.entityData.set(POUNCE_AT, (int) level.getGameTime());
        this.pounceTicks = 0;
        this.pounceHit = false;
        this.pounceCooldown = this.pounceInterval;
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.POLAR_BEAR_WARNING, SoundSource.PLAYERS, 1.2F, 1.1f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), MakeElement.ICE.formSound(), SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    public void shatter() {
        // Client calls and repeat calls do nothing; the two-argument remove clears the map only if
        // it still holds this tiger.
        if (this.shattered || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.shattered = true;
        UUID id = this.getOwnerUUID();
        if (id != null) {
            ACTIVE.remove(id, this);
        }
        IceMolding.shatter(level, this.position().add(0.0D, 0.6D, 0.0D), 1, 1.0F,
                this.yBodyRot, 0.0F, this.getId() * 7L + level.getGameTime());
        this.discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // The owner and friends cannot damage the tiger unless the damage type bypasses
        // invulnerability.
        if (attacker != null && friendOf(attacker) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // Death always ends in a shatter, so no corpse stays behind.
        super.die(source);
        shatter();
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death animation; the extra discard still removes the entity when
        // shatter has already run and returns early.
        if (!this.level().isClientSide() && !this.isRemoved()) {
            shatter();
            this.discard();
        }
    }

    @Override
    public void onRemovedFromLevel() {
        // Covers removals that skip shatter, such as discard from tick or unloading.
        super.onRemovedFromLevel();
        UUID id = this.getOwnerUUID();
        if (!this.level().isClientSide() && id != null) {
            ACTIVE.remove(id, this);
        }
    }

    /**
     * Tries the wanted spot, then up to nine random points within 2 blocks of the owner on each
     * axis; each column is scanned from owner Y+2 down to Y-3. A cell is taken when the block
     * below has a sturdy top face and the tiger's box fits; otherwise the owner's position is
     * used.
     */
    private Vec3 groundSpot(LivingEntity owner, Vec3 want) {
        for (int i = 0; i < 10; i++) {
            Vec3 at = (i == 0) ? want : owner.position().add(
                    (this.getRandom().nextDouble() - 0.5D) * 4.0D, 0.0D,
                    (this.getRandom().nextDouble() - 0.5D) * 4.0D);
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos pos = BlockPos.containing(at.x, owner.getY() + dy, at.z);
                BlockState below = this.level().getBlockState(pos.below());
                AABB box = this.getType().getDimensions().makeBoundingBox(
                        pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
                if (below.isFaceSturdy(this.level(), pos.below(), Direction.UP)
                        && this.level().noCollision(this, box)) {
                    return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
                }
            }
        }
        return owner.position();
    }

    @Override
    public boolean shouldBeSaved() {
        // Not written to disk, so a tiger does not outlive an unload; the static map is held only
        // in memory.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns it; lifetime and owner checks end it instead.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean canFreeze() {
        // Immune to freezing.
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GLASS_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GLASS_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.GLASS_STEP, 0.3F, 1.3F);
    }

    /** 没有目标且召唤者过远时追上去，并看向他。 */
    private static final class FollowOwnerGoal extends Goal {

        private final IceTigerEntity tiger;
        private int repath;

        FollowOwnerGoal(IceTigerEntity tiger) {
            this.tiger = tiger;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = this.tiger.getOwner();
            return owner != null && !owner.isSpectator()
                    && this.tiger.getTarget() == null
                    && this.tiger.distanceToSqr(owner) > 25.0D;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity owner = this.tiger.getOwner();
            return owner != null && this.tiger.getTarget() == null
                    && this.tiger.distanceToSqr(owner) > 6.25D;
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            this.tiger.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity owner = this.tiger.getOwner();
            if (owner == null) {
                return;
            }
            this.tiger.getLookControl().setLookAt(owner, 10.0F, this.tiger.getMaxHeadXRot());
            // repath starts at 0, so the first tick paths at once, then it re-paths every 10 ticks
            // while looking at the owner.
            if (--this.repath > 0) {
                return;
            }
            this.repath = 10;
            this.tiger.getNavigation().moveTo(owner, 1.25D);
        }
    }

    /**
     * 锁定召唤者的仇敌：defend 为 true 时攻击最近伤害召唤者的单位，否则攻击召唤者最近伤害的单位。
     * 通过时间戳判断记录是否为新的，不攻击友方。
     */
    private static final class OwnerTargetGoal extends TargetGoal {

        private final IceTigerEntity tiger;
        private final boolean defend;
        @Nullable private LivingEntity pick;
        /**
         * Timestamp of the last owner record acted on, so the same hit does not trigger a retarget
         * twice.
         */
        private int stamp;

        OwnerTargetGoal(IceTigerEntity mob, boolean defend) {
            // false for mustSee, so no line of sight is needed to keep the target.
            super(mob, false);
            this.tiger = mob;
            this.defend = defend;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = this.tiger.getOwner();
            if (owner == null) {
                return false;
            }
            // pick is stored even when canUse returns false; start reads it only after a true
            // result.
            this.pick = this.defend ? owner.getLastHurtByMob() : owner.getLastHurtMob();
            int at = this.defend ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            // Only a timestamp different from the stored stamp counts as a new record.
            return at != this.stamp
                    && this.pick != null
                    && this.pick != this.tiger
                    && !this.tiger.friendOf(this.pick)
                    && canAttack(this.pick, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            // Sets the target, then stores the record's timestamp so the goal waits for the next
            // hit.
            this.mob.setTarget(this.pick);
            LivingEntity owner = this.tiger.getOwner();
            if (owner != null) {
                this.stamp = this.defend
                        ? owner.getLastHurtByMobTimestamp()
                        : owner.getLastHurtMobTimestamp();
            }
            super.start();
        }
    }
}
