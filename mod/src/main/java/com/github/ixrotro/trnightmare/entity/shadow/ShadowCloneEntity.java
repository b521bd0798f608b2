package com.github.ixrotro.trnightmare.entity.shadow;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.shadow.ShadowMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ShadowMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.ShadowMagicRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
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
 * A shadow copy of its caster that fights beside it for a limited time.
 *
 * <p>It is never saved with the world. Its pairing to the caster is the synched
 * owner UUID, and it dissolves once the caster is gone or dead, or its lifetime
 * runs out.
 */
public class ShadowCloneEntity extends PathfinderMob implements OwnableEntity {
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(ShadowCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Float> MODEL_HEIGHT =
            SynchedEntityData.defineId(ShadowCloneEntity.class, EntityDataSerializers.FLOAT);

    /** Live clones per caster, so re-summoning can dissolve last summon's. */
    private static final Map<UUID, List<ShadowCloneEntity>> ACTIVE = new HashMap<>();

    @Nullable private LivingEntity ownerCache;
    /** The cast that spawned this clone; its melee hits are dealt through it. */
    @Nullable private ShadowMagic.Hit hit;
    /**
     * Default only; raise() and puppet() always set their own lifetime.
     */
    private int lifetime = 300;
    private int life;
    private boolean dissolved;

    public ShadowCloneEntity(EntityType<? extends ShadowCloneEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.2D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    /**
     * Summon (or re-summon) the caster's clones. It dissolves whatever the caster
     * already has out and places the new ones in a row beside and slightly behind
     * the caster, all going after the caster's current or last target. Health and
     * damage are shares of the caster's own, with configured minimums. Returns how
     * many were summoned.
     */
    public static int raise(ShadowMagic.Hit hit, NightmareShadowMagicConfig.ShadowClone cfg) {
        LivingEntity owner = hit.caster();
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }
        // One set at a time.
        List<ShadowCloneEntity> old = ACTIVE.remove(owner.getUUID());
        if (old != null) {
            for (ShadowCloneEntity held : new ArrayList<>(old)) {
                if (!held.isRemoved()) held.dissolve();
            }
        }
        // At least 1 and at most 6 clones, whatever the config says.
        int rows = Math.max(1, Math.min(6, cfg.count));
        // With max health 40, share 0.25 and minimum 10, each clone gets max(10, 10) = 10 health.
        double hp = Math.max(cfg.minHealth, owner.getMaxHealth() * cfg.healthShare);
        AttributeInstance attribute = owner.getAttribute(Attributes.ATTACK_DAMAGE);
        // A caster with no attack damage attribute counts as 1 damage.
        double melee = attribute == null ? 1.0D : owner.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The hit's scale multiplies after the floor, so the minimum is scaled as well. With melee
        // 10, share 0.5, minimum 2 and scale 1.5, this gives max(2, 5) * 1.5 = 7.5.
        double atk = Math.max(cfg.minDamage, melee * cfg.damageShare) * hit.scale();

        Vec3 fwd = new Vec3(owner.getLookAngle().x, 0.0D, owner.getLookAngle().z);
        // Looking straight up or down leaves no horizontal part, so +Z is used to keep normalize()
        // from dividing by zero.
        fwd = fwd.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : fwd.normalize();
        // Forward turned a quarter turn in the horizontal plane; forward (0, 0, 1) gives side (-1,
        // 0, 0).
        Vec3 side = new Vec3(-fwd.z, 0.0D, fwd.x);
        LivingEntity target = initialTarget(owner);
        List<ShadowCloneEntity> made = new ArrayList<>();
        // The set is registered before any clone is added, because a clone's first server tick
        // discards it unless it is already in its caster's list.
        ACTIVE.put(owner.getUUID(), made);

        for (int i = 0; i < rows; i++) {
            // Spreads the clones evenly from -1 to 1 across the row; a lone clone goes to one side
            // instead of the centre. With 3 rows, i = 0, 1, 2 gives -1, 0, 1, which line 139 turns
            // into -1.6, 0 and 1.6 blocks sideways.
            double off = rows == 1 ? 1.0D : (i / (double) (rows - 1) - 0.5D) * 2.0D;
            ShadowCloneEntity clone = new ShadowCloneEntity(ShadowMagicRegistration.SHADOW_CLONE.get(), level);
            clone.entityData.set(OWNER, Optional.of(owner.getUUID()));
            clone.entityData.set(MODEL_HEIGHT, Math.max(0.6F, Math.min(4.0F, owner.getBbHeight())));
            clone.setBase(Attributes.MAX_HEALTH, hp);
            clone.setBase(Attributes.ATTACK_DAMAGE, Math.max(0.5D, atk));
            // Must follow the MAX_HEALTH change, because health is clamped to the current maximum;
            // set earlier, it would stay at the default 20.
            clone.setHealth(clone.getMaxHealth());
            // Lifetime is at least 20 ticks.
            clone.lifetime = Math.max(20, cfg.lifetimeTicks);
            clone.hit = hit;
            // The wanted spot is the row offset beside the caster and half a block behind it.
            Vec3 spot = clone.groundSpot(owner, owner.position().add(side.scale(off * 1.6D)).subtract(fwd.scale(0.5D)));
            clone.moveTo(spot.x, spot.y, spot.z, owner.getYRot(), 0.0F);
            clone.yHeadRot = owner.getYRot();
            clone.yBodyRot = owner.getYRot();
            if (target != null) {
                clone.setTarget(target);
            }
            made.add(clone);
            level.addFreshEntity(clone);
            ShadowMagic.fx(level, spot, new ShadowMagicFxPacket(
                    4, owner.getId(), clone.getId(), spot,
                    new Vec3(clone.getBbWidth(), clone.modelHeight(), 0.0D), 0,
                    1.0F, 0.0F, clone.getRandom().nextLong()));
        }
        Vec3 at = owner.position();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.4F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 0.5F);
        return rows;
    }

