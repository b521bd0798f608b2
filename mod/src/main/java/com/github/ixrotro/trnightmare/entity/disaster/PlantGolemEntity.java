/*
 * Implements a servant mob bound to one owner UUID and kept in a static per-owner registry, so
 * each owner has at most one registered golem. `raise` spawns and registers a golem and discards
 * the one it replaces; `active` and `dismiss` look up or drop the entry. On the server, `tick`
 * discards any golem that is not the registered one, or whose owner stays unresolvable past a
 * grace period. Owner and regrowth timing live in synced entity data so clients can read progress;
 * while regrowing, the golem is held still and ignores most damage. On death, `tryRevive` charges
 * the owner to restore it, otherwise the golem leaves the registry and the owner is put to rest.
 */
package com.github.ixrotro.trnightmare.entity.disaster;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DisasterSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DisasterConfig;
import com.github.ixrotro.trnightmare.registry.entity.DisasterEntityRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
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
 * Plant golem servant raised for its owner. It follows the owner, teleporting back when it
 * drifts further than {@code servantLeash} blocks, fights the owner's attackers and targets,
 * and revives at the owner's expense when killed; if the revive can't be paid, the owner
 * rests for {@code servantCooldown}.
 */
public class PlantGolemEntity extends PathfinderMob implements OwnableEntity {

    /**
     * Synced so clients can resolve the owner through `getPlayerByUUID`; an empty value makes the
     * server-side `tick` discard the golem.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(PlantGolemEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Filled once in `raise` from the owner's display name; nothing shown here refreshes it later.
     */
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.defineId(PlantGolemEntity.class, EntityDataSerializers.STRING);
    /** Game-time when the current regrowth began. */
    private static final EntityDataAccessor<Integer> REGROW =
            SynchedEntityData.defineId(PlantGolemEntity.class, EntityDataSerializers.INT);
    /** Length of the current regrowth, in ticks. */
    private static final EntityDataAccessor<Integer> REGROW_TICKS =
            SynchedEntityData.defineId(PlantGolemEntity.class, EntityDataSerializers.INT);

    /** owner UUID -> their one active golem. */
    private static final Map<UUID, PlantGolemEntity> ACTIVE = new HashMap<>();

    /** Consecutive ticks the owner has been unresolvable before self-despawning. */
    private static final int OWNER_GRACE = 60;

    /**
     * Last resolved owner, revalidated on every `owner()` call before it is reused.
     */
    @Nullable private LivingEntity ownerCache;
    /**
     * Consecutive server ticks the owner failed to resolve or was dead; reset to 0 as soon as a
     * live owner is found, so with a grace of 60 the golem goes on the 61st straight missing tick.
     */
    private int ownerMissing;

    public PlantGolemEntity(EntityType<? extends PlantGolemEntity> type, Level level) {
        super(type, level);
        // Killing the golem drops no experience.
        this.xpReward = 0;
    }

