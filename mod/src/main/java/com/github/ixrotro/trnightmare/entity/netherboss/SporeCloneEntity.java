/*
 * Runs a temporary minion tied to a Sporeking Mycelor through bind(), which sets its owner,
 * lifetime, health and bloom flag. Each server tick, customServerAiStep finds the King again,
 * counts down the lifetime, copies the King's bloom flag and target, and then either plays a
 * mirrored move through MycelorMoves.run or walks toward its target. The King starts those moves
 * by calling mimic(). The move id and start tick are synced entity data, so action(), actionAge()
 * and bloom() give the same answers on the client. crumble() ends the clone and runs its effects
 * only once.
 */
package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Short-lived minion summoned by the Sporeking Mycelor. It follows the King's target, mirrors
 * his moves and crumbles into spores when its time runs out or the King is gone.
 */
public class SporeCloneEntity extends Monster {

    /**
     * Id of the move being mirrored; 0 means idle, and mimic() only starts a new move while this
     * is 0.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(SporeCloneEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick at which the current move began, cut to an int; actionAge() measures from it.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(SporeCloneEntity.class, EntityDataSerializers.INT);
    /**
     * Copy of the King's phase-2 flag, set in bind() and refreshed every 20 ticks.
     */
    private static final EntityDataAccessor<Boolean> BLOOM =
            SynchedEntityData.defineId(SporeCloneEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Scratch state of this clone for MycelorMoves.run, kept apart from the King's own state.
     */
    private final MycelorMoves.State state = new MycelorMoves.State();

    /**
     * Lets king() find the King again by UUID once the cached reference is dead or missing.
     */
    @Nullable
    private UUID owner;
    @Nullable
    private SporekingMycelorEntity king;
    /**
     * Ticks left to live; the 600 default is replaced by bind(), and the countdown only runs while
     * the King can be found.
     */
    private int life = 600;
    /**
     * Set on the first crumble() so that die(), which also calls crumble(), cannot run the effects
     * or the discard twice.
     */
    private boolean popped;

    public SporeCloneEntity(EntityType<? extends SporeCloneEntity> type, Level level) {
        super(type, level);
        // Killing a clone gives no experience.
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.SAFE_FALL_DISTANCE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(BLOOM, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
    }

    /**
     * Called before the clone is added to the level. Health comes from config with a floor of 1 (a
     * configured 0 gives 1 HP) and falls back to 300 with no config. The King's UUID string is
     * also written into persistent data.
     */
    public void bind(SporekingMycelorEntity king, int ticks) {
        this.king = king;
        this.owner = king.getUUID();
        this.life = ticks;
        this.getPersistentData().putString("trnightmare_nether_minion", king.getStringUUID());
        NetherBossConfig cfg = NetherBossConfig.get();
        double hp = cfg == null ? 300.0 : Math.max(1.0, cfg.mycelorCloneHealth);
        AttributeInstance max = this.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) max.setBaseValue(hp);
        this.setHealth((float) hp);
        this.entityData.set(BLOOM, king.bloom());
    }

    /**
     * An unbound clone has no owner, so it matches no entity; the King's clones() relies on this
     * test.
     */
    public boolean ownedBy(Entity e) {
        return this.owner != null && this.owner.equals(e.getUUID());
    }

    public int action() { return this.entityData.get(ACTION); }

    /**
     * Ticks since the move began plus the partial-tick fraction; for example, a start at 1000,
     * game time 1012 and partial 0.5 give 12.5. The server passes 0 and truncates the result.
     */
    public float actionAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    public boolean bloom() { return this.entityData.get(BLOOM); }

    /** Mirror one of the King's moves (broadcast by {@link SporekingMycelorEntity}). */
    public void mimic(int action) {
        // Ignores the call while a move is already running or when the move is not one that can be
        // mirrored. It only starts when its own target is within 24 blocks, and it stops pathing
        // so the move plays in place.
        if (this.action() != 0 || !MycelorMoves.mimics(action)) return;
        LivingEntity target = this.getTarget();
        if (target == null || this.distanceTo(target) > 24.0) return;
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.getNavigation().stop();
    }

    /**
     * With no live King, nothing counts as hostile, so mirrored moves hit no one.
     */
    public boolean hostileTo(Entity other) {
        SporekingMycelorEntity k = king();
        return k != null && k.hostileTo(other);
    }

    @Nullable
    private SporekingMycelorEntity king() {
        if (this.king != null && this.king.isAlive()) return this.king;
        if (this.owner != null && this.level() instanceof ServerLevel level
                && level.getEntity(this.owner) instanceof SporekingMycelorEntity k && k.isAlive()) {
            this.king = k;
            return k;
        }
        return null;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        SporekingMycelorEntity k = king();
        // The King is checked before the lifetime is spent; for example, life 1 drops to 0 here
        // and the clone crumbles on that same tick.
        if (k == null || --life <= 0) { crumble(); return; }

        // Every 20 ticks, takes on the King's live target; if he has none, the clone keeps its
        // own.
        if (this.tickCount % 20 == 0) {
            this.entityData.set(BLOOM, k.bloom());
            LivingEntity t = k.getTarget();
            if (t != null && t.isAlive()) this.setTarget(t);
        }

        LivingEntity target = this.getTarget();
        if (target != null && !target.isAlive()) target = null;

        // A running move takes over the whole tick. Damage is the King's attack times the clone
        // scale (for example, 240 × 0.3 = 72). When run reports the move done, ACTION goes back to
        // 0 so the clone can mirror again.
        int action = this.action();
        if (action != 0) {
            NetherBossConfig cfg = NetherBossConfig.get();
            float scale = (float) (cfg == null ? 0.3 : cfg.mycelorCloneDamage);
            int t = (int) this.actionAge(0);
            if (MycelorMoves.run(this, this.state, action, t, target, k.attackValue() * scale, this::hostileTo)) {
                this.entityData.set(ACTION, 0);
            }
            return;
        }

        if (target != null) {
            // Re-paths every 5 ticks and only beyond 3 blocks, so the clone stops just short of
            // its target.
            if (this.tickCount % 5 == 0 && this.distanceTo(target) > 3.0) {
                this.getNavigation().moveTo(target, 1.1);
            }
            this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }

    /** Pop into spores and vanish. */
    public void crumble() {
        // Runs on the server only, and sets popped first. The damaging effect of kind 5, at 5% of
        // the King's attack (for example, 12 from 240), spawns only while the King still lives.
        if (this.popped || this.level().isClientSide()) return;
        this.popped = true;
        if (this.level() instanceof ServerLevel level) {
            NetherFxEntity.visual(level, 6,
                    this.position().add(0, this.getBbHeight() * 0.6, 0), Vec3.ZERO,
                    2.6F, 30, 1);
            SporekingMycelorEntity k = king();
            if (k != null) {
                NetherFxEntity.spawn(level, 5,
                        this.position(), this.position(),
                        2.2F, 40, 0, this, k.attackValue() * 0.05F);
            }
        }
        this.playSound(SoundEvents.FUNGUS_BREAK, 1.5F, 0.6F);
        this.discard();
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // Vanilla death handling runs first, then the clone crumbles instead of leaving a corpse.
        super.die(source);
        crumble();
    }

    // ---- immune to the environment and to allies, never leashed, despawned or saved ----

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Walls, falls, lava and fire never hurt it, and neither does damage whose source entity
        // is a boss, a clone or a nether minion.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE)) return true;
        Entity attacker = source.getEntity();
        if (attacker instanceof NetherBossEntity || attacker instanceof SporeCloneEntity
                || NetherBossEntity.isNetherMinion(attacker)) return true;
        return super.isInvulnerableTo(source);
    }

    /**
     * It can't be leashed, isn't despawned by distance and isn't written to disk, so clones never
     * survive a chunk or world reload.
     */
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean shouldBeSaved() { return false; }

    @Override
    protected boolean shouldDropLoot() { return false; }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.WART_BLOCK_BREAK; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.FUNGUS_BREAK; }

    @Override
    public float getVoicePitch() { return 0.5F; }
}
