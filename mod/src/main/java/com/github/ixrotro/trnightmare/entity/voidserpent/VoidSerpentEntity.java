/*
 * Runs a three-phase flying boss on the server. The flight goal cruises and picks attacks, and
 * customServerAiStep steps whichever timed action is running, keyed by the synced ACTION id and
 * its start game time. Synced entity data (action, phase, pitch, gate points, home, ward flag)
 * lets the client rebuild the same pose, while each side rebuilds the spine chain in tick and lays
 * the hit-box parts along it. Health thresholds from the config move the fight through the phases,
 * standing anchors cut incoming damage and heal, and in phase three survived collapses can force
 * an unravel death. The first server AI step seeds the chain, raises anchors and starts the intro;
 * the saved setUp flag stops that from repeating after a reload.
 */
package com.github.ixrotro.trnightmare.entity.voidserpent;

import com.github.ixrotro.trnightmare.ability.magic.voidmagic.GravitonCrushMagic;
import com.github.ixrotro.trnightmare.ability.magic.voidmagic.ZeroGravityMagic;
import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrFlyingSentientBossEntity;
import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Void Serpent — a flying multipart boss fought over three phases.
 * <p>
 * Attacks are a duration-based state machine ({@link #action}) stepped every server tick; balance values come from
 * {@link VoidSerpentConfig}. The body is a trailing spine chain, with nine {@link VoidSerpentPart}s placed along it
 * as hit boxes. Standing void anchors ward and heal the serpent.
 */
public class VoidSerpentEntity extends Monster implements StagedBoss {
    // ===================================================================
    // Identity, tags & stages
    // ===================================================================

    public static final List<String> STAGES = List.of("phase_one", "phase_two", "phase_three");

    /** Persisted player flag marking that this player has already slain the serpent. */
    private static final String TAG_SLAIN = "trnightmare_void_serpent_slain";

    // ===================================================================
    // Action identifiers & timing (ticks)
    // ===================================================================

    /** No action running. */
    private static final int ACTION_IDLE = 0;

    /** The spawn intro — the serpent grows to full size while facing the nearest player. */
    public static final int EMERGE = 1;

    /** The phase transition roar; the new phase lands at {@link #TRANSFORM_AT}. */
    public static final int TRANSFORM = 2;

    /** Spatially cleaving breath ray. */
    public static final int BREATH = 3;

    /** Dive-bite. */
    public static final int BITE = 4;

    /** Lunge through a pair of gates. */
    public static final int LUNGE = 5;

    /** Void Collapse — the closing singularity around the collapse core (Phase 3). */
    public static final int COLLAPSE = 6;

    /** Gravity Wells — singularity pockets opened around the target. */
    public static final int WELLS = 7;

    /** Graviton Crush — repeated gravity presses on a marked spot. */
    public static final int CRUSH = 8;

    /** Void Starfall — a barrage of sky-comets. */
    public static final int STARFALL = 9;

    /** Reverse-gravity lift followed by a dive. */
    public static final int REVERSE = 10;

    /** The final unravel after enough survived collapses. */
    public static final int UNRAVEL = 11;

    /**
     * Gravity Wells runs 44 ticks in all, and the wells open on tick 20 only if a target exists on
     * that tick.
     */
    public static final int WELLS_TICKS = 44;
    public static final int WELLS_CAST = 20;

    /**
     * Graviton Crush presses on tick 18 and then every 12 ticks while fewer than 5 have landed, so
     * on ticks 18, 30, 42, 54 and 66 of the 84-tick action.
     */
    public static final int CRUSH_TICKS = 84;
    public static final int CRUSH_DROP = 18;
    public static final int CRUSH_PULSE = 12;
    public static final int CRUSH_PRESSES = 5;

    /**
     * Starfall calls a comet every 4 ticks from tick 14 until 8 have been called (ticks 14 to 42).
     * Each lands 18 ticks after it is called, so the last lands on tick 60, before the 64-tick
     * action ends.
     */
    public static final int STARFALL_TICKS = 64;
    public static final int STARFALL_FIRST = 14;
    public static final int STARFALL_GAP = 4;
    public static final int STARFALL_COUNT = 8;
    public static final int STARFALL_FALL = 18;

    /**
     * Reverse opens the lift on tick 14 and dives from tick 26 until tick 44, then recovers until
     * tick 72. REVERSE_HOLD is both the end of the dive and the hold length passed to the lift, so
     * the dive lasts 44 - 26 = 18 ticks.
     */
    public static final int REVERSE_TICKS = 72;
    public static final int REVERSE_LIFT = 14;
    public static final int REVERSE_HOLD = 44;
    public static final int REVERSE_DIVE = 26;

    /**
     * On this tick of the unravel the serpent kills itself.
     */
    public static final int UNRAVEL_TICKS = 110;

    /**
     * The intro lasts 96 ticks. The body grows over the first 64 of them, and grown() lets the
     * parts collide from tick 32, half of EMERGE_GROW.
     */
    public static final int EMERGE_TICKS = 96;
    public static final int EMERGE_GROW = 64;

    /**
     * The phase advances and the shock wave fires on tick 35 of 70. Damage without the bypass tag
     * is refused for the whole 70 ticks.
     */
    public static final int TRANSFORM_TICKS = 70;
    public static final int TRANSFORM_AT = 35;

    /**
     * The breath is 22 ticks of wind-up, 40 of firing and 14 of recovery, 76 ticks in all.
     */
    public static final int BREATH_WIND = 22;
    public static final int BREATH_FIRE = 40;
    public static final int BREATH_RECOVER = 14;
    public static final int BREATH_TICKS = BREATH_WIND + BREATH_FIRE + BREATH_RECOVER;

    /**
     * The bite is 14 ticks of wind-up, 18 of dive and 16 of recovery, 48 ticks in all.
     */
    public static final int BITE_WIND = 14;
    public static final int BITE_DIVE = 18;
    public static final int BITE_RECOVER = 16;
    public static final int BITE_TICKS = BITE_WIND + BITE_DIVE + BITE_RECOVER;

    /**
     * The lunge turns toward the entry gate for 14 ticks, flies into it for 12, teleports on tick
     * 26 and dashes until tick 42, then recovers until tick 56. LUNGE_EXIT is left out of the sum
     * because it equals LUNGE_OPEN + LUNGE_ENTER.
     */
    public static final int LUNGE_OPEN = 14;
    public static final int LUNGE_ENTER = 12;
    public static final int LUNGE_EXIT = 26;
    public static final int LUNGE_DASH = 16;
    public static final int LUNGE_RECOVER = 14;
    public static final int LUNGE_TICKS = LUNGE_OPEN + LUNGE_ENTER + LUNGE_DASH + LUNGE_RECOVER;

    /**
     * The collapse rises onto its ring until tick 30 and pulls for 100 ticks, so COLLAPSE_RISE +
     * COLLAPSE_PULL = COLLAPSE_IMPLODE. It implodes on tick 130 and ends on tick 154.
     */
    public static final int COLLAPSE_RISE = 30;
    public static final int COLLAPSE_PULL = 100;
    public static final int COLLAPSE_IMPLODE = 130;
    public static final int COLLAPSE_RECOVER = 24;
    public static final int COLLAPSE_TICKS = COLLAPSE_IMPLODE + COLLAPSE_RECOVER;

    /**
     * tickDeath removes the body once deathTime reaches this count.
     */
    public static final int DEATH_TICKS = 110;

    // ===================================================================
    // The geometry of the serpent — one chain drives model, parts and hit reach
    // ===================================================================

    /** Points in the spine chain, head included. */
    public static final int SEGMENTS = 30;

    /** Gap between chain points, before scaling. */
    public static final double SEGMENT = 1.5;
    /** Overall body scale. */
    public static final double SCALE = 1.6;

    /** Distance from the head centre to the mouth, before scaling. */
    public static final double MOUTH_FORWARD = 3.2;

    /** Height of the collapse core above home. */
    public static final double COLLAPSE_CORE_HEIGHT = 14.0;
    /** Radius the serpent circles the collapse core at. */
    public static final double COLLAPSE_RING = 9.0;

    /**
     * The parts sit on chain indices 2 + 3i, so for nine parts on 2, 5, 8 up to 26.
     */
    private static final int PARTS = 9;

    /** How strongly each chain joint keeps the previous joint's direction. */
    private static final double CHAIN_STIFF = 0.16;
    /** The same for the first joint behind the head. */
    private static final double NECK_STIFF = 0.38;

    /**
     * SPEAK_RADIUS is compared against squared distance (64² = 4096). TAUNTS is the number of
     * taunt keys, numbered 1 to 5.
     */
    private static final double SPEAK_RADIUS = 64.0;
    private static final int TAUNTS = 5;

    // ===================================================================
    // Phase / action flags (synced)
    // ===================================================================

    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.INT);
    /**
     * The game time at which begin() started the action, narrowed to int. actionAge subtracts it
     * from the current game time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.INT);
    /**
     * The phase runs from 1 to 3 and defaults to 1. The StagedBoss stage is this value minus one.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.INT);
    /** Synced head pitch. */
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.FLOAT);
    /** Lunge entry gate / collapse and unravel centre. */
    private static final EntityDataAccessor<Vector3f> GATE_A =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.VECTOR3);
    /** Lunge exit gate / crush and reverse target spot. */
    private static final EntityDataAccessor<Vector3f> GATE_B =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.VECTOR3);
    /** The home the serpent circles when it has no target; spawn position unless set otherwise. */
    private static final EntityDataAccessor<Vector3f> HOME =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.VECTOR3);
    /** Whether any void anchor is standing. */
    private static final EntityDataAccessor<Boolean> WARDED =
            SynchedEntityData.defineId(VoidSerpentEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Players join and leave the bar as they start and stop tracking the serpent.
     * customServerAiStep sets its progress each step, and refreshBar sets its name.
     */
    private final ServerBossEvent bossEvent =
            new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    // ===================================================================
    // Server state & client mirrors
    // ===================================================================

    /** Hit boxes placed along the spine chain. */
    private final VoidSerpentPart[] parts;

    /** Entities already hit during the current action's dive. */
    private final Set<UUID> struck = new HashSet<>();

    /** The void anchors bound to this serpent. */
    private final List<UUID> anchors = new ArrayList<>();

    /** Spine chain points, head first. */
    private Vec3[] chain;
    /** One-tick-old spine, for render interpolation. */
    private Vec3[] chainO;
    /**
     * The total distance the entity has moved, advanced in tick; travelO is last tick's value, so
     * travel(partial) can interpolate between the two.
     */
    private double travel;
    private double travelO;
    /**
     * The roll from the current turning rate, eased in tick; bankO is last tick's value, kept for
     * interpolation.
     */
    private float bank;
    private float bankO;

    /**
     * The orbit angle in radians used by cruise. The idle circle and the target orbit share it, so
     * switching between them keeps the angle instead of restarting it.
     */
    private double orbit;

    /**
     * The direction (+1 or -1) the serpent circles a target in; cruise may flip it.
     */
    private int orbitDir = 1;

    /**
     * Set by the first server AI step after it has run the one-time setup. It is saved, so a
     * reloaded serpent skips the intro and raises no new anchors.
     */
    private boolean setUp;

    /**
     * The attack cooldowns, in ticks. Their start values delay each attack's first use after
     * spawning. They count down only while no action runs, cooldownRate() times per tick, and
     * think() resets an attack's cooldown from the config when it picks that attack.
     */
    private int breathCooldown = 80;
    private int biteCooldown = 50;
    private int lungeCooldown = 60;
    private int collapseCooldown = 100;
    private int wellCooldown = 60;
    private int crushCooldown = 80;
    private int starfallCooldown = 60;
    private int reverseCooldown = 80;

    /** Collapses survived by players so far. */
    private int instability;

    /**
     * Set just before the unravel kill; die and tickDeath read it to pick the alternate death
     * lines.
     */
    private boolean unraveled;

    /**
     * Set by survived when instability reaches the needed count. It is used up when the current
     * collapse ends, which starts the unravel at once.
     */
    private boolean pendingUnravel;
    /**
     * Makes the collapse hint play only once; it is saved with the entity.
     */
    private boolean hinted;

    /**
     * Comets in flight. tickComets lands them every server AI step, whatever action is running.
     */
    private final List<Comet> comets = new ArrayList<>();

    /**
     * Counts server AI steps that pass with no action and with a target. It resets to 0 each time
     * a taunt is said.
     */
    private int tauntTimer;

    /**
     * A cached count of standing anchors. It is refreshed every 10 ticks, when an anchor breaks
     * and after anchors are raised; hurt and the heal in customServerAiStep read it.
     */
    private int anchorCount;

    /** Start and end of the current dive. */
    private Vec3 diveFrom = Vec3.ZERO;
    /**
     * The feet position the dive ends at. It is set on the tick before each dive starts (bite,
     * reverse) or on the lunge's teleport tick.
     */
    private Vec3 diveTo = Vec3.ZERO;

    /** A comet in flight: where it lands and the game time it lands at. */
    private record Comet(Vec3 ground, long impact) {}

    /**
     * The parts start as tiny boxes; placeParts resizes and positions them every tick.
     */
    public VoidSerpentEntity(EntityType<? extends VoidSerpentEntity> type, Level level) {
        super(type, level);
        this.xpReward = 2000;
        this.noPhysics = false;
        // With gravity off, all vertical motion comes from the velocities the flight and action
        // code set.
        this.setNoGravity(true);
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning.
        this.setPersistenceRequired();
        this.parts = new VoidSerpentPart[PARTS];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = new VoidSerpentPart(this, 0.1F, 0.1F);
        }
        // Re-applies the entity's own id so the setId override, whose part loop is skipped while
        // parts is null, now numbers the freshly made parts id + 1 to id + 9.
        this.setId(this.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health and spiritual health are re-read from config on spawn (see finalizeSpawn).
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 22000.0D)
                .add(Attributes.ATTACK_DAMAGE, 250.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FLYING_SPEED, 0.9D)
                .add(Attributes.FOLLOW_RANGE, 128.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ARMOR, 100.0)
                .add(Attributes.ARMOR_TOUGHNESS, 25.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 50000.0D)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 40.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 64.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 8_000_000.0)
                .add(TensuraAttributes.MAX_AURA, 4_000_000.0);
    }

    // ===================================================================
    // Spawn, seeding & model geometry
    // ===================================================================

    /**
     * Creates a serpent at {@code at} bound to {@code home}, facing the nearest player, and adds it to the level.
     * Returns null if the entity could not be created.
     */
    public static VoidSerpentEntity summon(ServerLevel level, Vec3 at, Vec3 home) {
        // The entity type may fail to create an entity; callers then get null and must check for
        // it.
        VoidSerpentEntity serpent = VoidSerpentRegistration.VOID_SERPENT.get().create(level);
        if (serpent == null) {
            return null;
        }
        Player nearest = level.getNearestPlayer(at.x, at.y, at.z, 128.0, false);
        // Minecraft yaw is the atan2 angle minus 90 degrees. Example: a player due +x gives
        // atan2(0, 1) = 0, so the yaw is -90, facing +x. With no player within 128 blocks the
        // serpent faces yaw 0.
        float yaw = nearest == null ? 0.0F : (float) (Mth.atan2(nearest.getZ() - at.z, nearest.getX() - at.x) * Mth.RAD_TO_DEG) - 90.0F;
        serpent.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        serpent.setYBodyRot(yaw);
        serpent.setYHeadRot(yaw);
        // Home is set before the spawn is finalized, so finalizeSpawn sees a non-zero home and
        // keeps it.
        serpent.setHome(home);
        // Runs finalizeSpawn through the NeoForge hook, which sets health from the config before
        // the entity joins the level.
        EventHooks.finalizeMobSpawn(serpent, level, level.getCurrentDifficultyAt(serpent.blockPosition()), MobSpawnType.EVENT, null);
        level.addFreshEntity(serpent);
        return serpent;
    }

    /**
     * Unscaled body radius at chain index {@code k}: a widening neck, a constant body, then a taper to the tail.
     * Server and client share it, so part collision and the rendered body line up.
     */
    public static double bodyRadius(int k) {
        // The neck widens 0.1 per point: k = 0, 1, 2 give 1.0, 1.1 and 1.2.
        if (k < 3) {
            return 1.0 + 0.1 * k;
        }
        if (k <= 12) {
            return 1.3;
        }
        // The tail tapers linearly from index 12 to the last index: k = 20 gives 1.3 - 8/17 ≈
        // 0.83, and k = 29 gives 0.3. The Math.max keeps the divisor at least 1.
        return Mth.lerp((double) (k - 12) / Math.max(1, SEGMENTS - 13), 1.3, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A zero HOME vector stands for no home set; finalizeSpawn and the first server AI step
        // replace it with the spawn position.
        builder.define(ACTION, ACTION_IDLE);
        builder.define(ACTION_START, 0);
        builder.define(PHASE, 1);
        builder.define(AIM, 0.0F);
        builder.define(GATE_A, new Vector3f());
        builder.define(GATE_B, new Vector3f());
        builder.define(HOME, new Vector3f());
        builder.define(WARDED, false);
    }

    @Override
    protected void registerGoals() {
        // One always-running goal does all movement. Damage from other serpents never triggers
        // retaliation, and the nearest player is targeted without needing line of sight.
        this.goalSelector.addGoal(0, new FlightGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, VoidSerpentEntity.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // The config values become the attribute bases, floored at 1, and health is then filled to
        // the new maximum.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0D, this.baseHealth()));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0D, this.baseSpiritualHealth()));
        this.setHealth(this.getMaxHealth());
        // A serpent spawned without summon() (home still zero) takes its spawn position as home.
        if (this.home().lengthSqr() < 1.0e-6) {
            this.setHome(this.position());
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    private void setBase(Holder<Attribute> attribute, double base) {
        // An attribute the entity does not have is skipped without error.
        AttributeInstance inst = this.getAttribute(attribute);
        if (inst != null) {
            inst.setBaseValue(base);
        }
    }

    /**
     * Gives the parts the ids directly following the serpent's own.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                // The parts' ids follow the serpent's own in array order, so part i gets id + i +
                // 1.
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @Override
    public EntityDimensions getDefaultDimensions(@NotNull Pose pose) {
        // Head-sized box; the rest of the body's reach is carried by the parts.
        return EntityDimensions.scalable(3.6F, 3.6F).withEyeHeight(2.4F);
    }

    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return this.action() != ACTION_IDLE;
    }

    /**
     * Ticks into the current action (fractional for render interpolation).
     */
    public float actionAge(float partial) {
        // Example: an action that began at game time 1000, read at game time 1012 with partial
        // 0.5, is 12.5 ticks old.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    public float aimPitch() {
        return this.entityData.get(AIM);
    }

    /**
     * True while at least one void anchor stands.
     */
    public boolean warded() {
        return this.entityData.get(WARDED);
    }

    public Vec3 gateA() {
        Vector3f g = this.entityData.get(GATE_A);
        return new Vec3(g.x(), g.y(), g.z());
    }

    public Vec3 gateB() {
        Vector3f g = this.entityData.get(GATE_B);
        return new Vec3(g.x(), g.y(), g.z());
    }

    public Vec3 home() {
        Vector3f h = this.entityData.get(HOME);
        return new Vec3(h.x(), h.y(), h.z());
    }

    private void setHome(Vec3 at) {
        this.entityData.set(HOME, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    private void setGate(EntityDataAccessor<Vector3f> key, Vec3 at) {
        this.entityData.set(key, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    /**
     * Centre of the collapse, above home.
     */
    public Vec3 collapseCore() {
        return home().add(0.0, COLLAPSE_CORE_HEIGHT, 0.0);
    }

    /**
     * Eased spawn growth, 0 → 1 over the first {@link #EMERGE_GROW} ticks of the intro.
     */
    public float grow(float partial) {
        if (this.action() != EMERGE) {
            return 1.0F;
        }
        float t = Mth.clamp(this.actionAge(partial) / EMERGE_GROW, 0.0F, 1.0F);
        // Smoothstep easing: t = 0.25 gives 0.156, t = 0.5 gives 0.5 and t = 1 gives 1, so growth
        // starts and ends gently.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * True once the body is large enough for its parts to collide.
     */
    public boolean grown() {
        // EMERGE_GROW / 2F is 32 ticks, where grow() reaches 0.5.
        return this.action() != EMERGE || this.actionAge(0.0F) >= EMERGE_GROW / 2F;
    }

    // ===================================================================
    // Cosmetics
    // ===================================================================

    public double travel(float partial) {
        return Mth.lerp(partial, this.travelO, this.travel);
    }

    public float bank(float partial) {
        return Mth.lerp(partial, this.bankO, this.bank);
    }

    // ===================================================================
    // StagedBoss — stage ordinal; phase is stage + 1
    // ===================================================================

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        // Phase 1 maps to stage 0 and phase 3 to stage 2.
        return this.phase() - 1;
    }

    @Override
    public void statueStage(int stage) {
        // Sets the phase directly, clamped to 1..3, and leaves health, anchors and the bar name
        // untouched, unlike enterBossStage.
        this.entityData.set(PHASE, Mth.clamp(stage + 1, 1, 3));
    }

    @Override
    public void enterBossStage(int stage) {
        int phase = Mth.clamp(stage + 1, 1, 3);
        // Forward-only; advancing lowers health to the new phase's threshold.
        if (this.level().isClientSide() || phase <= this.phase()) {
            return;
        }
        this.entityData.set(PHASE, phase);
        VoidSerpentConfig spec = VoidSerpentConfig.get();
        // Example: with phaseThreeHealth 0.3, entering stage 2 caps health at 30% of max. Health
        // already below that is kept.
        double fraction = phase == 2 ? spec.phaseTwoHealth : spec.phaseThreeHealth;
        this.setHealth((float) Math.min(this.getHealth(), this.getMaxHealth() * fraction));
        this.refreshBar();
    }

    // ===================================================================
    // Head & spine
    // ===================================================================

    /**
     * Centre of the head box for an entity at {@code pos}.
     */
    private Vec3 headCenter(Vec3 pos) {
        // For the 3.6-high box this is 1.8 blocks above the feet.
        return pos.add(0.0, this.getBbHeight() * 0.5, 0.0);
    }

    /**
     * Direction the head points, from the synced pitch and the head yaw.
     */
    public Vec3 headDir() {
        // Pitch comes from the synced AIM value, so server and client compute the same direction.
        return Vec3.directionFromRotation(this.aimPitch(), this.yHeadRot);
    }

    /**
     * The breath origin: ahead of the head centre.
     */
    public Vec3 mouth() {
        // The mouth is 3.2 × 1.6 = 5.12 blocks along the head direction.
        return this.headCenter(this.position()).add(this.headDir().scale(MOUTH_FORWARD * SCALE));
    }

    private Vec3 backward() {
        // Uses the body yaw with the head pitch, reversed, so a fresh chain trails opposite the
        // body's facing.
        return Vec3.directionFromRotation(this.aimPitch(), this.yBodyRot).scale(-1.0);
    }

    /**
     * Height of the motion-blocking surface (ignoring leaves) in the column.
     */
    private double groundY(double x, double z) {
        // The world coordinates are floored to pick the block column.
        return this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    /**
     * Lays the whole chain in a straight line behind the head.
     */
    private void seedTrail() {
        Vec3 back = this.backward();
        Vec3 head = this.headCenter(this.position());
        this.chain = new Vec3[SEGMENTS];
        for (int k = 0; k < SEGMENTS; k++) {
            // Point k lies k × 2.4 blocks back, so the tail point ends 29 × 2.4 = 69.6 blocks
            // behind the head.
            this.chain[k] = head.add(back.scale(k * SEGMENT * SCALE));
        }
        // Cloning gives chainO its own array, so later writes to chain do not alter the
        // previous-tick copy.
        this.chainO = this.chain.clone();
    }

    private void tickTrail() {
        Vec3 head = this.headCenter(this.position());
        // Re-seed when the head has jumped away from the chain (e.g. a teleport).
        if (this.chain == null || this.chain[0].distanceTo(head) > 14.0) {
            // The fresh straight chain stands as is for this tick.
            this.seedTrail();
            return;
        }
        // The chain is copied before any point moves, so spine() can interpolate from the old
        // positions.
        this.chainO = this.chain.clone();
        // The head point always snaps to the current head centre; only the points behind it
        // follow.
        this.chain[0] = head;
        Vec3 back = this.backward();
        double step = SEGMENT * SCALE;
        for (int k = 1; k < SEGMENTS; k++) {
            // Each point follows the previous one at a fixed step, blended toward the previous joint's direction.
            Vec3 prevDir = k >= 2 ? this.chain[k - 1].subtract(this.chain[k - 2]) : back;
            // A zero-length previous segment falls back to the straight-back direction.
            prevDir = prevDir.lengthSqr() < 1.0e-8 ? back : prevDir.normalize();
            Vec3 d = this.chain[k].subtract(this.chain[k - 1]);
            // If point k sits on point k - 1, it takes the previous direction instead of
            // normalizing a zero vector.
            Vec3 dir = d.lengthSqr() < 1.0e-8 ? prevDir : d.normalize();
            double stiff = k == 1 ? NECK_STIFF : CHAIN_STIFF;
            // Example: with CHAIN_STIFF 0.16 the new direction is 84% of the point's own offset
            // and 16% of the previous joint's direction; the first joint behind the head uses
            // 0.38.
            dir = dir.scale(1.0 - stiff).add(prevDir.scale(stiff));
            dir = dir.lengthSqr() < 1.0e-8 ? prevDir : dir.normalize();
            // Each point is set exactly one step of 2.4 blocks from the point before it, which was
            // already updated this tick, so the loop must run head to tail. The result goes
            // through the shared rest helper with 90% of the scaled body radius and the
            // ground-height lookup.
            this.chain[k] = AbstractTrFlyingSentientBossEntity.rest(
                    this.chain[k - 1].add(dir.scale(step)),
                    bodyRadius(k) * 0.9 * SCALE,
                    this::groundY, 1.6);
        }
    }

    public Vec3[] spine(float partial) {
        if (this.chain == null) {
            this.seedTrail();
        }
        Vec3[] out = new Vec3[SEGMENTS];
        // The head uses the interpolated entity position rather than chainO[0], so it lines up
        // with the rendered entity.
        out[0] = this.headCenter(this.getPosition(partial));
        for (int k = 1; k < SEGMENTS; k++) {
            // Only points 1 and up interpolate between last tick's chain and this tick's.
            out[k] = this.chainO[k].lerp(this.chain[k], partial);
        }
        return out;
    }

    /**
     * Places the parts on every third chain point from index 2, sized to the body there; while not grown or dead
     * they shrink onto the serpent's position.
     */
    private void placeParts() {
        // A partial of 1.0 returns this tick's chain as it stands.
        Vec3[] sp = this.spine(1.0F);
        boolean shown = this.grown() && this.isAlive();
        for (int i = 0; i < PARTS; i++) {
            VoidSerpentPart part = this.parts[i];
            // Part i sits on chain point 2 + 3i.
            int k = 2 + i * 3;
            Vec3 at;
            if (shown) {
                // Example: at k = 2 the box is 1.2 × 1.8 × 1.6 ≈ 3.46 blocks; at k = 26 it is
                // about 1.37.
                float size = (float) (bodyRadius(k) * 1.8 * SCALE);
                part.resize(size, size);
                // A part's position is the bottom of its box, so half the size is taken off to
                // centre the box on the chain point.
                at = sp[k].subtract(0.0, size * 0.5, 0.0);
            } else {
                part.resize(0.1F, 0.1F);
                // A hidden part is a tiny box at the serpent's feet, so it neither blocks nor
                // takes hits far from the body.
                at = this.position();
            }
            Vec3 old = part.position();
            part.setPos(at.x, at.y, at.z);
            // Parts never tick, so their previous positions are set here for interpolation.
            part.xo = old.x;
            part.yo = old.y;
            part.zo = old.z;
            part.xOld = old.x;
            part.yOld = old.y;
            part.zOld = old.z;
        }
    }

    // ===================================================================
    // Life — ticking, taunts, hostility
    // ===================================================================

    @Override
    public void tick() {
        // The super call moves the entity first, so the trail, the travel distance and the parts
        // all use this tick's position.
        super.tick();
        this.travelO = this.travel;
        this.bankO = this.bank;
        this.tickTrail();
        // Adds the distance from last tick's position (xo, yo, zo) to the current one.
        this.travel += this.position().distanceTo(new Vec3(this.xo, this.yo, this.zo));
        // Example: a body-yaw change of 10 degrees in one tick gives a bank target of 0.4; the
        // value is clamped to ±0.55 and bank moves 10% of the way toward it each tick.
        float turn = Mth.clamp(Mth.wrapDegrees(this.yBodyRot - this.yBodyRotO) * 0.04F, -0.55F, 0.55F);
        this.bank += (turn - this.bank) * 0.1F;
        // The parts are placed after the trail update, so they sit on this tick's chain.
        this.placeParts();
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
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Rebuilds the bar title, so a renamed serpent shows its new name and, in phase three, the
        // instability counter.
        this.refreshBar();
    }

    /**
     * Sends a speaker line to every player within {@link #SPEAK_RADIUS}.
     */
    protected void say(String key) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // The line is the bold speaker prefix followed by the translated line, built once and sent
        // to each player in range.
        Component line = Component.translatable("trnightmare.void_serpent.speaker")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)
                .append(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
        for (ServerPlayer player : level.players()) {
            // Uses squared distance, so the radius check needs no square root.
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    protected void sound(SoundEvent sound, float volume, float pitch) {
        // A null player argument plays the sound for all nearby players.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    @Override
    public boolean isAlliedTo(@NotNull Entity other) {
        // Anchors, rifts and the serpent's own parts count as allies, which hostileTo uses to
        // exclude them as targets.
        return other instanceof VoidAnchorEntity
                || other instanceof VoidRiftEntity
                || other instanceof VoidSerpentPart
                || super.isAlliedTo(other);
    }

    /**
     * Whether the serpent's attacks may hit {@code other}: living, non-spectating, not creative, not allied and
     * not owned by the serpent.
     */
    public boolean hostileTo(Entity other) {
        // Excludes non-living, dead and spectating entities, the serpent itself, any serpent and
        // any multipart piece.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive() || living.isSpectator()
                || other instanceof VoidSerpentEntity || other instanceof PartEntity) {
            return false;
        }
        // Creative and spectator players are never hit.
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (this.isAlliedTo(living)) {
            return false;
        }
        // Anything whose owner UUID equals the serpent's UUID is spared; all other owned and
        // unowned entities are fair targets.
        return !(living instanceof OwnableEntity ownable) || !this.getUUID().equals(ownable.getOwnerUUID());
    }

    /**
     * Deals {@code amount} ignoring the target's hurt-immunity window.
     */
    protected void strike(LivingEntity target, DamageSource source, float amount) {
        // Clearing the hurt-immunity timer lets close hits land, such as breath pulses every 4
        // ticks.
        target.invulnerableTime = 0;
        // damageScale() is 1 here, so the amount passes through unchanged unless a variant
        // overrides it.
        target.hurt(source, amount * this.damageScale());
    }

    /**
     * A Tensura damage source of the given type attributed to the serpent.
     */
    protected DamageSource tensura(ServerLevel level, ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(level, type, this);
    }

    /**
     * Hostile living entities within {@code radius} of {@code center}, measured to their edge.
     */
    protected List<LivingEntity> around(Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // A cube of half-size radius pre-filters the entities, and the hostileTo predicate drops
        // non-targets.
        for (Entity e : this.level().getEntities(this, new AABB(center, center).inflate(radius), this::hostileTo)) {
            // Distance is measured to the entity's feet plus half its width. Example: radius 10
            // and a 0.6-wide player reach 10.3 blocks.
            if (e.position().distanceTo(center) <= radius + e.getBbWidth() * 0.5) {
                // The cast holds because hostileTo only accepts LivingEntity.
                out.add((LivingEntity) e);
            }
        }
        return out;
    }

    // ===================================================================
    // Attack state machine
    // ===================================================================

    protected void begin(int action) {
        this.entityData.set(ACTION, action);
        // The start time is stored before any step runs, so the first perform() call sees t = 0.
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        // Clearing struck lets each target be hit once per action, not once per fight.
        this.struck.clear();
        this.getNavigation().stop();
    }

    protected void end() {
        // Only the action id is reset; cooldowns were already set when think() chose the action.
        this.entityData.set(ACTION, ACTION_IDLE);
    }

    /**
     * Turns the horizontal facing toward {@code at} by at most {@code maxTurn} degrees per call.
     */
    protected void faceTowards(Vec3 at, float maxTurn) {
        double dx = at.x - this.getX();
        double dz = at.z - this.getZ();
        // A point almost straight above or below leaves the facing unchanged, since atan2 of a
        // near-zero vector has no useful angle.
        if (dx * dx + dz * dz < 1.0e-4) {
            return;
        }
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // approachDegrees turns the short way across the ±180 wrap, never more than maxTurn.
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /**
     * Eases the synced pitch toward {@code at}, clamped to -60..70 degrees.
     */
    protected void aimTowards(Vec3 at, float maxTurn) {
        Vec3 to = at.subtract(this.headCenter(this.position()));
        // The sign is flipped because Minecraft pitch is positive when looking down. Example: a
        // point 10 up and 10 out gives -45 degrees.
        float want = Mth.clamp((float) (-Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG),
                -60.0F, 70.0F);
        this.entityData.set(AIM, Mth.approach(this.aimPitch(), want, maxTurn));
    }

    /**
     * Turns the body along {@code vel}, easing yaw and pitch; ignored for near-vertical or tiny velocities.
     */
    private void faceVelocity(Vec3 vel, float maxTurn) {
        // 0.0025 is 0.05 squared, so the facing holds when horizontal speed is under 0.05 blocks
        // per tick.
        if (vel.x * vel.x + vel.z * vel.z < 0.0025) {
            return;
        }
        float want = (float) (Mth.atan2(vel.z, vel.x) * Mth.RAD_TO_DEG) - 90.0F;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        // The head yaw trails the body by at most maxTurn + 3 degrees per call.
        this.setYHeadRot(Mth.approachDegrees(this.getYHeadRot(), yaw, maxTurn + 3.0F));
        // The pitch is clamped to ±45 degrees and eased at a fixed 4 degrees per call, whatever
        // maxTurn is.
        float pitch = Mth.clamp((float) (-Mth.atan2(vel.y, Math.sqrt(vel.x * vel.x + vel.z * vel.z)) * Mth.RAD_TO_DEG),
                -45.0F, 45.0F);
        this.entityData.set(AIM, Mth.approach(this.aimPitch(), pitch, 4.0F));
    }

    // ===================================================================
    // Void anchors — ward and heal
    // ===================================================================

    private int anchorsStanding(ServerLevel level) {
        int count = 0;
        for (UUID id : this.anchors) {
            // Anchors the level cannot find by UUID, or that are no longer standing, are not
            // counted.
            if (level.getEntity(id) instanceof VoidAnchorEntity anchor && anchor.standing()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Called by an anchor when it breaks; recounts the ward and announces when none remain.
     */
    void anchorBroken(VoidAnchorEntity anchor) {
        // The broken anchor's UUID is dropped before the recount.
        this.anchors.remove(anchor.getUUID());
        if (this.level() instanceof ServerLevel level) {
            this.anchorCount = this.anchorsStanding(level);
            this.entityData.set(WARDED, this.anchorCount > 0);
            // The announcement plays only when the count reaches zero.
            if (this.anchorCount == 0) {
                this.say("trnightmare.void_serpent.anchors_broken");
                this.sound(SoundEvents.ENDER_DRAGON_HURT, 5.0F, 0.5F);
            }
        }
    }

    /**
     * Raises up to {@code count} anchors: on the End spikes when home is near the End's centre, otherwise on a
     * ring around home. Spots are shuffled and those with a standing anchor are skipped.
     */
    private void raiseAnchors(ServerLevel level, int count) {
        if (count <= 0) {
            return;
        }
        List<Vec3> spots = new ArrayList<>();
        Vec3 origin = this.home();
        // The spikes are used only in the End, when home lies within 200 blocks of the world
        // origin horizontally (x² + z² < 40000).
        if (level.dimension() == Level.END && origin.x * origin.x + origin.z * origin.z < 200.0 * 200.0) {
            for (SpikeFeature.EndSpike spike : SpikeFeature.getSpikesForLevel(level)) {
                // Each spot is centred on the spike's column, 2.5 blocks above the spike's height.
                spots.add(new Vec3(spike.getCenterX() + 0.5, spike.getHeight() + 2.5, spike.getCenterZ() + 0.5));
            }
        }
        if (spots.isEmpty()) {
            Vec3 c = this.home();
            // The ring has at least 6 spots. Example: a count of 4 lays out 6 spots 60 degrees
            // apart, and 4 of them are used after the shuffle.
            int ring = Math.max(count, 6);
            for (int i = 0; i < ring; i++) {
                double a = (float) Math.PI * 2F * i / ring;
                double x = c.x + Math.cos(a) * 22.0;
                double z = c.z + Math.sin(a) * 22.0;
                // Each ring spot is at least 10 above the ground below it and at least 6 above
                // home.
                spots.add(new Vec3(x, Math.max(this.groundY(x, z) + 10.0, c.y + 6.0), z));
            }
        }
        // The shuffle is seeded from the entity's random, so the spots are picked in random order.
        Collections.shuffle(spots, new Random(this.getRandom().nextLong()));
        for (Vec3 spot : spots) {
            if (count <= 0) {
                break;
            }
            // Spots with a standing anchor within 2 blocks are skipped, so a later call does not
            // stack anchors on earlier ones.
            if (!level.getEntitiesOfClass(VoidAnchorEntity.class, new AABB(spot, spot).inflate(2.0), VoidAnchorEntity::standing).isEmpty()) {
                continue;
            }
            this.anchors.add(VoidAnchorEntity.anchor(level, spot, this).getUUID());
            // The count drops only when an anchor is raised, so with too few free spots fewer
            // anchors appear.
            count--;
        }
        // Recounting syncs the ward flag and the cached count that hurt and the heal read.
        this.anchorCount = this.anchorsStanding(level);
        this.entityData.set(WARDED, this.anchorCount > 0);
    }

    // ===================================================================
    // Damage rules
    // ===================================================================

    /**
     * Immune during the intro, transformation and unravel; standing anchors reduce incoming damage.
     */
    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Sources with the bypass tag go through both the action immunity and the anchor ward.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (!bypass && (this.action() == EMERGE || this.action() == TRANSFORM || this.action() == UNRAVEL)) {
            return false;
        }
        if (!this.level().isClientSide() && !bypass && this.anchorCount > 0) {
            // The ward applies only on the server, where anchorCount is kept. Example: anchorWard
            // 0.75 lets 25% of the damage through, and the clamp turns a ward above 1 into full
            // protection.
            amount *= (float) Mth.clamp(1.0 - VoidSerpentConfig.get().anchorWard, 0.0, 1.0);
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Suffocation, fall, drowning, wall-crash, dragon-breath and self-caused damage are all
        // ignored.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.FLY_INTO_WALL) || source.is(DamageTypes.DRAGON_BREATH) || source.getEntity() == this) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        Holder<MobEffect> effect0 = effect.getEffect();
        // Levitation, slowness and the two Tensura effects are refused; every other effect follows
        // the default rule.
        if (effect0.is(MobEffects.LEVITATION) || effect0.is(MobEffects.MOVEMENT_SLOWDOWN)
                || effect0.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))
                || effect0.equals(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // The boss never despawns for being far from players.
        return false;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // One-time setup: set home if unset, lay the chain, raise the configured anchors, start
        // the intro and record the head centre in GATE_A.
        if (!this.setUp) {
            this.setUp = true;
            if (this.home().lengthSqr() < 1.0e-6) {
                this.setHome(this.position());
            }
            this.seedTrail();
            this.raiseAnchors(level, VoidSerpentConfig.get().anchorCount);
            this.begin(EMERGE);
            this.setGate(GATE_A, this.headCenter(this.position()));
        }
        // The bar shows health as a fraction clamped to 0..1.
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));
        // Comets land here whatever action is running, even after the starfall has ended.
        this.tickComets(level);
        // The ward is recounted every 10 ticks, so anchors removed without a callback still clear
        // it.
        if (this.tickCount % 10 == 0) {
            this.anchorCount = this.anchorsStanding(level);
            this.entityData.set(WARDED, this.anchorCount > 0);
        }
        if (this.anchorCount > 0 && this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()) {
            // Example: 22000 max health, anchorRegenPercent 0.5 and 3 anchors heal 22000 × 0.005 ×
            // 3 = 330 every 20 ticks.
            this.heal((float) (this.getMaxHealth() * VoidSerpentConfig.get().anchorRegenPercent / 100.0 * this.anchorCount));
        }
        // tickCooldowns returns at once while an action runs, so the cooldowns freeze during
        // actions.
        for (int i = this.cooldownRate(); i > 0; i--) this.tickCooldowns();
        if (this.acting()) {
            // Whole ticks since the action began are passed as t.
            this.perform(level, this.action(), (int) this.actionAge(0.0F), this.getTarget());
            // No phase check or taunt runs while an action runs, so a transform waits for the
            // current action to end.
            return;
        }
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        float health = this.getHealth() / this.getMaxHealth();
        // Example: with phaseTwoHealth 0.6, a phase-one serpent at 60% health or less starts
        // transforming when next idle.
        if ((this.phase() == 1 && health <= cfg.phaseTwoHealth) || (this.phase() == 2 && health <= cfg.phaseThreeHealth)) {
            this.begin(TRANSFORM);
            // The first step runs on the same tick, so the t == 0 roar is not skipped.
            this.perform(level, TRANSFORM, 0, this.getTarget());
            return;
        }
        // The taunt interval is floored at 100 ticks.
        if (this.getTarget() != null && ++this.tauntTimer >= Math.max(100, cfg.tauntInterval)) {
            this.tauntTimer = 0;
            // nextInt(5) gives 0 to 4, so the keys run from taunt.1 to taunt.5.
            this.say("trnightmare.void_serpent.taunt." + (1 + this.getRandom().nextInt(TAUNTS)));
        }
    }

    // Hooks a stronger variant overrides: its health, damage scale, cooldown speed, slain tag and
    // extra attacks (tried before the serpent's own).
    protected double baseHealth() {
        return VoidSerpentConfig.get().maxHealth;
    }

    protected double baseSpiritualHealth() {
        return VoidSerpentConfig.get().spiritualHealth;
    }

    protected float damageScale() {
        return 1.0F;
    }

    /** How many cooldown ticks pass per game tick. */
    protected int cooldownRate() {
        return 1;
    }

    protected String slainTag() {
        return TAG_SLAIN;
    }

    /**
     * Returning true means the variant started its own attack, and think() stops there.
     */
    protected boolean thinkExtra(LivingEntity target) {
        return false;
    }

    protected boolean performExtra(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        return false;
    }

    private void tickCooldowns() {
        // Cooldowns never advance while an action runs.
        if (this.acting()) {
            return;
        }
        if (this.breathCooldown > 0) {
            this.breathCooldown--;
        }
        if (this.biteCooldown > 0) {
            this.biteCooldown--;
        }
        if (this.lungeCooldown > 0) {
            this.lungeCooldown--;
        }
        if (this.collapseCooldown > 0) {
            this.collapseCooldown--;
        }
        if (this.wellCooldown > 0) {
            this.wellCooldown--;
        }
        if (this.crushCooldown > 0) {
            this.crushCooldown--;
        }
        if (this.starfallCooldown > 0) {
            this.starfallCooldown--;
        }
        if (this.reverseCooldown > 0) {
            this.reverseCooldown--;
        }
    }

    /**
     * Collapses survived so far.
     */
    public int instability() {
        return this.instability;
    }

    private void refreshBar() {
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        // The counter in the title shows only in phase three with the unravel enabled; the needed
        // count is floored at 1.
        if (this.phase() >= 3 && cfg.collapseUnravelEnabled) {
            this.bossEvent.setName(Component.translatable("trnightmare.void_serpent.bar",
                    this.getDisplayName(), this.instability, Math.max(1, cfg.collapsesToUnravel)));
        } else {
            this.bossEvent.setName(this.getDisplayName());
        }
    }

    /**
     * Lands the comets whose impact time has come: damage and knockback around the crater, an impact effect, and
     * sometimes a rift.
     */
    private void tickComets(ServerLevel level) {
        if (this.comets.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        Iterator<Comet> it = this.comets.iterator();
        while (it.hasNext()) {
            Comet comet = it.next();
            // Comets whose impact time has not come stay in the list.
            if (now < comet.impact()) {
                continue;
            }
            // Each comet is removed before its effects, so it lands once.
            it.remove();
            Vec3 at = comet.ground();
            DamageSource source = this.tensura(level, TensuraDamageTypes.SPACE_ELEMENTAL);
            // Hits are measured from a point 1 block above the crater.
            for (LivingEntity victim : this.around(at.add(0.0, 1.0, 0.0), cfg.starfallRadius)) {
                strike(victim, source, cfg.starfallDamage);
                Vec3 out = victim.position().subtract(at);
                // The push is horizontal and outward; an entity standing exactly on the impact
                // point gets none.
                Vec3 push = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : new Vec3(out.x, 0.0, out.z).normalize();
                // The push and a 0.5 upward kick are added to the current velocity; hurtMarked
                // flags the change to be sent to clients.
                victim.setDeltaMovement(victim.getDeltaMovement().add(push.scale(0.8)).add(0.0, 0.5, 0.0));
                victim.hurtMarked = true;
            }
            VoidFxEntity.spawn(level, 2, at.add(0.0, 0.6, 0.0), at, cfg.starfallRadius * 1.6F, 24);
            // The rift chance is rolled once for each comet.
            if (this.getRandom().nextDouble() < cfg.starfallRiftChance) {
                VoidRiftEntity.open(level, at.add(0.0, 0.05, 0.0), this);
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.0F, 0.8F);
        }
    }

    /**
     * The first solid floor within 32 blocks below {@code at}, or {@code at} itself if none.
     */
    private Vec3 groundAt(Vec3 at) {
        // The scan starts half a block above the point, so a point resting on a floor finds that
        // floor.
        BlockPos.MutableBlockPos pos = BlockPos.containing(at.x, at.y + 0.5, at.z).mutable();
        for (int i = 0; i < 32; i++) {
            if (!this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()) {
                // Example: at y 64.2 the scan starts at block 64; if block 63 is the first solid
                // one, the result is y 64.0.
                return new Vec3(at.x, pos.getY() + 1.0, at.z);
            }
            pos.move(0, -1, 0);
        }
        // With no colliding block within 32 blocks, the point is returned unchanged.
        return at;
    }

    /**
     * Starts the first available attack against {@code target}, in priority order; returns whether one started.
     */
    private boolean think(LivingEntity target) {
        // The variant's attacks are tried before all of the serpent's own.
        if (this.thinkExtra(target)) {
            return true;
        }
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        RandomSource random = this.getRandom();
        double dist = this.distanceTo(target);
        boolean sees = this.hasLineOfSight(target);
        int phase = this.phase();
        // The collapse comes first whenever phase three, its cooldown and the target's distance to
        // the core allow it.
        if (phase >= 3 && this.collapseCooldown <= 0 && target.position().distanceTo(this.collapseCore()) < cfg.collapseRadius) {
            // The cooldown is floored at the collapse length of 154 ticks.
            this.collapseCooldown = Math.max(COLLAPSE_TICKS, cfg.collapseCooldown);
            this.setGate(GATE_A, this.collapseCore());
            this.begin(COLLAPSE);
            this.sound(SoundEvents.END_PORTAL_SPAWN, 5.0F, 0.4F);
            this.say("trnightmare.void_serpent.collapse");
            // The hint is said once per serpent, and only when the unravel is enabled.
            if (!this.hinted && cfg.collapseUnravelEnabled) {
                this.hinted = true;
                this.say("trnightmare.void_serpent.collapse_hint");
            }
            return true;
        }
        // think() runs on every idle tick, so these random rolls repeat each tick until one
        // passes. The lunge needs the target 10 to 56 blocks away and a 1-in-4 roll.
        if (phase >= 2 && this.lungeCooldown <= 0 && dist > 10.0 && dist < 56.0 && random.nextInt(4) == 0) {
            this.lungeCooldown = cfg.lungeCooldown;
            // The entry gate is 7 × 1.6 = 11.2 blocks ahead of the head.
            this.setGate(GATE_A, this.headCenter(this.position()).add(this.headDir().scale(7.0 * SCALE)));
            this.begin(LUNGE);
            this.sound(SoundEvents.END_PORTAL_FRAME_FILL, 4.0F, 0.5F);
            return true;
        }
        if (phase >= 2 && this.reverseCooldown <= 0 && dist < 40.0 && random.nextInt(5) == 0) {
            this.reverseCooldown = cfg.reverseCooldown;
            // The lift's spot is the floor below the target when the attack begins; it does not
            // follow the target afterward.
            this.setGate(GATE_B, this.groundAt(target.position()));
            this.begin(REVERSE);
            this.sound(SoundEvents.BEACON_POWER_SELECT, 5.0F, 0.4F);
            this.say("trnightmare.void_serpent.reverse");
            return true;
        }
        if (phase >= 2 && this.starfallCooldown <= 0 && dist < 56.0 && random.nextInt(5) == 0) {
            this.starfallCooldown = cfg.starfallCooldown;
            this.begin(STARFALL);
            this.sound(SoundEvents.ENDER_DRAGON_GROWL, 4.0F, 0.8F);
            this.say("trnightmare.void_serpent.starfall");
            return true;
        }
        if (this.crushCooldown <= 0 && dist < 44.0 && random.nextInt(5) == 0) {
            this.crushCooldown = cfg.crushCooldown;
            this.setGate(GATE_B, this.groundAt(target.position()));
            this.begin(CRUSH);
            this.sound(SoundEvents.WARDEN_SONIC_CHARGE, 4.0F, 0.4F);
            return true;
        }
        if (this.wellCooldown <= 0 && dist < 44.0 && random.nextInt(5) == 0) {
            this.wellCooldown = cfg.wellCooldown;
            this.begin(WELLS);
            this.sound(SoundEvents.BEACON_ACTIVATE, 4.0F, 0.4F);
            return true;
        }
        // The breath also needs line of sight and a target beyond 8 blocks.
        if (this.breathCooldown <= 0 && sees && dist > 8.0 && dist < cfg.breathRange && random.nextInt(3) == 0) {
            this.breathCooldown = cfg.breathCooldown;
            this.begin(BREATH);
            this.sound(SoundEvents.ENDER_DRAGON_GROWL, 4.0F, 0.6F);
            return true;
        }
        // The bite needs no roll, so it fires whenever it is ready and the target is 4 to 36
        // blocks away.
        if (this.biteCooldown <= 0 && dist > 4.0 && dist < 36.0) {
            this.biteCooldown = cfg.biteCooldown;
            this.begin(BITE);
            return true;
        }
        // With nothing started, the serpent keeps cruising and tries again next tick.
        return false;
    }

    private void perform(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        // A variant that handles the action itself stops the serpent's own step.
        if (this.performExtra(level, action, t, target)) {
            return;
        }
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        switch (action) {
            case EMERGE: {
                // The serpent drifts slowly forward and rises 0.06 blocks per tick through the
                // intro.
                this.setDeltaMovement(this.headDir().scale(0.05).add(0.0, 0.06, 0.0));
                Player nearest = level.getNearestPlayer(this, 96.0);
                if (nearest != null) {
                    this.faceTowards(nearest.position(), 2.0F);
                    this.aimTowards(nearest.getEyePosition(), 1.5F);
                }
                // The intro cues fall on ticks 4, 24 and 64, the last when growth completes.
                if (t == 4) {
                    this.sound(SoundEvents.END_PORTAL_SPAWN, 5.0F, 0.5F);
                }
                if (t == 24) {
                    this.say("trnightmare.void_serpent.spawn.1");
                }
                if (t == EMERGE_GROW) {
                    this.sound(SoundEvents.ENDER_DRAGON_GROWL, 6.0F, 0.45F);
                    this.say("trnightmare.void_serpent.spawn.2");
                }
                if (t >= EMERGE_TICKS) {
                    this.end();
                }
                break;
            }
            case TRANSFORM:
                // Damps velocity to 80% per tick with a slight rise.
                this.setDeltaMovement(this.getDeltaMovement().scale(0.8).add(0.0, 0.02, 0.0));
                if (target != null) {
                    this.faceTowards(target.position(), 4.0F);
                    this.aimTowards(target.getEyePosition(), 3.0F);
                }
                if (t == 0) {
                    this.sound(SoundEvents.ENDER_DRAGON_GROWL, 5.0F, 0.5F);
                }
                if (t == TRANSFORM_AT) {
                    // The phase never goes past 3.
                    int next = Math.min(3, this.phase() + 1);
                    this.entityData.set(PHASE, next);
                    this.refreshBar();
                    this.sound(SoundEvents.END_PORTAL_SPAWN, 5.0F, 0.6F);
                    this.sound(SoundEvents.ENDER_DRAGON_GROWL, 6.0F, 0.4F);
                    this.say("trnightmare.void_serpent.phase" + next + ".1");
                    this.say("trnightmare.void_serpent.phase" + next + ".2");
                    // Extra anchors rise only when entering phase two.
                    if (next == 2) {
                        this.raiseAnchors(level, cfg.phaseTwoAnchors);
                    }
                    for (LivingEntity victim : this.around(this.headCenter(this.position()), 14.0)) {
                        // The shock wave reaches 14 blocks from the head and reuses the configured
                        // breath damage.
                        strike(victim, this.tensura(level, TensuraDamageTypes.GRAVITY_EXPLODE), (float) cfg.breathDamage);
                        Vec3 away = victim.position().subtract(this.position());
                        Vec3 push = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize();
                        // The push points away from the serpent's feet at 1.6, plus 0.4 upward.
                        victim.setDeltaMovement(victim.getDeltaMovement().add(push.scale(1.6)).add(0.0, 0.4, 0.0));
                        victim.hurtMarked = true;
                    }
                }
                if (t >= TRANSFORM_TICKS) {
                    this.end();
                }
                break;
            case BREATH:
                this.breath(level, cfg, t, target);
                break;
            case BITE:
                this.bite(level, cfg, t, target);
                break;
            case LUNGE:
                this.lunge(level, cfg, t, target);
                break;
            case COLLAPSE:
                this.collapse(level, cfg, t);
                break;
            case WELLS:
                this.wells(level, cfg, t, target);
                break;
            case CRUSH:
                this.crush(level, cfg, t, target);
                break;
            case STARFALL:
                this.starfall(level, cfg, t, target);
                break;
            case REVERSE:
                this.reverse(level, cfg, t, target);
                break;
            case UNRAVEL:
                this.unravel(level, t);
                break;
            default:
                // An unknown action id ends at once.
                this.end();
                break;
        }
    }

    /**
     * Where the breath ray from the mouth stops: the first block hit within {@code range}, or its full length.
     */
    private Vec3 breathEnd(ServerLevel level, double range) {
        Vec3 from = this.mouth();
        Vec3 far = from.add(this.headDir().scale(range));
        // Block colliders stop the ray; fluids do not.
        BlockHitResult hit = level.clip(new ClipContext(from, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
    }

    private void breath(ServerLevel level, VoidSerpentConfig cfg, int t, @Nullable LivingEntity target) {
        // Damps velocity to 55% per tick, so the serpent nearly hovers while breathing.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.55));
        if (target != null && target.isAlive()) {
            // Fast turning during the wind-up, then slow tracking, so the beam sweeps only
            // gradually while firing.
            this.faceTowards(target.position(), t < BREATH_WIND ? 12.0F : 2.5F);
            this.aimTowards(target.getBoundingBox().getCenter(), t < BREATH_WIND ? 8.0F : 1.8F);
        }
        if (t == BREATH_WIND) {
            this.sound(SoundEvents.ENDER_DRAGON_SHOOT, 5.0F, 0.4F);
            this.sound(SoundEvents.BEACON_ACTIVATE, 4.0F, 0.5F);
        }
        // Ray pulses fire on ticks 24, 28 up to 60, 10 in all, since 22 is not a multiple of 4.
        if (t >= BREATH_WIND && t < BREATH_WIND + BREATH_FIRE && t % 4 == 0) {
            Vec3 from = this.mouth();
            Vec3 end = this.breathEnd(level, cfg.breathRange);
            Vec3 dir = end.subtract(from);
            double reach = dir.length();
            // A ray blocked right at the mouth falls back to the head direction.
            dir = reach < 1.0e-6 ? this.headDir() : dir.scale(1.0 / reach);
            // A fresh set for each pulse, so overlapping sample boxes hit a victim once per pulse,
            // not once per sample.
            Set<UUID> hit = new HashSet<>();
            DamageSource source = this.tensura(level, TensuraDamageTypes.DIMENSION_RAY);
            // Samples run every 1.5 blocks from 1.5 out. Each box reaches 3.2 blocks, so the boxes
            // overlap into a tube about 6.4 blocks wide along the ray.
            for (double d = 1.5; d <= reach; d += 1.5) {
                Vec3 at = from.add(dir.scale(d));
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(3.2), this::hostileTo)) {
                    if (hit.add(victim.getUUID())) {
                        strike(victim, source, (float) cfg.breathDamage);
                    }
                }
            }
        }
        // The rifts open on tick 62, the first tick after firing.
        if (t == BREATH_WIND + BREATH_FIRE) {
            // Rifts open along the far part of the ray where it runs near the ground.
            Vec3 from = this.mouth();
            Vec3 end = this.breathEnd(level, cfg.breathRange);
            // A negative rift count opens none.
            int rifts = Math.max(0, cfg.breathRifts);
            for (int i = 0; i < rifts; i++) {
                // Example: 3 rifts sit at 45%, 72.5% and 100% of the ray's length; a single rift
                // goes at the ray's end.
                double k = rifts == 1 ? 1.0 : 0.45 + 0.55 * i / (rifts - 1);
                Vec3 at = from.lerp(end, k);
                double floor = this.groundY(at.x, at.z);
                // Only points no more than 8 blocks above the floor get a rift, placed on the
                // floor.
                if (!(at.y - floor > 8.0)) {
                    VoidRiftEntity.open(level, new Vec3(at.x, floor + 0.05, at.z), this);
                }
            }
        }
        if (t >= BREATH_TICKS) {
            this.end();
        }
    }

    private void bite(ServerLevel level, VoidSerpentConfig cfg, int t, @Nullable LivingEntity target) {
        if (t < BITE_WIND) {
            // The wind-up slows the serpent and lifts it 0.05 blocks per tick.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.7).add(0.0, 0.05, 0.0));
            if (target != null && target.isAlive()) {
                this.faceTowards(target.position(), 15.0F);
                this.aimTowards(target.getBoundingBox().getCenter(), 10.0F);
            }
            // On the last wind-up tick (13) the dive path is fixed from where the serpent stands.
            if (t == BITE_WIND - 1) {
                Vec3 head = this.headCenter(this.position());
                // With no target, the serpent bites at a point 14 blocks ahead.
                Vec3 aim = target != null ? target.getBoundingBox().getCenter() : head.add(this.headDir().scale(14.0));
                Vec3 through = aim.subtract(head);
                through = through.lengthSqr() < 1.0e-6 ? this.headDir() : through.normalize();
                this.diveFrom = this.position();
                // The end is 8 blocks past the aim point, lowered by half the box height so the
                // head centre passes through the aim point.
                this.diveTo = aim.add(through.scale(8.0)).subtract(0.0, this.getBbHeight() * 0.5, 0.0);
                this.sound(SoundEvents.ENDER_DRAGON_FLAP, 4.0F, 0.6F);
                this.sound(SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 0.9F);
            }
            return;
        }
        if (t < BITE_WIND + BITE_DIVE) {
            // Progress runs from 1/18 on tick 14 to 18/18 on tick 31, so the last dive step
            // reaches diveTo.
            this.dive(level, (t - BITE_WIND + 1) / (double) BITE_DIVE, (float) cfg.biteDamage);
            return;
        }
        // Recovery damps speed, rises 0.16 blocks per tick and tips the nose up toward -25
        // degrees.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.85).add(0.0, 0.16, 0.0));
        this.entityData.set(AIM, Mth.approach(this.aimPitch(), -25.0F, 6.0F));
        if (t >= BITE_TICKS) {
            this.end();
        }
    }

    /**
     * One step of an eased dive from {@link #diveFrom} to {@link #diveTo} at progress {@code k}; each hostile
     * entity near the jaws is hit once per action.
     */
    private void dive(ServerLevel level, double k, float damage) {
        // Quadratic ease in and out: k = 0.25 gives 0.125, k = 0.5 gives 0.5 and k = 0.75 gives
        // 0.875.
        double eased = k < 0.5 ? 2.0 * k * k : 1.0 - Math.pow(-2.0 * k + 2.0, 2.0) / 2.0;
        Vec3 want = this.diveFrom.lerp(this.diveTo, eased);
        Vec3 vel = want.subtract(this.position());
        double len = vel.length();
        // The step is capped at 3 blocks per tick, so a far target can leave the serpent short of
        // the eased point.
        if (len > 3.0) {
            vel = vel.scale(3.0 / len);
        }
        this.setDeltaMovement(vel);
        // The serpent turns along its motion only when moving more than 0.05 blocks, so near-zero
        // steps keep the facing.
        if (len > 0.05) {
            float yaw = (float) (Mth.atan2(vel.z, vel.x) * Mth.RAD_TO_DEG) - 90.0F;
            this.setYRot(yaw);
            this.setYBodyRot(yaw);
            this.setYHeadRot(yaw);
            this.entityData.set(AIM,
                    Mth.clamp((float) (-Mth.atan2(vel.y, Math.sqrt(vel.x * vel.x + vel.z * vel.z)) * Mth.RAD_TO_DEG),
                            -60.0F, 70.0F));
        }
        // The jaws are 2.2 × 1.6 = 3.52 blocks ahead of the head centre, and the hit box reaches
        // 5.44 blocks around them.
        Vec3 jaws = this.headCenter(this.position()).add(this.headDir().scale(2.2 * SCALE));
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(jaws, jaws).inflate(5.44), this::hostileTo)) {
            // struck is cleared only by begin(), so each victim takes one hit per action.
            if (!this.struck.add(victim.getUUID())) {
                continue;
            }
            strike(victim, this.damageSources().mobAttack(this), damage);
            // The knockback is 60% of the serpent's velocity plus 0.5 upward.
            Vec3 push = this.getDeltaMovement().scale(0.6).add(0.0, 0.5, 0.0);
            victim.push(push.x, push.y, push.z);
            victim.hurtMarked = true;
            this.sound(SoundEvents.PLAYER_ATTACK_CRIT, 3.0F, 0.5F);
        }
    }

    private void lunge(ServerLevel level, VoidSerpentConfig cfg, int t, @Nullable LivingEntity target) {
        if (t < LUNGE_OPEN) {
            // The opening slows the serpent while it turns toward the entry gate.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.6));
            Vec3 gate = this.gateA();
            this.faceTowards(gate, 10.0F);
            this.aimTowards(gate, 8.0F);
            return;
        }
        if (t < LUNGE_EXIT) {
            // Steering uses the feet position, so the head centre flies into the gate.
            Vec3 gate = this.gateA().subtract(0.0, this.getBbHeight() * 0.5, 0.0);
            Vec3 to = gate.subtract(this.position());
            double len = to.length();
            // The serpent moves at up to 1.6 blocks per tick; closer than that, it steps straight
            // onto the gate.
            this.setDeltaMovement(len > 1.6 ? to.scale(1.6 / len) : to);
            this.faceVelocity(this.getDeltaMovement(), 20.0F);
            // The exit gate is picked once, on the first entry tick, so clients can show it before
            // the teleport.
            if (t == LUNGE_OPEN) {
                // The exit gate opens above and beside the target.
                this.sound(SoundEvents.PORTAL_TRAVEL, 2.5F, 0.6F);
                Vec3 aim = target != null && target.isAlive() ? target.getBoundingBox().getCenter()
                        : this.headCenter(this.position()).add(this.headDir().scale(20.0));
                double a = this.getRandom().nextDouble() * (Math.PI * 2.0);
                // The exit is 16 blocks from the target horizontally at a random angle and 7 to 11
                // blocks above it.
                Vec3 exit = aim.add(Math.cos(a) * 16.0, 7.0 + this.getRandom().nextDouble() * 4.0, Math.sin(a) * 16.0);
                // The exit is raised to at least 6 blocks above the ground there.
                exit = new Vec3(exit.x, Math.max(exit.y, this.groundY(exit.x, exit.z) + 6.0), exit.z);
                this.setGate(GATE_B, exit);
            }
            return;
        }
        if (t == LUNGE_EXIT) {
            Vec3 exit = this.gateB();
            Vec3 aim = target != null && target.isAlive() ? target.getBoundingBox().getCenter()
                    : exit.add(this.headDir().scale(20.0));
            Vec3 dir = aim.subtract(exit);
            dir = dir.lengthSqr() < 1.0e-6 ? this.headDir() : dir.normalize();
            float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
            float pitch = Mth.clamp((float) (-Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z))
                    * Mth.RAD_TO_DEG), -60.0F, 70.0F);
            // The feet are placed half the box height below the gate, so the head centre appears
            // in the gate.
            Vec3 feet = exit.subtract(0.0, this.getBbHeight() * 0.5, 0.0);
            this.teleportTo(feet.x, feet.y, feet.z);
            this.setYRot(yaw);
            this.setYBodyRot(yaw);
            this.setYHeadRot(yaw);
            // The previous-tick rotations are set too, so rendering does not sweep from the entry
            // heading to the new one.
            this.yRotO = yaw;
            this.yBodyRotO = yaw;
            this.yHeadRotO = yaw;
            this.entityData.set(AIM, pitch);
            // The chain is reseeded straight behind the new heading, so the body does not stretch
            // back to the entry gate.
            this.seedTrail();
            this.diveFrom = feet;
            // The dash ends 12 blocks past the target.
            this.diveTo = aim.add(dir.scale(12.0)).subtract(0.0, this.getBbHeight() * 0.5, 0.0);
            this.sound(SoundEvents.ENDERMAN_TELEPORT, 5.0F, 0.4F);
            this.sound(SoundEvents.ENDER_DRAGON_GROWL, 5.0F, 0.7F);
            return;
        }
        if (t < LUNGE_EXIT + LUNGE_DASH) {
            // The teleport tick is not a dash step, so progress runs from 2/16 on tick 27 to 16/16
            // on tick 41.
            this.dive(level, (t - LUNGE_EXIT + 1) / (double) LUNGE_DASH, (float) cfg.lungeDamage);
            return;
        }
        // Recovery damps speed and climbs 0.14 blocks per tick until tick 56.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.85).add(0.0, 0.14, 0.0));
        if (t >= LUNGE_TICKS) {
            this.end();
        }
    }

    private void collapse(ServerLevel level, VoidSerpentConfig cfg, int t) {
        Vec3 core = this.collapseCore();
        // The ring angle advances 0.09 radians per tick, about 70 ticks per lap.
        double a = t * 0.09;
        // The ring has radius 9 around the core. The feet are offset down half the box height so
        // the head rides at core height, bobbing ±1.5.
        Vec3 want = core.add(Math.cos(a) * COLLAPSE_RING, -this.getBbHeight() * 0.5 + Math.sin(t * 0.05) * 1.5,
                Math.sin(a) * COLLAPSE_RING);
        Vec3 to = want.subtract(this.position());
        double len = to.length();
        // The serpent flies faster (1.6) while rising onto the ring, then 1.1 while circling.
        double speed = t < COLLAPSE_RISE ? 1.6 : 1.1;
        this.setDeltaMovement(len > speed ? to.scale(speed / len) : to);
        this.faceVelocity(this.getDeltaMovement(), 14.0F);
        if (t < COLLAPSE_RISE) {
            return;
        }
        if (t < COLLAPSE_IMPLODE) {
            // Pull grows stronger over the pull window; pressure damage every 10 ticks.
            float k = (t - COLLAPSE_RISE) / (float) COLLAPSE_PULL;
            // k runs from 0 on tick 30 to 0.99 on tick 129, so the pull grows from 0.05 to about
            // 0.159 blocks per tick toward the core.
            double pull = 0.05 + 0.11 * k;
            for (LivingEntity victim : this.around(core, cfg.collapseRadius)) {
                Vec3 in = core.subtract(victim.getBoundingBox().getCenter());
                double d = in.length();
                if (d < 0.001) {
                    continue;
                }
                // The victim's velocity is damped to 90%, then the pull is added along the unit
                // vector toward the core.
                victim.setDeltaMovement(victim.getDeltaMovement().scale(0.9).add(in.scale(pull / d)));
                // Fall distance is reset each tick, so being hauled around builds up no fall
                // damage.
                victim.fallDistance = 0.0F;
                victim.hurtMarked = true;
            }
            // Pressure hits fall on ticks 30, 40 up to 120, 10 in all.
            if ((t - COLLAPSE_RISE) % 10 == 0) {
                DamageSource source = this.tensura(level, TensuraDamageTypes.GRAVITY_PRESS);
                for (LivingEntity victim : this.around(core, cfg.collapseRadius)) {
                    strike(victim, source, (float) cfg.collapseDamage);
                }
                this.sound(SoundEvents.PORTAL_AMBIENT, 4.0F, 0.3F + k * 0.6F);
            }
            return;
        }
        if (t == COLLAPSE_IMPLODE) {
            DamageSource source = this.tensura(level, TensuraDamageTypes.GRAVITY_EXPLODE);
            // The final blow reaches only 10 blocks, while the blast below covers the whole
            // collapse radius.
            for (LivingEntity victim : this.around(core, 10.0)) {
                strike(victim, source, (float) cfg.collapseFinalDamage);
            }
            for (LivingEntity victim : this.around(core, cfg.collapseRadius)) {
                Vec3 out = victim.getBoundingBox().getCenter().subtract(core);
                Vec3 push = out.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 1.0, 0.0) : out.normalize();
                // The blast replaces the victim's velocity rather than adding to it; an entity at
                // the core is thrown straight up.
                victim.setDeltaMovement(push.scale(1.8).add(0.0, 0.5, 0.0));
                victim.hurtMarked = true;
            }
            level.playSound(null, core.x, core.y, core.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 6.0F, 0.4F);
            level.playSound(null, core.x, core.y, core.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 6.0F, 0.8F);
            // Survival is checked after the blast, so only players still alive count.
            this.survived(level, cfg, core);
        }
        if (t >= COLLAPSE_TICKS) {
            this.end();
            // A queued unravel starts the moment the collapse ends, with the core saved in GATE_A
            // for unravel() to circle.
            if (this.pendingUnravel) {
                this.pendingUnravel = false;
                this.setGate(GATE_A, this.collapseCore());
                this.begin(UNRAVEL);
                this.unravel(level, 0);
            }
        }
    }

    /**
     * After the implosion: if a player inside survived, instability rises, and at the configured count the unravel
     * is queued.
     */
    private void survived(ServerLevel level, VoidSerpentConfig cfg, Vec3 core) {
        // With the unravel disabled, collapses never build instability.
        if (!cfg.collapseUnravelEnabled) {
            return;
        }
        boolean anyone = false;
        for (LivingEntity victim : this.around(core, cfg.collapseRadius)) {
            // Only players count as survivors; other hostile mobs do not.
            if (victim instanceof Player && victim.isAlive()) {
                anyone = true;
                break;
            }
        }
        if (!anyone) {
            this.say("trnightmare.void_serpent.collapse_won");
            return;
        }
        int need = Math.max(1, cfg.collapsesToUnravel);
        // Example: with collapsesToUnravel 3, survived collapses give instability 1, 2, then 3,
        // which queues the unravel; the value never goes past the needed count.
        this.instability = Math.min(need, this.instability + 1);
        this.refreshBar();
        this.sound(SoundEvents.ENDER_DRAGON_HURT, 5.0F, 0.4F);
        if (this.instability >= need) {
            this.pendingUnravel = true;
            this.say("trnightmare.void_serpent.instability.final");
        } else {
            // The middle messages use keys .1 and .2; higher counts reuse .2.
            this.say("trnightmare.void_serpent.instability." + Math.min(2, this.instability));
        }
    }

    /**
     * Spirals in around the collapse core, then kills the serpent, credited to the nearest player.
     */
    private void unravel(ServerLevel level, int t) {
        Vec3 core = this.gateA();
        double a = t * 0.12;
        // The ring shrinks from 9 blocks to 9 × 0.4 = 3.6 over the 110 ticks.
        double ring = COLLAPSE_RING * (1.0 - 0.6 * t / UNRAVEL_TICKS);
        Vec3 want = core.add(Math.cos(a) * ring, -this.getBbHeight() * 0.5, Math.sin(a) * ring);
        Vec3 to = want.subtract(this.position());
        double len = to.length();
        // The serpent moves at up to 1.2 blocks per tick while spiralling.
        this.setDeltaMovement(len > 1.2 ? to.scale(1.2 / len) : to);
        this.faceVelocity(this.getDeltaMovement(), 16.0F);
        if (t == 0) {
            this.say("trnightmare.void_serpent.unravel.1");
            this.sound(SoundEvents.ENDER_DRAGON_GROWL, 6.0F, 0.3F);
        }
        if (t == 56) {
            this.say("trnightmare.void_serpent.unravel.2");
        }
        if (t % 8 == 0) {
            // Every 8 ticks the pitch rises, from 0.3 to about 1.13 by tick 104.
            this.sound(SoundEvents.ENDERMAN_TELEPORT, 4.0F, 0.3F + t * 0.008F);
        }
        if (t >= UNRAVEL_TICKS) {
            // The kill is credited to the player nearest the core within 128 blocks, if any.
            Player killer = level.getNearestPlayer(core.x, core.y, core.z, 128.0, false);
            this.unraveled = true;
            // The action ends first, so the UNRAVEL immunity in hurt no longer blocks the killing
            // blow. GENERIC_KILL marks the death as forced, so die() skips the phase check.
            this.end();
            DamageSource source = killer != null ? this.damageSources().source(DamageTypes.GENERIC_KILL, killer)
                    : this.damageSources().genericKill();
            this.hurt(source, Float.MAX_VALUE);
        }
    }

    // ===================================================================
    // Flight
    // ===================================================================

    private void flyTick() {
        // While an action runs, that action controls all movement.
        if (this.acting()) {
            return;
        }
        LivingEntity target = this.getTarget();
        // The serpent orbits the target at radius 18, 9 above it, at up to 0.85 blocks per tick.
        this.cruise(target != null && target.isAlive() ? target.position() : null, 18.0, 9.0, 0.85);
        if (target != null && target.isAlive()) {
            // An attack chosen here overrides the cruise velocity from its own steps onward.
            this.think(target);
        }
    }

    /**
     * Steers toward an orbit point around {@code around} (or a wide circle over home when null), kept at least
     * 8 blocks above ground, with speed capped at {@code cap}.
     */
    private void cruise(@Nullable Vec3 around, double radius, double height, double cap) {
        Vec3 vel = this.getDeltaMovement();
        Vec3 want;
        if (around == null) {
            Vec3 c = this.home();
            // With no target it circles home at radius 36, 16 ± 3 blocks up, advancing 0.012
            // radians per tick, about 524 ticks per lap.
            this.orbit += 0.012;
            want = c.add(Math.cos(this.orbit) * 36.0, 16.0 + 3.0 * Math.sin(this.orbit * 2.0), Math.sin(this.orbit) * 36.0);
        } else {
            // Every 240 ticks there is a 40% chance to reverse the orbit direction.
            if (this.tickCount % 240 == 0 && this.getRandom().nextFloat() < 0.4F) {
                this.orbitDir = -this.orbitDir;
            }
            this.orbit += 0.028 * this.orbitDir;
            // The orbit radius wobbles ±4 blocks around the given radius.
            double r = radius + 4.0 * Math.sin(this.tickCount * 0.011);
            // Altitude mixes a slow orbit wave with one driven by distance travelled.
            double altitude = height + 3.0 * Math.sin(this.orbit * 0.7) + 2.0 * Math.sin(this.travel * 0.18);
            want = around.add(Math.cos(this.orbit) * r, altitude, Math.sin(this.orbit) * r);
        }
        // The goal point is kept at least 8 blocks above the ground below it.
        want = new Vec3(want.x, Math.max(want.y, this.groundY(want.x, want.z) + 8.0), want.z);
        Vec3 to = want.subtract(this.position());
        if (to.lengthSqr() > 1.0e-6) {
            // The velocity keeps 90% and adds 0.13 toward the goal. Flying straight, this settles
            // near 1.3 blocks per tick, so the cap below is what limits speed.
            vel = vel.scale(0.9).add(to.normalize().scale(0.13));
        }
        if (this.horizontalCollision) {
            // Hitting a wall adds a lift of 0.16 each tick, so the serpent climbs over obstacles.
            vel = vel.add(0.0, 0.16, 0.0);
        }
        double speed = vel.length();
        // Speed is capped, keeping the direction.
        if (speed > cap) {
            vel = vel.scale(cap / speed);
        }
        this.setDeltaMovement(vel);
        this.faceVelocity(vel, 8.0F);
    }

    private void wells(ServerLevel level, VoidSerpentConfig cfg, int t, @Nullable LivingEntity target) {
        // While casting, the serpent keeps orbiting, wider and slower than its normal cruise.
        this.cruise(target == null ? null : target.position(), 20.0, 11.0, 0.6);
        if (t == WELLS_CAST && target != null) {
            // Example: wellCount 2 opens 3 wells from phase two on; at least one always opens.
            int count = Math.max(1, cfg.wellCount + (this.phase() >= 2 ? 1 : 0));
            for (int i = 0; i < count; i++) {
                // The first well opens on the target, the rest scattered around it.
                Vec3 at = target.position();
                if (i > 0) {
                    double a = this.getRandom().nextDouble() * (Math.PI * 2.0);
                    double r = 5.0 + this.getRandom().nextDouble() * 6.0;
                    // The scattered wells sit 5 to 11 blocks out, raised 2 blocks, then dropped to
                    // the floor by groundAt.
                    at = at.add(Math.cos(a) * r, 2.0, Math.sin(a) * r);
                }
                GravityWellEntity.open(level, this.groundAt(at), this, null, cfg.wellRadius, cfg.wellDuration,
                        cfg.wellPulseDamage, cfg.wellImplodeDamage, 0.18);
            }
            this.sound(SoundEvents.ENDER_DRAGON_GROWL, 4.0F, 0.6F);
        }
        if (t >= WELLS_TICKS) {
            this.end();
        }
    }

    private void crush(ServerLevel level, VoidSerpentConfig cfg, int t, @Nullable LivingEntity target) {
        Vec3 center = this.gateB();
        // The serpent orbits the marked spot rather than the target, so the presses stay where
        // they were aimed.
        this.cruise(center, 12.0, 13.0, 0.6);
        int since = t - CRUSH_DROP;
        if (since >= 0 && since % CRUSH_PULSE == 0 && since / CRUSH_PULSE < CRUSH_PRESSES) {
            GravitonCrushMagic.crush(level, this, this.tensura(level, TensuraDamageTypes.GRAVITY_PRESS), center,
                    cfg.crushRadius, cfg.crushDamage, 30, 1 + Math.min(2, this.phase() - 1));
        }
        if (t >= CRUSH_TICKS) {
            this.end();
        }
    }

    private void starfall(ServerLevel level, VoidSerpentConfig cfg, int t, @Nullable LivingEntity target) {
        this.cruise(target == null ? null : target.position(), 22.0, 16.0, 0.6);
        int shot = t - STARFALL_FIRST;
        if (shot >= 0 && shot % STARFALL_GAP == 0 && shot / STARFALL_GAP < STARFALL_COUNT && target != null) {
            // Each comet picks a random hostile near the target; all but the first land slightly off.
            List<LivingEntity> prey = this.around(target.position(), 32.0);
            // With no hostile entity near the target, the comet aims at the target itself.
            LivingEntity aimed = prey.isEmpty() ? target : prey.get(this.getRandom().nextInt(prey.size()));
            Vec3 at = aimed.position();
            if (shot > 0) {
                double a = this.getRandom().nextDouble() * (Math.PI * 2.0);
                // Offsets reach up to 2.5 blocks in a random direction.
                at = at.add(Math.cos(a) * 2.5 * this.getRandom().nextDouble(), 0.0,
                        Math.sin(a) * 2.5 * this.getRandom().nextDouble());
            }
            // The crater is the floor found from 1 block above the aimed spot.
            Vec3 ground = this.groundAt(at.add(0.0, 1.0, 0.0));
            double a = this.getRandom().nextDouble() * (Math.PI * 2.0);
            // The sky point, 8 blocks out and 24 to 30 up, only places the falling effect and the
            // launch sound; damage uses the crater.
            Vec3 sky = ground.add(Math.cos(a) * 8.0, 24.0 + this.getRandom().nextDouble() * 6.0, Math.sin(a) * 8.0);
            // The comet lands STARFALL_FALL ticks from now, in tickComets.
            this.comets.add(new Comet(ground, level.getGameTime() + STARFALL_FALL));
            VoidFxEntity.spawn(level, 4, ground, sky, cfg.starfallRadius, STARFALL_FALL);
            level.playSound(null, sky.x, sky.y, sky.z, SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 3.0F, 0.6F);
        }
        if (t >= STARFALL_TICKS) {
            this.end();
        }
    }

    private void reverse(ServerLevel level, VoidSerpentConfig cfg, int t, @Nullable LivingEntity target) {
        Vec3 center = this.gateB();
        // The serpent circles the spot until the dive starts.
        if (t < REVERSE_DIVE) {
            this.cruise(center, 16.0, 12.0, 0.6);
        }
        if (t == REVERSE_LIFT) {
            ZeroGravityMagic.lift(level, this, center, cfg.reverseRadius, REVERSE_HOLD, cfg.reverseSlamDamage);
            VoidFxEntity.spawn(level, 2, center.add(0.0, 1.0, 0.0), center, cfg.reverseRadius, 24);
        }
        // The dive path is fixed on tick 25, the tick before the dive.
        if (t == REVERSE_DIVE - 1) {
            Vec3 head = this.headCenter(this.position());
            Vec3 aim = target != null && target.isAlive() ? target.getBoundingBox().getCenter()
                    : center.add(0.0, 4.0, 0.0);
            Vec3 through = aim.subtract(head);
            through = through.lengthSqr() < 1.0e-6 ? this.headDir() : through.normalize();
            this.diveFrom = this.position();
            this.diveTo = aim.add(through.scale(8.0)).subtract(0.0, this.getBbHeight() * 0.5, 0.0);
            this.sound(SoundEvents.ENDER_DRAGON_GROWL, 4.0F, 0.8F);
        }
        if (t >= REVERSE_DIVE && t < REVERSE_HOLD) {
            // Progress runs from 1/18 on tick 26 to 18/18 on tick 43; this dive reuses the bite's
            // damage.
            this.dive(level, (t - REVERSE_DIVE + 1) / (double) (REVERSE_HOLD - REVERSE_DIVE), (float) cfg.biteDamage);
            return;
        }
        if (t >= REVERSE_HOLD) {
            // From tick 44 the serpent damps and climbs until the action ends on tick 72.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.85).add(0.0, 0.14, 0.0));
        }
        if (t >= REVERSE_TICKS) {
            this.end();
        }
    }

    /**
     * During the intro, lunge, collapse and unravel the serpent moves without block collision.
     */
    @Override
    public void move(@NotNull MoverType type, @NotNull Vec3 delta) {
        if (this.action() != LUNGE && this.action() != COLLAPSE && this.action() != EMERGE && this.action() != UNRAVEL) {
            super.move(type, delta);
            return;
        }
        // Moving by direct position change skips block collision and the collision flags, so
        // scripted paths through terrain are followed exactly.
        this.setPos(this.getX() + delta.x, this.getY() + delta.y, this.getZ() + delta.z);
    }

    // ===================================================================
    // Kills & death
    // ===================================================================

    @Override
    public boolean killedEntity(@NotNull ServerLevel level, @NotNull LivingEntity victim) {
        // The kill line plays only when the victim is a player.
        if (victim instanceof Player) {
            this.say("trnightmare.void_serpent.kill");
        }
        return super.killedEntity(level, victim);
    }

    /**
     * The player credited with a kill: the attacker itself, or the owner of an owned attacker.
     */
    @Nullable
    protected static ServerPlayer slayer(DamageSource source) {
        Entity killer = source.getEntity();
        if (killer instanceof ServerPlayer player) {
            return player;
        }
        // An owned attacker credits its owner only when that owner is a server player.
        if (killer instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // The persisted sub-compound is created empty on first use.
        if (!data.contains(Player.PERSISTED_NBT_TAG)) {
            data.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.getCompound(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Before phase three, a death that is not forced only drops health to the next phase's threshold. A slayer
     * who has killed the serpent before gets no EP drop.
     */
    @Override
    public void die(@NotNull DamageSource source) {
        if (this.level().isClientSide()) {
            super.die(source);
            return;
        }
        VoidSerpentConfig cfg = VoidSerpentConfig.get();
        // Only the out-of-world and generic-kill types count as forced deaths.
        boolean forced = source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL);
        if (!forced && this.phase() < 3) {
            // Example: in phase one with phaseTwoHealth 0.6, health is set to 58.8% of max.
            // super.die is skipped, so the serpent lives on and transforms on its next idle step.
            this.setHealth((float) (this.getMaxHealth() * (this.phase() == 1 ? cfg.phaseTwoHealth : cfg.phaseThreeHealth) * 0.98));
            return;
        }
        ServerPlayer slayer = slayer(source);
        // The slain flag is read before it is written below, so a player's first kill is never a
        // repeat.
        boolean repeat = slayer != null && persisted(slayer).getBoolean(this.slainTag());
        if (repeat) {
            TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
        }
        // Anchors are discarded only after the vanilla death runs, ending their ward and healing
        // with the serpent.
        super.die(source);
        this.bossEvent.removeAllPlayers();
        this.end();
        if (this.level() instanceof ServerLevel level) {
            for (UUID id : this.anchors) {
                if (level.getEntity(id) instanceof VoidAnchorEntity anchor) {
                    anchor.discard();
                }
            }
            this.anchors.clear();
        }
        if (slayer != null) {
            // The flag marks this player for every later kill of a serpent with the same tag.
            persisted(slayer).putBoolean(this.slainTag(), true);
            if (repeat) {
                slayer.displayClientMessage(Component.translatable("trnightmare.void_serpent.no_ep").withStyle(ChatFormatting.GRAY), false);
            }
        }
        this.say(this.unraveled ? "trnightmare.void_serpent.death.alt.1" : "trnightmare.void_serpent.death.1");
        this.sound(SoundEvents.ENDER_DRAGON_DEATH, 5.0F, 0.6F);
    }

    @Override
    protected void tickDeath() {
        // The override does not call super, so this timer, not the vanilla one, decides when the
        // body is removed.
        this.deathTime++;
        // The body drifts to a stop and rises slightly while dying.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.8).add(0.0, 0.01, 0.0));
        if (this.level().isClientSide()) {
            return;
        }
        if (this.deathTime == 50) {
            this.say(this.unraveled ? "trnightmare.void_serpent.death.alt.2" : "trnightmare.void_serpent.death.2");
        }
        if (this.deathTime % 10 == 0) {
            // Every 10 ticks the pitch climbs, from 0.36 at tick 10 to 0.9 at tick 100.
            this.sound(SoundEvents.ENDERMAN_TELEPORT, 4.0F, 0.3F + this.deathTime * 0.006F);
        }
        // The isRemoved check keeps the final sound and removal from repeating.
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            this.sound(SoundEvents.GENERIC_EXPLODE.value(), 5.0F, 0.5F);
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        // The bar is cleared on any removal, not only on death.
        this.bossEvent.removeAllPlayers();
    }

    // ===================================================================
    // Sound set
    // ===================================================================

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ENDER_DRAGON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.ENDER_DRAGON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ENDER_DRAGON_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 4.0F;
    }

    @Override
    public float getVoicePitch() {
        // Gives a voice pitch between 0.55 and 0.63.
        return 0.55F + this.getRandom().nextFloat() * 0.08F;
    }

    // ===================================================================
    // Persistence
    // ===================================================================

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Phase, setup, instability, the hint flag, home and anchor UUIDs are saved; cooldowns and
        // the running action are not.
        tag.putInt("Phase", this.phase());
        tag.putBoolean("SetUp", this.setUp);
        tag.putInt("Instability", this.instability);
        tag.putBoolean("Hinted", this.hinted);
        Vec3 home = this.home();
        tag.putDouble("HomeX", home.x);
        tag.putDouble("HomeY", home.y);
        tag.putDouble("HomeZ", home.z);
        ListTag list = new ListTag();
        for (UUID id : this.anchors) {
            list.add(NbtUtils.createUUID(id));
        }
        tag.put("Anchors", list);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as 0 and is clamped to phase 1.
        this.entityData.set(PHASE, Mth.clamp(tag.getInt("Phase"), 1, 3));
        // A restored setUp flag makes the first server AI step after loading skip the setup.
        this.setUp = tag.getBoolean("SetUp");
        this.instability = tag.getInt("Instability");
        this.hinted = tag.getBoolean("Hinted");
        // Without a saved home, HOME stays zero and the setup step sets it from the current
        // position.
        if (tag.contains("HomeX")) {
            this.setHome(new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ")));
        }
        this.anchors.clear();
        // Type 11 is the NBT int array, the form NbtUtils.createUUID writes.
        for (Tag entry : tag.getList("Anchors", 11)) {
            this.anchors.add(NbtUtils.loadUUID(entry));
        }
        // A reload never resumes an action.
        this.entityData.set(ACTION, ACTION_IDLE);
        // Gravity is switched off again after loading.
        this.setNoGravity(true);
        if (this.hasCustomName()) {
            this.bossEvent.setName(this.getDisplayName());
        }
        // refreshBar runs after the custom name is applied, so it sets the final bar title,
        // including the phase-three counter.
        this.refreshBar();
    }

    /**
     * Always-on flight controller: movement is handled here each tick; it idles while an action runs.
     */
    private static final class FlightGoal extends Goal {
        private final VoidSerpentEntity serpent;

        FlightGoal(VoidSerpentEntity serpent) {
            this.serpent = serpent;
            // Claiming MOVE and LOOK keeps any other goal that needs them from running.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return true;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // Navigation is stopped every tick, so pathfinding never competes with the velocity
            // set by flyTick.
            this.serpent.getNavigation().stop();
            this.serpent.flyTick();
        }
    }
}
