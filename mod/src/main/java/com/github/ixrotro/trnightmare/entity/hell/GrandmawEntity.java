package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grandmaw, the sand-sea sovereign — a long, serpentine dweller that swims under the sand,
 * surfaces and bites.
 *
 * <p>It is built from a spine of joint points. The spine undulates as it swims and arches
 * vertically with the pitch of each dive. The seven {@link GrandmawPart parts} are hitboxes placed
 * on that spine — six along the body and one fin standing above it — so the player is hit where
 * the body is instead of inside it.
 *
 * <h2>The sand sea</h2>
 *
 * <p>The surface Y is cached in {@link #SURFACE} so the client can judge whether each part is
 * exposed without sampling blocks. The boss swims at a depth under that surface.
 *
 * <h2>Actions</h2>
 *
 * <ul>
 *   <li>{@link #BITE} — the signature. It lines up under the sand and leaps along an arc through
 *       the strike point, snapping twice as it crests.</li>
 *   <li>{@link #WHIRL} — it spawns a damaging sand buzzsaw (a {@link HellFxEntity}) at the
 *       target, circles it, then leaps into a bite.</li>
 *   <li>{@link #RAM} — it commits to a line and charges along it, hitting anything near its
 *       body.</li>
 *   <li>{@link #STORM} — on entering the second phase it breaches in an arc and calls more
 *       escorts.</li>
 * </ul>
 *
 * <p>It calls megalodons to its side rather than hunting alone.
 */
public class GrandmawEntity extends HellBossEntity {

    public static final List<String> STAGES = List.of("sand_sea", "red_storm");

    /**
     * Any other action value goes to the cruise branch in customServerAiStep.
     */
    public static final int BITE = 1, WHIRL = 2, RAM = 3, STORM = 4;

    // -- phases -------------------------------------------------------------------------------

    /** Lines up under the sand, leaps, then dives back; two snaps at the crest. */
    public static final int BITE_WARN = 22, BITE_LEAP = 26, BITE_TICKS = 54;

    /** Lifetime of the sand buzzsaw effect. */
    public static final int WHIRL_TICKS = 96;

    /** Winds up, then commits to the line it picked. */
    public static final int RAM_WIND = 12, RAM_TICKS = 34;

    /** Total length of the storm action, and the tick at which the storm takes hold. */
    public static final int STORM_TICKS = 64, STORM_AT = 30;

    /** How wide {@link #WHIRL} throws its sand. */
    public static final float WHIRL_RADIUS = 6.5F;

    /** Cruising depth under the surface, measured at the head. */
    public static final double CRUISE_DEPTH = 1.55D;

    /**
     * How far above the entity's feet the head sits — the spine skeleton is laid out from
     * {@link #headCenter}.
     */
    public static final double HEAD_LIFT = 1.3D;

    // -- data + geometry ----------------------------------------------------------------------

    /** The Y of the sand surface over the boss — sampled, then synced so the client can cull. */
    private static final EntityDataAccessor<Float> SURFACE =
            SynchedEntityData.defineId(GrandmawEntity.class, EntityDataSerializers.FLOAT);

    /** Six body hitboxes on spine joints 1 to 6, plus the fin. */
    private static final int PARTS = 7;

    /**
     * Index PARTS - 1 is the fin, and the rest follow the spine.
     */
    private final GrandmawPart[] parts;

    /** Distance travelled, which drives the body's undulation. */
    private double swim, swimO;

    /**
     * A Vec3.ZERO start means the first tick's distance is measured from the origin.
     */
    private Vec3 lastPos = Vec3.ZERO;

    /**
     * home is null until the first server AI step, or whenever it is not in the save. It anchors
     * the arena, the surface search and the escorts.
     */
    @Nullable
    private Vec3 home;

    /** Where the current attack is aimed (bite strike point, whirl centre). */
    private Vec3 strike = Vec3.ZERO;

    /** Horizontal direction committed when {@link #RAM} or {@link #BITE} was chosen. */
    private Vec3 strikeDir = new Vec3(0.0D, 0.0D, 1.0D);

    /** Cruise circling angle around the target. */
    private double orbit;

    /**
     * This is saved so a reload does not repeat the opening escort call.
     */
    private boolean escorted;

    /**
     * The starting values delay the first attacks: a bite needs at least 60 idle ticks.
     */
    private int biteCooldown = 60;
    private int whirlCooldown = 160;
    private int ramCooldown = 100;

    public GrandmawEntity(EntityType<? extends GrandmawEntity> type, Level world) {
        super(type, world, BossEvent.BossBarColor.RED);
        // Swims through the sand; the boss never falls or touches a wall.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.parts = new GrandmawPart[PARTS];
        for (int i = 0; i < PARTS; i++) {
            this.parts[i] = new GrandmawPart(this, 0.1F, 0.1F, i == PARTS - 1);
        }
        // Spread the part ids as soon as an id exists, so nothing reports id 0.
        this.setId(this.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 17000.0D)
                .add(Attributes.ATTACK_DAMAGE, 260.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ARMOR, 90.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 24.0D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 18000.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 500_000.0D)
                .add(TensuraAttributes.MAX_AURA, 600_000.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Until the first server AI step writes it, the surface reads 0.
        builder.define(SURFACE, 0.0F);
    }

    // -- config -------------------------------------------------------------------------------

    @Override
    protected void applyStats(HellBossConfig cfg) {
        setCoreStats(cfg.grandmawHealth, cfg.grandmawSpiritualHealth,
                cfg.grandmawAttack, cfg.grandmawArmor);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    protected String langKey() {
        return "trnightmare.grandmaw";
    }

    @Override
    protected double phaseThreshold(int phase) {
        HellBossConfig cfg = HellBossConfig.get();
        // The same threshold serves every phase. Without a config it is 0.5.
        return cfg == null ? 0.5D : cfg.grandmawStormHealth;
    }

    @Override
    protected boolean canAdvance() {
        // Never interrupts a BITE mid-leap; the threshold is simply noticed a moment late.
        return action() != BITE;
    }

    @Override
    protected void onPhase(int newPhase) {
        begin(STORM);
        playSound(SoundEvents.RAVAGER_ROAR, 4.0F, 0.4F);
    }

    // -- AI -----------------------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // No movement goals: the boss re-levels itself to cruising depth every tick and a vanilla
        // navigator would only fight with it.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // -- geometry -----------------------------------------------------------------------------

    @Override
    @NotNull
    public EntityDimensions getDefaultDimensions(@NotNull Pose pose) {
        // The body's reach is the parts', not this box's.
        return EntityDimensions.scalable(3.0F, 2.6F).withEyeHeight(1.6F);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setId(int id) {
        super.setId(id);
        // parts is null until the constructor fills it, so any call before then sets only the
        // boss's own id.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                // Parts take the seven ids right after the boss's own: with id 100 the body parts
                // get 101 to 106 and the fin 107.
                parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    /** The hitboxes along the body. */
    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** Y of the sand over the boss, as last synced. */
    public float surface() {
        return entityData.get(SURFACE);
    }

    /** Whether the second phase is active and the storm has taken hold. */
    public boolean storming() {
        // During STORM itself this only turns true from STORM_AT on. In any other action, phase
        // two alone is enough.
        return phase() >= 2 && (action() != STORM || actionAge(0.0F) >= STORM_AT);
    }

    public double swim(float partial) {
        return Mth.lerp(partial, swimO, swim);
    }

    /** The head is the entity's feet lifted by {@link #HEAD_LIFT}. */
    public Vec3 headCenter(Vec3 feet) {
        return feet.add(0.0D, HEAD_LIFT, 0.0D);
    }

    /** How far the body bows, from how steeply the head is pitched. */
    public static double arch(float pitch) {
        // Pitch is scaled so 50 degrees gives full arch, capped at ±0.35. For example, pitch -25
        // gives 0.5 * 0.35 = 0.175, and anything past ±50 stays at ±0.35.
        return Mth.clamp(-pitch / 50.0F, -1.0F, 1.0F) * 0.35D;
    }

    /** The spine as the server sees it — what the head tracks and parts are placed on. */
    public Vec3[] spine(float partial) {
        // rotLerp takes the short way across the ±180 wrap so the spine does not spin between
        // ticks.
        float yaw = Mth.rotLerp(partial, this.yRotO, this.getYRot());
        float pitch = Mth.lerp(partial, this.xRotO, this.getXRot());
        return GrandmawSkeleton.spine(headCenter(this.getPosition(partial)), yaw, pitch,
                swim(partial) * 0.55D, arch(pitch), 1.0D, 1.0D);
    }

    // -- tick ---------------------------------------------------------------------------------

    @Override
    public void tick() {
        // This is saved before super.tick so swim(partial) lerps from last tick's distance to this
        // tick's.
        this.swimO = this.swim;
        super.tick();

        // Travel advances the ripple, plus a slow constant drift; jumps of 4 or more blocks do not.
        Vec3 now = this.position();
        double moved = now.distanceTo(lastPos);
        // Jumps of 4 or more blocks are left out of the ripple. This includes the first tick,
        // where lastPos is still Vec3.ZERO and the distance is usually large.
        if (moved < 4.0D) {
            this.swim += moved;
        }
        // Constant drift of 0.04 per tick, so the body keeps rippling even while it holds still.
        this.swim += 0.04D;
        this.lastPos = now;

        placeParts();
        // AI drives the motion. Gravity off, velocity zeroed: the boss never slides off a slope.
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Put each part's hitbox on its spine joint, and size it to the girth there, using
     * {@link GrandmawSkeleton#HALF_H}.
     */
    private void placeParts() {
        Vec3[] sp = spine(1.0F);
        float surf = surface();
        for (int i = 0; i < PARTS; i++) {
            GrandmawPart part = parts[i];
            Vec3 at;
            if (i < PARTS - 1) {
                // Part i sits on joint i + 1. Joint 0, the head, has no part.
                int k = i + 1;
                // The box is 1.9 times the half-height, a little under the full girth at that
                // joint.
                float size = (float) (GrandmawSkeleton.HALF_H[k] * 1.9D);
                part.resize(size, size);
                // The box's origin is its base, so drop it by half its height to centre it on the joint.
                at = sp[k].subtract(0.0D, size * 0.5D, 0.0D);
                // A part whose top clears the sand is something the player can see.
                part.exposed = at.y + size > surf + 0.3D;
            } else {
                // The fin stands on top of the body at the third spine joint.
                double top = sp[2].y + GrandmawSkeleton.HALF_H[2] * 1.05D + 2.6D;
                // The fin's height is HALF_H[2] * 0.45 + 2.6. For example, with HALF_H[2] = 1.0 it
                // is 3.05 blocks. finCut rebuilds the same top, so the two formulas must change
                // together.
                double base = sp[2].y + GrandmawSkeleton.HALF_H[2] * 0.6D;
                part.resize(1.2F, (float) (top - base));
                at = new Vec3(sp[2].x, base, sp[2].z);
                part.exposed = top > surf + 0.2D;
            }
            Vec3 old = part.position();
            part.setPos(at.x, at.y, at.z);
            // The render lerps along this motion; without it a part snaps between ticks.
            part.xo = old.x;
            part.yo = old.y;
            part.zo = old.z;
            part.xOld = old.x;
            part.yOld = old.y;
            part.zOld = old.z;
        }
    }

    /**
     * Route a hit that struck a part. Hits on the fin are scaled down while the boss is
     * submerged.
     */
    boolean hurtFromPart(DamageSource source, float amount, boolean fin) {
        HellBossConfig cfg = HellBossConfig.get();
        // The fin takes reduced damage while the head is buried under the sand.
        boolean under = getY() + HEAD_LIFT < surface() - 0.5D;
        // Hits on body parts, and on the fin while the head is up, pass at full strength. Without
        // a config the buried fin takes 0.60.
        float scale = fin && under
                ? (float) (cfg == null ? 0.60D : cfg.grandmawFinDamageTaken)
                : 1.0F;
        return hurt(source, amount * scale);
    }

    // -- sand -----------------------------------------------------------------------------------

    /**
     * The Y of the first open block above solid ground under a horizontal point, searched
     * downward from six blocks above the home height (or the boss's own height).
     *
     * <p>Falls back to that reference height when nothing is found within 18 blocks.
     */
    private double surfaceAt(double x, double z) {
        double ref = home == null ? this.getY() : home.y;
        // The search starts 6 blocks above home.y, not the boss's own Y, so the result does not
        // drift as the boss dives. It covers ref + 6 down to ref - 11.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(ref + 6.0D), Mth.floor(z));
        for (int i = 0; i < 18; i++) {
            BlockPos below = pos.below();
            boolean solidBelow = !level().getBlockState(below).getCollisionShape(level(), below).isEmpty();
            boolean openHere = level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty();
            if (solidBelow && openHere) {
                // This returns the first block with open space that stands on solid collision,
                // which is the walkable top of the ground.
                return pos.getY();
            }
            pos.move(0, -1, 0);
        }
        return ref;
    }

    /** How far from its home point the boss is allowed to get before it must turn around. */
    private double arena() {
        HellBossConfig cfg = HellBossConfig.get();
        return cfg == null ? 28.0D : cfg.grandmawArena;
    }

    /** Clamp a position horizontally back onto the arena around home. */
    private Vec3 clampToArena(Vec3 at) {
        if (home == null) {
            return at;
        }
        Vec3 rel = at.subtract(home);
        double flat = rel.horizontalDistance();
        double max = arena();
        if (flat <= max) {
            return at;
        }
        // Only the horizontal offset is clamped; the Y offset is kept. For example, with home at
        // the origin and arena 28, a point 56 blocks east is pulled back to 28 blocks east.
        return home.add(rel.x / flat * max, rel.y, rel.z / flat * max);
    }

    // -- actions --------------------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        if (home == null) {
            home = this.position();
        }
        if (!acting()) {
            // Cooldowns count down only while no action runs, so the time spent attacking does not
            // count toward the next one.
            if (biteCooldown > 0) {
                biteCooldown--;
            }
            if (whirlCooldown > 0) {
                whirlCooldown--;
            }
            if (ramCooldown > 0) {
                ramCooldown--;
            }
        }

        LivingEntity target = getTarget();
        // A target more than arena + 16 from home is dropped, which is 44 blocks with the default
        // arena of 28.
        if (target != null && (!target.isAlive()
                || home != null && target.position().distanceTo(home) > arena() + 16.0D)) {
            target = null;
        }
        if (target != null && !escorted) {
            // One opening call, so the first fight is not a solo one.
            escorted = true;
            escort(false);
        }

        // Keep the synced sand surface over the head current.
        Vec3 head = headCenter(this.position());
        double surf = surfaceAt(head.x, head.z);
        // The value is written only when it moves by more than 0.01, so an unchanged surface does
        // not resync every tick.
        if (Math.abs(surface() - surf) > 0.01D) {
            entityData.set(SURFACE, (float) surf);
        }

        // Each action below reads t as its own tick count and ends itself through end().
        int t = age();
        switch (action()) {
            case BITE -> bite(target, t);
            case WHIRL -> {
                Vec3 c = strike;
                // At 0.12 radians per tick, one lap of the 3-block ring takes about 52 ticks.
                double ang = t * 0.12D;
                // Standing on the buzzsaw would carry the boss into its own fx: ring it instead.
                swimToward(c.add(Math.cos(ang) * 3.0D, 0.0D, Math.sin(ang) * 3.0D), 0.45D, 2.75D, 12.0F);
                // After 74 ticks of circling, the whirl turns into a bite at the buzzsaw's centre.
                if (t >= 12 + 62) {
                    beginBite(strike);
                }
            }
            case RAM -> ram(target, t);
            case STORM -> storm(t);
            default -> {
                cruise(target);
                finCut();
                choose(target);
            }
        }

        // Tremble the sand grains loose above a submerged head. Particles only — no block changes.
        if (tickCount % 3 == 0 && getY() + HEAD_LIFT < surf) {
            tremble(head, surf, 2);
        }
    }

    /**
     * Swim in loops around the target (or around home when there is none) under the surface.
     */
    private void cruise(@Nullable LivingEntity target) {
        boolean p2 = phase() >= 2;
        Vec3 want;
        if (target != null) {
            orbit += p2 ? 0.035D : 0.025D;
            // In phase two the orbit is tighter and faster: radius 5.5 instead of 7.5, and 0.035
            // radians per tick instead of 0.025.
            double r = p2 ? 5.5D : 7.5D;
            want = target.position().add(Math.cos(orbit) * r, 0.0D, Math.sin(orbit) * r);
        } else {
            Vec3 h = home == null ? this.position() : home;
            orbit += 0.012D;
            want = h.add(Math.cos(orbit) * 9.0D, 0.0D, Math.sin(orbit) * 9.0D);
        }
        swimToward(clampToArena(want), p2 ? 0.42D : 0.32D, CRUISE_DEPTH, 5.0F);
    }

    /**
     * Steer the head toward a point, levelling off at a depth under the sand.
     *
     * @param want       head target; its Y is ignored
     * @param speed      head travel per tick
     * @param depth      how far under the surface to hold, measured at the head
     * @param turnDegrees how fast the yaw may change, in degrees per tick
     */
    private void swimToward(Vec3 want, double speed, double depth, float turnDegrees) {
        Vec3 head = headCenter(this.position());
        Vec3 flat = new Vec3(want.x - head.x, 0.0D, want.z - head.z);
        // Within 0.01 blocks of the target the heading is undefined, so the current yaw is kept.
        if (flat.lengthSqr() > 1.0E-4D) {
            // atan2 gives 0 degrees along +X. Subtracting 90 turns that into Minecraft yaw, where
            // 0 faces +Z. For example, (0, 0, 1) gives 90 - 90 = 0, and (1, 0, 0) gives -90.
            float yaw = (float) (Mth.atan2(flat.z, flat.x) * (float) (180.0D / Math.PI)) - 90.0F;
            this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, turnDegrees));
        }
        // Travel along the current yaw; the pitch follows the vertical correction.
        Vec3 dir = Vec3.directionFromRotation(0.0F, this.getYRot());
        Vec3 next = head.add(dir.scale(speed));
        double targetY = surfaceAt(next.x, next.z) - depth;
        // The climb is capped at 0.25 blocks per tick. That caps the pitch aim at -dy * 60, so at
        // most 15 degrees either way.
        double dy = Mth.clamp(targetY - head.y, -0.25D, 0.25D);
        this.setXRot(Mth.approachDegrees(this.getXRot(), (float) (-dy * 60.0D), 3.0F));
        moveHeadTo(next.add(0.0D, dy, 0.0D));
    }

    /** Move so that the <em>head</em> lands on {@code head}. */
    private void moveHeadTo(Vec3 head) {
        // This is the inverse of headCenter, so the head lands exactly on the point given.
        this.setPos(head.x, head.y - HEAD_LIFT, head.z);
        this.setYBodyRot(this.getYRot());
        this.setYHeadRot(this.getYRot());
    }

    /** Pick an attack at random among those off cooldown. */
    private void choose(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        boolean p2 = phase() >= 2;
        float pace = p2 ? 0.7F : 1.0F;
        // Not every ready attack fires: some ticks it just circles.
        int roll = random.nextInt(p2 ? 7 : 10);
        double dist = this.position().subtract(target.position()).horizontalDistance();

        if (biteCooldown <= 0 && roll == 0) {
            // In phase two, pace 0.7 shortens the cooldowns: bite 120 to 84, whirl 380 to 266, ram
            // 200 to 140.
            biteCooldown = Math.round(120 * pace);
            // Lead the leap onto where the player is going.
            beginBite(target.position().add(target.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D).scale(10.0D)));
        } else if (whirlCooldown <= 0 && roll == 1) {
            whirlCooldown = Math.round(380 * pace);
            strike = onFloor(target.position());
            begin(WHIRL);
            ServerLevel level = server();
            if (level != null) {
                HellFxEntity.spawn(level, 6, strike, Vec3.ZERO, WHIRL_RADIUS,
                        WHIRL_TICKS, 0, this, damage(0.30D));
            }
            playSound(SoundEvents.SAND_BREAK, 4.0F, 0.4F);
        } else if (ramCooldown <= 0 && dist > 6.0D && dist < 22.0D && roll == 2) {
            ramCooldown = Math.round(200 * pace);
            Vec3 d = target.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
            // A target directly above or below gives no direction, so the boss's forward vector is
            // used instead.
            strikeDir = d.lengthSqr() < 1.0E-4D ? fwd() : d.normalize();
            begin(RAM);
        }
    }

    /** Aim a leap and telegraph it at the strike point. */
    private void beginBite(Vec3 at) {
        // strike.y also serves as the surface height for the whole bite, so the leap arc is fixed
        // when the bite begins and does not follow the synced surface.
        strike = clampToArena(onFloor(at));
        Vec3 d = strike.subtract(headCenter(this.position())).multiply(1.0D, 0.0D, 1.0D);
        strikeDir = d.lengthSqr() < 1.0E-4D ? fwd() : d.normalize();
        begin(BITE);
        ServerLevel level = server();
        if (level != null) {
            // The telegraph sits on the floor at the strike point, so the dodge is reading it.
            HellFxEntity.visual(level, 7, strike, Vec3.ZERO, 3.5F, 24, 0);
        }
        playSound(SoundEvents.SAND_STEP, 3.0F, 0.3F);
    }

    /**
     * The head's position along a leap at fraction {@code u} — travelling 12 blocks along
     * {@code dir} through {@code strike}, rising from 3.5 below the surface to 5 above it at the
     * middle and falling back.
     */
    public static Vec3 leap(Vec3 strike, Vec3 dir, double surf, double u) {
        // u runs 0 to 1 over 12 blocks centred on strike. Height is surf - 3.5 at both ends and
        // surf + 5 at u = 0.5. At u = 0.25 it is about surf - 3.5 + 0.71 * 8.5, roughly surf +
        // 2.5.
        Vec3 from = strike.subtract(dir.scale(6.0D));
        Vec3 to = strike.add(dir.scale(6.0D));
        Vec3 flat = from.lerp(to, u);
        double y = surf - 3.5D + Math.sin(u * Math.PI) * 8.5D;
        return new Vec3(flat.x, y, flat.z);
    }

    /**
     * The bite. During the warning the head moves to where the leap starts. It then follows the
     * leap arc and snaps twice near the crest, and finally swims on along the line.
     */
    private void bite(@Nullable LivingEntity target, int t) {
        double surf = strike.y;
        if (t < BITE_WARN) {
            // Submerged and gathering: move toward the start of the leap, aimed at the strike point.
            Vec3 start = leap(strike, strikeDir, surf, 0.0D);
            Vec3 head = headCenter(this.position());
            // Cap the head's travel per tick while lining up.
            Vec3 step = start.subtract(head);
            double len = step.length();
            // The head travels at most 1.4 blocks per tick while lining up, so a distant start is
            // not reached within the 22-tick warning.
            Vec3 move = len > 1.4D ? step.scale(1.4D / len) : step;
            float yaw = (float) (Mth.atan2(strikeDir.z, strikeDir.x) * (float) (180.0D / Math.PI)) - 90.0F;
            this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, 15.0F));
            this.setXRot(Mth.approachDegrees(this.getXRot(), 0.0F, 6.0F));
            moveHeadTo(head.add(move));
            return;
        }
        // The leap covers t = 22 to 48 inclusive, 27 ticks, with u going 0, 1/26 ... 1. Ticks 49
        // to 53 swim on, and the bite ends at 54.
        if (t - BITE_WARN <= BITE_LEAP) {
            // Breaching: follow the leap arc, aiming the body along the travel direction.
            double u = (t - BITE_WARN) / (double) BITE_LEAP;
            Vec3 at = leap(strike, strikeDir, surf, u);
            // Pitch comes from a central difference 0.04 apart along the arc. Both ends are
            // clamped into 0..1, so the first and last ticks use a one-sided difference.
            Vec3 ahead = leap(strike, strikeDir, surf, Math.min(1.0D, u + 0.04D));
            Vec3 back = leap(strike, strikeDir, surf, Math.max(0.0D, u - 0.04D));
            Vec3 d = ahead.subtract(back);
            // A rising arc gives a negative pitch, which is nose up in Minecraft's convention.
            float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * (float) (180.0D / Math.PI));
            this.setXRot(pitch);
            this.setYRot((float) (Mth.atan2(strikeDir.z, strikeDir.x) * (float) (180.0D / Math.PI)) - 90.0F);
            moveHeadTo(at);

            ServerLevel level = server();
            // At u = 3/26 and 23/26 the head is near surf - 0.5, about where it crosses the sand
            // on the way up and on the way down.
            if (level != null && (t - BITE_WARN == 3 || t - BITE_WARN == 23)) {
                // Breaking out of the sand and diving back in both throw sand.
                Vec3 burst = new Vec3(at.x, surf, at.z);
                HellFxEntity.visual(level, 5, burst, Vec3.ZERO, 3.5F, 34, 0);
                level.playSound(null, BlockPos.containing(burst), SoundEvents.GENERIC_EXPLODE.value(),
                        getSoundSource(), 2.0F, 0.5F);
                playSound(SoundEvents.SAND_BREAK, 4.0F, 0.5F);
            }

            // The snap: twice, near the crest, against anything close to the mouth.
            if (t == BITE_WARN + 12 || t == BITE_WARN + 14) {
                Vec3 mouth = GrandmawSkeleton.mouth(headCenter(this.position()), this.getYRot(), this.getXRot(), 1.0D);
                for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(5.0D), this::hostileTo)) {
                    // Knockback and hurtMarked are applied only when hurt succeeds. hurtMarked
                    // makes the server send the new velocity to the client.
                    if (victim.getBoundingBox().getCenter().distanceTo(mouth) <= 3.4D + victim.getBbWidth() * 0.5D
                            && victim.hurt(damageSources().mobAttack(this), damage(1.6D))) {
                        victim.setDeltaMovement(victim.getDeltaMovement().add(strikeDir.scale(0.6D)).add(0.0D, 0.9D, 0.0D));
                        victim.hurtMarked = true;
                    }
                }
                if (t == BITE_WARN + 12) {
                    playSound(SoundEvents.EVOKER_FANGS_ATTACK, 4.0F, 0.4F);
                }
            }
            return;
        }
        // Back under the sand, carrying on along the line rather than reversing.
        swimToward(headCenter(this.position()).add(strikeDir.scale(4.0D)), 0.30D, CRUISE_DEPTH, 6.0F);
        if (t >= BITE_TICKS) {
            end();
        }
    }

    /**
     * The ram. Turns onto its committed line, then charges along it and hits anything close to
     * the front of its body.
     */
    private void ram(@Nullable LivingEntity target, int t) {
        if (t < RAM_WIND) {
            float yaw = (float) (Mth.atan2(strikeDir.z, strikeDir.x) * (float) (180.0D / Math.PI)) - 90.0F;
            this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, 18.0F));
            swimToward(headCenter(this.position()).add(strikeDir), 0.05D, CRUISE_DEPTH, 18.0F);
            return;
        }
        // A committed run, not a follow: it keeps to the chosen direction and turns only slowly.
        Vec3 want = clampToArena(headCenter(this.position()).add(strikeDir.scale(4.0D)));
        swimToward(want, phase() >= 2 ? 1.10D : 0.90D, CRUISE_DEPTH, 2.0F);

        // Hit only near the head and forward body joints.
        Vec3[] sp = spine(1.0F);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(6.0D, 3.0D, 6.0D), this::hostileTo)) {
            // vanilla sets invulnerableTime to 20 on a hit, so a victim struck in roughly the last
            // ten ticks is skipped rather than hit every tick of the run.
            if (victim.invulnerableTime > 10) {
                continue;
            }
            // Only the horizontal distance to the head and the third joint counts, so the tail
            // never rams.
            double near = Math.min(victim.position().subtract(sp[0]).horizontalDistance(),
                    victim.position().subtract(sp[2]).horizontalDistance());
            if (near > 2.4D) {
                continue;
            }
            Vec3 push = victim.position().subtract(sp[2]).multiply(1.0D, 0.0D, 1.0D);
            // A victim exactly on the joint gets pushed along the ram line instead.
            push = push.lengthSqr() < 1.0E-4D ? strikeDir : push.normalize();
            if (victim.hurt(damageSources().mobAttack(this), damage(1.0D))) {
                victim.setDeltaMovement(victim.getDeltaMovement().add(push.scale(1.2D)).add(0.0D, 0.4D, 0.0D));
                victim.hurtMarked = true;
            }
        }
        if (t % 4 == 0) {
            playSound(SoundEvents.SAND_BREAK, 3.0F, 0.6F);
        }
        if (t >= RAM_TICKS) {
            end();
        }
    }

    /**
     * The storm. Breaches in an arc in place, then announces the storm, calls escorts and swims
     * on.
     */
    private void storm(int t) {
        Vec3 head = headCenter(this.position());
        double surf = surface();
        if (t < STORM_AT) {
            // Rise out of the sand and fall back in an arc...
            double y = surf - 3.0D + Math.sin((t / (double) STORM_AT) * Math.PI) * 6.0D;
            float local = t;
            this.setXRot(Mth.approachDegrees(this.getXRot(), local < 15 ? -70.0F : 70.0F, 12.0F));
            moveHeadTo(new Vec3(head.x, y, head.z));
            if (t == 4 && server() != null) {
                // ...throwing sand where it breaks the surface.
                HellFxEntity.visual(server(), 5, new Vec3(head.x, surf, head.z),
                        Vec3.ZERO, 5.0F, 34, 0);
            }
            return;
        }
        // This runs once, on the single tick the storm takes hold.
        if (t == STORM_AT) {
            say("trnightmare.grandmaw.storm");
            playSound(SoundEvents.ELDER_GUARDIAN_CURSE, 4.0F, 0.4F);
            escort(true);
        }
        swimToward(head.add(fwd().scale(3.0D)), 0.30D, CRUISE_DEPTH, 5.0F);
        if (t >= STORM_TICKS) {
            end();
        }
    }

    /** Top up the megalodon escorts around home to the configured count. */
    private void escort(boolean storm) {
        HellBossConfig cfg = HellBossConfig.get();
        int want = cfg == null ? (storm ? 4 : 2) : (storm ? cfg.grandmawStormEscorts : cfg.grandmawEscorts);
        // This only tops up the escorts. If enough minions are already within 64 blocks, nothing
        // spawns.
        int have = minions(Mob.class, 64.0D).size();
        Vec3 c = home == null ? this.position() : home;
        for (int i = have; i < want; i++) {
            double ang = random.nextDouble() * (float) (Math.PI * 2.0D);
            // Escorts appear 10 blocks from home at a random bearing, lifted 2 blocks before
            // onFloor places them.
            Vec3 at = onFloor(c.add(Math.cos(ang) * 10.0D, 2.0D, Math.sin(ang) * 10.0D));
            spawnMinion(MonsterEntityTypes.MEGALODON.get(), at);
            if (server() != null) {
                HellFxEntity.visual(server(), 5, at, Vec3.ZERO, 2.5F, 34, 0);
            }
        }
    }

    /**
     * The fin cuts anything standing close to it while it stands above the sand.
     */
    private void finCut() {
        Vec3[] sp = spine(1.0F);
        double surf = surface();
        double top = sp[2].y + GrandmawSkeleton.HALF_H[2] * 1.05D + 2.6D;
        if (top < surf + 0.3D) {
            return;
        }
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(4.0D, 3.0D, 4.0D), this::hostileTo)) {
            // Any invulnerability skips the victim, and so does standing above the fin's top or
            // more than 1.6 blocks from the third joint.
            if (victim.invulnerableTime > 0 || victim.position().subtract(sp[2]).horizontalDistance() > 1.6D
                    || victim.getY() > top) {
                continue;
            }
            if (victim.hurt(damageSources().mobAttack(this), damage(0.4D))) {
                Vec3 side = victim.position().subtract(sp[2]).multiply(1.0D, 0.0D, 1.0D);
                side = side.lengthSqr() < 1.0E-4D ? fwd() : side.normalize();
                victim.setDeltaMovement(victim.getDeltaMovement().add(side.scale(0.7D)).add(0.0D, 0.25D, 0.0D));
                victim.hurtMarked = true;
            }
        }
    }

    /**
     * Loose a few grains over the submerged head.
     *
     * <p>Drawn with the <em>block under the point</em>, so the cue matches the ground actually
     * there. Particles only; nothing in the world changes.
     */
    private void tremble(Vec3 head, double surf, int count) {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        BlockPos pos = BlockPos.containing(head.x, surf - 1.0D, head.z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                head.x, surf + 0.1D, head.z, count, 0.8D, 0.05D, 0.8D, 0.05D);
    }

    // -- it does not shove anything, and it is not shoved ----------------------------------------

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public void push(@NotNull Entity entity) {
        // Pushes nothing.
    }

    // -- save / audio ---------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (home != null) {
            tag.putDouble("HomeX", home.x);
            tag.putDouble("HomeY", home.y);
            tag.putDouble("HomeZ", home.z);
        }
        tag.putBoolean("Escorted", escorted);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A save without HomeX leaves home null, so the next AI step fixes it at the current
        // position.
        if (tag.contains("HomeX")) {
            home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        }
        escorted = tag.getBoolean("Escorted");
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ELDER_GUARDIAN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.ELDER_GUARDIAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ELDER_GUARDIAN_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 3.0F;
    }

    @Override
    public float getVoicePitch() {
        return 0.4F;
    }
}
