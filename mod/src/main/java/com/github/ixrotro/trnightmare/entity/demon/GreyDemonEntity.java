/*
 * A large hostile boss mob that runs a small server-side action state machine. CombatGoal chases
 * the target and, when the mob is idle and a cooldown and a random roll allow it, calls begin() to
 * store an Action and its start game time in synced entity data. Each tick customServerAiStep
 * measures the action's age and fires that action's effect on its trigger tick, then calls end()
 * once the action's length is reached. The synced arm, aim pitch and beam end point let the client
 * animate the actions. Health, damage, spell tuning and spawn gating are read from
 * GreyDemonConfig.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.GreyDemonConfig;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Grey Demon boss: a claw melee attack plus dark snow, dark nebula and darkness beam spells.
 */
public class GreyDemonEntity extends Monster {
    /**
     * Action lengths and trigger ticks, counted in game ticks from ACTION_START. Effects fire when
     * the age equals a trigger tick and actions end once it reaches a length, so a trigger tick at
     * or past its length would never fire.
     */
    public static final int CLAW_TICKS = 18;
    public static final int CLAW_HIT = 9;
    public static final int SNOW_TICKS = 32;
    public static final int SNOW_CAST = 18;
    public static final int NEBULA_TICKS = 52;
    public static final int NEBULA_RELEASE = 40;
    public static final int BEAM_TICKS = 34;
    public static final int BEAM_FIRE = 20;
    public static final int BEAM_SHOW = 12;

    /**
     * Actions are synced as their ordinal, so the order of these constants is part of the synced
     * value; action() maps any out-of-range ordinal to IDLE.
     */
    public enum Action { IDLE, CLAW, SNOW, NEBULA, BEAM }
    private static final Action[] ACTIONS = Action.values();

    /**
     * Synced to clients: the current action ordinal, its start game time cut to an int, which arm
     * the claw uses, the beam pitch in degrees, and the beam's world end point.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(GreyDemonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(GreyDemonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEFT = SynchedEntityData.defineId(GreyDemonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> AIM = SynchedEntityData.defineId(GreyDemonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> BEAM_END = SynchedEntityData.defineId(GreyDemonEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Cooldowns in ticks. The claw cooldown counts down every tick, but the spell cooldowns only
     * count down while idle. The starting values delay the first beam, snow and nebula by 60, 100
     * and 200 idle ticks.
     */
    private int clawCooldown;
    private int snowCooldown = 100;
    private int nebulaCooldown = 200;
    private int beamCooldown = 60;

    public GreyDemonEntity(EntityType<? extends GreyDemonEntity> type, Level level) {
        super(type, level);
        this.xpReward = 120;
    }

