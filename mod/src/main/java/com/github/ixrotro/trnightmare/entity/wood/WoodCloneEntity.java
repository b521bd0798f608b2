/*
 * A caster-bound melee companion that exists only on the server and is tied to its caster by a
 * synced owner UUID. raise builds and places a clone, scaling its health and attack from the
 * caster, and registers it in a static map keyed by caster UUID. tick then discards any clone the
 * map no longer points to, and collapses it when the owner can't be resolved or is dead, or when
 * its tick count reaches lifetime. collapse runs once: it clears the map entry, binds nearby
 * enemies through WoodBinds, sends a burst packet and sounds, and discards. friendOf backs
 * isAlliedTo, canAttack, hurt and collapse's filter, while two inner goals follow the owner and
 * join its fights.
 */
package com.github.ixrotro.trnightmare.entity.wood;

import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodBinds;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.WoodMagicRegistration;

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
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Wood Clone: a temporary wooden copy of its caster. It follows the
 * caster, attacks whatever the caster is fighting, and when it is lost
 * (time runs out, the caster goes down, or it is killed) it collapses and
 * roots every nearby enemy in place.
 *
 * The clone drops no loot and is never saved.
 */
public class WoodCloneEntity extends PathfinderMob implements OwnableEntity {

    /** owner of this clone, synced to clients */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(WoodCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** caster's height clamped to 0.6–4.0, synced to clients */
    private static final EntityDataAccessor<Float> MODEL_HEIGHT =
            SynchedEntityData.defineId(WoodCloneEntity.class, EntityDataSerializers.FLOAT);

    /** one active clone per caster — re-summoning collapses the previous one */
    private static final Map<UUID, WoodCloneEntity> ACTIVE = new HashMap<>();

    /**
     * The resolved owner entity, reused by getOwner only while it is not removed, matches the
     * synced UUID and shares this clone's level; otherwise it is cleared and looked up again.
     */
    @Nullable
    private LivingEntity ownerCache;
    /**
     * Ticks before the clone collapses; raise overwrites the default 400 with the config value,
     * floored at 20.
     */
    private int lifetime = 400;
    /**
     * Server-side tick count, compared against lifetime in tick.
     */
    private int life;
    /**
     * Set by the first collapse call, so later calls from tick, die or tickDeath return at once.
     */
    private boolean collapsed;

    public WoodCloneEntity(EntityType<? extends WoodCloneEntity> type, Level level) {
        super(type, level);
        // Killing the clone yields no experience.
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base values for the type; raise replaces MAX_HEALTH and ATTACK_DAMAGE per caster, and
        // step height 1.0 lets it walk up full blocks.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.3D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    /** Places a clone at the caster's side on free ground. */
    @Nullable
    public static WoodCloneEntity raise(LivingEntity caster, NightmareWoodMagicConfig.WoodClone cfg) {
        // Returns null on the client, so clones are only created server-side.
        if (!(caster.level() instanceof ServerLevel level)) return null;
        WoodCloneEntity clone = new WoodCloneEntity(WoodMagicRegistration.WOOD_CLONE.get(), level);
        clone.entityData.set(OWNER, Optional.of(caster.getUUID()));
        // Clamps the caster's height, e.g. 1.8 stays 1.8, 0.3 becomes 0.6 and 6.0 becomes 4.0.
        clone.entityData.set(MODEL_HEIGHT, Math.max(0.6f, Math.min(4.0f, caster.getBbHeight())));
        // health and attack are shares of the caster's
        double hp = Math.max(cfg.minHealth, caster.getMaxHealth() * cfg.healthShare);
        // Example: a caster with 20 max health and healthShare 0.5 gives 10, unless minHealth is
        // higher.
        clone.setBase(Attributes.MAX_HEALTH, hp);
        // A caster without an attack attribute counts as 1.0; with damageShare 0.4 that gives 0.4,
        // which the floor lifts to 0.5.
        double atk = caster.getAttribute(Attributes.ATTACK_DAMAGE) == null
                ? 1.0 : caster.getAttributeValue(Attributes.ATTACK_DAMAGE);
        clone.setBase(Attributes.ATTACK_DAMAGE, Math.max(0.5, atk * cfg.damageShare));
        // Refills health after the maximum changed, so the clone starts at full health of its new
        // maximum.
        clone.setHealth(clone.getMaxHealth());
        clone.lifetime = Math.max(20, cfg.lifetimeTicks);

        // park it just off the caster's shoulder on free ground
        Vec3 fwd = new Vec3(caster.getLookAngle().x, 0, caster.getLookAngle().z);
        // Looking straight up or down leaves a near-zero horizontal vector that can't be
        // normalized, so +Z is used.
        fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
        // fwd rotated a quarter turn in the horizontal plane, e.g. (0,0,1) gives (-1,0,0).
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Aims 1.2 blocks ahead and 1.4 to the side of the caster's feet, then lets groundSpot
        // find room.
        Vec3 spot = clone.groundSpot(caster, caster.position().add(fwd.scale(1.2)).add(side.scale(1.4)));
        clone.moveTo(spot.x, spot.y, spot.z, caster.getYRot(), 0);
        clone.yHeadRot = caster.getYRot();
        clone.yBodyRot = caster.getYRot();

        // re-summoning replaces: the previous clone collapses first
        WoodCloneEntity old = ACTIVE.put(caster.getUUID(), clone);
        // The map already holds the new clone, so the old one's ACTIVE.remove(uuid, this) in
        // collapse matches nothing and leaves the new entry in place.
        if (old != null && old != clone && !old.isRemoved()) old.collapse();

        level.addFreshEntity(clone);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ROOTED_DIRT_PLACE, SoundSource.PLAYERS, 1.4f, 0.6f);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.WOOD_PLACE, SoundSource.PLAYERS, 1.2f, 0.5f);
        return clone;
    }