    /**
     * A motionless clone of the caster: no AI, no gravity, invulnerable, standing
     * at {@code at} for {@code lifetimeTicks} before it fades. Returns the clone,
     * or null when not on the server.
     */
    @Nullable
    public static ShadowCloneEntity puppet(ShadowMagic.Hit hit, Vec3 at, float yaw, int lifetimeTicks) {
        LivingEntity owner = hit.caster();
        if (!(owner.level() instanceof ServerLevel level)) return null;
        ShadowCloneEntity clone = new ShadowCloneEntity(ShadowMagicRegistration.SHADOW_CLONE.get(), level);
        clone.entityData.set(OWNER, Optional.of(owner.getUUID()));
        clone.entityData.set(MODEL_HEIGHT, Math.max(0.6F, Math.min(4.0F, owner.getBbHeight())));
        // Lifetime is at least 1 tick.
        clone.lifetime = Math.max(1, lifetimeTicks);
        clone.hit = hit;
        clone.setNoAi(true);
        clone.setNoGravity(true);
        clone.setInvulnerable(true);
        clone.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        clone.yHeadRot = yaw;
        clone.yBodyRot = yaw;
        // Track it with the caster's other clones; an untracked clone discards itself.
        ACTIVE.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>()).add(clone);
        level.addFreshEntity(clone);
        ShadowMagic.fx(level, at, new ShadowMagicFxPacket(
                4, owner.getId(), clone.getId(), at,
                new Vec3(clone.getBbWidth(), clone.modelHeight(), 0.0D), 0,
                1.0F, 0.0F, clone.getRandom().nextLong()));
        return clone;
    }

    /** The caster's standing attack target for the clones to pick up on spawn. */
    @Nullable
    private static LivingEntity initialTarget(LivingEntity owner) {
        LivingEntity mob = owner instanceof Mob m ? m.getTarget() : null;
        if (mob == null) {
            mob = owner.getLastHurtMob();
        }
        if (mob == null) {
            mob = owner.getLastHurtByMob();
        }
        // Only a living enemy of the caster is handed on; otherwise the clones spawn without a
        // target.
        return mob != null && mob.isAlive() && ExplosionBlasts.enemy(owner, mob) ? mob : null;
    }

    private void setBase(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /** The caster's height at spawn, clamped to 0.6 to 4 blocks. */
    public float modelHeight() {
        return this.entityData.get(MODEL_HEIGHT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        // The caster's height, set when the clone is spawned.
        builder.define(MODEL_HEIGHT, 1.8F);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3D, true));
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new OwnerTargetGoal(this, 0)); // caster's own target
        this.targetSelector.addGoal(2, new OwnerTargetGoal(this, 1)); // anything the caster hits
        this.targetSelector.addGoal(3, new OwnerTargetGoal(this, 2)); // whatever hits the caster
        this.targetSelector.addGoal(4, new HurtByTargetGoal(this));
        // Defend the caster: engage mobs that are targeting the owner.
        this.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                this::threatensOwner));
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    /** The caster while it is loaded in this clone's level, otherwise null. */
    @Nullable
    @Override
    public LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        // The cache is reused only while that entity is still present, still has the owner's UUID
        // and is in this level; otherwise it is looked up again.
        if (ownerCache != null && !ownerCache.isRemoved() && ownerCache.getUUID().equals(id)
                && ownerCache.level() == level()) return ownerCache;
        ownerCache = null;
        if (level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity living) {
            ownerCache = living;
        } else if (level().isClientSide()) {
            // On the client only players can be found by UUID, so a non-player caster yields null
            // there.
            ownerCache = level().getPlayerByUUID(id);
        }
        return ownerCache;
    }

    private boolean threatensOwner(LivingEntity entity) {
        LivingEntity owner = getOwner();
        return owner != null && entity instanceof Mob mob && mob.getTarget() == owner && !friendOf(entity);
    }

    /**
     * Friendly to itself, its caster, anything else the caster owns (including
     * sibling clones), and anything allied with the caster in either direction.
     */
    public boolean friendOf(Entity entity) {
        if (entity == this) return true;
        UUID ownerId = getOwnerUUID();
        if (ownerId == null) return false;
        if (entity.getUUID().equals(ownerId)) return true;
        // Sibling clones carry the same owner UUID, so they match here.
        if (entity instanceof OwnableEntity ownable && ownerId.equals(ownable.getOwnerUUID())) return true;
        LivingEntity owner = getOwner();
        if (owner == null) return false;
        return owner.isAlliedTo(entity) || entity.isAlliedTo(owner)
                || (entity instanceof LivingEntity living && ExplosionBlasts.ally(owner, living));
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        return friendOf(entity) || super.isAlliedTo(entity);
    }

    /** Never melee a friendly, including sibling clones. */
    @Override
    public boolean canAttack(LivingEntity target) {
        return !friendOf(target) && super.canAttack(target);
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Refuse to target anything friendly, whatever sets the target.
        if (target != null && friendOf(target)) return;
        super.setTarget(target);
    }

    /**
     * Melee hits are dealt as darkness damage through the caster's magic, using
     * the clone's attack damage, instead of vanilla mob melee.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        LivingEntity owner = getOwner();
        // Without its cast or a loaded caster, the clone deals no melee damage at all.
        if (hit == null || owner == null || !(target instanceof LivingEntity living) || friendOf(living)) {
            return false;
        }
        // Damage is dealt with the caster as its source, through the cast's magic and mode.
        boolean hurt = SplitMagicDamage.hurt(hit.magic(), hit.instance(), owner, hit.mode(), living,
                TensuraDamageTypes.DARKNESS_ELEMENTAL, (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (hurt) {
            setLastHurtMob(living);
            level().playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 0.5F, 1.4F);
        }
        return hurt;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel)) {
            return;
        }
        // A clone with no seat in its caster's set does not haunt the field.
        UUID ownerId = getOwnerUUID();
        List<ShadowCloneEntity> set = ownerId == null ? null : ACTIVE.get(ownerId);
        if (set == null || !set.contains(this)) {
            discard();
            return;
        }
        LivingEntity owner = getOwner();
        // Short-circuit order means life only advances while the hit and a living owner exist.
        // With a lifetime of 300, the clone dissolves on its 300th server tick.
        if (hit == null || owner == null || !owner.isAlive() || ++life >= lifetime) {
            dissolve();
        }
    }

    /** Remove this clone from its caster's set. */
    private void forget() {
        UUID id = getOwnerUUID();
        if (id == null) return;
        List<ShadowCloneEntity> set = ACTIVE.get(id);
        if (set != null) {
            set.remove(this);
            // Two-argument remove drops the key only while it still maps to this list, so a newer
            // set registered by raise() survives an old clone's cleanup.
            if (set.isEmpty()) ACTIVE.remove(id, set);
        }
    }

    /** Fade out with a burst effect and sounds, then discard. */
    public void dissolve() {
        // The flag makes this run once. die() calls it, then tickDeath() and remove() run later,
        // and those repeat calls must not replay the effects.
        if (dissolved || !(level() instanceof ServerLevel level)) {
            return;
        }
        dissolved = true;
        forget();
        Vec3 c = position();
        ShadowMagic.fx(level, c, new ShadowMagicFxPacket(
                5, -1, getId(), c,
                new Vec3(getBbWidth(), modelHeight(), 0.0D), 0,
                getYRot(), 0.0F, getRandom().nextLong()));
        level().playSound(null, c.x, c.y, c.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.4F, 0.6F);
        level().playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6F, 0.5F);
        discard();
    }

    /** Ignores damage from its own side unless it bypasses invulnerability. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Friendly damage is ignored unless its type bypasses invulnerability.
        if (attacker != null && friendOf(attacker)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /** A killed clone dissolves right away. */
    @Override
    public void die(DamageSource source) {
        // The clone dissolves as soon as it dies instead of lying on the ground.
        super.die(source);
        dissolve();
    }

    @Override
    protected void tickDeath() {
        // Replaces the death animation: the body is removed at once.
        if (!level().isClientSide() && !isRemoved()) {
            dissolve();
            discard();
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Every removal, not only dissolve(), takes the clone out of the static map, so the map
        // holds no removed entities.
        if (!level().isClientSide()) {
            forget();
        }
    }

    /**
     * A free spot with solid footing, searched from 2 blocks above to 3 below the
     * owner's height: first at {@code want}, then at random spots near the owner.
     * Falls back to the owner's position.
     */
    private Vec3 groundSpot(LivingEntity owner, Vec3 want) {
        for (int attempt = 0; attempt < 10; attempt++) {
            // Later tries pick random spots within 2 blocks of the caster on each horizontal axis.
            Vec3 spot = attempt == 0 ? want : owner.position().add(
                    (getRandom().nextDouble() - 0.5D) * 4.0D, 0.0D,
                    (getRandom().nextDouble() - 0.5D) * 4.0D);
            // Checks from 2 blocks above the caster's feet down to 3 below and takes the highest
            // spot that fits.
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos pos = BlockPos.containing(spot.x, owner.getY() + dy, spot.z);
                BlockState below = level().getBlockState(pos.below());
                AABB box = getType().getDimensions()
                        .makeBoundingBox(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
                if (below.isFaceSturdy(level(), pos.below(), net.minecraft.core.Direction.UP)
                        && level().noCollision(this, box)) {
                    return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
                }
            }
        }
        // This fallback is not checked for footing or room.
        return owner.position();
    }

    @Override
    public boolean shouldBeSaved() {
        // Clones are never written to disk, which matches the in-memory set.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Only dissolving ends a clone; it is never despawned for being far from players.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SCULK_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SOUL_ESCAPE.value();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    /** Keeps the clone at the owner's side when it has no fight. */
    private static final class FollowOwnerGoal extends Goal {
        private final ShadowCloneEntity clone;
        private int repath;

        FollowOwnerGoal(ShadowCloneEntity clone) {
            this.clone = clone;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = clone.getOwner();
            // Starts following beyond 4 blocks and keeps going until within 2.5 blocks, so the
            // goal does not switch on and off at a single distance.
            return owner != null && !owner.isSpectator() && clone.getTarget() == null
                    && clone.distanceToSqr(owner) > 16.0D;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity owner = clone.getOwner();
            return owner != null && clone.getTarget() == null && clone.distanceToSqr(owner) > 6.25D;
        }

        @Override
        public void start() {
            // Zero makes the first tick path at once; after that it repaths every 10 ticks.
            repath = 0;
        }

        @Override
        public void stop() {
            clone.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity owner = clone.getOwner();
            if (owner == null) return;
            clone.getLookControl().setLookAt(owner, 10.0F, clone.getMaxHeadXRot());
            if (--repath <= 0) {
                repath = 10;
                clone.getNavigation().moveTo(owner, 1.3D);
            }
        }
    }

    /** Picks up the caster's own, newly given, attack targets. */
    private static final class OwnerTargetGoal extends TargetGoal {
        private final ShadowCloneEntity clone;
        private final int kind; // 0 = caster's current attack target, 1 = last mob the caster hit, 2 = whatever hit the caster
        @Nullable private LivingEntity pick;
        /**
         * Timestamp of the last hurt event already acted on, so the same hit is not picked again
         * after the target is dropped. MIN_VALUE lets the first event count.
         */
        private int stamp = Integer.MIN_VALUE;

        OwnerTargetGoal(ShadowCloneEntity clone, int kind) {
            // False: the target need not be in sight.
            super(clone, false);
            this.clone = clone;
            this.kind = kind;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = clone.getOwner();
            if (owner == null) return false;
            if (kind == 0) {
                pick = owner instanceof Mob m ? m.getTarget() : null;
                // Only a caster that is a Mob has an attack target. A pick equal to the current
                // target is skipped, so the goal does not restart on every check.
                return pick != null && pick != clone.getTarget() && !clone.friendOf(pick)
                        && canAttack(pick, TargetingConditions.DEFAULT);
            }
            boolean hurt = kind == 2;
            pick = hurt ? owner.getLastHurtByMob() : owner.getLastHurtMob();
            int at = hurt ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            return at != stamp && pick != null && pick != clone && !clone.friendOf(pick)
                    && canAttack(pick, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            this.mob.setTarget(pick);
            LivingEntity owner = clone.getOwner();
            if (owner != null && kind != 0) {
                stamp = kind == 2 ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            }
            super.start();
        }
    }
}
