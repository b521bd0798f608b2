package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.StagedBoss;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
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

/** The shared base for the End bosses. Each one is a {@link StagedBoss}. Carries the action/phase machinery: numbered actions
 *  with a synced start tick the renderer can animate from, a server-driven phase that advances at health thresholds, an arena
 *  "home" they fight in and are leashed to, and the scaffolding to summon and rally their own minions (minions carry an owner
 *  tag, are never attacked by the boss, cannot hurt it, and die when it dies). */
public abstract class EndBossEntity extends Monster implements StagedBoss {
    protected final ServerBossEvent bossEvent;

    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(EndBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(EndBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(EndBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> HOME = SynchedEntityData.defineId(EndBossEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Boolean> HAS_HOME = SynchedEntityData.defineId(EndBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.defineId(EndBossEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> PHASE_START = SynchedEntityData.defineId(EndBossEntity.class, EntityDataSerializers.INT);

    /** Persistent-data key marking an entity as one of the End bosses' spawns; the value is its owner's UUID. */
    public static final String MINION_TAG = "trnightmare_end_minion";

    protected EndBossEntity(EntityType<? extends EndBossEntity> type, Level level, BossEvent.BossBarColor color) {
        super(type, level);
        // The bar title is taken here and refreshed whenever the custom name changes or the entity
        // loads.
        this.bossEvent = new ServerBossEvent(this.getDisplayName(), color, BossEvent.BossBarOverlay.NOTCHED_10);
        this.xpReward = 1500;
        // The boss never despawns from distance or idleness.
        this.setPersistenceRequired();
    }

    /** Apply this boss's survivability numbers from config. */
    protected abstract void applyStats(EndBossConfig config);

    /** Health fraction below which the boss advances from the given phase to the next. */
    protected abstract double phaseThreshold(int phase);

    /** Called when the boss enters a new phase. */
    protected abstract void onPhase(int phase);

    /** The boss's translation key root and the arena radius it fights in and is leashed to; implemented per boss. */
    protected abstract String langKey();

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
        builder.define(PHASE_START, -1000);
    }

    // --- Spawn ---------------------------------------------------------------------------------------------------------

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        EndBossConfig cfg = EndBossConfig.get();
        if (cfg != null) applyStats(cfg);
        // Health is refilled after applyStats so it matches the new maximum. Without a config, the
        // entity type's defaults stay.
        this.setHealth(this.getMaxHealth());
        this.setHome(this.blockPosition());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    protected void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        // Every base value is floored at 1, so a config value of zero or below still gives 1
        // health, attack or armor.
        if (instance != null) instance.setBaseValue(Math.max(1.0, value));
    }

    protected void setCoreStats(double health, double spiritual, double attack, double armor) {
        this.setBase(Attributes.MAX_HEALTH, health);
        this.setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritual);
        this.setBase(Attributes.ATTACK_DAMAGE, attack);
        this.setBase(Attributes.ARMOR, armor);
    }

    // --- Home (the arena this boss is leashed to) ---------------------------------------------------------------------

    public void setHome(BlockPos pos) {
        this.entityData.set(HOME, pos);
        this.entityData.set(HAS_HOME, true);
    }

    public boolean hasHome() {
        return this.entityData.get(HAS_HOME);
    }

    /** The arena centre: the middle of the stored home block. */
    public Vec3 home() {
        BlockPos pos = this.entityData.get(HOME);
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    // --- Aim ----------------------------------------------------------------------------------------------------------

    /** Where the boss aims its current attack, synced to the client through entity data. */
    public Vec3 aim() {
        Vector3f v = this.entityData.get(AIM);
        return new Vec3(v.x(), v.y(), v.z());
    }

    protected void setAim(Vec3 at) {
        this.entityData.set(AIM, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    // --- Action / phase machinery -------------------------------------------------------------------------------------

    /** Ticks since the current {@link #phase()} began, plus the partial tick. */
    public float phaseAge(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(PHASE_START) + partialTick;
    }

    /** The action the boss is running; 0 idle. */
    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return this.action() != 0;
    }

    /** Ticks since the current action began, plus the partial tick (handy for synced animation phases). */
    public float actionAge(float partialTick) {
        return (this.level().getGameTime() - this.entityData.get(ACTION_START)) + partialTick;
    }

    /** Whole ticks into the current action, for the boss's own timeline. */
    protected int age() {
        // Truncates toward zero, so age counts whole ticks since the action began.
        return (int) this.actionAge(0.0F);
    }

    /** Which of the boss's phases it is in, starting at 1. */
    public int phase() {
        return this.entityData.get(PHASE);
    }

    /** Begin an action, recording its start tick and stopping navigation. */
    protected void begin(int action) {
        this.entityData.set(ACTION, action);
        // Start ticks are stored as int game time. Navigation is stopped so pathing does not drag
        // the boss during the action.
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.getNavigation().stop();
    }

    /** Finish the current action; subclasses drive the next one from their own tick. */
    protected void end() {
        this.entityData.set(ACTION, 0);
    }

    // --- StagedBoss: the phases are the shared boss stages -------------------------------------------------------------

    @Override
    public int bossStage() {
        return this.phase() - 1;
    }

    @Override
    public void statueStage(int stage) {
        // Sets the phase directly, with no heal, no onPhase call and no new PHASE_START. The
        // requested stage is shifted to a 1-based phase and clamped to 1..bossStages().size().
        this.entityData.set(PHASE, Mth.clamp(stage + 1, 1, bossStages().size()));
    }

    @Override
    public void enterBossStage(int stage) {
        int target = Mth.clamp(stage + 1, 1, bossStages().size());
        // Runs only on the server and only moves forward. A stage at or below the current one does
        // nothing, and one past the last stage clamps to the final phase.
        if (this.level().isClientSide() || target <= this.phase()) return;
        // Step through every phase up to the requested one so each phase change fires.
        while (this.phase() < target) this.advance(this.phase() + 1);
    }

    /**
     * PHASE and PHASE_START are written before the heal and onPhase, so both see the new phase and
     * a phase age of zero.
     */
    protected void advance(int next) {
        this.entityData.set(PHASE, next);
        this.entityData.set(PHASE_START, (int) this.level().getGameTime());
        BossPhaseHeal.restore(this);
        this.onPhase(next);
    }

    /** Whether the fight may move on to the next phase. Override to hold a phase change while a set piece must run to the end. */
    protected boolean canAdvance() {
        return true;
    }

    /** Advance one phase once health drops below the current phase's threshold. */
    protected void checkPhase() {
        int p = this.phase();
        // The last phase has no threshold to check. canAdvance can hold the change until a later
        // tick.
        if (p >= bossStages().size() || !this.canAdvance()) return;
        double at = this.phaseThreshold(p);
        // Moves at most one phase per tick. A threshold of 0 or less turns off the health trigger
        // for that phase. For example, with max health 1000 and a threshold of 0.5, the boss
        // advances once health is below 500.
        if (at > 0 && this.getHealth() < this.getMaxHealth() * at) this.advance(p + 1);
    }

    // --- AI loop ------------------------------------------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Covers a boss that reached its first tick with no home, such as one loaded from a save
        // without a Home tag.
        if (!this.hasHome()) this.setHome(this.blockPosition());
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0, 1));
        this.checkPhase();
        // Rally the minions onto the fight once a second.
        if (this.tickCount % 20 == 0) this.rallyMinions();
        // Rescue fallers, then pull the boss back home if it has dropped far below it.
        this.catchFallers();
        Vec3 h = this.home();
        // More than 12 blocks below home, the boss is put back half a block above home with its
        // motion and fall cleared.
        if (this.getY() < h.y - 12) {
            this.teleportTo(h.x, h.y + 0.5, h.z);
            this.setDeltaMovement(Vec3.ZERO);
            this.resetFallDistance();
        }
    }

    /** Put hostile entities that fall too far below the arena back on their last safe spot, and record safe spots while they
     *  stand on solid ground near the arena floor. Switched off by the {@code voidRescue} config option. */
    protected void catchFallers() {
        EndBossConfig cfg = EndBossConfig.get();
        // A missing config still leaves rescue on. Only an explicit voidRescue of false turns it
        // off.
        if (cfg != null && !cfg.voidRescue) return;
        ServerLevel level = this.server();
        if (level == null || !this.hasHome()) return;
        // With no config the defaults are depth 10 and penalty 0.3. A configured depth is floored
        // at 4 so normal arena steps never trigger a rescue.
        double depth = cfg == null ? 10.0 : Math.max(4.0, cfg.voidRescueDepth);
        Vec3 h = this.home();
        double r = this.arenaRadius() + 12.0;
        // The scan box reaches arenaRadius + 12 to each side, 80 below home and 24 above it. With
        // radius 20 that is a 64 by 104 by 64 block box. Anything deeper than 80 below home is not
        // rescued.
        AABB box = new AABB(h.x - r, h.y - 80.0, h.z - r, h.x + r, h.y + 24.0, h.z + r);
        // Only hostileTo entities are checked, so the boss, End minions and other End bosses are
        // never caught here. The boss uses its own pull-home step.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            if (e.getY() < h.y - depth) this.rescue(level, e, cfg);
            else if (this.tickCount % 4 == 0 && e.getY() > h.y - 3.0 && e.onGround() && this.standable(e.position()))
                this.safeSpots.put(e.getUUID(), e.position());
        }
        // Every 200 ticks, entries for entities the level no longer holds are dropped. The map is
        // not saved, so it starts empty after a reload.
        if (this.tickCount % 200 == 0) this.safeSpots.keySet().removeIf(id -> level.getEntity(id) == null);
    }

    /** Teleport a faller onto its last safe footing (or the nearest standable one if that is gone), clear its fall, and take a
     *  configured share of its health without killing it. */
    private void rescue(ServerLevel level, LivingEntity e, @Nullable EndBossConfig cfg) {
        Vec3 to = this.safeSpots.get(e.getUUID());
        // The saved spot is checked again because its floor may have been broken since it was
        // recorded.
        if (to == null || !this.standable(to)) to = this.fallbackSpot(e.position());
        // Lifts the entity 0.05 above the floor so it is not placed inside the block.
        e.teleportTo(to.x, to.y + 0.05, to.z);
        e.setDeltaMovement(Vec3.ZERO);
        e.resetFallDistance();
        // Marks the velocity change so the zeroed motion is sent to the client.
        e.hurtMarked = true;
        double penalty = cfg == null ? 0.3 : Mth.clamp(cfg.voidRescuePenalty, 0.0, 0.95);
        // The penalty is capped at current health minus 1, so this hit alone never kills. For
        // example, max 20, health 5 and penalty 0.3 give min(6, 4) = 4. At 1 health the damage is
        // 0 and no hit is dealt.
        float dmg = (float) Math.min(e.getMaxHealth() * penalty, e.getHealth() - 1.0F);
        if (dmg > 0.0F) {
            // Clears the hurt cooldown so a recent hit cannot swallow the penalty.
            e.invulnerableTime = 0;
            e.hurt(this.damageSources().fellOutOfWorld(), dmg);
        }
        EndFxEntity.visual(level, 16, to, Vec3.ZERO, 1.2F, 30, 3);
        level.playSound(null, BlockPos.containing(to), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.6F, 0.5F);
    }

    /** Last known safe footing per entity, sampled while it stood on ground near the arena floor. */
    private final Map<UUID, Vec3> safeSpots = new HashMap<>();

    /** An entity can stand here: solid floor under it, two blocks of open space above. */
    protected boolean standable(Vec3 p) {
        // The 0.05 lift makes a point resting exactly on a block top count as standing on that
        // block, not in it.
        BlockPos feet = BlockPos.containing(p.x, p.y + 0.05, p.z);
        BlockPos below = feet.below();
        return !this.level().getBlockState(below).getCollisionShape(this.level(), below).isEmpty()
                && this.level().getBlockState(feet).getCollisionShape(this.level(), feet).isEmpty()
                && this.level().getBlockState(feet.above()).getCollisionShape(this.level(), feet.above()).isEmpty();
    }

    /** The best standable footing within the arena around home, preferring spots near {@code near} and near the centre; home
     *  itself if none is found. */
    protected Vec3 fallbackSpot(Vec3 near) {
        Vec3 h = this.home();
        Vec3 found = null;
        double foundD = Double.MAX_VALUE;
        // This scans every column in a disc of radius ceil(arenaRadius) around home. It tries
        // heights from 2 above to 2 below home and keeps only the highest standable spot in each
        // column.
        int reach = (int) Math.ceil(this.arenaRadius());
        for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
            if (dx * dx + dz * dz > reach * reach) continue;
            for (int dy = 2; dy >= -2; dy--) {
                Vec3 p = new Vec3(Math.floor(h.x) + dx + 0.5, Math.floor(h.y) + dy, Math.floor(h.z) + dz + 0.5);
                if (!this.standable(p)) continue;
                // The score is the squared horizontal distance to near plus a quarter of the
                // squared distance from the centre. For example, a spot 3 blocks from near and at
                // dx 4, dz 0 scores 9 + 4 = 13.
                double d = p.subtract(near).horizontalDistanceSqr() + (dx * dx + dz * dz) * 0.25;
                if (d < foundD) { foundD = d; found = p; }
                break;
            }
        }
        // Falls back to half a block above home when no column in the disc is standable.
        return found != null ? found : h.add(0, 0.5, 0);
    }

