package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A Predator-Mist variant that ignores the base mist's devour behavior and is driven by the caster via
 * {@link #hitWith(Consumer, int)} / {@link #keepAlive(float)} / {@link #close(int)} — the hit
 * handler decides what an impact does.
 * Tint and gluttony are synced to the client for rendering.
 */
public class VanityMistProjectile extends PredatorMistProjectile {
    /**
     * Tint and gluttony are synced so the client can render them.
     */
    private static final EntityDataAccessor<Integer> TINT =
            SynchedEntityData.defineId(VanityMistProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> GLUTTONY =
            SynchedEntityData.defineId(VanityMistProjectile.class, EntityDataSerializers.BOOLEAN);

    @Nullable
    private Consumer<LivingEntity> hitter;
    /**
     * Game time of the last hit per target UUID; entries stay until the mist is gone.
     */
    private final Map<UUID, Long> lastHit = new HashMap<>();
    private int hitInterval = 10;
    private boolean closed;

    public VanityMistProjectile(EntityType<? extends VanityMistProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /** Spawns the mist following its owner. */
    public static VanityMistProjectile open(Level level, LivingEntity owner, float attackingRange, int tint, boolean gluttony) {
        VanityMistProjectile hand = new VanityMistProjectile(NightmareEntityTypes.VANITY_MIST.get(), level);
        hand.setOwner(owner);
        // Lives 35 ticks unless keepAlive keeps resetting its age.
        hand.setLife(35);
        hand.setFollowingOwner(true);
        // Zero damage: every effect on impact comes from the hit handler.
        hand.setDamage(0.0F);
        hand.setRange(3.0F);
        hand.setSize(1.5F);
        hand.setAttackingRange(attackingRange);
        hand.setBlockMode(0);
        hand.setConsumeProjectile(gluttony);
        hand.entityData.set(TINT, tint);
        hand.entityData.set(GLUTTONY, gluttony);
        // Spawns at the owner's mid-height.
        hand.setPos(owner.position().add(0.0, owner.getBbHeight() / 2.0F, 0.0));
        level.addFreshEntity(hand);
        // Triggered after the entity is added to the level.
        hand.triggerAnim("controller", "start");
        return hand;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to white tint with gluttony off.
        builder.define(TINT, 0xFFFFFF);
        builder.define(GLUTTONY, false);
    }

    public int tint() {
        return this.entityData.get(TINT);
    }

    public boolean gluttony() {
        return this.entityData.get(GLUTTONY);
    }

    /** Sets what happens when the mist touches a living target, at most once per interval per target. */
    public void hitWith(Consumer<LivingEntity> hitter, int intervalTicks) {
        this.hitter = hitter;
        // Clamped to at least 1 tick, so 0 or negative means at most once per tick per target.
        this.hitInterval = Math.max(1, intervalTicks);
    }

    /** Resets the age to keep the mist alive and updates its attacking range, unless closed. */
    public void keepAlive(float attackingRange) {
        // A closed mist ignores keepAlive, so its linger cannot be extended.
        if (this.closed) {
            return;
        }
        this.setAge(0);
        this.setAttackingRange(attackingRange);
    }

    /** Stops hitting and lets the mist linger for the given ticks before it expires. */
    public void close(int lingerTicks) {
        this.closed = true;
        this.hitter = null;
        // Expires lingerTicks from now, at least 1, e.g. age 20 with linger 0 gives life 21.
        this.setLife(this.getAge() + Math.max(1, lingerTicks));
    }

    public boolean closed() {
        return this.closed;
    }

    @Override
    protected boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult hitResult) {
        // Hits are applied only on the server, and never after close.
        if (this.closed || this.level().isClientSide()) {
            return false;
        }
        // Projectiles never reach the hit handler; without gluttony they pass through.
        if (entity instanceof Projectile projectile) {
            // With gluttony, projectiles not fired by the owner are devoured.
            return this.isConsumeProjectile()
                    && projectile.getOwner() != this.getOwner()
                    && this.devourProjectile(projectile);
        }
        if (entity instanceof LivingEntity target && target != this.getOwner() && this.hitter != null) {
            long gameTime = this.level().getGameTime();
            Long last = this.lastHit.get(target.getUUID());
            // With interval 10 and a last hit at tick 100, the target is next hit at tick 110.
            if (last != null && gameTime - last < this.hitInterval) {
                return false;
            }
            // Recorded before the handler runs.
            this.lastHit.put(target.getUUID(), gameTime);
            this.hitter.accept(target);
            return true;
        }
        return false;
    }

    @Override
    protected void handleBlockInteraction() {
        // Never interacts with blocks.
    }

    @Override
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        // Does not devour targets.
    }
}
