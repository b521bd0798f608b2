/*
 * Runs the shared server-side logic for the nether bosses and publishes its state to clients
 * through synced data fields: current action and when it began, phase and when it began, home, aim
 * point and tether id. Each server AI step records a home if none is set, updates the boss bar
 * from health, advances the phase once health drops below the current threshold, re-targets
 * minions every 20 ticks and drops dead platforms. Moves bracket themselves with begin and end and
 * use the damage, targeting, facing, spawning and floor helpers. Minions are known by a
 * persistent-data tag holding the boss UUID, and death kills those minions, discards platforms and
 * announces.
 */
package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.StagedBoss;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Base for the nether bosses: a synced phase and action state, a home to leash to, a boss bar,
 * minion tracking with rally, molten platforms, and the small combat helpers most moves want
 * (fire hit, knockback fling, radius query, minion spawn, messages) so each boss file only
 * states the moves.
 */
public abstract class NetherBossEntity extends Monster implements StagedBoss {
    /**
     * Persistent-data key whose value is the owning boss's UUID string; any non-empty value marks
     * an entity as a nether minion.
     */
    public static final String MINION_TAG = "trnightmare_nether_minion";

    /**
     * Zero means idle; any other value is a move id chosen by the subclass.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick, truncated to int, at which the current action began; actionAge subtracts it from
     * the current game time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.INT);
    /**
     * One-based phase; bossStage and statueStage convert to and from the zero-based stage index.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> HOME = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Needed because HOME defaults to BlockPos.ZERO, which is itself a valid position.
     */
    private static final EntityDataAccessor<Boolean> HAS_HOME = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> TETHER = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.INT);
    /**
     * Defaults to -1000, so on a fresh boss at game time T phaseAge reads T + 1000 rather than
     * near zero.
     */
    private static final EntityDataAccessor<Integer> PHASE_START = SynchedEntityData.defineId(NetherBossEntity.class, EntityDataSerializers.INT);

    protected final ServerBossEvent bossEvent;
    /**
     * Server-side cache that is not saved; platforms() rebuilds it by scanning when it is empty.
     */
    private final List<MoltenPlatformEntity> platforms = new ArrayList<>();

    protected NetherBossEntity(EntityType<? extends NetherBossEntity> type, Level level, BossEvent.BossBarColor color) {
        super(type, level);
        this.bossEvent = new ServerBossEvent(this.getDisplayName(), color, BossEvent.BossBarOverlay.NOTCHED_10);
        // The boss is also marked persistent so it never despawns, which removeWhenFarAway backs
        // up.
        this.xpReward = 1500;
        this.setPersistenceRequired();
    }

    // ===== Hooks for subclasses =====
    /** Apply this boss's tuned stats. */
    protected abstract void applyStats(NetherBossConfig c);
    /** Health fraction (0..1 of max) below which phase {@code phase} ends; 0 or less never advances. */
    protected abstract double phaseThreshold(int phase);
    /** Hook fired when a phase begins. */
    protected abstract void onPhase(int phase);
    /** Translation key prefix for this boss's chat lines. */
    protected abstract String langKey();
    /** Radius of the arena, used for the leash and for finding platforms. */
    public abstract double arenaRadius();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(PHASE, 1);
        builder.define(HOME, BlockPos.ZERO);
        builder.define(HAS_HOME, false);
        builder.define(AIM, new Vector3f());
        builder.define(TETHER, -1);
        builder.define(PHASE_START, -1000);
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // A null config leaves the entity type's default attributes in place.
        NetherBossConfig cfg = NetherBossConfig.get();
        if (cfg != null) this.applyStats(cfg);
        // Runs after applyStats so a raised max health does not leave the boss at its old, lower
        // health.
        this.setHealth(this.getMaxHealth());
        this.setHome(this.blockPosition());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    protected void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance a = this.getAttribute(attribute);
        // Every base value is floored at 1.0, so a configured 0 or negative armor still becomes 1;
        // an attribute the entity lacks is skipped.
        if (a != null) a.setBaseValue(Math.max(1.0, value));
    }

    protected void setCoreStats(double health, double spiritual, double attack, double armor) {
        this.setBase(Attributes.MAX_HEALTH, health);
        this.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritual);
        this.setBase(Attributes.ATTACK_DAMAGE, attack);
        this.setBase(Attributes.ARMOR, armor);
    }

    // ===== Home / leash =====
    public void setHome(BlockPos pos) {
        this.entityData.set(HOME, pos);
        this.entityData.set(HAS_HOME, true);
    }

    public boolean hasHome() {
        return this.entityData.get(HAS_HOME);
    }

    /**
     * Centers on the block in X and Z but keeps its bottom Y, so home (10, 64, -3) becomes (10.5,
     * 64, -2.5).
     */
    public Vec3 home() {
        BlockPos h = this.entityData.get(HOME);
        return new Vec3(h.getX() + 0.5, h.getY(), h.getZ() + 0.5);
    }

    // ===== Synced aim and tether =====
    public Vec3 aim() {
        Vector3f a = this.entityData.get(AIM);
        return new Vec3(a.x(), a.y(), a.z());
    }

    /** Sets the synced world position the boss is aiming at. */
    protected void setAim(Vec3 at) {
        // Stored as floats, so clients see the aim point with float precision only.
        this.entityData.set(AIM, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    /** Entity id a renderer should tether a beam to, {@code -1} for none. */
    public int tether() {
        return this.entityData.get(TETHER);
    }

    protected void setTether(int id) {
        this.entityData.set(TETHER, id);
    }

    /** Ticks since the current phase began, partial-tick aware. */
    public float phaseAge(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(PHASE_START) + partialTick;
    }

    // ===== Action state =====
    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return this.action() != 0;
    }

    public float actionAge(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partialTick;
    }

    /** Whole ticks since the current action began. */
    protected int age() {
        // The cast truncates toward zero, so ticks 0.0 to 0.99 all count as 0.
        return (int) this.actionAge(0.0F);
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    /**
     * Stopping navigation keeps pathing from moving the boss during the move; the start tick lets
     * age() and actionAge time the move from zero.
     */
    protected void begin(int action) {
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.getNavigation().stop();
    }

    /**
     * Also clears the tether, so a beam never outlives its move; ACTION_START is left stale but is
     * unused while idle.
     */
    protected void end() {
        this.entityData.set(ACTION, 0);
        this.setTether(-1);
    }

    // ===== Phases =====
    @Override
    public int bossStage() {
        // Phase 1 maps to stage 0.
        return this.phase() - 1;
    }

    @Override
    public void statueStage(int stage) {
        // Sets the phase directly, without the heal, onPhase or a new PHASE_START; with 3 stages a
        // stage of 5 clamps to phase 3.
        this.entityData.set(PHASE, Mth.clamp(stage + 1, 1, this.bossStages().size()));
    }

    @Override
    public void enterBossStage(int stage) {
        // Advance step by step so each phase's heal and hook fire in order
        // instead of jumping straight to the final one.
        int target = Mth.clamp(stage + 1, 1, this.bossStages().size());
        // Only the server advances, and never backwards or to the same phase.
        if (this.level().isClientSide() || target <= this.phase()) return;
        while (this.phase() < target) this.advance(this.phase() + 1);
    }

    /**
     * Phase and start tick are written before BossPhaseHeal.restore and onPhase run, so both see
     * the new phase.
     */
    protected void advance(int next) {
        this.entityData.set(PHASE, next);
        this.entityData.set(PHASE_START, (int) this.level().getGameTime());
        BossPhaseHeal.restore(this);
        this.onPhase(next);
    }

    /** Whether a phase change may start right now. */
    protected boolean canAdvance() {
        return true;
    }

    /**
     * Advances at most one phase per call, so a hit that crosses two thresholds moves one phase
     * per AI step; the last phase and a false canAdvance both stop it.
     */
    protected void checkPhase() {
        int p = this.phase();
        if (p >= this.bossStages().size() || !this.canAdvance()) return;
        double at = this.phaseThreshold(p);
        // With max health 1000 and a threshold of 0.5, the phase advances once health is below
        // 500; a threshold of 0 or less never does.
        if (at > 0.0 && this.getHealth() < this.getMaxHealth() * at) this.advance(p + 1);
    }

    // ===== AI plumbing =====
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!this.hasHome()) this.setHome(this.blockPosition());
        // Boss bar progress is health over max health, clamped to 0..1.
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));
        this.checkPhase();
        // Runs every 20 ticks rather than every tick.
        if (this.tickCount % 20 == 0) this.rallyMinions();
        this.platforms.removeIf(p -> !p.isAlive());
    }

    // ===== Combat helpers =====
    /** Outgoing damage as a fraction of this boss's attack attribute. */
    protected float damage(double factor) {
        // With attack 40 and factor 1.5 the hit deals 60.
        return (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * factor);
    }

    protected DamageSource element(ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(this.level(), type, this);
    }

    /**
     * Fire elemental hit, plus a Black Burn effect for {@code burnTicks} when it connects.
     * Returns whether it connected.
     */
    protected boolean scorch(LivingEntity target, double factor, int burnTicks) {
        // Resetting the hurt cooldown lets rapid repeated hits each land.
        target.invulnerableTime = 0;
        boolean ok = target.hurt(this.element(TensuraDamageTypes.FIRE_ELEMENTAL), this.damage(factor));
        // The burn is added only if the hit landed and burnTicks is positive, at amplifier 0, with
        // the boss as source.
        if (ok && burnTicks > 0) target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), burnTicks, 0), this);
        return ok;
    }

    /** Melee hit that also flings the target. Returns whether it hit. */
    protected boolean strike(LivingEntity target, double factor, Vec3 fling) {
        // No fling when the hurt call fails; hurtMarked makes the changed velocity reach the
        // client.
        if (!target.hurt(this.damageSources().mobAttack(this), this.damage(factor))) return false;
        target.setDeltaMovement(target.getDeltaMovement().add(fling));
        target.hurtMarked = true;
        return true;
    }

    /** Adds to the target's motion, starting from a player's known movement, and marks it for sync. */
    protected static void drag(LivingEntity target, Vec3 fling) {
        // For server players, starts from the movement the server last saw from them rather than
        // the server-side delta movement.
        Vec3 d = target instanceof ServerPlayer sp ? sp.getKnownMovement() : target.getDeltaMovement();
        target.setDeltaMovement(d.x + fling.x, d.y + fling.y, d.z + fling.z);
        target.hurtMarked = true;
    }

    /** Living entities in range that the boss counts as hostile. */
    protected List<LivingEntity> foes(double radius) {
        // Box query, radius horizontally and 4 blocks vertically, so corners reach past radius;
        // the hostileTo filter picks the entities.
        return this.level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius, 4.0, radius), this::hostileTo);
    }

    /**
     * Besides the box, keeps only entities whose horizontal distance is within radius plus half
     * their width; with radius 3 and width 0.6 a center up to 3.3 away counts.
     */
    protected List<LivingEntity> foesAround(Vec3 center, double radius, double height) {
        return this.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, height, radius),
                e -> this.hostileTo(e) && e.position().subtract(center).horizontalDistance() <= radius + e.getBbWidth() * 0.5);
    }

    /** Horizontal unit vector the boss is facing. */
    public Vec3 fwd() {
        return Vec3.directionFromRotation(0.0F, this.getYRot());
    }

    protected void face(@Nullable Entity target, float maxTurn) {
        if (target == null) return;
        this.faceTo(target.position(), maxTurn);
    }

    protected void faceTo(Vec3 at, float maxTurn) {
        double dx = at.x - this.getX();
        double dz = at.z - this.getZ();
        // Skips targets under 0.01 blocks away horizontally, where atan2 would give an unstable
        // yaw.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Subtracting 90 converts the atan2 angle to Minecraft yaw, where 0 faces +Z.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        // Body and head yaw are set too, so the model does not lag behind the new facing.
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    @Nullable
    protected ServerLevel server() {
        return this.level() instanceof ServerLevel level ? level : null;
    }

    // ===== Minion tracking (tag-based so invulnerability, rally and clear all agree) =====
    public boolean isMinion(Entity entity) {
        // A missing tag reads as an empty string, which never equals a UUID, so untagged entities
        // are not minions.
        return entity != null && entity.getPersistentData().getString(MINION_TAG).equals(this.getStringUUID());
    }

    public static boolean isNetherMinion(Entity entity) {
        return entity != null && !entity.getPersistentData().getString(MINION_TAG).isEmpty();
    }

    /** Whether the boss should swing at this entity: non-creative players, owned mobs, and mobs targeting the boss or a player. */
    public boolean hostileTo(Entity other) {
        // Exclusions come first, so other bosses, any boss's minions, spore clones, spectators and
        // dead entities are never targets.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive()
                || other.isSpectator() || other instanceof NetherBossEntity
                || isNetherMinion(other) || other instanceof SporeCloneEntity) return false;
        if (other instanceof Player player) return !player.isCreative();
        if (other instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return true;
        // Mobs count only while targeting this boss or some player; other living entities are not
        // hostile.
        if (other instanceof Mob mob) return mob.getTarget() == this || mob.getTarget() instanceof Player;
        return false;
    }

    @Nullable
    protected <T extends Mob> T spawnMinion(EntityType<T> type, Vec3 at) {
        ServerLevel level = this.server();
        // Returns null on the client or when the type cannot be created.
        if (level == null) return null;
        T mob = type.create(level);
        if (mob == null) return null;
        mob.moveTo(at.x, at.y, at.z, this.random.nextFloat() * 360.0F, 0.0F);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.MOB_SUMMONED, null);
        // The tag is written before addFreshEntity, so the minion is recognised from its first
        // tick.
        mob.getPersistentData().putString(MINION_TAG, this.getStringUUID());
        // Optional-spawn mobs decay over time unless persistence is forced.
        mob.setPersistenceRequired();
        // New minions inherit the boss's current target, if any.
        if (this.getTarget() != null) mob.setTarget(this.getTarget());
        level.addFreshEntity(mob);
        return mob;
    }

    protected <T extends Entity> List<T> minions(Class<T> type, double radius) {
        return this.level().getEntitiesOfClass(type, this.getBoundingBox().inflate(radius),
                e -> e.isAlive() && this.isMinion(e));
    }

    /** Points minions without a proper target at the boss's target. */
    protected void rallyMinions() {
        LivingEntity target = this.getTarget();
        if (target == null) return;
        // Only minions within 64 blocks are considered.
        for (Mob mob : this.minions(Mob.class, 64.0)) {
            LivingEntity t = mob.getTarget();
            // Keeps a minion's existing valid target; reassigns it only if the target is missing,
            // dead, the boss itself, a minion or a boss.
            if (t == null || t == this || !t.isAlive() || isNetherMinion(t) || t instanceof NetherBossEntity) {
                mob.setTarget(target);
            }
        }
    }

    // ===== Geometry/world helpers =====
    protected MoltenPlatformEntity raisePlatform(Vec3 base, float width, float height, int skin, int riseTicks) {
        ServerLevel level = this.server();
        // Returns null on the client, adding nothing to the cache.
        if (level == null) return null;
        MoltenPlatformEntity platform = MoltenPlatformEntity.raise(level, this, base, width, height, skin, riseTicks);
        this.platforms.add(platform);
        return platform;
    }

    protected List<MoltenPlatformEntity> platforms() {
        // Dead platforms are pruned on every call before the cache is used.
        this.platforms.removeIf(p -> !p.isAlive());
        if (this.platforms.isEmpty() && this.level() instanceof ServerLevel) {
            // The rescan covers arenaRadius + 8 horizontally and 8 vertically around home and
            // keeps only live platforms this boss owns.
            this.platforms.addAll(this.level().getEntitiesOfClass(MoltenPlatformEntity.class,
                    new AABB(this.home(), this.home()).inflate(this.arenaRadius() + 8.0, 8.0, this.arenaRadius() + 8.0),
                    p -> p.isAlive() && p.ownedBy(this)));
        }
        return this.platforms;
    }

    protected void clearPlatforms() {
        // Iterates platforms() so platforms found by the rescan are discarded too, then empties
        // the cache.
        for (MoltenPlatformEntity p : this.platforms()) p.discard();
        this.platforms.clear();
    }

    public boolean onPlatform(Entity entity) {
        for (MoltenPlatformEntity p : this.platforms()) {
            if (p.supports(entity)) return true;
        }
        return false;
    }

    protected void leash(double speed) {
        if (!this.hasHome()) return;
        Vec3 h = this.home();
        // Walks home only beyond arenaRadius + 2 blocks horizontally, and only every 10th tick, so
        // the path is not recomputed each tick.
        if (this.position().subtract(h).horizontalDistance() > this.arenaRadius() + 2.0 && this.tickCount % 10 == 0) {
            this.getNavigation().moveTo(h.x, h.y, h.z, speed);
        }
    }

    protected void say(String key, Object... args) {
        ServerLevel level = this.server();
        if (level == null) return;
        Component line = Component.translatable(key, args).withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC);
        // Sent to server players within a 64-block box around the boss, not to the whole level.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(64.0))) {
            player.sendSystemMessage(line);
        }
    }

    /** The top face of the nearest solid block column beneath, scanning a bounded drop. */
    protected double floorBelow(double x, double startY, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(startY), Mth.floor(z));
        // Checks at most 24 blocks downward from the block at startY.
        for (int i = 0; i < 24; i++) {
            if (!this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()) {
                // Any non-empty collision shape counts, and the result is the block's top, so from
                // startY 70.2 with stone at Y 66 this returns 67.
                return pos.getY() + 1.0;
            }
            pos.move(0, -1, 0);
        }
        // With no floor found, falls back to 24 blocks below the start.
        return startY - 24.0;
    }

    /** Ground point at {@code at}: the higher of terrain and a platform top just below it. */
    protected Vec3 onFloor(Vec3 at) {
        // Starts 1.5 above the point, so a floor slightly above it is still found.
        double y = this.floorBelow(at.x, at.y + 1.5, at.z);
        for (MoltenPlatformEntity p : this.platforms()) {
            AABB box = p.getBoundingBox();
            // A platform counts only if the point lies strictly inside its X/Z footprint and its
            // top is above the terrain and below at.y + 3.
            if (at.x > box.minX && at.x < box.maxX && at.z > box.minZ && at.z < box.maxZ
                    && box.maxY > y && box.maxY < at.y + 3.0) y = box.maxY;
        }
        return new Vec3(at.x, y, at.z);
    }

    // ===== Living rules =====
    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Damage from walls, falling, cramming, drowning, lava and fire never hurts the boss.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE)) return true;
        Entity attacker = source.getEntity();
        // Blocks hits from this boss's own minions and any spore clone; another boss's minions are
        // not covered by this check.
        if (attacker != null && (this.isMinion(attacker) || attacker instanceof SporeCloneEntity)) return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // Cleanup is server-only; its own minions within 96 blocks are killed, platforms
        // discarded, and the death line sent.
        super.die(source);
        this.bossEvent.removeAllPlayers();
        if (!this.level().isClientSide()) {
            for (Mob mob : this.minions(Mob.class, 96.0)) mob.kill();
            this.clearPlatforms();
            this.say(this.langKey() + ".death");
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        // Also clears the boss bar when the boss is removed without dying.
        this.bossEvent.removeAllPlayers();
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the boss bar title matching the display name.
        this.bossEvent.setName(this.getDisplayName());
    }

    // ===== Save data =====
    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only phase and home are saved; action, aim, tether and phase start tick are not.
        tag.putInt("Phase", this.phase());
        if (this.hasHome()) tag.put("Home", NbtUtils.writeBlockPos(this.entityData.get(HOME)));
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Phase tag reads as 0 and clamps to 1.
        this.entityData.set(PHASE, Mth.clamp(tag.getInt("Phase"), 1, this.bossStages().size()));
        // Resetting the action means a loaded boss never resumes a half-finished move.
        this.entityData.set(ACTION, 0);
        // setHome also sets HAS_HOME; without a saved home, the next AI step uses the current
        // block.
        NbtUtils.readBlockPos(tag, "Home").ifPresent(this::setHome);
        // Refreshes the bar title in case a saved custom name was loaded.
        this.bossEvent.setName(this.getDisplayName());
    }
}