    /**
     * Does nothing if the clone lacks the attribute.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance inst = this.getAttribute(attribute);
        if (inst != null) inst.setBaseValue(value);
    }

    public float modelHeight() {
        // Read from synced data, so it holds on clients too; collapse also sends it in the burst
        // packet.
        return entityData.get(MODEL_HEIGHT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults until raise sets them: no owner and a height of 1.8.
        builder.define(OWNER, Optional.empty());
        builder.define(MODEL_HEIGHT, 1.8f);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Melee at priority 2 outranks following at 3; FollowOwnerGoal also refuses to run while a
        // target is set.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.25D, true));
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // The defending goal gets first pick, so the owner's attacker wins over what the owner
        // hit.
        this.targetSelector.addGoal(1, new OwnerTargetGoal(this, true));   // owner attacked → clone joins
        this.targetSelector.addGoal(2, new OwnerTargetGoal(this, false));  // owner attacks → clone joins
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        // Scans every 10 ticks for visible mobs, filtered by threatensOwner to those currently
        // targeting the owner.
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                this::threatensOwner));
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        // Null when no owner was ever set.
        return entityData.get(OWNER).orElse(null);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        UUID uuid = getOwnerUUID();
        if (uuid == null) return null;
        if (ownerCache != null && !ownerCache.isRemoved()
                && ownerCache.getUUID().equals(uuid) && ownerCache.level() == this.level()) {
            return ownerCache;
        }
        ownerCache = null;
        // Server lookup searches only this clone's level, so an owner in another dimension
        // resolves to null; on the client only players can be found.
        if (this.level() instanceof ServerLevel sl && sl.getEntity(uuid) instanceof LivingEntity living) {
            ownerCache = living;
        } else if (this.level().isClientSide()) {
            ownerCache = this.level().getPlayerByUUID(uuid);
        }
        return ownerCache;
    }

    private boolean threatensOwner(LivingEntity candidate) {
        LivingEntity owner = getOwner();
        // True only for mobs whose current target is the owner.
        return owner != null && candidate instanceof Mob candidateMob && candidateMob.getTarget() == owner;
    }

    /** This clone, its owner, entities owned by the same owner, and the owner's allies. */
    public boolean friendOf(Entity other) {
        // Checked in order: itself, the owner by UUID, anything owned by the same UUID, then
        // alliance with the resolved owner in either direction.
        if (other == this) return true;
        UUID uuid = getOwnerUUID();
        if (uuid == null) return false;
        if (other.getUUID().equals(uuid)) return true;
        if (other instanceof OwnableEntity pet && uuid.equals(pet.getOwnerUUID())) return true;
        LivingEntity owner = getOwner();
        return owner != null && (owner.isAlliedTo(other) || other.isAlliedTo(owner));
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Adds the clone's own friends to the vanilla team check.
        return friendOf(other) || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Keeps every targeting goal from choosing the owner's side.
        return !friendOf(target) && super.canAttack(target);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only run the vanilla tick; lifetime and owner checks are server-only.
        if (!(this.level() instanceof ServerLevel)) return;

        UUID uuid = getOwnerUUID();
        // A clone without an owner, or one the map no longer points to, is discarded quietly with
        // no roots or burst.
        if (uuid == null || ACTIVE.get(uuid) != this) {
            discard();
            return;
        }
        LivingEntity owner = getOwner();
        // caster down or gone (other dimension, logged out) → the clone collapses
        if (owner == null || !owner.isAlive()) {
            collapse();
            return;
        }
        // Pre-increment: with lifetime 400 the clone collapses on its 400th server tick.
        if (++life >= lifetime) collapse();
    }

