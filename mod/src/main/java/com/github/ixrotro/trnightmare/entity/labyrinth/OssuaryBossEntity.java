package com.github.ixrotro.trnightmare.entity.labyrinth;

import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for the paired Ossuary bosses: a synced action id and start time, a partner
 * found by scanning nearby, and a one-time enrage when the other boss dies.
 */
public abstract class OssuaryBossEntity extends Monster {

    /**
     * Entity tag for mobs the bosses never treat as hostile.
     */
    public static final String RAISED_TAG = "trnightmare_ossuary_raised";

    /** Modifier id for the enrage attribute boosts. */
    private static final ResourceLocation RAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ossuary_rage");

    /**
     * 0 means no action; acting() tests for exactly that.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(OssuaryBossEntity.class, EntityDataSerializers.INT);
    /**
     * The start is stored as the game time cast to int.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(OssuaryBossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RAGED =
            SynchedEntityData.defineId(OssuaryBossEntity.class, EntityDataSerializers.BOOLEAN);
    /** The other boss's entity id, found by scanning nearby. */
    private static final EntityDataAccessor<Integer> PARTNER =
            SynchedEntityData.defineId(OssuaryBossEntity.class, EntityDataSerializers.INT);

    protected OssuaryBossEntity(EntityType<? extends OssuaryBossEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(RAGED, false);
        builder.define(PARTNER, -1);
    }

    // ── Action host ────────────────────────────────────────────────────────────

    public int actionId() {
        return entityData.get(ACTION);
    }

    public boolean acting() {
        return actionId() != 0;
    }

    /** Ticks since the current action began, measured against the level's game time. */
    public float actionAge(float partialTick) {
        // For example, an action started at game time 1000, sampled at 1012 with partial tick 0.5,
        // gives 12.5.
        return level().getGameTime() - entityData.get(ACTION_START) + partialTick;
    }

    protected int age() {
        // The age is truncated to whole ticks, with no partial tick.
        return (int) actionAge(0.0F);
    }

    protected void begin(int action) {
        entityData.set(ACTION, action);
        // Navigation stops so the boss does not keep walking when an action starts.
        entityData.set(ACTION_START, (int) level().getGameTime());
        getNavigation().stop();
    }

    protected void end() {
        // Only the action id is cleared; ACTION_START keeps the last start time until the next
        // begin().
        entityData.set(ACTION, 0);
    }

    // ── Enrage ─────────────────────────────────────────────────────────────────

    public boolean raged() {
        return entityData.get(RAGED);
    }

    /** Timing multiplier: 0.6 once raged, otherwise 1. */
    protected float rage() {
        // A duration multiplied by this shrinks, for example from 50 ticks to 30.
        return raged() ? 0.6F : 1.0F;
    }

    @Nullable
    public OssuaryBossEntity partner() {
        // The default -1 finds no entity. A partner that has died or is of the same class yields
        // null.
        Entity found = level().getEntity(entityData.get(PARTNER));
        return found instanceof OssuaryBossEntity boss && boss.isAlive() && boss.getClass() != getClass()
                ? boss : null;
    }

    /** Polled once a second: latches the id of the first living boss of another class nearby. */
    protected void findPartner() {
        // Scans run only while there is no live partner, and at most once every 20 ticks.
        if (partner() != null || tickCount % 20 != 0) {
            return;
        }
        for (OssuaryBossEntity other : level().getEntitiesOfClass(OssuaryBossEntity.class,
                getBoundingBox().inflate(32.0), o -> o.isAlive() && o.getClass() != getClass())) {
            entityData.set(PARTNER, other.getId());
            return;
        }
    }

    protected abstract void onPartnerLost();

    /**
     * One-time: boosts attack damage and movement speed, restores health and notifies the
     * subclass. Does nothing if already raged or dead.
     */
    protected void enrage() {
        if (raged() || !isAlive()) {
            return;
        }
        // RAGED is set before anything else, so a repeat call during onPartnerLost() returns
        // early.
        entityData.set(RAGED, true);
        modify(Attributes.ATTACK_DAMAGE, 0.3);
        modify(Attributes.MOVEMENT_SPEED, 0.2);
        BossPhaseHeal.restore(this);
        onPartnerLost();
    }

    private void modify(Holder<Attribute> attribute, double step) {
        AttributeInstance instance = getAttribute(attribute);
        // The id check keeps a second call from stacking another boost on the same attribute.
        if (instance != null && !instance.hasModifier(RAGE_ID)) {
            // ADD_MULTIPLIED_BASE adds step × base. For example, with a base attack damage of 10,
            // a step of 0.3 adds 3, giving 13.
            instance.addPermanentModifier(new AttributeModifier(RAGE_ID, step,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Every living boss of another class within 32 blocks enrages.
        if (level() instanceof ServerLevel) {
            for (OssuaryBossEntity other : ((ServerLevel) level()).getEntitiesOfClass(OssuaryBossEntity.class,
                    getBoundingBox().inflate(32.0), o -> o != this && o.isAlive() && o.getClass() != getClass())) {
                other.enrage();
            }
        }
    }

    // ── Shared behaviour ───────────────────────────────────────────────────────

    /**
     * The boss's attack-damage attribute, scaled by {@code scale}.
     */
    protected float damage(double scale) {
        // For example, an attack damage of 13 with a scale of 1.5 gives 19.5.
        return (float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
    }

    /**
     * Turns the whole body toward {@code target}. The approach is clamped so a boss turns
     * at most {@code maxStep} degrees per call.
     */
    protected void face(@Nullable Entity target, float maxStep) {
        if (target == null) {
            return;
        }
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // When the target is under 0.01 blocks away horizontally there is no usable direction, so
        // the facing is left as it is.
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // The angle is converted from radians to degrees. Subtracting 90 turns the atan2 angle
        // into entity yaw, where 0 faces +Z.
        float want = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        float turned = Mth.approachDegrees(getYRot(), want, maxStep);
        setYRot(turned);
        setYBodyRot(turned);
        setYHeadRot(turned);
    }

    /**
     * Any living, non-spectator entity except the bosses themselves, mobs carrying
     * {@link #RAISED_TAG}, mobs with a {@link LabyrinthMobBuffs} floor, allies and
     * creative players.
     */
    protected boolean hostileTo(Entity other) {
        return other instanceof LivingEntity
                && other != this
                && other.isAlive()
                && !other.isSpectator()
                && !(other instanceof OssuaryBossEntity)
                && !other.getTags().contains(RAISED_TAG)
                && !(other instanceof Mob mob && LabyrinthMobBuffs.floorOf(mob) > 0)
                && !isAlliedTo(other)
                && !(other instanceof Player player && player.isCreative());
    }

    /** Horizontal distance between hitbox edges, not centres. */
    protected double gapTo(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // For example, centres 3 apart with widths 1.4 and 0.6 give 3 - 1.0 = 2.0. Overlapping
        // boxes give 0.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz)
                - (getBbWidth() + target.getBbWidth()) * 0.5);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Bosses never take suffocation damage from being inside blocks.
        return source.is(DamageTypes.IN_WALL) || super.isInvulnerableTo(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only RAGED is saved. The action and partner id start fresh after loading, and the
        // partner is found again by findPartner().
        tag.putBoolean("Raged", raged());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading sets RAGED directly without calling enrage(), so no heal or onPartnerLost() runs
        // again.
        entityData.set(RAGED, tag.getBoolean("Raged"));
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
