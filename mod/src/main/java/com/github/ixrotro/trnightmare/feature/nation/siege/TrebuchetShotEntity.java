package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationWards;
import com.github.ixrotro.trnightmare.feature.nation.siege.SiegeImpact.Outcome;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A hurled boulder or fire pot: a projectile with its own ballistic flight
 * under constant gravity, colliding itself once per tick. On impact a hostile
 * dome can absorb the shot; otherwise it blasts the area, hurts everything
 * living inside the radius, and the fire pot scatters fire.
 */
public class TrebuchetShotEntity extends Entity {

    /** No ammo. */
    public static final int NONE = 0;
    /**
     * These values are stored in the trebuchet's "Ammo" array and the "Kind" tag, so renumbering
     * them changes saved ammunition.
     */
    public static final int BOULDER = 1;
    public static final int FIRE_POT = 2;

    /** Ticks the impact animation plays before discard. */
    public static final int IMPACT_LIFE = 34;
    /** A flight this long is a miss into nowhere. */
    private static final int MAX_LIFE = 240;
    /** Per-tick downward acceleration. */
    public static final double GRAVITY = 0.05;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(TrebuchetShotEntity.class, EntityDataSerializers.INT);
    /** Tick of impact, -1 while in flight. */
    private static final EntityDataAccessor<Integer> IMPACT_TICK =
            SynchedEntityData.defineId(TrebuchetShotEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the Outcome ordinal, so reordering that enum changes how synced values are read.
     */
    private static final EntityDataAccessor<Integer> OUTCOME =
            SynchedEntityData.defineId(TrebuchetShotEntity.class, EntityDataSerializers.INT);

    /** The player who fired the shot; their nation is the attacker. */
    @Nullable
    private UUID owner;

    /** Client-side local tick at which the impact was seen, -1 while in flight. */
    private int localImpactTick = -1;

    public TrebuchetShotEntity(EntityType<? extends TrebuchetShotEntity> type, Level level) {
        super(type, level);
        // Vanilla movement is bypassed, and tick() moves the shot with setPos.
        this.noPhysics = true; // we collide ourselves, swept, once per tick
    }

    static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    // ==================================================================
    // Synced data
    // ==================================================================

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, BOULDER);
        builder.define(IMPACT_TICK, -1);
        builder.define(OUTCOME, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (IMPACT_TICK.equals(key) && level().isClientSide()) {
            localImpactTick = entityData.get(IMPACT_TICK) < 0 ? -1 : tickCount;
        }
    }

    /**
     * Set up a flight: where the shot starts and its exit velocity. Called once
     * by the trebuchet at the instant of release.
     */
    public void setup(int kind, @Nullable UUID owner, Vec3 from, Vec3 velocity) {
        this.entityData.set(KIND, kind);
        this.owner = owner;
        this.moveTo(from.x, from.y, from.z, 0, 0);
        this.setDeltaMovement(velocity);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public boolean impacted() {
        return entityData.get(IMPACT_TICK) >= 0;
    }

    /** Animation age in impact ticks (partial included), or -1 while flying. */
    public float impactAge(float partialTick) {
        int at = entityData.get(IMPACT_TICK);
        return at < 0 ? -1
                : tickCount - (level().isClientSide() ? localImpactTick : at) + partialTick;
    }

    public SiegeImpact.Outcome outcome() {
        SiegeImpact.Outcome[] values = SiegeImpact.Outcome.values();
        int i = entityData.get(OUTCOME);
        // Out-of-range ordinals read as NONE, never as an exception.
        return i < 0 || i >= values.length ? SiegeImpact.Outcome.NONE : values[i];
    }

    // ==================================================================
    // Flight
    // ==================================================================

    @Override
    public void tick() {
        super.tick();

        if (impacted()) {
            // Sit still while the impact animation plays, then disappear.
            this.setDeltaMovement(Vec3.ZERO);
            // Only the server discards. Clients just hold the shot still until it is removed.
            if (!level().isClientSide() && impactAge(0) > IMPACT_LIFE) discard();
            return;
        }

        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);

        if (level() instanceof ServerLevel level) {
            // 240 ticks is 12 seconds. A shot more than 16 blocks below the world floor is also
            // dropped.
            if (tickCount > MAX_LIFE || from.y < level.getMinBuildHeight() - 16) {
                discard(); // a lost flight
                return;
            }

            Nation attacker = SiegeImpact.nationOf(level, owner);

            // A hostile dome at the next position stops the shot.
            if (!SiegeImpact.hostileDomes(level, to, attacker).isEmpty()) {
                impact(level, to, true);
                return;
            }

            // Blocks stop the shot too.
            BlockHitResult block = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Ending the ray at the block hit keeps entity hits from passing through walls.
            Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

            // Anything living along the path (the ray is bounded by our travel
            // this tick, up to any block hit).
            EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, this, from, end,
                    getBoundingBox().expandTowards(motion).inflate(1.0),
                    e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && !e.getUUID().equals(owner));
            if (entity != null) {
                impact(level, entity.getLocation(), false);
                return;
            }
            if (block.getType() != HitResult.Type.MISS) {
                impact(level, block.getLocation(), false);
                return;
            }
        }