    /** Roots every nearby enemy, plays the wood burst and removes the clone; runs only once. */
    public void collapse() {
        if (collapsed || !(this.level() instanceof ServerLevel level)) return;
        collapsed = true;
        UUID uuid = getOwnerUUID();
        // Removes the entry only while it still maps to this clone, so a replacement stays
        // registered.
        if (uuid != null) ACTIVE.remove(uuid, this);

        NightmareWoodMagicConfig.WoodClone cfg = NightmareWoodMagicConfig.get().WoodClone;
        LivingEntity owner = getOwner();
        double r = cfg.collapseRadius;
        Vec3 c = this.position();
        // The box reaches r sideways and 2.5 up and down, then the distance test trims it to a
        // sphere; with r 5, an entity 4 blocks away and 3 up is outside the box.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r, 2.5, r),
                e -> e != this && e.isAlive() && !friendOf(e)
                        && (owner == null || WoodMagic.enemy(owner, e))
                        && e.distanceToSqr(c) <= r * r)) {
            // Without an owner the clone itself is passed as the binder.
            WoodBinds.bind(owner != null ? owner : this, e, cfg.collapseBindTicks, false, true);
        }
        // wood burst where the clone stood
        WoodMagic.fx(level, c, new WoodMagicFxPacket(3, getId(), -1,
                c, new Vec3(getYRot(), modelHeight(), 0), 0, (float) r, getRandom().nextLong()));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 1.4f, 0.7f);
        // Discards last, after position, id and height were used for the burst.
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // the wood does not hurt its own
        Entity attacker = source.getEntity();
        // Damage from friends is ignored unless its type bypasses invulnerability.
        if (attacker != null && friendOf(attacker) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // collapse discards the clone at once, so no corpse lingers after death.
        collapse(); // killed → collapses and roots nearby enemies
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death animation: the clone collapses and is removed on the first
        // death tick if it is still present.
        if (!this.level().isClientSide() && !isRemoved()) {
            collapse();
            discard();
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        UUID uuid = getOwnerUUID();
        // Clears the map entry on any server-side removal, including unloading, without touching a
        // newer clone's entry.
        if (!this.level().isClientSide() && uuid != null) ACTIVE.remove(uuid, this);
    }

    /** collision-free spot on sturdy ground near the wanted spot, falling back to random spots around the caster */
    private Vec3 groundSpot(LivingEntity owner, Vec3 want) {
        // Ten attempts: the wanted spot first, then random points within 2 blocks of the caster on
        // each axis.
        for (int attempt = 0; attempt < 10; attempt++) {
            Vec3 t = attempt == 0 ? want : owner.position().add(
                    (getRandom().nextDouble() - 0.5) * 4, 0, (getRandom().nextDouble() - 0.5) * 4);
            // Scans from 2 above to 3 below the caster's feet, top down, so the highest fitting
            // spot wins.
            for (int dy = 2; dy >= -3; dy--) {
                var pos = BlockPos.containing(t.x, owner.getY() + dy, t.z);
                var below = this.level().getBlockState(pos.below());
                // The entity type's box placed at the block's center, as the clone would stand
                // there.
                AABB box = this.getType().getDimensions().makeBoundingBox(
                        pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                if (below.isFaceSturdy(this.level(), pos.below(), Direction.UP)
                        && this.level().noCollision(this, box)) {
                    return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                }
            }
        }
        // Falls back to the caster's own position, which may overlap the caster.
        return owner.position();
    }

    // --- transient creature by design ---
    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so a clone does not survive a reload.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns for distance; only lifetime, the owner or death end it.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WOOD_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WOOD_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.WOOD_STEP, 0.5f, 0.8f);
    }

    /** Walks back to the caster when it strays more than 5 blocks away without a target. */
    private static final class FollowOwnerGoal extends Goal {
        private final WoodCloneEntity clone;
        private int repath;

        FollowOwnerGoal(WoodCloneEntity clone) {
            this.clone = clone;
            // MOVE and LOOK flags stop it running alongside other goals that use them.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = clone.getOwner();
            // Starts beyond 5 blocks (25 squared) and, per canContinueToUse, keeps walking until
            // within 2.5 (6.25), so it doesn't start and stop at one edge.
            return owner != null && !owner.isSpectator()
                    && clone.getTarget() == null
                    && clone.distanceToSqr(owner) > 25.0D;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity owner = clone.getOwner();
            return owner != null && clone.getTarget() == null && clone.distanceToSqr(owner) > 6.25D;
        }

        @Override
        public void start() {
            this.repath = 0;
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
            // repath starts at 0, so the first tick paths at once, then every 10 ticks as the
            // owner moves.
            if (--repath <= 0) {
                repath = 10;
                clone.getNavigation().moveTo(owner, 1.2D);
            }
        }
    }

    /** Adopts whatever the owner last hit, or what hit the owner. */
    private static final class OwnerTargetGoal extends TargetGoal {
        private final WoodCloneEntity clone;
        /**
         * Chooses whether the goal reads the owner's attacker or the owner's victim.
         */
        private final boolean defend; // true: target the owner's attacker
        /**
         * Chosen in canUse and handed to the clone in start.
         */
        @Nullable
        private LivingEntity pick;
        /**
         * Timestamp of the last event this goal adopted; the same hit isn't adopted twice, so a
         * cleared target is not picked up again from an old event.
         */
        private int stamp;

        OwnerTargetGoal(WoodCloneEntity clone, boolean defend) {
            // Targets need not be visible to be adopted.
            super(clone, false);
            this.clone = clone;
            this.defend = defend;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity owner = clone.getOwner();
            if (owner == null) return false;
            pick = defend ? owner.getLastHurtByMob() : owner.getLastHurtMob();
            int stamp = defend ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            // Only a new event counts, and the pick must pass canAttack, which excludes the
            // owner's friends.
            return stamp != this.stamp && pick != null && pick != clone
                    && canAttack(pick, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            mob.setTarget(pick);
            LivingEntity owner = clone.getOwner();
            if (owner != null) {
                // Records the event just adopted so canUse ignores it until the owner hits or is
                // hit again.
                this.stamp = defend ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            }
            super.start();
        }
    }
}