    /**
     * Defaults only: `raise` overwrites max health, attack damage and movement speed from the
     * config.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 200.0);
    }

    /** Spawns a golem in front of {@code owner}, replacing any previous golem. */
    public static PlantGolemEntity raise(LivingEntity owner) {
        DisasterConfig cfg = DisasterConfig.get();
        PlantGolemEntity golem = new PlantGolemEntity(DisasterEntityRegistration.PLANT_GOLEM.get(), owner.level());
        golem.entityData.set(OWNER, Optional.of(owner.getUUID()));
        golem.entityData.set(OWNER_NAME, owner.getName().getString());
        // Config values are floored: health at least 1, damage not below 0, speed at least 0.05.
        golem.setBase(Attributes.MAX_HEALTH, Math.max(1, cfg.servantHealth));
        golem.setBase(Attributes.ATTACK_DAMAGE, Math.max(0, cfg.servantDamage));
        golem.setBase(Attributes.MOVEMENT_SPEED, Math.max(0.05, cfg.servantSpeed));
        // Set after the max-health base changes, so the golem starts at the configured full
        // health.
        golem.setHealth(golem.getMaxHealth());

        // Horizontal part of the owner's look vector; looking straight up or down leaves it near
        // zero, so +Z is used instead of normalizing a zero vector.
        Vec3 flat = new Vec3(owner.getLookAngle().x, 0, owner.getLookAngle().z);
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
        // Aims 1.8 blocks in front of the owner; `groundSpot` falls back to nearby spots if that
        // one is blocked.
        Vec3 spot = golem.groundSpot(owner, owner.position().add(flat.scale(1.8)));
        golem.moveTo(spot.x, spot.y, spot.z, owner.getYRot(), 0f);
        golem.yHeadRot = owner.getYRot();
        golem.yBodyRot = owner.getYRot();
        golem.setPersistenceRequired();
        // Every new golem starts in regrowth, immobile and ignoring ordinary damage for
        // `servantRegrowTicks`.
        golem.regrow();

        // Registered before being added to the level; the replaced golem is discarded, and its
        // `onRemovedFromLevel` uses a key-and-value remove, so it cannot evict this new entry.
        PlantGolemEntity old = ACTIVE.put(owner.getUUID(), golem);
        if (old != null && old != golem && !old.isRemoved()) old.discard();

        owner.level().addFreshEntity(golem);
        owner.level().playSound(null, spot.x, spot.y, spot.z, SoundEvents.MOSS_PLACE, SoundSource.PLAYERS, 1.2f, 0.7f);
        return golem;
    }

    @Nullable
    public static PlantGolemEntity active(LivingEntity owner) {
        // Lookups prune stale entries, so a dead or removed golem is reported as null and
        // forgotten.
        PlantGolemEntity golem = ACTIVE.get(owner.getUUID());
        if (golem == null || golem.isRemoved() || !golem.isAlive()) {
            ACTIVE.remove(owner.getUUID());
            return null;
        }
        return golem;
    }

