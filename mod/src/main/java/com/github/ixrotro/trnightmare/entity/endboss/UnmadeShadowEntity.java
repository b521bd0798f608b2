/*
 * A flying summoned fighter that belongs to a King entity, copies one player's identity and fights
 * on its own server-side AI until it fades away. bind must run before the first AI step. Until
 * then king is null, so king() returns null and the fade begins at once. Birth, action start and
 * fade start are stored as game-tick ints in synced data, so clients can work out animation ages
 * with partial ticks. Each server tick it checks whether to fade, picks a target, waits out the
 * form-up time, then either continues a slash swing or moves toward the target and may start one.
 */
package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unmade King ability — Shadow Copy: a wraith that copies a player's form and fights
 * alongside the King for a limited time. A flat custom-AI flier that performs a close-range
 * shadow slash; it fades out after a duration or once the King falls.
 */
public class UnmadeShadowEntity extends Monster {

    /** action ids. */
    public static final int SLASH = 1;
    /** total ticks of a slash swing. */
    public static final int SLASH_TICKS = 22;
    /** tick within a slash at which the blow lands. */
    public static final int SLASH_HIT = 12;
    /** ticks the summon form-up animation takes. */
    public static final int FORM_TICKS = 20;
    /** ticks the fade-out takes. */
    public static final int FADE_TICKS = 20;

    /**
     * Synced UUID of the copied player, empty until bind; copied() unwraps it to null when empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> COPY =
            SynchedEntityData.defineId(UnmadeShadowEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Current action id: 0 when idle, SLASH while swinging.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(UnmadeShadowEntity.class, EntityDataSerializers.INT);

    /**
     * Game tick, cut to an int, at which the current action began; actionAge measures from it.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(UnmadeShadowEntity.class, EntityDataSerializers.INT);

    /**
     * Game tick of bind, or a restored value; formAge measures from it, and it also drives the
     * lifetime limit.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(UnmadeShadowEntity.class, EntityDataSerializers.INT);

    /** fade-out start tick, or -1 while active. */
    private static final EntityDataAccessor<Integer> FADE =
            SynchedEntityData.defineId(UnmadeShadowEntity.class, EntityDataSerializers.INT);

    /**
     * Not synced, so only the server can resolve the owning King through king().
     */
    @Nullable
    private UUID king;

    /** ticks until the next slash may start */
    private int slashCd = 20;