        // Clients run the same integration to predict the arc. Gravity is applied after the move,
        // so after n ticks the drop below a straight line is 0.05·n(n-1)/2. After 20 ticks that is
        // 9.5 blocks.
        setPos(to);
        setDeltaMovement(motion.x, motion.y - GRAVITY, motion.z); // no drag: a pure arc
    }

    // ==================================================================
    // Impact
    // ==================================================================

    private void impact(ServerLevel level, Vec3 at, boolean dome) {
        NightmareExtraSkillConfig.Nation cfg = config();
        boolean pot = kind() == FIRE_POT;
        Nation attacker = SiegeImpact.nationOf(level, owner);
        float force = (float) Math.max(0, pot ? cfg.trebuchetFirePotForce : cfg.trebuchetBoulderForce);
        // Force is never negative and the radius is never below half a block.
        double radius = Math.max(0.5, pot ? cfg.trebuchetFirePotRadius : cfg.trebuchetBoulderRadius);

        Outcome outcome;
        if (dome) {
            // If the dome does not absorb the shot, the outcome is NONE. No blast happens, but the
            // damage and fire below still apply.
            outcome = SiegeImpact.strikeDomesAt(level, at, attacker, force) ? Outcome.ABSORBED : Outcome.NONE;
        } else {
            outcome = SiegeImpact.blast(level, at, radius, force, attacker);
        }

        Player shooter = SiegeImpact.player(level, owner);
        if (outcome != Outcome.ABSORBED) {
            float damage = (float) Math.max(0, pot ? cfg.trebuchetFirePotDamage : cfg.trebuchetBoulderDamage);
            // Living things are hurt slightly beyond the blast radius, and only fire pots set them
            // burning.
            SiegeImpact.hurtAround(level, at, radius + 0.5, damage,
                    level.damageSources().thrown(this, shooter), attacker, this,
                    pot ? Math.max(0, cfg.trebuchetFirePotBurnSeconds) : 0,
                    pot ? 0.3 : 0.8);
            if (pot) SiegeImpact.scatterFire(level, at, radius, attacker);
        }

        // Impact sounds: the pot shatters and flares, the boulder crashes.
        if (pot) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.DECORATED_POT_SHATTER,
                    SoundSource.BLOCKS, 1.6f, 0.8f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.BLOCKS, 1.6f, 0.6f);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.BLOCKS, 1.4f, 0.55f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 2.0f, 0.5f);
        }
        if (outcome == Outcome.ABSORBED) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, 2.0f, 0.5f);
        }
        // The shooter is told, in the action bar, only when the shot did nothing or a dome took
        // it.
        if (shooter != null && (outcome == Outcome.ABSORBED || outcome == Outcome.NONE)) {
            shooter.displayClientMessage(Component.translatable(outcome == Outcome.ABSORBED
                    ? "trnightmare.nation.msg.siege_dome" : "trnightmare.nation.msg.siege_no_effect")
                            .withStyle(outcome == Outcome.ABSORBED ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                    true);
        }

        setPos(at);
        setDeltaMovement(Vec3.ZERO);
        entityData.set(OUTCOME, outcome.ordinal());
        // This is set last. impacted() turns true from the next tick, and clients then play the
        // impact animation at the snapped position.
        entityData.set(IMPACT_TICK, tickCount);
    }

    // ==================================================================
    // Entity plumbing
    // ==================================================================

    @Override
    public boolean isPickable() {
        // Crosshair picks and hits never target the shot.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The comparison is against the squared distance, so 160 blocks becomes 160 · 160.
        return distance < 160.0 * 160.0; // visible out to 160 blocks
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(KIND, tag.getInt("Kind"));
        // With no stored owner, the shot attacks with no nation and no shooter.
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("ImpactAge")) {
            this.entityData.set(OUTCOME, tag.getInt("Outcome"));
            this.tickCount = Math.max(0, tag.getInt("ImpactAge"));
            this.entityData.set(IMPACT_TICK, 0);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Kind", kind());
        if (owner != null) tag.putUUID("Owner", owner);
        if (impacted()) {
            tag.putInt("ImpactAge", (int) impactAge(0));
            tag.putInt("Outcome", entityData.get(OUTCOME));
        }
    }
}