    /** Sends the active golem away. */
    public static void dismiss(LivingEntity owner) {
        // The entry is removed first, which makes the later `onRemovedFromLevel` cleanup a no-op.
        PlantGolemEntity golem = ACTIVE.remove(owner.getUUID());
        if (golem != null && !golem.isRemoved()) {
            golem.level().playSound(null, golem.getX(), golem.getY(), golem.getZ(),
                    SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 1.0f, 0.8f);
            golem.discard();
        }
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        // Silently does nothing if the attribute is not present on this entity.
        if (instance != null) instance.setBaseValue(value);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(OWNER_NAME, "");
        // With a start time of -10000 and a length of 40, elapsed time is already far past the
        // length, so an unraised golem reads as fully grown.
        builder.define(REGROW, -10_000);
        builder.define(REGROW_TICKS, 40);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Melee at priority 2 outranks following; following also requires having no target.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.25D, true));
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Target order: whoever hurt the owner, then whoever the owner hurt, then the golem's own
        // attacker, then mobs targeting the owner.
        this.targetSelector.addGoal(1, new OwnerTargetGoal(this, true));
        this.targetSelector.addGoal(2, new OwnerTargetGoal(this, false));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        // Checks about once every 10 ticks on average, requires line of sight, and accepts only
        // mobs that pass `threatensOwner`.
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false, this::threatensOwner));
    }

    @Override @Nullable public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    public String ownerName() {
        return this.entityData.get(OWNER_NAME);
    }

    @Override @Nullable public LivingEntity getOwner() {
        return owner();
    }

    @Nullable
    public LivingEntity owner() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        // The cache is reused only if it is still in the world, still has the stored UUID and is
        // in the same level. An owner in another dimension therefore resolves to null.
        if (ownerCache != null && !ownerCache.isRemoved() && ownerCache.getUUID().equals(id) && ownerCache.level() == level()) {
            return ownerCache;
        }
        ownerCache = null;
        // The server looks up any entity in this level by UUID; a client can only find players, so
        // non-player owners resolve to null there.
        if (level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity living) {
            ownerCache = living;
        } else if (level().isClientSide()) {
            ownerCache = level().getPlayerByUUID(id);
        }
        return ownerCache;
    }

    /** 0..1 progress through the current regrowth (1 once fully grown). */
    public float regrowProgress(float partialTick) {
        // Example: regrowth of 40 ticks started at game time 1000; at time 1010 with partialTick
        // 0.5, progress is 10.5 / 40 ≈ 0.26, clamped to 0..1.
        int total = Math.max(1, this.entityData.get(REGROW_TICKS));
        float elapsed = level().getGameTime() - this.entityData.get(REGROW) + partialTick;
        return Mth.clamp(elapsed / total, 0f, 1f);
    }

    public int regrowTicks() {
        return Math.max(1, this.entityData.get(REGROW_TICKS));
    }

    public float sinceRegrow(float partialTick) {
        return level().getGameTime() - this.entityData.get(REGROW) + partialTick;
    }

    public boolean regrowing() {
        return regrowProgress(0f) < 1f;
    }

    private void regrow() {
        this.entityData.set(REGROW_TICKS, Math.max(1, DisasterConfig.get().servantRegrowTicks));
        // Stored as an int because the synced field is INT.
        this.entityData.set(REGROW, (int) level().getGameTime());
    }

    /** Targeting predicate: mobs currently targeting the owner. */
    private boolean threatensOwner(LivingEntity entity) {
        LivingEntity owner = owner();
        return owner != null && entity instanceof Mob mob && mob.getTarget() == owner;
    }

    /**
     * Friends are this golem, the owner, any ownable entity with the same owner UUID, and anything
     * allied with the owner in either direction. The last check needs the owner to resolve.
     */
    public boolean friendOf(Entity entity) {
        if (entity == this) return true;
        UUID ownerId = getOwnerUUID();
        if (ownerId == null) return false;
        if (entity.getUUID().equals(ownerId)) return true;
        if (entity instanceof OwnableEntity pet && ownerId.equals(pet.getOwnerUUID())) return true;
        LivingEntity owner = owner();
        return owner != null && (owner.isAlliedTo(entity) || entity.isAlliedTo(owner));
    }

    @Override public boolean isAlliedTo(Entity entity) {
        return friendOf(entity) || super.isAlliedTo(entity);
    }

    @Override public boolean canAttack(LivingEntity target) {
        // Excluding friends here keeps target goals and melee from choosing them.
        return !friendOf(target) && super.canAttack(target);
    }

    /** Held in place while regrowing. */
    @Override public boolean isImmobile() {
        return super.isImmobile() || regrowing();
    }

    @Override
    public void tick() {
        super.tick();
        // Ownership and despawn logic runs only on the server; clients rely on `isImmobile` for
        // the regrowth hold.
        if (!(level() instanceof ServerLevel)) return;
        UUID ownerId = getOwnerUUID();
        // Discards golems that are unowned or no longer the registered one, such as a golem
        // replaced by a later `raise`.
        if (ownerId == null || ACTIVE.get(ownerId) != this) {
            discard();
            return;
        }
        LivingEntity owner = owner();
        if (owner == null || !owner.isAlive()) {
            // Only despawn after the owner has stayed gone for a while.
            if (++ownerMissing > OWNER_GRACE) {
                // Removes the entry only if it still maps to this golem.
                ACTIVE.remove(ownerId, this);
                discard();
            }
            return;
        }
        ownerMissing = 0;
        // Held in place while regrowing.
        if (regrowing()) {
            getNavigation().stop();
            // Vertical velocity is kept so the golem still falls while held in place.
            setDeltaMovement(0, getDeltaMovement().y, 0);
        }
    }

    // ---- Friendly fire protection ---------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Still regrowing: ignores everything but invulnerability-bypassing damage.
        if (regrowing() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        Entity attacker = source.getEntity();
        // Damage whose source entity is a friend is ignored unless it bypasses invulnerability.
        if (attacker != null && friendOf(attacker) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    // ---- Death ---------------------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        // Revives instead of dying if the owner can pay the revive cost.
        if (!level().isClientSide() && tryRevive(source)) return;
        // Reached only if the revive failed, so a revived golem never runs the vanilla death
        // logic.
        super.die(source);
        UUID ownerId = getOwnerUUID();
        if (!level().isClientSide() && ownerId != null) {
            // Key-and-value remove, so a newer golem for the same owner stays registered.
            ACTIVE.remove(ownerId, this);
            LivingEntity owner = owner();
            // Puts the owner's skill to rest using the configured `servantCooldown`.
            if (owner != null) DisasterSkill.rest(owner, 0, DisasterConfig.get().servantCooldown);
            if (owner instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.disaster.servant.withered")
                        .withStyle(ChatFormatting.DARK_GREEN), true);
            }
        }
    }

    /**
     * Spends {@code servantReviveCost} from the owner to restore the golem at full health and
     * start the regrowth again. Returns true if it survived the hit.
     */
    private boolean tryRevive(DamageSource source) {
        // Invulnerability-bypassing damage always kills for good, as does a dead, missing or
        // unresolvable owner.
        if (isRemoved() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        LivingEntity owner = owner();
        if (owner == null || !owner.isAlive()) return false;
        DisasterConfig cfg = DisasterConfig.get();
        // If the owner cannot pay, a chat message (not the action bar) is shown and the golem dies
        // normally.
        if (!DisasterSkill.spend(owner, cfg.servantReviveCost)) {
            if (owner instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.disaster.servant.starved")
                        .withStyle(ChatFormatting.RED), false);
            }
            return false;
        }
        setHealth(getMaxHealth());
        clearFire();
        removeAllEffects();
        // Clearing `hurtTime` and `deathTime` stops the hurt flash and death animation from
        // carrying over after the revive.
        hurtTime = 0;
        deathTime = 0;
        setTarget(null);
        // Restarts regrowth, so the revived golem is again held still and shielded from ordinary
        // damage.
        regrow();
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.MOSS_PLACE, SoundSource.NEUTRAL, 1.4f, 0.6f);
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.disaster.servant.revived",
                    String.format(Locale.ROOT, "%,.0f", cfg.servantReviveCost)).withStyle(ChatFormatting.GREEN), true);
        }
        return true;
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        UUID ownerId = getOwnerUUID();
        // Cleans up the registry whenever the golem leaves the level, but only if the entry still
        // points to this golem.
        if (!level().isClientSide() && ownerId != null) ACTIVE.remove(ownerId, this);
    }

    /** Picks a solid, free-standing spot near {@code want} that the golem can stand in. */
    Vec3 groundSpot(LivingEntity owner, Vec3 want) {
        // Ten tries: first the requested spot, then random points within ±2 blocks of the owner on
        // each axis. For each try, the scan runs from 2 blocks above to 3 blocks below the owner's
        // feet. The first block column with a sturdy top face below and room for the golem's box
        // wins; otherwise the owner's own position is used.
        for (int i = 0; i < 10; i++) {
            Vec3 at = i == 0 ? want : owner.position().add(
                    (getRandom().nextDouble() - 0.5) * 4.0, 0, (getRandom().nextDouble() - 0.5) * 4.0);
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos pos = BlockPos.containing(at.x, owner.getY() + dy, at.z);
                BlockState below = level().getBlockState(pos.below());
                AABB box = getType().getDimensions().makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                if (below.isFaceSturdy(level(), pos.below(), Direction.UP) && level().noCollision(this, box)) {
                    return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                }
            }
        }
        return owner.position();
    }

    /**
     * Never written to disk, so the golem does not persist across saves or unloads.
     */
    @Override public boolean shouldBeSaved() { return false; }

    /**
     * Distance never triggers a despawn.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AZALEA_LEAVES_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.AZALEA_LEAVES_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.MOSS_STEP, 0.5f, 1f);
    }

    /** Escort logic: follow the owner, and teleport back if leashed too far. */
    private static final class FollowOwnerGoal extends Goal {
        /**
         * Ticks left until the path to the owner is recomputed.
         */
        private final PlantGolemEntity golem;
        private int repath;

        FollowOwnerGoal(PlantGolemEntity golem) {
            this.golem = golem;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override public boolean canUse() {
            LivingEntity owner = golem.owner();
            // Starts only beyond 5 blocks (25 squared) and with no target. It continues until
            // within 2.5 blocks (6.25 squared), which stops it from toggling at one distance.
            return owner != null && !owner.isSpectator() && golem.getTarget() == null
                    && golem.distanceToSqr(owner) > 25.0;
        }

        @Override public boolean canContinueToUse() {
            LivingEntity owner = golem.owner();
            return owner != null && golem.getTarget() == null && golem.distanceToSqr(owner) > 6.25;
        }

        @Override public void start() {
            // Zero makes the first `tick` recompute a path at once.
            repath = 0;
        }

        @Override public void stop() {
            golem.getNavigation().stop();
        }

        @Override public void tick() {
            LivingEntity owner = golem.owner();
            if (owner == null) return;
            golem.getLookControl().setLookAt(owner, 10f, golem.getMaxHeadXRot());
            double leash = DisasterConfig.get().servantLeash;
            // Example: with a leash of 24, the golem teleports once it is beyond 24 blocks (576
            // squared). The target spot is 2·cos(pitch) blocks behind the owner's facing.
            if (golem.distanceToSqr(owner) > leash * leash) {
                Vec3 spot = golem.groundSpot(owner, owner.position()
                        .subtract(owner.getLookAngle().multiply(2.0, 0, 2.0)));
                golem.moveTo(spot.x, spot.y, spot.z, golem.getYRot(), golem.getXRot());
                golem.getNavigation().stop();
                return;
            }
            // The path is re-issued every 10 ticks at speed 1.15 rather than every tick.
            if (--repath <= 0) {
                repath = 10;
                golem.getNavigation().moveTo(owner, 1.15D);
            }
        }
    }

    /** Targets whoever last hurt the owner ({@code defend}) or was last hurt by the owner. */
    private static final class OwnerTargetGoal extends TargetGoal {
        private final PlantGolemEntity golem;
        private final boolean defend;
        @Nullable private LivingEntity pick;
        /**
         * Owner timestamp of the hurt event already acted on. `canUse` fires only when it changes,
         * so an old event is not re-targeted after the golem drops that target.
         */
        private int stamp;

        OwnerTargetGoal(PlantGolemEntity golem, boolean defend) {
            // `false` means the target does not need to be visible.
            super(golem, false);
            this.golem = golem;
            this.defend = defend;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override public boolean canUse() {
            LivingEntity owner = golem.owner();
            if (owner == null) return false;
            pick = defend ? owner.getLastHurtByMob() : owner.getLastHurtMob();
            int at = defend ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            // `canAttack` with default conditions goes through the golem's own `canAttack`
            // override, so friends are never picked.
            return at != stamp && pick != null && pick != golem && canAttack(pick, TargetingConditions.DEFAULT);
        }

        @Override public void start() {
            mob.setTarget(pick);
            LivingEntity owner = golem.owner();
            // Recorded at start so this event is treated as handled from then on.
            if (owner != null) stamp = defend ? owner.getLastHurtByMobTimestamp() : owner.getLastHurtMobTimestamp();
            super.start();
        }
    }
}
