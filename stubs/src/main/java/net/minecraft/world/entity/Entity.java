// Stand-in for Minecraft's Entity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements net.neoforged.neoforge.attachment.IAttachmentHolder, io.github.manasmods.manascore.storage.api.StorageHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final int FLAG_ONFIRE = 0, FLAG_GLOWING = 6;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    public int tickCount, invulnerableTime;
    public float fallDistance, walkDist, walkDistO, moveDist;
    public boolean noPhysics, hasImpulse, horizontalCollision, verticalCollision, hurtMarked, wasTouchingWater, noCulling, blocksBuilding;
    protected boolean onGround, firstTick = true, wasInPowderSnow;
    private boolean inLava, noGravity, invulnerable, silent, glowingTag, invisible, shiftKeyDown, sprinting, swimming, customNameVisible;
    private int remainingFireTicks, airSupply = 300, portalCooldown, ticksFrozen;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Pose pose = Pose.STANDING;
    private boolean addedToLevel;
    private Collection<ItemEntity> capturedDrops;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public SynchedEntityData getEntityData() { return entityData; }

    // identity
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public String getScoreboardName() { return getStringUUID(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean is(Entity other) { return this == other; }

    // position and motion
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double f) { return position.x + getBbWidth() * f; }
    public double getY(double f) { return position.y + getBbHeight() * f; }
    public double getZ(double f) { return position.z + getBbWidth() * f; }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = dimensions.makeBoundingBox(x, y, z);
    }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { setYRot(yRot); setXRot(xRot); absMoveTo(x, y, z); }
    public void moveTo(double x, double y, double z) { absMoveTo(x, y, z); }
    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { absMoveTo(x, y, z, yRot, xRot); }
    public void moveTo(BlockPos p, float yRot, float xRot) { moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    /** Into another level: EntityTravelToDimensionEvent first (cancelled: it stays), then it leaves this level and joins that one. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) {
        // This stub ignores rel, so all coordinates and rotations are absolute, while the game
        // treats the listed ones as offsets from the current position.
        if (level == this.level) { moveTo(x, y, z, yRot, xRot); return true; }
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
        this.level.removeEntity(this);
        this.level = level; moveTo(x, y, z, yRot, xRot); level.addDuringTeleport(this); return true;
    }
    /** Moves to another level as a copy (same data and UUID), after EntityTravelToDimensionEvent (cancelled: it stays); this one is removed. */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition t) {
        if (isRemoved()) return null;
        if (t.newLevel() != level && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, t.newLevel().dimension())).isCanceled()) return null;
        Entity e = type.create(t.newLevel());
        if (e == null) return null;
        e.load(saveWithoutId(new CompoundTag()));
        e.moveTo(t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        e.setDeltaMovement(t.speed());
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        t.newLevel().addFreshEntity(e);
        t.postDimensionTransition().onTransition(e);
        return e;
    }
    protected int getPermissionLevel() { return 0; }
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(position, new net.minecraft.world.phys.Vec2(xRot, yRot), level instanceof ServerLevel sl ? sl : null,
                getPermissionLevel(), getName().getString(), getDisplayName(), getServer(), this);
    }
    public void copyPosition(Entity e) { moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot()); }
    public void setOldPosAndRot() { xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z; yRotO = yRot; xRotO = xRot; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); hasImpulse = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    /**
     * This stub leaves both entities unmoved, while the game pushes the two apart unless they ride
     * together.
     */
    public void push(Entity other) {}
    /** Moves by a delta; without noPhysics, a move down stops on top of the first block with collision it passes
     *  (water, lava, fire and plants have none), and the blocks the body is then in take its touch. */
    public void move(MoverType type, Vec3 by) {
        Vec3 to = position.add(by);
        if (noPhysics) { setPos(to); return; }
        BlockPos feet = BlockPos.containing(to.x, to.y, to.z);
        BlockState state = level.getBlockState(feet);
        boolean ground = by.y <= 0 && !state.getCollisionShape(level, feet).isEmpty();
        for (int y = Mth.floor(position.y), bottom = Math.max(feet.getY(), level.getMinBuildHeight()); by.y <= 0 && !ground && y > bottom; y--) {
            BlockPos at = new BlockPos(feet.getX(), y, feet.getZ());
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) { feet = at; state = level.getBlockState(at); ground = true; }
        }
        if (ground) to = new Vec3(to.x, feet.getY() + 1, to.z);
        verticalCollision = ground;
        double dy = to.y - position.y;
        setPos(to);
        checkFallDamage(dy, ground, state, feet);
        onGround = ground;
        if (ground && deltaMovement.y < 0) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        if (ground) state.getBlock().stepOn(level, feet, state, this); // the block stood on takes the step
        for (BlockPos at : BlockPos.betweenClosed(bb.deflate(1.0E-5))) level.getBlockState(at).entityInside(level, at, this); // e.g. a fire block sets it alight
    }
    public Vec3 getKnownMovement() { return deltaMovement; }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { moveTo(x, y, z, yRot, xRot); }
    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public Vec3 getPosition(float partial) { return new Vec3(Mth.lerp(partial, xo, position.x), Mth.lerp(partial, yo, position.y), Mth.lerp(partial, zo, position.z)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean b) { onGround = b; }
    public void resetFallDistance() { fallDistance = 0; }
    public boolean causeFallDamage(float distance, float mult, DamageSource source) { return false; }
    public double getGravity() { return noGravity ? 0 : getDefaultGravity(); }
    protected double getDefaultGravity() { return 0; }
    protected void applyGravity() { double g = getGravity(); if (g != 0) setDeltaMovement(deltaMovement.add(0, -g, 0)); }

    // rotation and view
    public float getYRot() { return yRot; }
    public void setYRot(float f) { yRot = f; }
    public float getXRot() { return xRot; }
    public void setXRot(float f) { xRot = f; }
    /**
     * This stub returns the body's yaw, while the base game entity returns 0 here and keeps head
     * rotation only in living entities.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float f) {}
    public void setYBodyRot(float f) {}
    public float getViewYRot(float partial) { return partial == 1 ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1 ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Vec3 getLookAngle() { return getViewVector(1); }
    public Vec3 getViewVector(float partial) { return Vec3.directionFromRotation(getViewXRot(partial), getViewYRot(partial)); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) { Vec3 p = getPosition(partial); return p.add(0, getEyeHeight(), 0); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 eye = getEyePosition(); double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z, h = Math.sqrt(dx * dx + dz * dz);
        // This stub ignores the anchor and always aims from the eyes, while the game aims from the
        // feet when the anchor says so.
        setXRot((float) -(Mth.atan2(dy, h) * 180 / Math.PI)); setYRot((float) (Mth.atan2(dz, dx) * 180 / Math.PI) - 90f); setYHeadRot(getYRot());
    }

    // size
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    /** The pose's size, handed to EntityEvent.Size: the size it leaves is taken. */
    public void refreshDimensions() { dimensions = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityEvent.Size(this, pose, dimensions, getDimensions(pose))).getNewSize(); setPos(position); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB b) { bb = b; }
    public AABB getBoundingBoxForCulling() { return bb; }
    public Pose getPose() { return pose; }
    public void setPose(Pose p) { pose = p; }

    // distances
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // life cycle
    public void tick() { baseTick(); }
    /**
     * This stub never hurts a burning entity and never changes air supply or freezing, while the
     * game deals fire damage every 20 ticks and burns out fire-immune entities faster.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (portalCooldown > 0) portalCooldown--;
        updateFluidContact();
        if (inLava) { if (!fireImmune()) { igniteForSeconds(15); hurt(damageSources().lava(), 4f); } fallDistance *= 0.5f; }
        if (remainingFireTicks > 0) remainingFireTicks--;
        firstTick = false;
    }
    /** In water or lava where a block the body overlaps holds it above the body's bottom; water ends a fall, water and rain put fire out. */
    private void updateFluidContact() {
        boolean water = false, lava = false;
        AABB box = bb.deflate(0.001);
        for (BlockPos at : BlockPos.betweenClosed(box)) {
            net.minecraft.world.level.material.FluidState fluid = level.getFluidState(at);
            if (fluid.isEmpty() || at.getY() + fluid.getHeight(level, at) < box.minY) continue;
            water |= fluid.getType().isSame(net.minecraft.world.level.material.Fluids.WATER);
            lava |= fluid.getType().isSame(net.minecraft.world.level.material.Fluids.LAVA);
        }
        wasTouchingWater = water; inLava = lava;
        if (water) resetFallDistance();
        if (isInWaterOrRain()) clearFire();
    }
    /**
     * This stub only ticks, while the game first zeroes the motion and after the tick places the
     * rider on its vehicle.
     */
    public void rideTick() { tick(); }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * This stub does not dismount the entity from its own vehicle and does not tell the level,
     * while the game does both.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; ejectPassengers(); onRemovedFromLevel(); }
    public void onRemovedFromLevel() {}
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public boolean hurt(DamageSource source, float amount) { if (!isInvulnerableTo(source)) markHurt(); return false; }
    /** The game's answer, handed to EntityInvulnerabilityCheckEvent, which may change it. */
    public boolean isInvulnerableTo(DamageSource source) {
        boolean invulnerable = isRemoved() || this.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent(this, source, invulnerable)).isInvulnerable();
    }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isAttackable() { return true; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public float getPickRadius() { return 0f; }
    public boolean isMultipartEntity() { return false; }
    private static double viewScale = 1.0;
    public static double getViewScale() { return viewScale; }
    public void syncPacketPositionCodec(double x, double y, double z) {}
    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / steps;
        setPos(Mth.lerp(f, getX(), x), Mth.lerp(f, getY(), y), Mth.lerp(f, getZ(), z));
        setYRot((float) Mth.rotLerp(f, getYRot(), yRot)); setXRot((float) Mth.lerp(f, getXRot(), xRot));
    }
    protected void markHurt() { hurtMarked = true; }
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, Entity source) {}
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event) {}
    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) { if (onGround) { if (fallDistance > 0) causeFallDamage(fallDistance, 1f, damageSources().fall()); resetFallDistance(); } else if (y < 0) fallDistance -= (float) y; }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float partial) { return new Vec3(0, dims.height(), 0); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public Level getCommandSenderWorld() { return level; }
    public void unRide() { ejectPassengers(); if (isPassenger()) stopRiding(); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }
    public boolean shouldRiderSit() { return true; }
    public int getTicksRequiredToFreeze() { return 140; }
    public boolean canFreeze() { return true; }
    public boolean isInFluidType() { return wasTouchingWater || isInLava(); }
    public boolean isAddedToLevel() { return addedToLevel; }
    public void makeStuckInBlock(BlockState state, Vec3 mult) { resetFallDistance(); stuckSpeedMultiplier = mult; }
    /**
     * This stub always gives 0 and false whatever fluid the body is in, while the game measures
     * the fluid around the body and the eyes.
     */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return 0; }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return false; }
    public Vec3 calculateViewVector(float xRot, float yRot) { return Vec3.directionFromRotation(xRot, yRot); }
    public net.minecraft.world.phys.HitResult pick(double range, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial), to = from.add(getViewVector(partial).scale(range));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }
    public boolean shouldBeSaved() { return !isRemoved() || removalReason.shouldSave(); }
    /**
     * This stub renders at every distance, while the game compares the distance with the size of
     * the bounding box.
     */
    public boolean shouldRender(double x, double y, double z) { return true; }
    public boolean shouldRenderAtSqrDistance(double d) { return true; }
    public void checkDespawn() {}
    public boolean isEffectiveAi() { return !level.isClientSide; }
    public boolean isControlledByLocalInstance() { return !level.isClientSide; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer p) {}
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer p) {}
    public boolean canCollideWith(Entity e) { return e.canBeCollidedWith() && !isPassengerOfSameVehicle(e); }
    public boolean isPassengerOfSameVehicle(Entity e) { return getRootVehicle() == e.getRootVehicle(); }
    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }
    protected void playStepSound(BlockPos pos, BlockState state) {}

    // flags
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { silent = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    /**
     * This stub ignores the player, while the game also lets spectators and teammates who may see
     * invisible friends see the entity.
     */
    public boolean isInvisibleTo(Player p) { return invisible; }
    public void setGlowingTag(boolean b) { glowingTag = b; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    /**
     * This stub reads the shift key, while the game asks whether the pose is crouching, and it
     * likewise asks for the swimming pose in isVisuallySwimming.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { swimming = b; }
    public boolean isVisuallySwimming() { return swimming; }
    public boolean isSpectator() { return false; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isPushedByFluid() { return true; }
    public boolean isUnderWater() {
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(eye);
        return fluid.getType().isSame(net.minecraft.world.level.material.Fluids.WATER) && getEyeY() < eye.getY() + fluid.getHeight(level, eye);
    }
    /** Rain falls where the feet or the head stand. */
    protected boolean isInRain() { return level.isRainingAt(blockPosition) || level.isRainingAt(BlockPos.containing(getX(), bb.maxY, getZ())); }
    public boolean isInWaterOrRain() { return wasTouchingWater || isInRain(); }
    /**
     * This stub leaves bubble columns out, while the game counts them here.
     */
    public boolean isInWaterOrBubble() { return wasTouchingWater; }
    public boolean isInWaterRainOrBubble() { return isInWaterOrRain(); }
    public boolean isInLava() { return inLava; }
    /**
     * This stub never reports being inside a block, while the game tests the blocks around the
     * eyes.
     */
    public boolean isInWall() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float s) { igniteForTicks(Mth.floor(s * 20)); }
    public void igniteForTicks(int t) { if (remainingFireTicks < t) remainingFireTicks = t; }
    public void clearFire() { remainingFireTicks = 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int t) { ticksFrozen = t; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { airSupply = a; }
    public int getMaxAirSupply() { return 300; }
    public void setPortalCooldown(int t) { portalCooldown = t; }
    public void setPortalCooldown() { portalCooldown = 300; }

    // tags, data, names
    public Set<String> getTags() { return tags; }
    public boolean addTag(String t) { return tags.size() < 1024 && tags.add(t); }
    public boolean removeTag(String t) { return tags.remove(t); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component c) { customName = c; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public net.minecraft.world.scores.PlayerTeam getTeam() { return level.getScoreboard().getPlayersTeam(getScoreboardName()); }
    public void sendSystemMessage(Component c) {}
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    /**
     * This stub plays nothing, while the game plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent s, float volume, float pitch) {}
    public void playSound(SoundEvent s) {}
    /** A player's touch box reached this entity. */
    public void playerTouch(Player player) {}
    /** Struck by lightning: set alight and hurt by the bolt's damage. */
    public void thunderHit(net.minecraft.server.level.ServerLevel level, LightningBolt bolt) { igniteForSeconds(8); hurt(damageSources().source(net.minecraft.world.damagesource.DamageTypes.LIGHTNING_BOLT, bolt, bolt.getCause()), bolt.getDamage()); }

    // saving
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("X", getX()); tag.putDouble("Y", getY()); tag.putDouble("Z", getZ());
        tag.putFloat("YRot", yRot); tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("NoGravity", noGravity); tag.putBoolean("Invulnerable", invulnerable);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (String t : tags) list.add(net.minecraft.nbt.StringTag.valueOf(t));
        tag.put("Tags", list);
        CompoundTag attachments = serializeAttachments(registryAccess());
        if (!attachments.isEmpty()) tag.put("neoforge:attachments", attachments);
        CompoundTag storages = manasCore$saveStorages(new CompoundTag());
        if (!storages.isEmpty()) tag.put("ManasCoreStorage", storages);
        addAdditionalSaveData(tag);
        return tag;
    }
    public boolean save(CompoundTag tag) { return saveAsPassenger(tag); }
    public boolean saveAsPassenger(CompoundTag tag) {
        if (isRemoved() && !shouldBeSaved()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        yRot = tag.getFloat("YRot"); xRot = tag.getFloat("XRot");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        remainingFireTicks = tag.getInt("Fire");
        noGravity = tag.getBoolean("NoGravity"); invulnerable = tag.getBoolean("Invulnerable");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        tags.clear();
        net.minecraft.nbt.ListTag list = tag.getList("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("neoforge:attachments")) deserializeAttachments(registryAccess(), tag.getCompound("neoforge:attachments"));
        if (tag.contains("ManasCoreStorage")) {
            // every storage this entity carries is made first, so each reads its own part back
            for (var entry : io.github.manasmods.manascore.storage.api.StorageEvents.StorageRegistry.ENTITY.entries().values()) manasCore$getStorage(entry.key());
            manasCore$loadStorages(tag.getCompound("ManasCoreStorage"));
        }
        readAdditionalSaveData(tag);
    }

    // riding
    public List<Entity> getPassengers() { return passengers; }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean startRiding(Entity v) { return startRiding(v, false); }
    /** EntityMountEvent first, for the mount as for the dismount (stopRiding): cancelled, the entity stays as it is. */
    public boolean startRiding(Entity v, boolean force) {
        if (v == this || v == vehicle || (!force && !canRide(v)) || !canMount(v, true)) return false;
        stopRiding(); if (vehicle != null) return false;
        vehicle = v; v.addPassenger(this); return true;
    }
    private boolean canMount(Entity v, boolean mounting) { return !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, this, v, level, mounting)).isCanceled(); }
    protected boolean canRide(Entity v) { return true; }
    protected void addPassenger(Entity e) { passengers.add(e); }
    protected void removePassenger(Entity e) { passengers.remove(e); }
    protected boolean canAddPassenger(Entity e) { return passengers.isEmpty(); }
    public void stopRiding() { if (vehicle != null && canMount(vehicle, false)) { Entity v = vehicle; vehicle = null; v.removePassenger(this); } }
    public void ejectPassengers() { for (Entity e : new ArrayList<>(passengers)) e.stopRiding(); }
    public final void positionRider(Entity e) { positionRider(e, Entity::setPos); }
    protected void positionRider(Entity e, MoveFunction f) { Vec3 p = getPassengerRidingPosition(e); f.accept(e, p.x, p.y, p.z); }
    public Vec3 getPassengerRidingPosition(Entity e) { return new Vec3(getX(), getY() + getBbHeight(), getZ()); }

    // items and misc
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0); }
    public ItemEntity spawnAtLocation(net.minecraft.world.level.ItemLike item) { return spawnAtLocation(new ItemStack(item), 0); }
    public ItemEntity spawnAtLocation(ItemStack stack, float dy) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity e = new ItemEntity(level, getX(), getY() + dy, getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(e); else level.addFreshEntity(e);
        return e;
    }
    /** The collection that dropped items go into instead of the level, or null. */
    public Collection<ItemEntity> captureDrops() { return capturedDrops; }
    /** While a collection is set, dropped items go into it instead of the level; returns the one set before. */
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> drops) { Collection<ItemEntity> old = capturedDrops; capturedDrops = drops; return old; }
    public ItemStack getPickResult() { return ItemStack.EMPTY; }
    public Iterable<ItemStack> getArmorSlots() { return List.of(); }
    public Iterable<ItemStack> getHandSlots() { return List.of(); }
    public boolean canChangeDimensions(Level from, Level to) { return true; }
    public boolean displayFireAnimation() { return isOnFire(); }
    public void handleEntityEvent(byte id) {}
    /**
     * This stub sets the fire ticks to 1 and does nothing on false, while the game sets or clears
     * a synced on-fire flag.
     */
    public void setSharedFlagOnFire(boolean b) { if (b && remainingFireTicks <= 0) remainingFireTicks = 1; }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, C> cap, C context) { return cap.getCapability(this, context); }
    public <T> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, Void> cap) { return cap.getCapability(this, null); }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
    @FunctionalInterface
    public interface MoveFunction { void accept(Entity e, double x, double y, double z); }
}