    /**
     * No gravity because travel moves purely by the velocity the AI sets. Persistence keeps the
     * shadow loaded until its own fade discards it.
     */
    public UnmadeShadowEntity(EntityType<? extends UnmadeShadowEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * Default attributes; bind overwrites both health maxima from the config.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 500)
                .add(Attributes.ATTACK_DAMAGE, 100)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.ARMOR, 20)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 500)
                ;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // FADE starts at -1, meaning active; BORN stays 0 until bind or a load sets it.
        builder.define(COPY, Optional.empty());
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(BORN, 0);
        builder.define(FADE, -1);
    }

    /** Binds this shadow to its creating King and the target whose form it copied. */
    public void bind(UnmadeKingEntity owner, Player original) {
        this.king = owner.getUUID();
        this.entityData.set(COPY, Optional.of(original.getUUID()));
        this.entityData.set(BORN, (int) this.level().getGameTime());
        EndBossConfig ec = EndBossConfig.get();
        // With no config the health is 500; a configured 0 or a negative value is raised to 1.
        double hp = ec == null ? 500.0 : Math.max(1.0, ec.kingShadowHealth);
        var max = this.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) max.setBaseValue(hp);
        var spirit = this.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (spirit != null) spirit.setBaseValue(hp);
        // Health is set after both base values change so the shadow starts full at the new
        // maximum.
        this.setHealth(this.getMaxHealth());
        // First target only; pickTarget re-checks it each tick.
        this.setTarget(original);
    }

    @Nullable
    public UUID copied() {
        return this.entityData.get(COPY).orElse(null);
    }

    public float formAge(float pt) {
        // Example: born at 1000, game time 1005, pt 0.5 gives 5.5 ticks.
        return (this.level().getGameTime() - this.entityData.get(BORN)) + pt;
    }

    /** 0..1 fade-out progress; 0 while the shadow is still active. */
    public float fade(float pt) {
        int start = this.entityData.get(FADE);
        if (start < 0) return 0.0F;
        // Example: fade started at 2000, time 2010, pt 0 gives 10/20 = 0.5; from 20 ticks on it
        // clamps to 1.
        return Mth.clamp((this.level().getGameTime() - start + pt) / (float) FADE_TICKS, 0.0F, 1.0F);
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    /** Ticks since the current action started. */
    public float actionAge(float pt) {
        return (this.level().getGameTime() - this.entityData.get(ACTION_START)) + pt;
    }

    @Nullable
    public UnmadeKingEntity king() {
        // On clients this always returns null. On the server the King must be loaded and alive.
        if (this.king == null || !(this.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(this.king);
        return (e instanceof UnmadeKingEntity k && k.isAlive()) ? k : null;
    }

    /**
     * Whether this shadow should attack another entity: non-creative players, owned entities
     * and mobs targeting a player, but never end bosses, their minions or other shadows.
     */
    public boolean hostileTo(Entity other) {
        // Non-living, self, dead and spectating entities are rejected before any ally checks.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive() || other.isSpectator()) return false;
        if (other instanceof EndBossEntity || EndBossEntity.isEndMinion(other) || other instanceof UnmadeShadowEntity) return false;
        if (other instanceof Player player) return !player.isCreative();
        // Any entity with an owner counts as hostile, whether or not it is targeting anyone.
        if (other instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return true;
        // Other mobs count only while their current target is a player.
        return other instanceof Mob mob && mob.getTarget() instanceof Player;
    }

    /**
     * No goals are registered; all behaviour lives in customServerAiStep.
     */
    @Override
    protected void registerGoals() {
    }

    @Override
    public void travel(@NotNull Vec3 input) {
        // The input is ignored: the shadow moves by its current velocity, which then decays by 0.7
        // each tick. For example, 0.3 becomes 0.21, then 0.147, unless the AI sets it again.
        this.move(MoverType.SELF, this.getDeltaMovement());
        this.setDeltaMovement(this.getDeltaMovement().scale(0.7));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        UnmadeKingEntity owner = this.king();
        EndBossConfig ec = EndBossConfig.get();
        // Without a config the lifetime is 600 ticks; configured values below 60 are raised to 60.
        int life = ec == null ? 600 : Math.max(60, ec.kingShadowTicks);

        int fadeAt = this.entityData.get(FADE);
        // The fade starts when the King is missing, unloaded or dead, or when the lifetime has run
        // out.
        if (fadeAt < 0 && (owner == null || this.formAge(0.0F) > life)) {
            this.entityData.set(FADE, (int) this.level().getGameTime());
            this.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0F, 0.4F);
        }
        // fadeAt was read before the set above, so on the tick the fade begins the rest of the AI
        // still runs once; the shadow freezes from the next tick.
        if (fadeAt >= 0) {
            this.setDeltaMovement(Vec3.ZERO);
            // The entity is removed once FADE_TICKS have passed since the fade began.
            if (this.fade(0.0F) >= 1.0F) this.discard();
            return;
        }

        // The cooldown keeps counting down during form-up and during swings.
        if (this.slashCd > 0) this.slashCd--;
        // The target is refreshed even during form-up, so setTarget stays current.
        LivingEntity target = pickTarget(owner);
        // During the first FORM_TICKS no movement is set, and any leftover velocity decays in
        // travel.
        if (this.formAge(0.0F) < FORM_TICKS) return;

        int act = this.action();
        if (act == SLASH) {
            // The age is truncated to whole ticks. The equality test below therefore applies
            // damage on a single tick of the swing.
            int t = (int) this.actionAge(0.0F);
            if (target != null) faceTo(target.position());
            if (t == SLASH_HIT) this.slash(owner, ec);
            // The action is cleared after 22 ticks. The cooldown of 30 was set when the swing
            // started, so the next slash can begin about 8 ticks after this one ends.
            if (t >= SLASH_TICKS) this.entityData.set(ACTION, 0);
            // Halving each tick, on top of travel's 0.7, keeps the shadow nearly still while it
            // swings.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.5));
            return;
        }

        if (target == null) return;
        faceTo(target.position());
        Vec3 to = target.position();
        Vec3 d = to.subtract(this.position());
        double dist = d.horizontalDistance();
        // Example: a target 2.0 blocks away horizontally and 1.0 vertically, with the cooldown at
        // 0, starts a slash. At 2.5 blocks the shadow keeps approaching instead.
        if (dist < 2.4 && Math.abs(d.y) < 2.0 && this.slashCd <= 0) {
            this.slashCd = 30;
            this.entityData.set(ACTION, SLASH);
            this.entityData.set(ACTION_START, (int) this.level().getGameTime());
            this.playSound(SoundEvents.PHANTOM_SWOOP, 1.4F, 0.5F);
            return;
        }
        // Between 1.6 and 2.4 blocks the shadow still closes in while on cooldown; inside 1.6 it
        // only adjusts its height.
        if (dist > 1.6) {
            // Float toward the target horizontally and glide to its height.
            Vec3 flat = new Vec3(d.x, 0, d.z).normalize().scale(0.3);
            // Horizontal speed is fixed at 0.3 and vertical speed is capped at 0.25 per tick.
            double dy = Mth.clamp(d.y, -0.25, 0.25);
            this.setDeltaMovement(flat.x, dy, flat.z);
        } else {
            // Hovers in place and matches the target's height at up to 0.2 per tick.
            this.setDeltaMovement(0, Mth.clamp(d.y, -0.2, 0.2), 0);
        }
    }

    /** The copied player while they are present and hostile; otherwise the King's current target. */
    @Nullable
    private LivingEntity pickTarget(@Nullable UnmadeKingEntity owner) {
        // The copied player is preferred while alive, hostile and within 40 blocks; otherwise the
        // King's target is used if it passes the same hostility test.
        UUID id = this.copied();
        if (id != null && this.level() instanceof ServerLevel level
                && level.getEntity(id) instanceof LivingEntity original
                && original.isAlive() && this.hostileTo(original) && original.distanceTo(this) < 40.0F) {
            this.setTarget(original);
            return original;
        }
        LivingEntity t = owner == null ? null : owner.getTarget();
        // With no King there is no fallback target, though the fade has already begun in that
        // case.
        if (t == null || !t.isAlive() || !this.hostileTo(t)) return null;
        this.setTarget(t);
        return t;
    }

    private void faceTo(Vec3 at) {
        double dx = at.x - this.getX();
        double dz = at.z - this.getZ();
        // Facing is skipped when the target is almost directly overhead, because the direction
        // would be undefined.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // atan2 gives radians; they are converted to degrees and shifted by 90 to match the game's
        // yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /** Cone blow in front of the shadow that inflicts fear on a hit. */
    private void slash(@Nullable UnmadeKingEntity owner, @Nullable EndBossConfig ec) {
        if (!(this.level() instanceof ServerLevel level)) return;
        // While the King is alive, both the damage source and the attack value come from the King.
        Entity source = owner != null ? owner : this;
        double atk = owner != null ? owner.getAttributeValue(Attributes.ATTACK_DAMAGE)
                : this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Example: a King attack of 100 and no config gives 30 damage.
        float dmg = (float) (atk * (ec == null ? 0.3 : ec.kingShadowDamage));
        // Zero pitch gives a flat facing vector for the cone test.
        Vec3 look = Vec3.directionFromRotation(0.0F, this.getYRot());
        DamageSource ds = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DARKNESS_ELEMENTAL, source);
        // The box collects candidates about 2.6 blocks out; the checks below cut them to a 2.8
        // block circle and a front cone.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(2.6, 1.0, 2.6), this::hostileTo)) {
            Vec3 rel = victim.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            if (rel.length() > 2.8) continue;
            // A dot product below 0.2 means the victim lies more than about 78 degrees off the
            // facing. Victims almost at the shadow's own position skip the cone test.
            if (rel.lengthSqr() > 1.0E-4 && rel.normalize().dot(look) < 0.2) continue;
            // Clearing the hurt cooldown lets the slash land even if the victim was hit just
            // before.
            victim.invulnerableTime = 0;
            if (victim.hurt(ds, dmg)) {
                // Fear lasts 60 ticks at level 0 and is applied only when the hit was accepted.
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0), source);
            }
        }
        this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.6F);
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Suffocation, fall, cramming and drowning damage are all ignored.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.DROWN)) {
            return true;
        }
        Entity e = source.getEntity();
        // Hits from end bosses, their minions and other shadows are ignored.
        if (e instanceof EndBossEntity || e instanceof UnmadeShadowEntity || EndBossEntity.isEndMinion(e)) return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawned for being far from players.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ENDERMAN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.AMETHYST_CLUSTER_BREAK;
    }

    @Override
    public float getVoicePitch() {
        return 0.4F;
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the King, the copy and the birth time are saved. ACTION and FADE are not, so a
        // reloaded shadow resumes active and idle.
        if (this.king != null) tag.putUUID("King", this.king);
        UUID copy = this.copied();
        if (copy != null) tag.putUUID("Copy", copy);
        tag.putInt("Born", this.entityData.get(BORN));
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("King")) this.king = tag.getUUID("King");
        if (tag.hasUUID("Copy")) this.entityData.set(COPY, Optional.of(tag.getUUID("Copy")));
        // A shadow restored from NBT without a saved birth time is already formed and plays no
        // spawn animation.
        if (tag.contains("Born")) this.entityData.set(BORN, tag.getInt("Born"));
        else this.entityData.set(BORN, (int) this.level().getGameTime() - FORM_TICKS);
    }
}