    /**
     * MAX_HEALTH and ATTACK_DAMAGE here are only defaults; finalizeSpawn replaces them with the
     * config values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1500.0D)
                .add(Attributes.ATTACK_DAMAGE, 80.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2D)
                .add(Attributes.MOVEMENT_SPEED, 0.26D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.95D)
                .add(Attributes.ARMOR, 14.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.STEP_HEIGHT, 1.6D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 5500.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 100000.0D)
                .add(TensuraAttributes.MAX_AURA, 100000.0D);
    }

    // ---- spawning -------------------------------------------------------

    // Natural and chunk-generation spawns are gated by the config switch, a chance roll and
    // spacing from other Grey Demons (Hell has its own settings); the shared demon rules follow.
    public static boolean checkGreyDemonSpawnRules(EntityType<GreyDemonEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns face the config gates; spawns for any other
        // reason go straight to the shared demon rules.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            GreyDemonConfig cfg = GreyDemonConfig.get();
            boolean hell = RedDemonEntity.inHell(level);
            // The Hell check picks which switch, chance and spacing apply.
            if (hell ? !cfg.hellSpawn : !cfg.naturalSpawn) {
                SpawnLogHandler.reason(type, level, hell ? "Hell spawning is off in the config" : "natural spawning is off in the config");
                return false;
            }
            double chance = hell ? cfg.hellSpawnChance : cfg.spawnChance;
            // nextDouble is in [0, 1), so a chance of 0 never passes and 1 always passes; with
            // 0.25 a roll of 0.3 fails.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level, "lost the " + RedDemonEntity.percent(chance) + " spawn chance roll");
                return false;
            }
            int spacing = hell ? cfg.hellSpawnSpacing : cfg.spawnSpacing;
            // A spacing of 0 or less turns the check off. Otherwise the one-block box at pos grows
            // by spacing on every side, so 32 searches a 65-block cube.
            if (spacing > 0) {
                if (!level.getEntitiesOfClass(GreyDemonEntity.class, new AABB(pos).inflate(spacing)).isEmpty()) {
                    SpawnLogHandler.reason(type, level, "another Grey Demon within " + spacing + " blocks");
                    return false;
                }
            }
        }
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    /**
     * Only a server accessor can be checked for Hell; any other accessor falls through to the
     * Monster rules.
     */
    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        // In Hell the usual spawn rules are skipped.
        return (level instanceof ServerLevelAccessor server && RedDemonEntity.inHell(server))
                || super.checkSpawnRules(level, reason);
    }

    // ---- data / ai ------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // ACTION starts at 0, the IDLE ordinal.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(LEFT, false);
        builder.define(AIM, 0f);
        builder.define(BEAM_END, new Vector3f());
    }

    @Override
    protected void registerGoals() {
        // CombatGoal claims MOVE and LOOK, so the stroll and look goals at lower priority only run
        // while it is inactive.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation ignores damage from Grey and Red Demons.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, GreyDemonEntity.class, RedDemonEntity.class));
        // Only players are picked as targets unprompted; the true flag requires line of sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data) {
        GreyDemonConfig cfg = GreyDemonConfig.get();
        // Config health is floored at 1 and damage at 0. The health is then reset to the new
        // maximum, or the mob would keep the health it was created with.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0D, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0D, cfg.meleeDamage));
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * If the entity lacks the attribute, nothing is set.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ---- synced accessors (client animation) -----------------------------

    public Action action() {
        int index = entityData.get(ACTION);
        return index >= 0 && index < ACTIONS.length ? ACTIONS[index] : Action.IDLE;
    }

    public boolean acting() { return action() != Action.IDLE; }

    /**
     * Age is the current game time minus the start, plus the partial tick for smooth client
     * animation: started at 1000, now 1009, partial 0.5 gives 9.5.
     */
    public float actionAge(float partialTick) {
        return level().getGameTime() - entityData.get(ACTION_START) + partialTick;
    }

    public boolean leftArm() { return entityData.get(LEFT); }
    public float aimPitch() { return entityData.get(AIM); }

    public Vec3 beamEnd() {
        Vector3f v = entityData.get(BEAM_END);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** World position of the mouth, resolved from the body yaw; the beam starts here. */
    public Vec3 mouth() {
        Vec3 fwd = Vec3.directionFromRotation(0f, yBodyRot);
        return position().add(fwd.scale(getBbHeight() * 0.14D)).add(0.0D, getBbHeight() * 0.86D, 0.0D);
    }

    /** World position of the chest, where the nebula spell is summoned. */
    public Vec3 chest() {
        Vec3 fwd = Vec3.directionFromRotation(0f, yBodyRot);
        return position().add(fwd.scale(getBbHeight() * 0.12D)).add(0.0D, getBbHeight() * 0.72D, 0.0D);
    }

    /**
     * The start time makes this tick age 0; stopping navigation keeps the mob in place during the
     * action.
     */
    private void begin(Action next) {
        entityData.set(ACTION, next.ordinal());
        entityData.set(ACTION_START, (int) level().getGameTime());
        getNavigation().stop();
    }

    private void end() { entityData.set(ACTION, Action.IDLE.ordinal()); }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (clawCooldown > 0) clawCooldown--;
        // Spell cooldowns pause during any action, so a cooldown set when an action ends counts
        // only idle time.
        if (!acting()) {
            snowCooldown = Math.max(0, snowCooldown - 1);
            nebulaCooldown = Math.max(0, nebulaCooldown - 1);
            beamCooldown = Math.max(0, beamCooldown - 1);
        }
        // It commands darkness; it cannot itself be smothered by it.
        if (hasEffect(MobEffects.DARKNESS)) removeEffect(MobEffects.DARKNESS);

        Action action = action();
        // Actions are only advanced on the server; the client reads the synced state.
        if (action == Action.IDLE || !(level() instanceof ServerLevel level)) return;
        // Triggers compare with == so each effect fires once, while ends use >=, so an action
        // still ends if its age jumps past the length.
        int t = (int) actionAge(0f);
        LivingEntity target = getTarget();
        GreyDemonConfig cfg = GreyDemonConfig.get();

        switch (action) {
            case CLAW -> {
                // The claw turns up to 30 degrees a tick toward the target before the hit lands on
                // tick CLAW_HIT.
                face(target, 30f);
                if (t == CLAW_HIT) claw();
                if (t >= CLAW_TICKS) end();
            }
            case SNOW -> {
                face(target, 10f);
                if (t == SNOW_CAST) {
                    GreyDemonSpellEntity.snow(this, position().add(0.0D, getBbHeight() * 0.85D, 0.0D));
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 3.0F, 0.4F);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3.0F, 0.5F);
                }
                // The spell cooldown is set only when the action finishes, from the config value.
                if (t >= SNOW_TICKS) { snowCooldown = cfg.darkSnowCooldown; end(); }
            }
            case NEBULA -> {
                // The charge sound plays on tick 1; the nebula is released from the chest on tick
                // NEBULA_RELEASE.
                if (t == 1) level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3.0F, 0.5F);
                if (t == NEBULA_RELEASE) {
                    GreyDemonSpellEntity.nebula(this, chest());
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.0F, 0.45F);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.5F);
                }
                if (t >= NEBULA_TICKS) { nebulaCooldown = cfg.darkNebulaCooldown; end(); }
            }
            case BEAM -> {
                // Track the target during the windup; the aim is frozen from the firing tick on.
                if (t < BEAM_FIRE) { face(target, 8f); aim(target, 5f); }
                if (t == 1) level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5F, 0.5F);
                // The beam fires once, along the pitch left by the windup.
                if (t == BEAM_FIRE) fireBeam(level, cfg);
                if (t >= BEAM_TICKS) { beamCooldown = cfg.beamCooldown; end(); }
            }
        }
    }

    /** Body turn toward the target, capped per tick so it visibly pivots. */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // A target almost straight above or below gives no usable direction, so the yaw is left as
        // it is.
        if (dx * dx + dz * dz < 1.0E-4D) return;
        // atan2 measures from +X; subtracting 90 gives the game's yaw, where 0 faces +Z. A target
        // due +Z gives atan2 90 and a yaw of 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        // The yaw moves at most maxTurn degrees toward the wanted yaw, and body and head are set
        // to match so the model turns as one.
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** Turns the beam pitch toward the target's mid-height, seen from the mouth. */
    private void aim(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        Vec3 to = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(mouth());
        // The pitch is negated because a positive pitch looks down, and clamped to 40 up and 60
        // down. A target 3 up and 3 away gives -45, clamped to -40.
        float want = Mth.clamp((float) (-Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG), -40f, 60f);
        entityData.set(AIM, Mth.approach(aimPitch(), want, maxTurn));
    }

    /**
     * Excludes the demon itself, dead entities, spectators, every Grey Demon and allies; Red
     * Demons are not excluded here.
     */
    private boolean hostileTo(LivingEntity other) {
        return other != this && other.isAlive() && !other.isSpectator()
                && !(other instanceof GreyDemonEntity) && !isAlliedTo(other);
    }

    private DamageSource darkness(ServerLevel level) {
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DARKNESS_ELEMENTAL, this);
    }

    /**
     * The hit uses a box in front of the body, then keeps only targets within reach that lie
     * roughly ahead.
     */
    private void claw() {
        Vec3 fwd = Vec3.directionFromRotation(0f, getYRot());
        // With a width of 2, reach is 3.8 blocks from the centre, before the target's half width
        // is added.
        double reach = getBbWidth() * 0.5D + 2.8D;
        Vec3 center = position().add(fwd.scale(getBbWidth() * 0.5D + 1.2D)).add(0.0D, getBbHeight() * 0.45D, 0.0D);
        AABB box = new AABB(center, center).inflate(2.8D, getBbHeight() * 0.5D, 2.8D);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = false;
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            Vec3 to = target.position().subtract(position());
            Vec3 flat = new Vec3(to.x, 0.0D, to.z);
            // The distance test is horizontal and counts the target's half width, so wide targets
            // are hit from further away.
            if (flat.length() > reach + target.getBbWidth() * 0.5D) continue;
            // A dot product under 0.1 means the target is beside or behind, past about 84 degrees
            // off the facing; a target on the demon's own position skips this test.
            if (flat.lengthSqr() > 1.0E-4D && flat.normalize().dot(fwd) < 0.1D) continue;
            // Knockback only follows damage that landed. The sin and -cos of yaw make vanilla
            // knockback push the target along the demon's facing.
            if (target.hurt(damageSources().mobAttack(this), damage)) {
                hit = true;
                target.knockback(1.2D, Mth.sin(getYRot() * Mth.DEG_TO_RAD), -Mth.cos(getYRot() * Mth.DEG_TO_RAD));
            }
        }
        // The crit sound plays if any target was hurt, otherwise the sweep sound.
        playSound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.5F);
    }

    /**
     * Fires the beam from the mouth along the aim, stopping at the first block. Every hostile
     * target near the beam line takes darkness damage and is pushed along it; the end point
     * may explode.
     */
    private void fireBeam(ServerLevel level, GreyDemonConfig cfg) {
        Vec3 mouth = mouth();
        // The direction combines the synced aim pitch with the body yaw, the same values the
        // client can use to draw the beam.
        Vec3 dir = Vec3.directionFromRotation(aimPitch(), yBodyRot);
        // Range is at least 4 blocks whatever the config says.
        double range = Math.max(4.0D, cfg.beamRange);
        // Only block colliders stop the beam; fluids are ignored.
        BlockHitResult hit = level.clip(new ClipContext(
                mouth, mouth.add(dir.scale(range)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? mouth.add(dir.scale(range)) : hit.getLocation();
        // The end point is synced so clients can draw the beam to where it stopped.
        entityData.set(BEAM_END, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        Vec3 span = end.subtract(mouth);
        double length = span.length();
        DamageSource source = darkness(level);
        // A padded box around the segment is a coarse first filter; the exact distance test
        // follows.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(mouth, end).inflate(2.0D), this::hostileTo);
        for (LivingEntity target : targets) {
            Vec3 center = target.getBoundingBox().getCenter();
            // The target centre is projected onto the beam and clamped to the segment, so targets
            // past either end are measured to the nearest end point.
            double along = Mth.clamp(center.subtract(mouth).dot(dir), 0.0D, length);
            // The hit radius is 1.3 plus half the target's width: 1.6 blocks for a width of 0.6.
            if (center.distanceTo(mouth.add(dir.scale(along))) > 1.3D + target.getBbWidth() * 0.5D) continue;
            // Clear the hurt cooldown so the beam always lands.
            target.invulnerableTime = 0;
            if (target.hurt(source, (float) cfg.beamDamage)) {
                // Targets that took damage are pushed along the beam and slightly upward;
                // hurtMarked sends the new velocity to the client.
                target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(1.2D)).add(0.0D, 0.3D, 0.0D));
                target.hurtMarked = true;
            }
        }
        // An explosion power of 0 or less disables the blast at the end point.
        if (cfg.beamExplosion > 0.0D) {
            level.explode(this, end.x, end.y, end.z, (float) cfg.beamExplosion, Level.ExplosionInteraction.MOB);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3.0F, 1.3F);
    }

    /**
     * Horizontal gap between the two boxes' edges: centres 5 apart with widths 2 and 0.6 give 3.7;
     * overlapping boxes give 0.
     */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        return Math.max(0.0D, Math.sqrt(dx * dx + dz * dz) - (getBbWidth() + target.getBbWidth()) * 0.5D);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Immune to suffocation in walls and to darkness-element damage caused by any Grey Demon,
        // including its own beam.
        return source.is(DamageTypes.IN_WALL)
                || source.is(TensuraDamageTypes.DARKNESS_ELEMENTAL) && source.getEntity() instanceof GreyDemonEntity
                || super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Darkness and blindness are refused here, and customServerAiStep also strips any darkness
        // the mob already has.
        if (effect.getEffect().equals(MobEffects.DARKNESS) || effect.getEffect().equals(MobEffects.BLINDNESS)) return false;
        return super.canBeAffected(effect);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        GreyDemonConfig cfg = GreyDemonConfig.get();
        // The heart only drops from a demon whose max EP is above the config threshold, and then
        // only if the chance roll passes.
        if (EnergyHelper.getMaxEP(this) > cfg.heartDropMinEp && random.nextDouble() < cfg.heartDropChance) {
            spawnAtLocation(DemonEntityRegistration.DEMON_HEART.get());
        }
    }

    /**
     * Natural spawns place at most one of these per group.
     */
    @Override
    public int getMaxSpawnClusterSize() { return 1; }

    // ---- body sounds: no ambient sound -----------------------------------

    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.ENDERMAN_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WARDEN_DEATH; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) { playSound(SoundEvents.IRON_GOLEM_STEP, 0.8F, 0.6F); }
    /**
     * Voice pitch ranges from 0.5 up to 0.6.
     */
    @Override public float getVoicePitch() { return 0.5F + random.nextFloat() * 0.1F; }
    @Override protected float getSoundVolume() { return 2.0F; }

    /** Chases the current target and starts claw, snow, nebula or beam attacks. */
    private static final class CombatGoal extends Goal {
        private final GreyDemonEntity demon;
        /**
         * Ticks left until the next path request.
         */
        private int repath;

        CombatGoal(GreyDemonEntity demon) {
            this.demon = demon;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = demon.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean canContinueToUse() { return demon.acting() || canUse(); }

        @Override
        public void start() { repath = 0; }

        @Override
        public void stop() { demon.getNavigation().stop(); }

        /**
         * Every-tick updates keep the per-tick odds below at their stated rates.
         */
        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            // Navigation is stopped each tick of an action, since other code may restart it.
            if (demon.acting()) { demon.getNavigation().stop(); return; }
            LivingEntity target = demon.getTarget();
            if (target == null || !target.isAlive()) return;
            demon.getLookControl().setLookAt(target, 30f, 30f);
            double gap = demon.gapTo(target);
            double rise = target.getY() - demon.getY();
            boolean sees = demon.getSensing().hasLineOfSight(target);
            GreyDemonConfig cfg = GreyDemonConfig.get();
            RandomSource random = demon.getRandom();
            boolean hurt = demon.getHealth() < demon.getMaxHealth() * 0.5F;
            // Claw first, when within 2.6 blocks and the target is no higher than the demon is
            // tall. The arm alternates each claw, and the cooldown is at least the claw's own
            // length.
            if (gap < 2.6D && rise < demon.getBbHeight() && demon.clawCooldown <= 0) {
                demon.entityData.set(LEFT, !demon.leftArm());
                demon.clawCooldown = Math.max(CLAW_TICKS, cfg.meleeCooldown);
                demon.begin(Action.CLAW);
                return;
            }
            // Below half health the nebula is chosen far more often.
            if (gap < cfg.darkNebulaRadius * 0.6D && demon.nebulaCooldown <= 0
                    && random.nextInt(hurt ? 8 : 30) == 0) {
                demon.begin(Action.NEBULA);
                return;
            }
            // Snow needs a gap between 3 blocks and the snow radius, line of sight, and a 1 in 20
            // roll each tick.
            if (gap > 3.0D && gap < cfg.darkSnowRadius && sees && demon.snowCooldown <= 0
                    && random.nextInt(20) == 0) {
                demon.begin(Action.SNOW);
                return;
            }
            // The beam needs a gap over 5 blocks and within beam range, line of sight, and a 1 in
            // 12 roll. The 90 degree aim snaps the pitch onto the target at once.
            if (gap > 5.0D && gap < cfg.beamRange && sees && demon.beamCooldown <= 0
                    && random.nextInt(12) == 0) {
                demon.begin(Action.BEAM);
                demon.aim(target, 90f);
                return;
            }
            // Paths are requested every 4 to 10 ticks; a failed request adds 10 more. start()
            // zeroes the counter so the first tick paths at once.
            if (--repath <= 0) {
                repath = 4 + random.nextInt(7);
                if (!demon.getNavigation().moveTo(target, 1.0D)) repath += 10;
            }
        }
    }
}
