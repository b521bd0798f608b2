package com.github.ixrotro.trnightmare.entity.labyrinth;

import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A labyrinth boss: a burrowing magma wyrm that swims through stone without collision, trailing a
 * segmented body of {@value #SEGMENTS} spine points carried by {@link PyrrhaxisPart} hitboxes.
 *
 * <p>Between attacks it circles its target just below the target's feet. Its attacks:
 * <ul>
 *   <li><b>Erupt</b> — dives under a marked spot, bursts up through it launching anything standing there,
 *       then bites and dives back down.</li>
 *   <li><b>Breath</b> — surfaces beside the target and sweeps a cone of fire from its mouth.</li>
 *   <li><b>Geysers</b> — marks spots around the target that burst after a short delay.</li>
 *   <li><b>Lunge</b> — lines up behind the target and dashes straight through it.</li>
 * </ul>
 *
 * <p>Below half health it <b>heats</b>: it roars, fears and shoves everything near, fires a geyser
 * volley, and from then on its cooldowns are shorter, its cruise faster and its breath longer.
 */
public class PyrrhaxisEntity extends Monster {

    // ---- actions ------------------------------------------------------------------------------
    public static final int CRUISE = 0, ERUPT = 1, BREATH = 2, GEYSERS = 3, LUNGE = 4, AWAKEN = 5;
    /**
     * Phase lengths add up to the total: 18 + 10 + 8 + 14 = 50 for erupt, and 22 + 10 + 36 + 14 =
     * 82 for breath.
     */
    public static final int ERUPT_WIND = 18, ERUPT_RISE = 10, ERUPT_HANG = 8, ERUPT_DIVE = 14, ERUPT_TICKS = 50;
    public static final int BREATH_SURFACE = 22, BREATH_RISE = 10, BREATH_FIRE = 36, BREATH_SINK = 14,
            BREATH_TICKS = 82;
    public static final int GEYSER_TICKS = 34, GEYSER_MARK = 8, GEYSER_DELAY = 20;
    /**
     * The lunge winds up for ticks 0–15, dashes for 16–31, then recovers until 38.
     */
    public static final int LUNGE_WIND = 16, LUNGE_DASH = 16, LUNGE_TICKS = 38;
    public static final int AWAKEN_TICKS = 50, AWAKEN_ROAR = 26;
    /** Number of spine points. */
    public static final int SEGMENTS = 18;
    /** Spacing between spine points (blocks, before {@link #SCALE}). */
    public static final double SEGMENT = 1.0;
    /** Body scale, applied to spine spacing, mouth offset and part size. */
    public static final double SCALE = 0.85;
    /** Mouth offset in front of the head centre along the look direction (before {@link #SCALE}). */
    public static final double MOUTH_FORWARD = 2.4;
    /** Breath geometry. */
    public static final double BREATH_RANGE = 9.0, BREATH_ANGLE = 22.0;
    /** Lunge speed (blocks/tick). */
    public static final double LUNGE_SPEED = 1.15;
    /** How far below the orbit centre it cruises. */
    public static final double CRUISE_DEPTH = 1.3;

    /** Number of hitbox parts. */
    private static final int PARTS = 6;
    /** Pull of each link toward the line of the link ahead; the neck link is stiffer. */
    private static final double CHAIN_STIFF = 0.18;
    private static final double NECK_STIFF = 0.4;

    // ---- synced state -------------------------------------------------------------------------
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(PyrrhaxisEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(PyrrhaxisEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(PyrrhaxisEntity.class, EntityDataSerializers.FLOAT);
    /** Action focus: erupt spot / breath surfacing point / lunge start. */
    private static final EntityDataAccessor<Vector3f> SPOT =
            SynchedEntityData.defineId(PyrrhaxisEntity.class, EntityDataSerializers.VECTOR3);
    /** The heated second phase (faster cruise, shorter cooldowns). */
    private static final EntityDataAccessor<Boolean> HEATED =
            SynchedEntityData.defineId(PyrrhaxisEntity.class, EntityDataSerializers.BOOLEAN);

    // ---- parts & spine (runtime only) ---------------------------------------------------------
    private final PyrrhaxisPart[] parts;

    /** A pending geyser: where, and when it bursts. */
    private record Geyser(Vec3 pos, long at) {
    }

    /** Pending geysers (server). Runtime only. */
    private final List<Geyser> geysers = new ArrayList<>();

    /** Targets already struck this action (one hit per lunge). */
    private final Set<Integer> struck = new HashSet<>();

    /** The trailing spine (head first), and its previous tick. Runtime only; seeded lazily. */
    private Vec3[] chain, chainO;
    /** Accumulated travel distance and body roll, with previous-tick values for interpolation. */
    private double travel, travelO;
    private float bank, bankO;

    /** Current velocity (server steering). Runtime only. */
    private Vec3 vel = Vec3.ZERO;
    /** Spawn centre — the cruise orbits it without a target, and targets too far above or below it are dropped. */
    private Vec3 home = Vec3.ZERO;
    /** The decided lunge direction (held while winding up and dashing). */
    private Vec3 lungeDir = Vec3.ZERO;
    /** Cruise orbit phase. */
    private float orbit;

    /** Whether the head was inside a block last tick; a change fires the breach effects. */
    private boolean headSolid;
    /** Ticks until the next breach effect may fire. */
    private int breachCooldown;

    // ---- cooldowns (server) -------------------------------------------------------------------
    private int eruptCooldown = 60;
    /**
     * Each starting value is the number of ticks before that attack can first be used.
     */
    private int breathCooldown = 120;
    private int geyserCooldown = 90;
    private int lungeCooldown = 80;

    public PyrrhaxisEntity(EntityType<? extends PyrrhaxisEntity> type, Level level) {
        super(type, level);
        this.xpReward = 300;
        this.noPhysics = true; // it passes through the cave walls
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.parts = new PyrrhaxisPart[PARTS];
        for (int i = 0; i < PARTS; i++) {
            // Placeholder size; placeParts resizes every part on the first tick.
            this.parts[i] = new PyrrhaxisPart(this, 0.1F, 0.1F);
        }
        // The parts array is filled only after the super constructor has assigned this entity's
        // id, so the id is applied again here to number the parts id+1 .. id+PARTS.
        this.setId(this.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1800.0D)
                .add(Attributes.ATTACK_DAMAGE, 42.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ARMOR, 18.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 6000.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 150000.0D)
                .add(TensuraAttributes.MAX_AURA, 80000.0D);
    }

    /**
     * The body's radius factor at spine point {@code k}: a slightly narrower neck, a full-width body
     * up to point 8, then a taper toward the tail tip.
     */
    public static double bodyRadius(int k) {
        // k=0 gives 0.9 and k=1 gives 0.95.
        if (k < 2) return 0.9 + 0.05 * k;
        if (k <= 8) return 1.0;
        // Points 9 to 17 taper linearly: k=9 gives about 0.94 and k=17 gives 0.45. The max(1, …)
        // keeps the divisor positive when SEGMENTS is 9 or fewer.
        return Mth.lerp((double) (k - 8) / Math.max(1, SEGMENTS - 9), 1.0, 0.45);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, CRUISE);
        builder.define(ACTION_START, 0);
        builder.define(AIM, 0.0F);
        builder.define(SPOT, new Vector3f());
        builder.define(HEATED, false);
    }

    @Override
    protected void registerGoals() {
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // false: no line of sight is needed to pick a player.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ---- multipart wiring -----------------------------------------------------------------------

    @Override
    public void setId(int id) {
        super.setId(id);
        // The parts field is still null if this runs before the constructor assigns it; the
        // constructor then calls setId again.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                // Part ids follow the parent's id in order: a parent with id 100 gives parts 101
                // to 106.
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
        // This box covers only the head; the body is covered by the parts.
        return EntityDimensions.scalable(1.6F, 1.6F).withEyeHeight(0.9F);
    }

    // ---- client-readable state ------------------------------------------------------------------

    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return this.action() != CRUISE;
    }

    public float actionAge(float partial) {
        return (this.level().getGameTime() - this.entityData.get(ACTION_START)) + partial;
    }

    /** The synced head pitch (degrees). */
    public float aimPitch() {
        return this.entityData.get(AIM);
    }

    public Vec3 spot() {
        Vector3f v = this.entityData.get(SPOT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    private void setSpot(Vec3 at) {
        this.entityData.set(SPOT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    public boolean heated() {
        return this.entityData.get(HEATED);
    }

    /** Interpolated distance the head has travelled; drives the model's motion. */
    public double travel(float partial) {
        return Mth.lerp(partial, this.travelO, this.travel);
    }

    /** Interpolated body roll. */
    public float bank(float partial) {
        return Mth.lerp(partial, this.bankO, this.bank);
    }

    // ---- geometry helpers -----------------------------------------------------------------------

    /** Head centre at the body position ({@link #spine} starts here). */
    private Vec3 headCenter(Vec3 pos) {
        return pos.add(0, this.getBbHeight() * 0.5, 0);
    }

    /** Unit vector the head looks along (from {@link #aimPitch} and the head yaw). */
    public Vec3 headDir() {
        return Vec3.directionFromRotation(this.aimPitch(), this.yHeadRot);
    }

    /**
     * The <b>mouth</b> — {@link #MOUTH_FORWARD} × {@link #SCALE} blocks in front of the head centre along
     * the way it looks. Breath and bite originate here.
     */
    public Vec3 mouth() {
        return headCenter(this.position()).add(this.headDir().scale(MOUTH_FORWARD * SCALE));
    }

    /** Unit vector pointing backward — toward the tail — from the way it heads. */
    private Vec3 backward() {
        return Vec3.directionFromRotation(this.aimPitch(), this.yBodyRot).scale(-1);
    }

    // ---- spine: trailing chain (head first) -----------------------------------------------------

    /** Rebuild a straight trail behind the head (first tick / after the head jumped away). */
    private void seedTrail() {
        Vec3 back = backward();
        Vec3 head = headCenter(this.position());
        chain = new Vec3[SEGMENTS];
        for (int k = 0; k < SEGMENTS; k++) {
            chain[k] = head.add(back.scale(k * SEGMENT * SCALE));
        }
        // The previous frame equals the new one after seeding, so interpolation shows no sweep
        // from the old trail.
        chainO = chain.clone();
    }

    /** Advance the trailing chain one tick: each link follows the one ahead at a fixed spacing. */
    private void tickTrail() {
        Vec3 head = headCenter(this.position());
        // The chain is rebuilt straight on the first tick, or when the head has moved more than 8
        // blocks from the old head point, so a jump never stretches the links.
        if (chain == null || chain[0].distanceTo(head) > 8.0) {
            seedTrail();
            return;
        }
        // clone copies only the array. The Vec3 points are immutable, so the previous frame keeps
        // its values while chain is overwritten.
        chainO = chain.clone();
        chain[0] = head;
        Vec3 back = backward();
        double step = SEGMENT * SCALE;
        for (int k = 1; k < SEGMENTS; k++) {
            // Link 1 bends toward the body's backward direction. Each later link bends toward the
            // direction of the segment just ahead of it.
            Vec3 prevDir = k >= 2 ? chain[k - 1].subtract(chain[k - 2]) : back;
            // A near-zero vector falls back to the backward direction, so a direction is never
            // taken from a zero length.
            prevDir = prevDir.lengthSqr() < 1.0e-8 ? back : prevDir.normalize();
            Vec3 d = chain[k].subtract(chain[k - 1]);
            Vec3 dir = d.lengthSqr() < 1.0e-8 ? prevDir : d.normalize();
            // Blend each link toward the line of the one ahead; the neck link is pulled harder.
            double stiff = k == 1 ? NECK_STIFF : CHAIN_STIFF;
            // Link 1 keeps 60% of its own direction; later links keep 82%, so the body curves
            // gradually instead of snapping into line.
            dir = dir.scale(1.0 - stiff).add(prevDir.scale(stiff));
            dir = dir.lengthSqr() < 1.0e-8 ? prevDir : dir.normalize();
            // Each link sits exactly step = 0.85 blocks from the one ahead, so the body length
            // stays fixed at any speed: 17 gaps × 0.85 = 14.45 blocks.
            chain[k] = chain[k - 1].add(dir.scale(step));
        }
    }

    /** The interpolated spine points, head first. */
    public Vec3[] spine(float partial) {
        if (chain == null) {
            seedTrail();
        }
        Vec3[] out = new Vec3[SEGMENTS];
        // The head point comes from the interpolated entity position rather than chain[0], so it
        // follows the rendered head exactly and chainO[0] is never read.
        out[0] = headCenter(this.getPosition(partial));
        for (int k = 1; k < SEGMENTS; k++) {
            out[k] = chainO[k].lerp(chain[k], partial);
        }
        return out;
    }

    // ---- parts ----------------------------------------------------------------------------------

    private boolean solidAt(Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        return !this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty();
    }

    /**
     * Size and place the hitbox parts on every third spine point starting at 1, each sized by
     * {@link #bodyRadius} × {@link #SCALE}. A part is only exposed while it is out of the stone.
     */
    private void placeParts() {
        // Partial 1.0 uses this tick's positions, with no interpolation.
        Vec3[] sp = spine(1.0F);
        for (int i = 0; i < PARTS; i++) {
            PyrrhaxisPart p = this.parts[i];
            // The parts sit on spine points 1, 4, 7, 10, 13 and 16. The point-1 part is
            // 0.95×1.7×0.85 ≈ 1.37 blocks wide; the point-16 part is about 0.74.
            int k = 1 + i * 3;
            float size = (float) (bodyRadius(k) * 1.7 * SCALE);
            p.resize(size, size);
            // A part's position is its bottom centre, so lowering it by half its size centres the
            // box on the spine point.
            Vec3 at = sp[k].subtract(0, size * 0.5, 0);
            // A part buried in stone, or on a dead body, is not exposed.
            p.expose(this.isAlive() && !solidAt(sp[k]));
            // Store the pre-move position as the part's previous-tick values so it interpolates
            // from where it was; setPos alone leaves the old values in place.
            Vec3 old = p.position();
            p.setPos(at.x, at.y, at.z);
            p.xo = old.x;
            p.yo = old.y;
            p.zo = old.z;
            p.xOld = old.x;
            p.yOld = old.y;
            p.zOld = old.z;
        }
    }

    @Override
    public void tick() {
        this.noPhysics = true; // keep phasing through blocks
        super.tick();
        // Previous values are saved before this tick changes them, for interpolation.
        this.travelO = this.travel;
        this.bankO = this.bank;
        // The trail runs after super.tick, so it follows the head's position for this tick.
        tickTrail();
        // Distance moved since last tick drives the model's motion.
        this.travel += this.position().distanceTo(new Vec3(this.xo, this.yo, this.zo));
        // Roll into turns: clamped and eased so a hard turn reads as a lean.
        float turn = Mth.clamp(Mth.wrapDegrees(this.yBodyRot - this.yBodyRotO) * 0.05F, -0.55F, 0.55F);
        // The roll eases 12% of the way toward its target each tick. A 10° yaw change per tick
        // gives a target of 0.5; the clamp reaches 0.55 at 11°.
        this.bank += (turn - this.bank) * 0.12F;

        placeParts();

        if (!this.level().isClientSide() && this.level() instanceof ServerLevel sl) {
            if (this.breachCooldown > 0) this.breachCooldown--;
            // Breach effects whenever the head crosses between stone and open air.
            boolean solid = solidAt(headCenter(this.position()));
            // Breach effects skip the first 5 ticks of life and are spaced at least 6 ticks apart.
            if (solid != headSolid && breachCooldown <= 0 && this.tickCount > 5) {
                VoidFxEntity.spawn(sl, 26, headCenter(this.position()), headDir(),
                        heated() ? 1.6F : 1.3F, 26);
                sl.playSound(null, this.blockPosition(), SoundEvents.LAVA_POP, this.getSoundSource(), 2.0F, 0.6F);
                sl.playSound(null, this.blockPosition(), SoundEvents.DEEPSLATE_BREAK,
                        this.getSoundSource(), 2.0F, 0.5F);
                breachCooldown = 6;
            }
            // Solidity is recorded even when the effect is suppressed, so a skipped crossing does
            // not fire later.
            headSolid = solid;
        }
    }

    /** Moves without collision. */
    @Override
    public void move(@NotNull MoverType type, @NotNull Vec3 delta) {
        // The position moves by the full delta with no collision checks at all.
        setPos(this.getX() + delta.x, this.getY() + delta.y, this.getZ() + delta.z);
    }

    private DamageSource fire() {
        return TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.FIRE_ELEMENTAL, this);
    }

    private float damage(double scale) {
        return (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * scale);
    }

    /** Cooldown multiplier in the heated phase. */
    private float rage() {
        // Example: the erupt cooldown of 120 becomes 72 ticks when heated.
        return this.heated() ? 0.6F : 1.0F;
    }

    /** Hostility gate — attacks hit nearby living things except labyrinth mobs, allies and creative players. */
    public boolean hostileTo(Entity other) {
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive()
                || other.isSpectator()) {
            return false;
        }
        if (other instanceof PyrrhaxisEntity) {
            return false;
        }
        if (other instanceof Mob mob && LabyrinthMobBuffs.floorOf(mob) > 0) {
            return false;
        }
        if (this.isAlliedTo(other)) {
            return false;
        }
        // Non-player living entities that pass the checks above count as hostile; players count
        // unless in creative.
        return !(other instanceof Player pl) || !pl.isCreative();
    }

    private void begin(int action) {
        this.entityData.set(ACTION, action);
        // The start tick is stored truncated to an int.
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        // The struck set is cleared at each action start, so each action hits a target at most
        // once through it.
        this.struck.clear();
    }

    /**
     * Cooldowns count down again only once the action is back to CRUISE.
     */
    private void end() {
        this.entityData.set(ACTION, CRUISE);
    }

    // ---- movement core (server) -----------------------------------------------------------------

    /** Steer the head toward a goal point, easing the velocity toward it. */
    private void steer(Vec3 goal, double speed, double turn) {
        Vec3 to = goal.subtract(headCenter(this.position()));
        double dist = to.length();
        // Speed is capped at the remaining distance, so the head never overshoots: a goal 0.2
        // blocks away asks for 0.2, not 0.45.
        Vec3 want = dist < 1.0e-4 ? Vec3.ZERO : to.scale(Math.min(speed, dist) / dist);
        // turn is the share of the gap between current and wanted velocity closed each tick; 0.12
        // closes 12%.
        vel = vel.lerp(want, turn);
        this.setDeltaMovement(vel);
        // Facing updates only above about 0.01 blocks per tick, so a near-stationary head keeps
        // its heading.
        if (vel.lengthSqr() > 1.0e-4) {
            // The head faces the way it goes
            face(vel, 14.0F);
        }
    }

    /** Turn yaw toward a direction and ease the aim pitch toward it. */
    private void face(Vec3 dir, float maxTurn) {
        // With Minecraft's convention, yaw 0 faces +Z. Direction (0, 0, 1) gives atan2(1, 0) =
        // 90°, minus 90 = 0°.
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Pitch is negative when looking up. It is clamped to ±80° before easing.
        float pitch = (float) (-Mth.atan2(dir.y,
                Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * Mth.RAD_TO_DEG);
        // Yaw, body yaw and head yaw are set to the same value, so backward() and headDir() always
        // agree on heading.
        float y = Mth.approachDegrees(this.getYRot(), yaw, maxTurn);
        this.setYRot(y);
        this.setYBodyRot(y);
        this.setYHeadRot(y);
        this.entityData.set(AIM, Mth.approach(
                this.aimPitch(), Mth.clamp(pitch, -80.0F, 80.0F), maxTurn));
    }

    /** Drop up to 6 blocks down to the first block standing on solid ground. */
    private Vec3 floorUnder(Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        int i = 0;
        // The search checks at most 6 blocks down. If no solid block turns up, the result is the
        // sixth block down anyway. Only Y is snapped to the block; X and Z are kept.
        while (i < 6 && !this.level().getBlockState(pos.below()).isSolid()) {
            pos = pos.below();
            i++;
        }
        return new Vec3(at.x, pos.getY(), at.z);
    }

    // ---- AI (server) ----------------------------------------------------------------------------

    /** Target upkeep, cooldowns, geysers, the heat transition, then the action state machine. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // home stays zero until the first AI tick, unless a save supplied it.
        if (home.lengthSqr() < 1.0e-6) {
            this.home = this.position();
        }
        LivingEntity target = this.getTarget();
        // Drop targets on another level of the labyrinth.
        if (target != null && Math.abs(target.getY() - home.y) > 9.0) {
            this.setTarget(null);
            target = null;
        }

        // cooldowns only run between actions
        if (!acting()) {
            if (eruptCooldown > 0) eruptCooldown--;
            if (breathCooldown > 0) breathCooldown--;
            if (geyserCooldown > 0) geyserCooldown--;
            if (lungeCooldown > 0) lungeCooldown--;
        }

        // Geysers tick on every AI step, so pending ones still burst after their action has ended.
        tickGeysers();

        // Below half health: heat up and roar.
        if (!heated() && this.getHealth() < this.getMaxHealth() * 0.5F && !acting()) {
            this.entityData.set(HEATED, true);
            // The awaken mark sits 3 blocks along +X from the floor under the target.
            setSpot(target != null ? floorUnder(target.position()).add(3, 0, 0)
                    : floorUnder(this.position()));
            begin(AWAKEN);
        }

        int t = (int) actionAge(0.0F);
        switch (action()) {
            case ERUPT -> {
                erupt(target, t);
            }
            case BREATH -> {
                breath(target, t);
            }
            case GEYSERS -> {
                cruise(target);
                // The volley fires only on tick 8, and only if a target exists on that tick.
                // Bursts land at tick 28 and the action ends at 34.
                if (t == GEYSER_MARK && target != null) {
                    geyserVolley(target, heated() ? 6 : 4);
                }
                if (t >= GEYSER_TICKS) {
                    end();
                }
            }
            case LUNGE -> {
                lunge(target, t);
            }
            case AWAKEN -> {
                awaken(target, t);
            }
            default -> {
                cruise(target);
                if (target != null) {
                    think(target);
                }
            }
        }
    }

    /** Cruise: circle the target (or home, without one) just below its feet. */
    private void cruise(@Nullable LivingEntity target) {
        Vec3 center = target != null ? target.position() : home;
        // 0.038 rad per tick completes a loop in about 165 ticks; heated, 0.05 takes about 126.
        orbit += heated() ? 0.050F : 0.038F;
        // Orbit radius swings between 3.5 and 6.5 blocks around a target, and stays fixed at 4
        // around home.
        double r = target != null ? 5.0 + Math.sin(this.tickCount * 0.02) * 1.5 : 4.0;
        Vec3 goal = new Vec3(center.x + Math.cos(orbit) * r,
                center.y - CRUISE_DEPTH,
                center.z + Math.sin(orbit) * r);
        steer(goal, this.heated() ? 0.55 : 0.45, 0.12);
    }

    /** Pick an attack: one random roll per tick, each attack gated by range and cooldown. */
    private void think(LivingEntity target) {
        double dist = target.distanceTo(this);
        // Each attack needs its own roll value, so at most one starts per tick. With no cooldowns,
        // each has a 1 in 20 chance per tick, or 1 in 12 when heated.
        int roll = this.random.nextInt(heated() ? 12 : 20);
        if (dist < 14.0 && eruptCooldown <= 0 && roll == 0) {
            eruptCooldown = Math.round(120.0F * rage());
            // aim where the target is heading
            setSpot(floorUnder(target.position().add(target.getDeltaMovement().scale(8.0))));
            begin(ERUPT);
            if (this.level() instanceof ServerLevel sl) {
                VoidFxEntity.spawn(sl, 27, spot().add(0, 0.02, 0), new Vec3(0, 1, 0), 1.8F, 22);
            }
            playSound(SoundEvents.DEEPSLATE_BREAK, 2.0F, 0.4F);
            return;
        }
        if (dist < 16.0 && breathCooldown <= 0 && roll == 1) {
            breathCooldown = Math.round(220.0F * rage());
            Vec3 away = this.position().subtract(target.position()).multiply(1, 0, 1);
            // The fallback is +X when the target is straight above or below.
            away = away.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : away.normalize();
            // surface beside the target on this side, closer if that spot is walled in
            Vec3 surface = target.position().add(away.scale(5.5));
            // If the block 1 above the chosen point is solid, it surfaces 3.5 blocks out instead
            // of 5.5.
            if (solidAt(surface.add(0, 1.0, 0))) {
                surface = target.position().add(away.scale(3.5));
            }
            setSpot(floorUnder(surface));
            begin(BREATH);
            return;
        }
        // Geysers have no range limit, unlike the other attacks.
        if (geyserCooldown <= 0 && roll == 2) {
            geyserCooldown = Math.round(150.0F * rage());
            begin(GEYSERS);
            playSound(SoundEvents.LAVA_AMBIENT, 3.0F, 0.5F);
            return;
        }
        if (dist < 12.0 && lungeCooldown <= 0 && roll == 3) {
            lungeCooldown = Math.round(140.0F * rage());
            Vec3 line = target.position().subtract(headCenter(this.position())).multiply(1, 0, 1);
            // The fallback is the current yaw when the target is directly above or below the head.
            lungeDir = line.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0F, this.getYRot()) : line.normalize();
            // start 5 blocks behind the target on the dash line
            Vec3 start = target.position().add(0, 1.0, 0).subtract(lungeDir.scale(5.0));
            setSpot(start);
            // the effect marks where the dash leaves the stone
            Vec3 exit = start;
            int i = 0;
            // The effect point moves forward in 0.5-block steps, at most 12 of them (6 blocks),
            // until it leaves solid blocks.
            while (i < 12 && solidAt(exit)) {
                exit = exit.add(lungeDir.scale(0.5));
                i++;
            }
            if (this.level() instanceof ServerLevel sl) {
                VoidFxEntity.spawn(sl, 27, exit, lungeDir.scale(-1.0), 1.4F, 20);
            }
            begin(LUNGE);
            playSound(SoundEvents.DEEPSLATE_BREAK, 2.0F, 0.6F);
        }
    }

    /** Breath: sink under the surfacing point, rise out of it, hold and breathe at the target, sink. */
    private void breath(@Nullable LivingEntity target, int t) {
        Vec3 spot = spot();
        // The breath timeline is: sink for ticks 0–21, rise for 22–31, breathe for 32–67, sink
        // again for 68–81, and end at 82.
        int surf = BREATH_SURFACE + BREATH_RISE;
        int fire = surf + 36;
        if (t < BREATH_SURFACE) {
            steer(spot.subtract(0, 2.4, 0), 0.8, 0.3);
            return;
        }
        if (t < surf) {
            steer(spot.add(0, 2.4, 0), 0.5, 0.5);
            if (t == surf - 8) {
                playSound(SoundEvents.BLAZE_AMBIENT, 2.5F, 0.4F);
            }
            return;
        }
        if (t < fire) {
            steer(spot.add(0, 2.4, 0), 0.1, 0.3); // hang over the mark and breathe
            if (target != null) {
                Vec3 to = target.getBoundingBox().getCenter().subtract(mouth());
                face(to, 3.0F);
            }
            // Only the applied motion is halved while breathing. vel keeps its full value, so the
            // next steer blends from it.
            this.setDeltaMovement(vel.scale(0.5));
            if (t == surf) {
                playSound(SoundEvents.BLAZE_SHOOT, 2.5F, 0.4F);
            }
            // Pulses fall every 3 ticks, 12 over the 36 breathing ticks. Each deals 0.35 × 42 =
            // 14.7 base damage.
            if ((t - surf) % 3 == 0) {
                breathe();
            }
            if ((t - surf) % 8 == 0) {
                playSound(SoundEvents.FIRECHARGE_USE, 2.5F, 0.5F);
            }
            return;
        }
        steer(spot.subtract(0, 3.0, 0), 0.6, 0.3);
        if (t >= BREATH_TICKS) {
            end();
        }
    }

    /** A pulse of fire along the mouth heading: a cone, damage + fire. */
    private void breathe() {
        Vec3 mouth = mouth();
        Vec3 dir = headDir();
        double range = BREATH_RANGE * (heated() ? 1.2 : 1.0);
        // tan(22°) ≈ 0.40, so at the full 9 blocks the cone is about 3.6 blocks wide in radius.
        double tan = Math.tan(Math.toRadians(BREATH_ANGLE));
        // The box runs from the mouth to the cone tip, grown by the end radius plus 1, as a coarse
        // filter before the exact cone test.
        AABB box = new AABB(mouth, mouth.add(dir.scale(range))).inflate(range * tan + 1.0D);
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(
                this.level(), TensuraDamageTypes.FLAME_BREATH, this);
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, box, this::hostileTo)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(mouth);
            double along = to.dot(dir);
            // Anything behind the mouth, or past the range plus its own width, is skipped.
            if (along < 0.0 || along > range + e.getBbWidth()) {
                continue;
            }
            Vec3 lat = to.subtract(dir.scale(along));
            // The allowed sideways offset grows with distance along the cone, plus half the
            // target's width and a 0.6 margin.
            if (lat.length() <= along * tan + e.getBbWidth() * 0.5 + 0.6) {
                e.invulnerableTime = 0; // steady cone — don't swallow pulses under frames
                e.hurt(src, damage(0.35));  // multi-hit jet: per-pulse
                e.igniteForSeconds(6.0F);
            }
        }
    }

    /** Dash at the decided direction; struck-set makes it one hit per target. */
    private void lunge(@Nullable LivingEntity target, int t) {
        Vec3 start = spot();
        if (t < LUNGE_WIND) {
            steer(start, 0.9, 0.35);
            // The head snaps toward the dash line only in the last four wind-up ticks, ticks 12 to
            // 15.
            if (t > LUNGE_WIND - 5) {
                face(lungeDir, 30.0F);
            }
            return;
        }
        if (t < LUNGE_WIND + LUNGE_DASH) {
            // The dash covers 1.15 blocks per tick, or 1.3225 when heated. Over 16 ticks that is
            // about 18.4 or 21.2 blocks.
            vel = lungeDir.scale(heated() ? LUNGE_SPEED * 1.15 : LUNGE_SPEED);
            this.setDeltaMovement(vel);
            face(lungeDir, 30.0F);
            if (t == LUNGE_WIND) {
                playSound(SoundEvents.RAVAGER_ROAR, 2.5F, 0.6F);
            }
            for (LivingEntity e : around(headCenter(this.position()), 1.8)) {
                // struck.add is false for a target already in the set, which skips the hurt call.
                // The id stays recorded even when hurt fails, so that target is not tried again
                // this lunge.
                if (struck.add(e.getId()) && e.hurt(damageSources().mobAttack(this), damage(1.25))) {
                    // 1.25 × 42 = 52.5 base damage before the push.
                    e.setDeltaMovement(e.getDeltaMovement().add(lungeDir.x * 1.4, 0.5, lungeDir.z * 1.4));
                    e.hurtMarked = true;
                    e.igniteForSeconds(4.0F);
                }
            }
            return;
        }
        // After the dash it keeps going along the line and sinks 3 blocks until tick 38.
        steer(this.position().add(lungeDir.scale(2.0)).subtract(0, 3, 0), 0.6, 0.25);
        if (t >= LUNGE_TICKS) {
            end();
        }
    }

    /**
     * Erupt: sink under the marked spot, burst up through it launching anything standing there, hang
     * over it and bite toward the target, then dive back down ahead.
     */
    private void erupt(@Nullable LivingEntity target, int t) {
        Vec3 spot = spot();
        if (t < ERUPT_WIND) {
            steer(spot.subtract(0, 2.8, 0), 0.9, 0.35);
            return;
        }
        int rise = ERUPT_WIND + ERUPT_RISE;
        int hang = rise + ERUPT_HANG;
        if (t < rise) {
            steer(spot.add(0, 3.6, 0), 0.75, 0.6); // burst up through the spot
            if (t == rise - 7) {
                // The launch comes on tick 21, 3 ticks into the rise. It hits everything within 2
                // blocks of the spot for 1.3 × 42 = 54.6 base damage.
                for (LivingEntity e : around(spot.add(0, 1.0, 0), 2.0)) {
                    if (e.hurt(damageSources().mobAttack(this), damage(1.3))) {
                        e.setDeltaMovement(e.getDeltaMovement().add(0, 1.0, 0));
                        e.hurtMarked = true;
                        e.igniteForSeconds(5.0F);
                    }
                }
                playSound(SoundEvents.RAVAGER_ROAR, 2.5F, 0.5F);
            }
            return;
        }
        if (t < hang) {
            Vec3 fwd = target != null
                    ? target.position().subtract(spot).multiply(1, 0, 1) : Vec3.directionFromRotation(0.0F, this.getYRot());
            fwd = fwd.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0F, this.getYRot()) : fwd.normalize();
            steer(spot.add(0, 3.4, 0).add(fwd.scale(1.5)), 0.3, 0.4);
            // The bite comes on tick 32, during the hang, which lasts ticks 28–35. The dive runs
            // from 36 until the end at 50.
            if (t == rise + 4) {
                bite();
            }
            return;
        }
        // dive back down ahead of the spot
        Vec3 ahead = Vec3.directionFromRotation(0.0F, this.getYRot());
        steer(spot.add(ahead.scale(4.5)).subtract(0, 3.0, 0), 0.8, 0.35);
        if (t >= ERUPT_TICKS) {
            end();
        }
    }

    private void bite() {
        Vec3 mouth = mouth();
        for (LivingEntity e : around(mouth, 2.2)) {
            if (e.hurt(damageSources().mobAttack(this), damage(1.1))) {
                e.igniteForSeconds(4.0F);
                // knockback pushes away from the given direction, so negating the head direction
                // sends targets along the way the head faces.
                e.knockback(1.0, -headDir().x, -headDir().z);
            }
        }
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2.0F, 0.5F);
    }

    /**
     * Geysers: one directly under the target, the rest in a ring around where it is heading. Each is
     * marked with an effect now and bursts {@link #GEYSER_DELAY} ticks later in {@link #tickGeysers}.
     */
    private void geyserVolley(LivingEntity target, int count) {
        if (!(this.level() instanceof ServerLevel sl)) {
            return;
        }
        // This lead is 20 ticks of the target's horizontal velocity. The ring is centred at 60% of
        // it, which is 12 ticks ahead.
        Vec3 lead = target.getDeltaMovement().multiply(1, 0, 1).scale(20);
        for (int i = 0; i < count; i++) {
            Vec3 at;
            if (i == 0) {
                at = target.position(); // primary: right under the target
            } else {
                // i starts at 1 here, so count is at least 2 and count - 1 is never zero. With
                // count 4, three ring geysers sit 120° apart, each nudged up to 0.6 rad.
                double a = 6.2831855F * i / (count - 1) + this.random.nextDouble() * 0.6;
                double r = 2.0 + this.random.nextDouble() * 2.5;
                at = target.position().add(lead.scale(0.6)).add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }
            at = floorUnder(at.add(0, 1.0, 0));
            // Burst time is an absolute game tick. Pending geysers are not saved.
            geysers.add(new Geyser(at, sl.getGameTime() + GEYSER_DELAY));
            VoidFxEntity.spawn(sl, 28, at, Vec3.ZERO, 1.4F, 42);
        }
    }

    /** Burst every geyser whose delay has run — damage, knock-up and ignition around it. */
    private void tickGeysers() {
        if (geysers.isEmpty()) {
            return;
        }
        long now = this.level().getGameTime();
        // The list is rebuilt instead of removing entries mid-loop. Burst geysers are dropped and
        // the rest are kept.
        List<Geyser> left = new ArrayList<>();
        for (Geyser g : geysers) {
            if (now < g.at()) {
                left.add(g);
                continue;
            }
            for (LivingEntity e : around(g.pos().add(0, 1.0, 0), 1.5)) {
                e.invulnerableTime = 0; // successive geysers land inside one another's grace window
                // 0.9 × 42 = 37.8 base fire damage per geyser.
                if (e.hurt(fire(), damage(0.9))) {
                    e.setDeltaMovement(e.getDeltaMovement().add(0, 0.9, 0));
                    e.hurtMarked = true;
                    e.igniteForSeconds(5.0F);
                }
            }
            this.level().playSound(null, BlockPos.containing(g.pos()), SoundEvents.LAVA_POP,
                    this.getSoundSource(), 2.5F, 0.5F);
            this.level().playSound(null, BlockPos.containing(g.pos()), SoundEvents.FIRECHARGE_USE,
                    this.getSoundSource(), 1.5F, 0.5F);
        }
        geysers.clear();
        geysers.addAll(left);
    }

    /** Awaken: rise over the mark, roar (shockwave + fear), then a geyser volley at the target. */
    private void awaken(@Nullable LivingEntity target, int t) {
        Vec3 spot = spot();
        // Timeline: rise over the mark until tick 16, hang and face the target, roar at 26, end at
        // 50.
        if (t < AWAKEN_ROAR - 10) {
            steer(spot.add(0, 2.8, 0), 0.7, 0.35); // surface over the mark
            return;
        }
        steer(spot.add(0, 2.8, 0), 0.1, 0.3);
        if (target != null) {
            face(target.getBoundingBox().getCenter().subtract(mouth()), 6.0F);
        }
        if (t == AWAKEN_ROAR) {
            playSound(SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 0.6F);
            playSound(SoundEvents.BLAZE_SHOOT, 3.0F, 0.4F);
            if (this.level() instanceof ServerLevel sl) {
                VoidFxEntity.spawn(sl, 26, spot, new Vec3(0, 1, 0), 4.0F, 30);
            }
            // The roar deals no damage. It pushes everything within 6 blocks outward by 1.3 and up
            // by 0.4, and applies fear for 60 ticks.
            for (LivingEntity e : around(spot.add(0, 1.0, 0), 6.0)) {
                Vec3 push = e.position().subtract(spot).multiply(1, 0, 1);
                push = push.lengthSqr() < 0.0001 ? Vec3.ZERO : push.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(push.x * 1.3, 0.4, push.z * 1.3));
                e.hurtMarked = true;
                e.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0), this);
            }
            if (target != null) {
                // The awaken volley is always 6 geysers.
                geyserVolley(target, 6);
            }
        }
        if (t >= AWAKEN_TICKS) {
            end();
        }
    }

    // ---- target search & death ------------------------------------------------------------------

    private List<LivingEntity> around(Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 1.0D), this::hostileTo)) {
            // The inflated box is only a coarse filter. The real test is the box centre being
            // within the radius plus half the entity's width.
            if (e.getBoundingBox().getCenter().distanceTo(center) <= radius + e.getBbWidth() * 0.5) {
                out.add(e);
            }
        }
        return out;
    }

    // ---- immunities -----------------------------------------------------------------------------

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Immune to fire, lava, suffocation, falls and wall impacts: it swims through stone and magma.
        return source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.LAVA)
                || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.FLY_INTO_WALL)
                || super.isInvulnerableTo(source);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    // ---- persistence ----------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the heated flag and home are saved. Actions, cooldowns, the spine and pending
        // geysers restart after loading.
        tag.putBoolean("Heated", heated());
        tag.putDouble("HomeX", home.x);
        tag.putDouble("HomeY", home.y);
        tag.putDouble("HomeZ", home.z);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(HEATED, tag.getBoolean("Heated"));
        // If home is absent it stays zero and is set on the first AI tick.
        if (tag.contains("HomeX")) {
            home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        }
    }

    // ---- sounds ---------------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.BLAZE_BURN;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ENDER_DRAGON_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 2.0F;
    }

    @Override
    public float getVoicePitch() {
        return 0.5F + this.random.nextFloat() * 0.1F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 120;
    }

    @Override
    protected void tickDeath() {
        ++this.deathTime;
        this.setDeltaMovement(Vec3.ZERO); // freeze the body in place as it dies
        if (this.deathTime >= 40 && !this.level().isClientSide() && !this.isRemoved()) {
            // This is the event vanilla LivingEntity.tickDeath broadcasts before removal. Removal
            // comes after 40 ticks and only on the server.
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }
}