    /** Immune to suffocation, falling, cramming, drowning, the void while it has a home, and hits from its own minions, other
     *  End bosses and the unmade shadow. */
    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Void damage is ignored only while a home exists, because the pull-home step then
        // recovers the boss. Without a home, void damage applies.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.DROWN)
                || (source.is(DamageTypes.FELL_OUT_OF_WORLD) && this.hasHome()))
            return true;
        Entity attacker = source.getEntity();
        // getEntity is the responsible entity, so shots from minions or other bosses are covered
        // too.
        if (attacker != null && (this.isMinion(attacker) || attacker instanceof EndBossEntity || attacker instanceof UnmadeShadowEntity))
            return true;
        return super.isInvulnerableTo(source);
    }

    /** Never despawns. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    // --- Name plate & defeat -------------------------------------------------------------------------------------------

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
        // On death, every minion of this boss within 96 blocks is killed. Minions outside that
        // range or in unloaded chunks are left alive. The death line then reaches players within
        // 64 blocks.
        super.die(source);
        this.bossEvent.removeAllPlayers();
        if (!this.level().isClientSide) {
            // Its minions die with it.
            for (Mob mob : this.minions(Mob.class, 96)) mob.kill();
            this.onDefeat();
            this.say(this.langKey() + ".death");
        }
    }

    /** Hook for per-boss defeat handling; does nothing by default. */
    protected void onDefeat() {
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        // Unloading or discarding the entity also clears the bar, so players do not keep a stale
        // one.
        this.bossEvent.removeAllPlayers();
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        this.bossEvent.setName(this.getDisplayName());
    }

    // --- Shared server helpers ------------------------------------------------------------------------------------------

    /** The boss's attack damage scaled by {@code scale}. */
    protected float damage(double scale) {
        return (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
    }

    /** A damage source of the given Tensura damage type, caused by this boss. */
    protected DamageSource element(ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(this.level(), type, this);
    }

    /** Strike a target with numeric melee damage, clearing its invulnerability window for a deterministic hit, then shove it. */
    protected boolean strike(LivingEntity victim, double scale, Vec3 push) {
        // Clears the hurt cooldown so several hits in a row all land. The push and velocity sync
        // apply only when hurt reports the hit landed.
        victim.invulnerableTime = 0;
        if (victim.hurt(this.damageSources().mobAttack(this), this.damage(scale))) {
            victim.setDeltaMovement(victim.getDeltaMovement().add(push));
            victim.hurtMarked = true;
            return true;
        }
        return false;
    }

    /** Like {@link #strike}, but the hit carries the given elemental damage type. */
    protected boolean blast(LivingEntity victim, ResourceKey<DamageType> type,
                            double scale, Vec3 push) {
        // Same rules as strike: the cooldown is cleared and the push applies only on a landed hit.
        victim.invulnerableTime = 0;
        if (victim.hurt(this.element(type), this.damage(scale))) {
            victim.setDeltaMovement(victim.getDeltaMovement().add(push));
            victim.hurtMarked = true;
            return true;
        }
        return false;
    }

    /** The foes in range of the boss (every {@link #hostileTo} living entity). */
    protected List<LivingEntity> foes(double radius) {
        // The search box spreads radius to each side but only 4 blocks up and down.
        return this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(radius, 4, radius), this::hostileTo);
    }

    /** The foes near a chosen point, within a horizontal radius and a vertical reach, centered on that point rather than on the
     *  boss. */
    protected List<LivingEntity> foesAround(Vec3 c, double radius, double height) {
        // The box is first narrowed to a horizontal circle. Half the target's width is added so a
        // wide entity counts once its edge is inside the radius.
        return this.level().getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(radius, height, radius),
                e -> this.hostileTo(e) && e.position().subtract(c).horizontalDistance() <= radius + e.getBbWidth() * 0.5);
    }

    /** The hostile foes in range, closest first. */
    protected List<LivingEntity> foesByDistance(double radius) {
        List<LivingEntity> list = new ArrayList<>(this.foes(radius));
        list.sort((a, b) -> Double.compare(a.distanceToSqr(this), b.distanceToSqr(this)));
        return list;
    }

    // --- Facing (the body, not just the head) ---------------------------------------------------------------------

    /** A horizontal unit vector along the boss's body yaw. */
    public Vec3 fwd() {
        return Vec3.directionFromRotation(0, this.getYRot());
    }

    /** Turn the body toward a target. */
    protected void face(@Nullable Entity target, float maxTurn) {
        if (target == null) return;
        this.faceTo(target.position(), maxTurn);
    }

    /** Turn body, head and yaw together toward a point, at most {@code maxTurn} degrees per call. */
    protected void faceTo(Vec3 at, float maxTurn) {
        double dx = at.x - this.getX();
        double dz = at.z - this.getZ();
        // Skips turning when the point is within 0.01 blocks horizontally, because the angle there
        // is unstable.
        if (dx * dx + dz * dz < 1.0e-4) return;
        // This converts atan2 to Minecraft yaw, where 0 faces +Z. A target straight along +Z gives
        // atan2 90 degrees and yaw 0.
        float want = (float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    // --- Minions ---------------------------------------------------------------------------------------------------------

    /** The server level, or null on the client. */
    @Nullable
    protected ServerLevel server() {
        return this.level() instanceof ServerLevel level ? level : null;
    }

    /** Whether {@code entity} is one of this boss's minions. */
    public boolean isMinion(Entity entity) {
        return entity != null && entity.getPersistentData().getString(MINION_TAG).equals(this.getStringUUID());
    }

    /** Whether {@code entity} is a minion of any End boss. */
    public static boolean isEndMinion(Entity entity) {
        // Any non-empty tag value counts, whichever boss it names.
        return entity != null && !entity.getPersistentData().getString(MINION_TAG).isEmpty();
    }

    /** Whether this boss counts {@code other} as a live, hittable foe: a living entity that is not an End boss, an End minion
     *  or the unmade shadow, and is a non-creative player, an owned entity, or a mob targeting this boss or a player. */
    public boolean hostileTo(Entity other) {
        // Spectators, dead entities and the boss itself are never foes.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive() || other.isSpectator()) return false;
        if (other instanceof EndBossEntity || isEndMinion(other) || other instanceof UnmadeShadowEntity) return false;
        if (other instanceof Player player) return !player.isCreative();
        // An owned entity counts even when it targets nothing. An unowned mob counts only while it
        // targets this boss or some player.
        if (other instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return true;
        return other instanceof Mob mob && (mob.getTarget() == this || mob.getTarget() instanceof Player);
    }

    /** Summon a minion of {@code type} at {@code at}, tagged as the boss's, and put it straight on the boss's current target.
     *  Returns the minion so a caller can configure it. */
    @Nullable
    protected <T extends Mob> T spawnMinion(EntityType<T> type, Vec3 at) {
        ServerLevel level = this.server();
        if (level == null) return null;
        T mob = type.create(level);
        if (mob == null) return null;
        mob.moveTo(at.x, at.y, at.z, this.random.nextFloat() * 360.0F, 0.0F);
        // finalizeSpawn runs after moveTo, so difficulty and spawn setup use the summon point.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.MOB_SUMMONED, null);
        // The owner tag and persistence are set before addFreshEntity, so the minion is tagged
        // from its first tick and never despawns.
        mob.getPersistentData().putString(MINION_TAG, this.getStringUUID());
        mob.setPersistenceRequired();
        if (this.getTarget() != null) mob.setTarget(this.getTarget());
        level.addFreshEntity(mob);
        return mob;
    }

    /** All of this boss's live minions of {@code type} within {@code radius}. */
    protected <T extends Entity> List<T> minions(Class<T> type, double radius) {
        return this.level().getEntitiesOfClass(type, this.getBoundingBox().inflate(radius),
                e -> e.isAlive() && this.isMinion(e));
    }

    /** Put nearby minions on this boss's current target so they fight as a pack. Only retargets a minion that isn't already
     *  engaged with a valid foe. */
    protected void rallyMinions() {
        LivingEntity target = this.getTarget();
        if (target == null) return;
        for (Mob mob : this.minions(Mob.class, 64)) {
            LivingEntity current = mob.getTarget();
            // Leaves a minion alone while it fights any other live foe. A minion is only
            // retargeted when it has no target, targets the boss, holds a dead target, or targets
            // another End minion or boss.
            if (current == null || current == this || !current.isAlive() || isEndMinion(current) || current instanceof EndBossEntity)
                mob.setTarget(target);
        }
    }

    /** Pull the boss back toward its arena when it strays (used on a slow cadence). */
    protected void leash(double speed) {
        if (!this.hasHome()) return;
        Vec3 h = this.home();
        // There is 2 blocks of slack past the arena edge. The path is re-issued only every 10
        // ticks so a running path is not restarted each tick.
        if (this.position().subtract(h).horizontalDistance() > this.arenaRadius() + 2.0 && this.tickCount % 10 == 0)
            this.getNavigation().moveTo(h.x, h.y, h.z, speed);
    }

    // --- Narration -----------------------------------------------------------------------------------------------------

    /** Send a translated line to every player within 64 blocks. */
    protected void say(String key, Object... args) {
        ServerLevel level = this.server();
        if (level == null) return;
        Component line = Component.translatable(key, args).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(64)))
            player.sendSystemMessage(line);
    }

    // --- Floor snapping --------------------------------------------------------------------------------------------------

    /** The top of the first solid block at or below {@code y} in column {@code (x, z)}, searching 24 blocks down. NaN if none. */
    protected double floorBelow(double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        for (int i = 0; i < 24; i++) {
            // Returns the block's top face, one above its position.
            if (!this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()) return pos.getY() + 1.0;
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    /** Snap a point to the floor beneath it, falling back to the home height (or the point's own height) if none is found. */
    protected Vec3 onFloor(Vec3 at) {
        // The search starts 1.5 above the point so a point sunk slightly into the floor still
        // finds that floor.
        double y = this.floorBelow(at.x, at.y + 1.5, at.z);
        if (Double.isNaN(y)) y = this.hasHome() ? this.home().y : at.y;
        return new Vec3(at.x, y, at.z);
    }

    /** Whether there is floor under {@code at} less than {@code reach} blocks below it. */
    protected boolean hasFloor(Vec3 at, double reach) {
        double y = this.floorBelow(at.x, at.y + 0.5, at.z);
        return !Double.isNaN(y) && at.y - y < reach;
    }

    /** Walk from {@code from} toward {@code to} in half-block steps and return the last point that still has floor within 3
     *  blocks below it. */
    protected Vec3 safeLanding(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // Uses at least one step. For example, 5 blocks of horizontal travel give 10 half-block
        // steps.
        int steps = Math.max(1, (int) Math.ceil(d.horizontalDistance() / 0.5));
        Vec3 last = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.add(d.scale((double) i / steps));
            // Stops at the first gap, so ground beyond a gap is never reached. If the first step
            // has no floor, the result is from itself.
            if (!this.hasFloor(p, 3.0)) break;
            last = p;
        }
        return last;
    }

    // --- Persistence ---------------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Phase", this.phase());
        // Home is written only once set. A save without it makes the AI tick pick the current
        // position as home after loading.
        if (this.hasHome()) tag.put("Home", NbtUtils.writeBlockPos(this.entityData.get(HOME)));
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The saved phase is clamped to a valid range. Phase start, action start, aim and safe
        // spots are not saved.
        this.entityData.set(PHASE, Mth.clamp(tag.getInt("Phase"), 1, bossStages().size()));
        // Any half-run action is dropped so the boss restarts its timeline from idle.
        this.entityData.set(ACTION, 0);
        NbtUtils.readBlockPos(tag, "Home").ifPresent(this::setHome);
        // Refreshes the bar title, since a loaded custom name may have changed the display name.
        this.bossEvent.setName(this.getDisplayName());
    }

}
