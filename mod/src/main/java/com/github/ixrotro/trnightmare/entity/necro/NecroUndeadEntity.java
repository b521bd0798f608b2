package com.github.ixrotro.trnightmare.entity.necro;

import com.github.ixrotro.trnightmare.config.mob.NecroUndeadConfig;
import com.github.ixrotro.trnightmare.feature.cosmetic.NecroCosmetics;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for the Necronomicon's summoned undead: allegiance, targeting, following, hovering and the
 * shared combat helpers.
 * <p>
 * Subclasses are one undead type each: stats, tint parts, and their own moves.
 */
public abstract class NecroUndeadEntity extends Monster implements OwnableEntity {
    /** What the summon is doing: {@code 0} for nothing, otherwise the move it is mid-way through. */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(
            NecroUndeadEntity.class, EntityDataSerializers.INT);
    /**
     * Game time the current move began, cut to an int; actionAge counts from it.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(
            NecroUndeadEntity.class, EntityDataSerializers.INT);

    /** Tint slots, mirrored from the owner's cosmetic choices. */
    private static final List<EntityDataAccessor<Integer>> TINTS = List.of(
            SynchedEntityData.defineId(NecroUndeadEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(NecroUndeadEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(NecroUndeadEntity.class, EntityDataSerializers.INT));
    /** NBT key for {@link #TINTS}, stored as one int array. */
    private static final String TAG_TINTS = "trnightmare_necro_tints";

    protected NecroUndeadEntity(EntityType<? extends NecroUndeadEntity> type, Level level) {
        super(type, level);
        // Summons are never despawned; removeWhenFarAway agrees.
        this.setPersistenceRequired();
        if (hovers()) {
            // Hovering types fly without gravity; readAdditionalSaveData applies this again after
            // loading.
            this.setNoGravity(true);
        }
    }

    /** Binds a summon to its owner and gives it its first command. */
    public static void bind(NecroUndeadEntity undead, LivingEntity owner, NecroUndead.Command command) {
        IExistence existence = TensuraStorages.getExistenceFrom(undead);
        // Ownership is written before enlist and refreshTint, both of which look the owner up.
        existence.setPermanentOwner(owner.getUUID());
        existence.setTemporaryOwner(owner.getUUID());
        existence.setSummoner(owner.getUUID());
        existence.markDirty();
        NecroUndead.enlist(undead, command);
        undead.refreshTint();
    }

    protected abstract boolean hovers();

    /** Stats and armour. */
    protected abstract void configure(NecroUndeadConfig config);

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Attributes are set before health, so the summon starts at the configured maximum rather
        // than the type's default.
        configure(NecroUndeadConfig.get());
        this.setHealth(this.getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    protected void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        // A type lacking an attribute skips it instead of failing.
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /** Called each server tick while the summon has a target and no move running; {@code gap} is the
     *  horizontal room between the two hitboxes. */
    protected abstract void combat(ServerLevel level, LivingEntity target, double gap);

    /** Called each server tick while a move is running, with the move and its age in ticks. */
    protected abstract void perform(ServerLevel level, int action, int age, @Nullable LivingEntity target);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        for (EntityDataAccessor<Integer> tint : TINTS) {
            builder.define(tint, 0);
        }
    }

    /** The cosmetic parts whose colours fill the tint slots, in slot order. */
    protected abstract NecroCosmetics.Part[] tintParts();

    /** The tint in slot {@code index} as RGB, or {@code -1} for an invalid slot. */
    public int tint(int index) {
        // An out-of-range slot returns 0xFFFFFFFF, which is -1 as an int.
        return index < 0 || index >= TINTS.size()
                ? 0xFFFFFFFF
                : NecroCosmetics.rgb(this.entityData.get(TINTS.get(index)));
    }

    /** Sets one tint slot directly, only when the value actually changes. */
    public void previewTint(int index, int value) {
        if (index >= 0 && index < TINTS.size() && this.entityData.get(TINTS.get(index)) != value) {
            this.entityData.set(TINTS.get(index), value);
        }
    }

    /** Resyncs every tint slot from the owner's current choice, setting only the slots that changed. */
    public void refreshTint() {
        if (!(this.master() instanceof ServerPlayer master)) {
            return; // no player owner: keep the current tints
        }
        NecroCosmetics.Part[] parts = tintParts();
        for (int i = 0; i < TINTS.size(); i++) {
            // Slots beyond the type's tint parts are reset to 0.
            int value = i < parts.length ? NecroCosmetics.get(master, parts[i]) : 0;
            if (this.entityData.get(TINTS.get(i)) != value) {
                this.entityData.set(TINTS.get(i), value);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        int[] tints = new int[TINTS.size()];
        for (int i = 0; i < tints.length; i++) {
            tints[i] = this.entityData.get(TINTS.get(i));
        }
        // Stores the raw slot values, not the RGB from rgb().
        tag.putIntArray(TAG_TINTS, tints);
    }

    @Override
    protected void registerGoals() {
        // Only idle goals; targeting, following and combat run in customServerAiStep.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    // --- actions ---

    /** What it is doing: {@code 0} is nothing, anything else a move. */
    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    public float actionAge(float partial) {
        // The partial tick smooths the age between ticks: started at game time 1000, at 1012 with
        // partial 0.5 the age is 12.5.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    /** Starts a move and stops any navigation. */
    protected void begin(int action) {
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        // Stops any path under way so the summon does not keep walking through its own move.
        this.getNavigation().stop();
    }

    protected void end() {
        // ACTION_START is left as is; only ACTION decides whether a move runs.
        this.entityData.set(ACTION, 0);
    }

    // --- allegiance ---

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return NecroUndead.ownerId(this);
    }

    /** Looks the owner up every time rather than caching it. */
    @Nullable
    public LivingEntity master() {
        return NecroUndead.owner(this);
    }

    /** Anything friendly to the owner counts as allied. */
    @Override
    public boolean isAlliedTo(@NotNull Entity other) {
        LivingEntity owner = this.master();
        if (owner != null && other instanceof LivingEntity living && NecroUndead.friendly(owner, living)) {
            return true;
        }
        return super.isAlliedTo(other);
    }

    /**
     * Whether a move may hit {@code other}: living, not this, not friendly to the owner, and not a
     * creative or spectating player.
     */
    public boolean hostileTo(Entity other) {
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive()) {
            return false;
        }
        LivingEntity owner = this.master();
        if (owner == null) {
            // Unowned: spare only other summons of this kind.
            return !(living instanceof NecroUndeadEntity);
        }
        if (NecroUndead.friendly(owner, living)) {
            return false;
        }
        return !(living instanceof Player player) || (!player.isCreative() && !player.isSpectator());
    }

    // --- shared combat plumbing ---

    /** Hostile entities within {@code radius} of {@code center}, allowing for their width. */
    protected List<LivingEntity> around(Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // The box is a cube; the distance check below trims it to a sphere measured from each
        // hitbox centre.
        for (Entity e : this.level().getEntities(this, new AABB(center, center).inflate(radius), this::hostileTo)) {
            // Half the width lets a wide body count once its edge is in range: radius 3 and width
            // 1.4 accept a centre 3.7 away.
            if (e.getBoundingBox().getCenter().distanceTo(center) <= radius + e.getBbWidth() * 0.5) {
                out.add((LivingEntity) e);
            }
        }
        return out;
    }

    /** Hostile entities within {@code reach} horizontally and inside {@code cone}, a cosine against the
     *  body's facing (0 is a quarter turn either side). */
    protected List<LivingEntity> inFront(double reach, double cone) {
        Vec3 fwd = this.forward();
        List<LivingEntity> out = new ArrayList<>();
        // Searches one block further so wide entities at the edge of reach are still found; the
        // flat test below trims the extra.
        for (LivingEntity e : around(this.position(), reach + 1)) {
            Vec3 flat = new Vec3(e.getX() - this.getX(), 0, e.getZ() - this.getZ());
            if (flat.length() > reach + e.getBbWidth() * 0.5) {
                continue;
            }
            // An entity almost on the summon's centre has no usable direction and is hit whatever
            // the cone. A cone of 0.5 admits 60 degrees either side.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < cone) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Hurts {@code target} after clearing its invulnerability time, so consecutive hits all land. */
    protected static void strike(LivingEntity target, DamageSource source, float amount) {
        // Without this, hits inside the target's invulnerability window would be ignored.
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }

    protected DamageSource tensura(ServerLevel level, ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(level, type, this);
    }

    /** The horizontal direction the body faces. */
    public Vec3 forward() {
        return Vec3.directionFromRotation(0, this.yBodyRot);
    }

    /** Turns the body up to {@code maxTurn} degrees towards {@code target}. */
    protected void face(@Nullable Entity target, float maxTurn) {
        if (target == null) {
            return;
        }
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // A target on the same spot gives no direction, so the yaw is kept.
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // atan2 measures from +X while yaw 0 faces +Z, so subtracting 90 converts: a target
        // straight along +Z gives 90 from atan2 and yaw 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /** Horizontal room between this hitbox and the target's. */
    protected double gapTo(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Clamped at 0 when hitboxes overlap. Centres 3 apart with widths 0.6 and 1.4 leave 2.0.
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - (this.getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // --- flight ---

    /** The top of the first solid block at or below {@code y}, searching at most 16 blocks down;
     *  {@code y - 16} if none is found. */
    public double floorBelow(double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        for (int i = 0; i < 16; i++) {
            // Any block with a collision shape counts, partial ones included, and its top is taken
            // as its Y plus one.
            if (!this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()) {
                return pos.getY() + 1.0;
            }
            pos.move(0, -1, 0);
        }
        return y - 16;
    }

    /**
     * Steers the velocity towards {@code want}, or towards hovering in place, never below the hover
     * height over the floor. Uses no navigator.
     *
     * @param hover height above the floor
     * @param cap   the largest speed per tick
     */
    protected void hoverToward(@Nullable Vec3 want, double hover, double cap) {
        Vec3 vel = this.getDeltaMovement();
        // Measured from half a block above the feet, plus a bob of 0.2 either way that repeats
        // about every 105 ticks.
        double floor = floorBelow(this.getX(), this.getY() + 0.5, this.getZ()) + hover
                + 0.2 * Math.sin(this.tickCount * 0.06);
        Vec3 goal = want == null
                ? new Vec3(this.getX(), floor, this.getZ())
                : new Vec3(want.x, Math.max(floor, want.y), want.z);
        Vec3 to = goal.subtract(this.position());
        double len = to.length();
        if (len > 1.0E-4) {
            // Keeps 80% of the old velocity and pulls 0.08 per tick towards the goal, less within
            // a block: a goal 0.5 away adds 0.04.
            vel = vel.scale(0.8).add(to.scale(Math.min(1, len) / len * 0.08));
        }
        if (this.horizontalCollision) {
            // Lift while blocked sideways, so it rises over obstacles.
            vel = vel.add(0, 0.08, 0);
        }
        double speed = vel.length();
        // The cap is applied last, so neither the pull nor the lift can exceed it.
        if (speed > cap) {
            vel = vel.scale(cap / speed);
        }
        this.setDeltaMovement(vel);
    }

    // --- the brain ---

    /** A running move comes first, then the current target, then following the owner. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Tints resync once every 20 ticks, so an owner's cosmetic change shows within about a
        // second.
        if (this.tickCount % 20 == 1) {
            this.refreshTint();
        }
        LivingEntity target = this.getTarget();
        // A dead target, or one in another level, is dropped before a move or combat sees it, so
        // perform may get null.
        if (target != null && (!target.isAlive() || target.level() != this.level())) {
            this.setTarget(null);
            target = null;
        }
        if (acting()) {
            perform(level, action(), (int) actionAge(0), target);
            // A running move blocks combat and following until end() clears it.
            return;
        }
        if (target != null) {
            this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            combat(level, target, gapTo(target));
            return;
        }
        LivingEntity owner = this.master();
        if (owner != null && owner.level() == this.level()) {
            if (hovers()) {
                double dist = this.distanceTo(owner);
                // Stay behind the owner rather than on top of them.
                Vec3 behind = owner.position().add(owner.getLookAngle().multiply(1, 0, 1).normalize().scale(-3));
                // Within 5 blocks it holds in place. Further out it flies to 3 blocks behind the
                // owner, measured flat.
                hoverToward(dist > 5 ? behind : null, 1.2, 0.45);
                if (dist > 40.0) {
                    // Past 40 blocks it teleports to one block above the owner's feet.
                    this.teleportTo(behind.x, owner.getY() + 1, behind.z);
                }
                face(owner, 10);
            } else if (this.tickCount % 10 == 0) {
                // Walkers repath only every 10 ticks.
                NecroUndead.follow(this, owner, 5, 1.1);
            }
        } else if (hovers()) {
            // Without an owner in this level, hovering types hold position at a lower speed cap
            // and walkers do nothing.
            hoverToward(null, 1.2, 0.3);
        }
    }

    /** Ignores damage from anything friendly to the owner, except {@code GENERIC_KILL}. */
    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        LivingEntity owner = this.master();
        if (attacker instanceof LivingEntity living && owner != null && NecroUndead.friendly(owner, living)
                && !source.is(DamageTypes.GENERIC_KILL)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /** Immune to drowning, wither and suffocation, and to falling when it hovers. */
    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.WITHER) || source.is(DamageTypes.IN_WALL)) {
            return true;
        }
        if (hovers() && source.is(DamageTypes.FALL)) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        if (hovers()) {
            // No fall damage is taken at all while hovering, matching isInvulnerableTo.
            return false;
        }
        return super.causeFallDamage(distance, multiplier, source);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /** Summons drop no loot. */
    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A move is never resumed after loading.
        this.entityData.set(ACTION, 0);
        // The no-gravity flag read from the save is overridden so it always matches hovers().
        this.setNoGravity(hovers());
        int[] tints = tag.getIntArray(TAG_TINTS);
        // A missing key gives an empty array and changes nothing. Extra saved values are ignored,
        // and slots with no saved value keep their current value.
        for (int i = 0; i < Math.min(tints.length, TINTS.size()); i++) {
            this.entityData.set(TINTS.get(i), tints[i]);
        }
    }

    /** Repaths towards {@code target} only every fifth tick instead of every tick. */
    protected static void chase(Mob mob, LivingEntity target, double speed) {
        if (mob.tickCount % 5 == 0) {
            mob.getNavigation().moveTo(target, speed);
        }
    }
}
