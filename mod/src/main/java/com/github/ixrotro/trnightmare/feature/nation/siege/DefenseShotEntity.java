package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDefenses;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;

import io.github.manasmods.tensura.ability.magic.Element;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// One round fired by a nation's defenses, distinguished by kind: a [#BOLT] deals point
/// damage with light knockback, an [#ARCANE] round bursts with its element's damage and
/// effect (and carries a color for the tracer), and a [#SHELL] bursts in a radius, hitting
/// siege engines and battering rams as well as hostiles. Bursts do not break blocks. After
/// impacting it lingers for [#IMPACT_LIFE] ticks so the hit flash can play before it is
/// discarded.
public class DefenseShotEntity extends Entity {

    /**
     * These values are saved as the "Kind" int and synched. Renumbering them changes how stored
     * rounds load.
     */
    public static final int BOLT = 0;
    public static final int ARCANE = 1;
    public static final int SHELL = 2;

    /** Gravity per tick (blocks/tick²) applied to a bolt. */
    public static final double BOLT_GRAVITY = 0.02;

    /** Ticks a spent projectile lingers before discard — enough for tracers to flash it. */
    public static final int IMPACT_LIFE = 22;

    private static final int MAX_LIFE = 200;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(DefenseShotEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(DefenseShotEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> IMPACT_TICK =
            SynchedEntityData.defineId(DefenseShotEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(DefenseShotEntity.class, EntityDataSerializers.FLOAT);

    @Nullable
    private UUID shooter;
    /** The defending nation — its own members are not hit. */
    @Nullable
    private UUID nation;
    private float damage;
    private float engineDamage;
    /**
     * -1 means no element. Only arcane rounds set one.
     */
    private int element = -1;
    /** Client only: the local tick at which the impact was first seen, or -1 while flying. */
    private int clientImpactTick = -1;

    public DefenseShotEntity(EntityType<? extends DefenseShotEntity> type, Level level) {
        super(type, level);
        // Movement is applied manually via setPos in tick, not through entity physics.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, BOLT);
        builder.define(COLOR, 0xB070FF);
        // -1 marks a round still in flight. Any tick at or above 0 means it has impacted.
        builder.define(IMPACT_TICK, -1);
        builder.define(SIZE, 1.0F);
    }

    /** Configures this entity as a bolt; call before it ticks. */
    public void setupBolt(@Nullable UUID shooter, UUID nation, Vec3 from, Vec3 velocity,
                          float damage, float engineDamage) {
        this.entityData.set(KIND, BOLT);
        this.shooter = shooter;
        this.nation = nation;
        this.damage = damage;
        this.engineDamage = engineDamage;
        this.moveTo(from.x, from.y, from.z, 0.0F, 0.0F);
        setDeltaMovement(velocity);
    }

    /** Configures this entity as an arcane round; call before it ticks. */
    public void setupArcane(UUID nation, Vec3 from, Vec3 velocity,
                            float damage, float radius, int element, int color) {
        this.entityData.set(KIND, ARCANE);
        // Only the low 24 RGB bits are kept, so any alpha passed in is dropped.
        this.entityData.set(COLOR, color & 0xFFFFFF);
        this.entityData.set(SIZE, radius);
        this.nation = nation;
        this.damage = damage;
        this.element = element;
        this.moveTo(from.x, from.y, from.z, 0.0F, 0.0F);
        setDeltaMovement(velocity);
    }

    /** Configures this entity as a shell; call before it ticks. */
    public void setupShell(UUID nation, Vec3 from, Vec3 velocity,
                           float damage, float engineDamage, float radius) {
        this.entityData.set(KIND, SHELL);
        this.entityData.set(SIZE, radius);
        this.nation = nation;
        this.damage = damage;
        this.engineDamage = engineDamage;
        this.moveTo(from.x, from.y, from.z, 0.0F, 0.0F);
        setDeltaMovement(velocity);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public int color() {
        return this.entityData.get(COLOR);
    }

    public float size() {
        return this.entityData.get(SIZE);
    }

    /** Not targetable by raycasts. */
    @Override
    public boolean isPickable() {
        return false;
    }

    /** Renders out to 128 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 128.0 * 128.0;
    }

    public boolean impacted() {
        return this.entityData.get(IMPACT_TICK) >= 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (IMPACT_TICK.equals(key) && this.level().isClientSide()) {
            this.clientImpactTick = this.entityData.get(IMPACT_TICK) < 0 ? -1 : this.tickCount;
        }
    }

    /**
     * Ticks since impact (fractional, client-interpolated), or -1 while still flying: the
     * single source of the hit-flash phase for both tracers.
     */
    public float impactAge(float partial) {
        int at = this.level().isClientSide() ? this.clientImpactTick
                : this.entityData.get(IMPACT_TICK);
        // Age counts from the impact tick (on the client, the local tick the impact was seen).
        // For example, an impact at tick 40 read at tickCount 45 with partial 0.5 gives 5.5.
        return at < 0 ? -1.0F : (this.tickCount - at) + partial;
    }

    @Override
    public void tick() {
        super.tick();
        if (impacted()) {
            setDeltaMovement(Vec3.ZERO);
            // the lingering hit flash is driven by the synched impact tick; the entity
            // is discarded by the server once it has played
            if (!this.level().isClientSide() && impactAge(0.0F) > IMPACT_LIFE) {
                discard();
            }
            return;
        }

        Vec3 start = position();
        Vec3 velocity = getDeltaMovement();
        Vec3 end = start.add(velocity);

        // Only the server collides and discards. The client just integrates the same motion below
        // so the round flies smoothly between syncs.
        if (this.level() instanceof ServerLevel server) {
            // Stray rounds are removed after MAX_LIFE ticks or once they fall 16 blocks below the
            // build floor.
            if (this.tickCount > MAX_LIFE || start.y < server.getMinBuildHeight() - 16) {
                discard();
                return;
            }

            Nation attacker = this.nation == null ? null
                    : NationService.data(server.getServer()).byId(this.nation);

            // blocks stop the round; entities are only checked up to the block hit
            BlockHitResult block = server.clip(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Entities are searched only up to the block hit, so a round cannot strike anything
            // behind a wall.
            Vec3 limit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

            // The sweep box is widened by 0.6 so thin or fast-moving targets beside the line are
            // still caught.
            EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(server, this,
                    start, limit, getBoundingBox().expandTowards(velocity).inflate(0.6),
                    entity -> canHit(attacker, entity));

            // An entity inside the clipped segment wins over the block, since it lies at or before
            // the block hit.
            if (entityHit != null) {
                impact(server, attacker, entityHit.getLocation(), entityHit.getEntity());
                return;
            }
            if (block.getType() != HitResult.Type.MISS) {
                impact(server, attacker, block.getLocation(), null);
                return;
            }
        }

        // Position advances before gravity is applied, so the first tick travels the full launch
        // velocity.
        setPos(end);
        setDeltaMovement(velocity.x, velocity.y - gravity(), velocity.z);
    }

    private double gravity() {
        return switch (kind()) {
            case BOLT -> BOLT_GRAVITY;
            case SHELL -> 0.05;
            default -> 0.0;
        };
    }

    /** Turret seats and their riders are never targets, nor are the defending nation's own. */
    private boolean canHit(@Nullable Nation attacker, Entity entity) {
        if (!entity.isAlive() || entity.isSpectator()) return false;
        if (entity instanceof TurretSeatEntity || entity.getVehicle() instanceof TurretSeatEntity)
            return false;
        // A null shooter never equals an entity UUID, so unowned rounds skip this exclusion.
        if (entity.getUUID().equals(this.shooter)) return false;
        // siege engines are hit only when their nation is at war with the defenders;
        // battering rams only by shells
        if (entity instanceof SiegeEngineEntity engine) {
            return attacker != null && NationDiplomacy.atWar(attacker, engine.attackerNation());
        }
        if (entity instanceof BatteringRamEntity ram) {
            return kind() == SHELL && attacker != null
                    && NationDiplomacy.atWar(attacker, ram.attackerNation());
        }
        // With no resolvable defending nation, any living entity is a valid target.
        return entity instanceof LivingEntity
                && (attacker == null || !NationSiege.friendly(attacker, entity));
    }

    private void impact(ServerLevel server, @Nullable Nation attacker,
                        Vec3 at, @Nullable Entity hit) {
        Entity shooterEntity = this.shooter == null ? null : server.getEntity(this.shooter);
        if (kind() == BOLT) {
            LivingEntity shooterLiving = shooterEntity instanceof LivingEntity l ? l : null;
            DamageSource source = server.damageSources().mobProjectile(this, shooterLiving);
            if (hit instanceof SiegeEngineEntity engine) {
                engine.hurt(source, this.engineDamage);
            } else if (hit instanceof LivingEntity living) {
                // horizontal knockback along the flight direction
                living.hurt(source, this.damage);
                Vec3 knock = getDeltaMovement().multiply(1.0, 0.0, 1.0);
                if (knock.lengthSqr() > 1e-4) {
                    // Knockback strength is fixed at 0.35 whatever the round's speed. It is
                    // skipped for near-vertical shots with no horizontal motion.
                    knock = knock.normalize().scale(0.35);
                    living.push(knock.x, 0.08, knock.z);
                    // The entity is marked so the pushed velocity reaches its client.
                    living.hurtMarked = true;
                }
            }
            // A block impact plays the arrow sound and an entity impact plays the trident sound.
            level().playSound(null, at.x, at.y, at.z,
                    hit == null ? SoundEvents.ARROW_HIT : SoundEvents.TRIDENT_HIT,
                    SoundSource.BLOCKS, 1.0F, 0.7F);
        } else if (kind() == SHELL) {
            shellBurst(server, attacker, at, hit);
        } else {
            burst(server, attacker, at, hit, shooterEntity);
        }
        // After this the round stops, impacted() turns true and tick only runs the linger.
        setPos(at);
        setDeltaMovement(Vec3.ZERO);
        this.entityData.set(IMPACT_TICK, this.tickCount);
    }

    /**
     * The arcane burst: full damage and element effect on the entity hit directly, with
     * falloff-scaled damage and effect on hostiles within the radius.
     */
    private void burst(ServerLevel server, @Nullable Nation attacker,
                       Vec3 at, @Nullable Entity hit, @Nullable Entity shooterEntity) {
        // The radius is floored at 0.5 so a zero or negative size still bursts.
        double radius = Math.max(0.5, size());
        Element element = NationDefenses.elementById(this.element);
        DamageSource source = NationDefenses.elementSource(server, element, this, shooterEntity);
        // The search box is padded a block past the radius. The exact cut is the center-distance
        // check below.
        for (Entity entity : server.getEntities(this,
                new AABB(at, at).inflate(radius + 1.0),
                e -> e.isAlive() && !e.isSpectator())) {
            // the direct hit must be a valid target; splash only catches hostiles
            if (entity == hit ? !canHit(attacker, entity)
                    : attacker == null || !NationDefenses.hostile(attacker, entity)) continue;
            double distance = entity.getBoundingBox().getCenter().distanceTo(at);
            // The direct hit is exempt from the radius, since its center can lie farther out than
            // the impact point.
            if (entity != hit && distance > radius) continue;
            // Splash falls off from the center but never below 30%. With radius 3 and distance 2
            // the scale is 1 - 2/3.5 ≈ 0.43. At distance 3 it is 0.14, which clamps to 0.3.
            float scale = entity == hit ? 1.0F
                    : (float) net.minecraft.util.Mth.clamp(1.0 - distance / (radius + 0.5), 0.3, 1.0);
            entity.hurt(source, this.damage * scale);
            // The element effect applies only to entities that survive the damage.
            if (entity instanceof LivingEntity living && living.isAlive()) {
                NationDefenses.elementEffect(living, element, scale);
            }
        }
        level().playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 0.9F, 1.4F);
        level().playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.BLOCKS, 1.4F, 0.7F);
    }

    /**
     * The shell burst: full damage on whatever takes the round directly, tapering splash on
     * hostiles and hittable siege engines and rams in the radius; engines take the engine
     * damage, living hostiles are knocked away from the blast.
     */
    private void shellBurst(ServerLevel server, @Nullable Nation attacker,
                            Vec3 at, @Nullable Entity hit) {
        double radius = Math.max(0.5, size());
        // Shell damage carries no shooter entity, only this round.
        DamageSource source = server.damageSources().mobProjectile(this, null);
        for (Entity entity : server.getEntities(this,
                new AABB(at, at).inflate(radius + 2.0),
                e -> e.isAlive() && !e.isSpectator())) {
            boolean engine = entity instanceof SiegeEngineEntity
                    || entity instanceof BatteringRamEntity;
            // The direct hit, engines and rams go through canHit; engines and rams need war
            // with the defenders. Everything else must be hostile.
            if ((entity == hit || engine) ? !canHit(attacker, entity)
                    : attacker == null || !NationDefenses.hostile(attacker, entity)) continue;
            double distance = entity.getBoundingBox().getCenter().distanceTo(at);
            // engines are big targets and get an extra block of reach
            if (entity != hit && distance > radius + (engine ? 1.0 : 0.0)) continue;
            float scale = entity == hit ? 1.0F
                    : (float) net.minecraft.util.Mth.clamp(1.0 - distance / (radius + 1.0), 0.35, 1.0);
            entity.hurt(source, (engine ? this.engineDamage : this.damage) * scale);
            // Knockback points horizontally away from the blast and weakens with the same scale.
            if (!engine && entity instanceof LivingEntity living) {
                Vec3 knock = living.position().subtract(at).multiply(1.0, 0.0, 1.0);
                if (knock.lengthSqr() > 1e-4) {
                    knock = knock.normalize().scale(0.4 * scale);
                    living.push(knock.x, 0.2 * scale, knock.z);
                    living.hurtMarked = true;
                }
            }
        }
        level().playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 1.6F, 0.9F);
        level().playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                SoundSource.BLOCKS, 0.6F, 0.5F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(KIND, tag.getInt("Kind"));
        // Missing keys fall back to the same defaults as defineSynchedData.
        this.entityData.set(COLOR, tag.contains("Color") ? tag.getInt("Color") : 0xB070FF);
        this.entityData.set(SIZE, tag.contains("Size") ? tag.getFloat("Size") : 1.0F);
        this.shooter = tag.hasUUID("Shooter") ? tag.getUUID("Shooter") : null;
        this.nation = tag.hasUUID("Nation") ? tag.getUUID("Nation") : null;
        this.damage = tag.getFloat("Damage");
        this.engineDamage = tag.getFloat("EngineDamage");
        this.element = tag.contains("Element") ? tag.getInt("Element") : -1;
        if (tag.getBoolean("Impacted")) this.entityData.set(IMPACT_TICK, this.tickCount);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Kind", kind());
        tag.putInt("Color", color());
        tag.putFloat("Size", size());
        if (this.shooter != null) tag.putUUID("Shooter", this.shooter);
        if (this.nation != null) tag.putUUID("Nation", this.nation);
        tag.putFloat("Damage", this.damage);
        tag.putFloat("EngineDamage", this.engineDamage);
        // The element is always written, including -1, and -1 is also the default used when the
        // key is missing on read.
        tag.putInt("Element", this.element);
        tag.putBoolean("Impacted", impacted());
    }
}
