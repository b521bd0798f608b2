/*
 * Runs a flying boss on the server, one tick at a time. Each tick, customServerAiStep counts down
 * the move cooldowns and steers her with fly. If she is idle, choose may start a move; otherwise
 * the current move is advanced by its age and fires its effect at fixed ticks. The effects are
 * lash, spit, brood, dust, swoop and shed, and most hand their visuals and area damage to
 * HellFxEntity. A phase change starts the moult from onPhase. Both hurt and sleek read the same
 * moult window, die crumbles the husks she owns, and her home point is kept in saved data.
 */
package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;
import com.github.ixrotro.trnightmare.registry.entity.HellBossRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hell Moth Empress. A flying boss that circles her target, keeping her
 * distance except while lashing.
 *
 * <ul>
 *   <li>1: wing lash - a close sweep in front of her with knockback.</li>
 *   <li>2: silk spit - globs thrown ahead of the target, three once moulted.</li>
 *   <li>3: brood - egg sacs on nearby walls or the floor that hatch Hell
 *       Caterpillars.</li>
 *   <li>4: sting dust - three lingering damage clouds laid from her to the
 *       target.</li>
 *   <li>5: swoop - climbs, then dashes at her target.</li>
 * </ul>
 *
 * Below her moult threshold she sheds her hide (leaving a Moth Husk), takes
 * reduced damage until the shed, and becomes faster. Visuals live in
 * {@link HellFxEntity}s.
 */
public class HellMothEmpressEntity extends HellBossEntity {

    /**
     * Returned as-is by bossStages.
     */
    public static final List<String> STAGES = List.of("silk", "moulted");

    /**
     * Action ids passed to begin and matched against action() in the tick switch. choose never
     * picks MOULT; only onPhase starts it.
     */
    public static final int LASH = 1;
    public static final int SPIT = 2;
    public static final int BROOD = 3;
    public static final int DUST = 4;
    public static final int SWOOP = 5;
    public static final int MOULT = 6;

    // wing lash: hits at 11, knockback on impact
    public static final int LASH_TICKS = 22;
    public static final int LASH_HIT = 11;
    // silk spit: gather, spit at 14
    public static final int SPIT_TICKS = 30;
    public static final int SPIT_AT = 14;
    // ticks used to lead the target's movement when aiming the spit
    public static final int SPIT_FLIGHT = 14;
    // brood: gather, drop the sacs at 12
    public static final int BROOD_TICKS = 40;
    public static final int BROOD_AT = 12;
    // sting dust: clouds at 12, 20 and 28
    public static final int DUST_TICKS = 36;
    // swoop: gather, dash, recover
    public static final int SWOOP_TICKS = 36;
    public static final int SWOOP_GO = 12;
    public static final int SWOOP_STOP = 24;
    // moult: the husk is shed at 46
    public static final int MOULT_TICKS = 70;
    /**
     * Also bounds the damage reduction in hurt and the false window of sleek, so changing it moves
     * all three together.
     */
    public static final int MOULT_AT = 46;

    /**
     * Used only by mouth: 6 * 0.234375 puts the spit 1.40625 blocks ahead, and 6 * 0.328125 puts
     * it 1.96875 blocks up.
     */
    public static final float SIZE = 6.0F;

    /**
     * lashCooldown drops every tick. The other four drop only while no move is running, so her
     * first spit waits at least 40 idle ticks and her first swoop at least 160.
     */
    private int lashCooldown;
    private int spitCooldown = 40;
    private int broodCooldown = 120;
    private int dustCooldown = 80;
    private int swoopCooldown = 160;
    /**
     * Orbit angle in radians, raised a little on each tick she circles a target. It is never
     * wrapped, which is harmless because it is only fed to cos and sin.
     */
    private double orbit;
    /**
     * Unit direction of the swoop dash, fixed one tick before SWOOP_GO and reused for the whole
     * dash.
     */
    private Vec3 dash = Vec3.ZERO;
    /**
     * Set on her first server tick to where she stands, and restored from saved data if it was
     * stored; she drifts around it when she has no target.
     */
    @Nullable
    private Vec3 home;

    public HellMothEmpressEntity(EntityType<? extends HellMothEmpressEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.WHITE);
        // Gravity is off because fly rewrites her velocity on every tick.
        setNoGravity(true);
        // full turn as a float
        orbit = random.nextDouble() * 6.2831855F;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Default attributes. applyStats later passes config values to setCoreStats.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14000.0)
                .add(Attributes.ATTACK_DAMAGE, 220.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 80.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 16000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 600000.0)
                .add(TensuraAttributes.MAX_AURA, 400000.0);
    }

    @Override
    protected void applyStats(HellBossConfig cfg) {
        setCoreStats(cfg.empressHealth, cfg.empressSpiritualHealth, cfg.empressAttack, cfg.empressArmor);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    protected String langKey() {
        return "trnightmare.hell_moth_empress";
    }

    @Override
    protected double phaseThreshold(int phase) {
        // Every phase uses the same fraction; the phase argument is ignored, and 0.5 is used when
        // no config is loaded.
        HellBossConfig cfg = HellBossConfig.get();
        return cfg == null ? 0.5 : cfg.empressMoultHealth;
    }

    @Override
    protected void onPhase(int phase) {
        // The moult is started only from here.
        begin(MOULT);
        say("trnightmare.hell_moth_empress.moult");
        playSound(SoundEvents.WARDEN_ROAR, 2.5F, 1.6F);
    }

    /** True once she is in her second phase and past the moment of shedding. */
    public boolean sleek() {
        // Example in phase 2: at actionAge 30 of the moult this is false, and from 46 on, or once
        // she is doing any other move, it is true.
        return phase() >= 2 && !(action() == MOULT && actionAge(0) < MOULT_AT);
    }

    @Override
    protected void registerGoals() {
        // Only looking and targeting goals are added; all movement comes from fly.
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // Whole-body anchors:

    /** Where the spit leaves: ahead of her and above her feet. */
    public Vec3 mouth() {
        return position().add(fwd().scale(SIZE * 0.234375)).add(0, SIZE * 0.328125, 0);
    }

    @Override
    protected void customServerAiStep() {
        // The base step runs first, and the home point is taken on the first tick that reaches
        // this line.
        super.customServerAiStep();
        if (this.home == null) {
            this.home = position();
        }
        // The lash cooldown also runs during other moves, so a lash can be ready the moment a move
        // ends.
        if (this.lashCooldown > 0) {
            this.lashCooldown--;
        }
        if (!acting()) {
            if (this.spitCooldown > 0) {
                this.spitCooldown--;
            }
            if (this.broodCooldown > 0) {
                this.broodCooldown--;
            }
            if (this.dustCooldown > 0) {
                this.dustCooldown--;
            }
            if (this.swoopCooldown > 0) {
                this.swoopCooldown--;
            }
        }

        LivingEntity target = getTarget();
        // A dead target counts as none: fly drifts around home and choose does nothing.
        if (target != null && !target.isAlive()) {
            target = null;
        }
        // Flight is steered before any move logic, on idle and busy ticks alike.
        fly(target);
        if (!acting()) {
            choose(target);
            // A move begun by choose does not advance until the next tick.
            return;
        }

        int t = age();
        switch (action()) {
            case LASH -> {
                face(target, 20.0F);
                if (t == LASH_HIT) {
                    lash();
                }
                if (t >= LASH_TICKS) {
                    end();
                }
            }
            case SPIT -> {
                face(target, 12.0F);
                if (t == SPIT_AT && target != null) {
                    spit(target);
                }
                if (t >= SPIT_TICKS) {
                    end();
                }
            }
            case BROOD -> {
                if (t == BROOD_AT) {
                    brood(target);
                }
                if (t >= BROOD_TICKS) {
                    end();
                }
            }
            case DUST -> {
                face(target, 8.0F);
                // (t - 12) / 8 maps ticks 12, 20 and 28 to cloud index 0, 1 and 2.
                if ((t == 12 || t == 20 || t == 28) && target != null) {
                    dust(target, (t - 12) / 8);
                }
                if (t >= DUST_TICKS) {
                    end();
                }
            }
            case SWOOP -> swoop(target, t);
            case MOULT -> {
                if (t == MOULT_AT) {
                    shed();
                }
                if (t >= MOULT_TICKS) {
                    end();
                }
            }
            // Any action id without a case is ended at once.
            default -> end();
        }
    }

    // Flight: she circles her target above the floor, or drifts around her home
    // point without one. She holds still while moulting and lets the dash carry
    // her during a swoop.

    private void fly(@Nullable LivingEntity target) {
        int a = action();
        // During the dash ticks fly does nothing, so the velocity swoop sets is not damped or
        // steered.
        if (a == SWOOP && age() >= SWOOP_GO && age() < SWOOP_STOP) {
            return;
        }
        Vec3 want;
        if (a == MOULT) {
            want = position();
        } else if (target != null) {
            boolean p2 = phase() >= 2;
            // One full circle takes about 2π / 0.013 ≈ 483 ticks in phase 1 and 2π / 0.022 ≈ 286
            // ticks in phase 2.
            this.orbit += p2 ? 0.022 : 0.013;
            // she closes in and drops lower while lashing; otherwise she keeps
            // her distance, a little closer once moulted
            double radius = a == LASH ? 3.0 : p2 ? 6.5 : 8.5;
            // The floor is looked up from one block above the target's feet, and her height is
            // measured from that floor.
            double floor = floorBelow(target.getX(), target.getY() + 1.0, target.getZ());
            want = new Vec3(target.getX() + Math.cos(this.orbit) * radius, floor + (a == LASH ? 2.6 : 4.2),
                    target.getZ() + Math.sin(this.orbit) * radius);
            face(target, 10.0F);
        } else {
            Vec3 h = this.home == null ? position() : this.home;
            want = h.add(Math.cos(tickCount * 0.01) * 3.0, 1.0 + Math.sin(tickCount * 0.03) * 0.5,
                    Math.sin(tickCount * 0.01) * 3.0);
        }
        // Steering pulls toward the wanted point. The pull is capped at length 4, so a point 10
        // blocks away pulls like one 4 blocks away.
        Vec3 steer = want.subtract(position());
        if (steer.length() > 4.0) {
            steer = steer.normalize().scale(4.0);
        }
        double accel = phase() >= 2 ? 0.07 : 0.05;
        // Old velocity keeps 82% and the steer is added. With a full steer of 4 and accel 0.05,
        // speed settles near 0.2 / 0.18 ≈ 1.1 blocks per tick.
        setDeltaMovement(getDeltaMovement().scale(0.82).add(steer.scale(accel)));
    }

    // Attack chooser: she lashes when close; otherwise a random roll picks one
    // of the moves that is off cooldown.

    private void choose(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        double dist = distanceTo(target);
        boolean sees = getSensing().hasLineOfSight(target);
        boolean p2 = phase() >= 2;
        float pace = p2 ? 0.7F : 1.0F;
        // One roll is made per idle tick. In phase 1 it is 0–11 and each ranged move owns one
        // value; in phase 2 it is 0–7 and swoop owns both 3 and 4, so moves come more often.
        int roll = random.nextInt(p2 ? 8 : 12);

        // The lash needs no roll and is checked first, so a close target always gets lashed once
        // the cooldown allows it.
        if (dist < 5.5 && this.lashCooldown <= 0) {
            // With pace 0.7 in phase 2 this becomes round(35.0) = 35 ticks.
            this.lashCooldown = Math.round(50 * pace);
            begin(LASH);
            return;
        }
        if (sees && this.spitCooldown <= 0 && roll == 0) {
            this.spitCooldown = Math.round(110 * pace);
            begin(SPIT);
            playSound(SoundEvents.SPIDER_AMBIENT, 2.0F, 0.5F);
            return;
        }
        HellBossConfig cfg = HellBossConfig.get();
        int cap = cfg == null ? 8 : cfg.empressMaxBrood;
        // Brood is skipped while 48 blocks around already hold the cap of minions, so a full brood
        // does not restart the cooldown.
        if (this.broodCooldown <= 0 && roll == 1 && minions(Mob.class, 48).size() < cap) {
            this.broodCooldown = Math.round(420 * pace);
            begin(BROOD);
            playSound(SoundEvents.SILVERFISH_AMBIENT, 3.0F, 0.4F);
            return;
        }
        if (this.dustCooldown <= 0 && roll == 2) {
            this.dustCooldown = Math.round(170 * pace);
            begin(DUST);
            return;
        }
        // The swoop needs line of sight and a target between 5 and 24 blocks away.
        if (sees && this.swoopCooldown <= 0 && dist > 5.0 && dist < 24.0
                && (roll == 3 || (p2 && roll == 4))) {
            // Phase 2 gives round(140 * 0.7) = 98 ticks; phase 1 gives 260.
            this.swoopCooldown = Math.round((p2 ? 140 : 260) * pace);
            begin(SWOOP);
            playSound(SoundEvents.PHANTOM_SWOOP, 3.0F, 0.5F);
        }
    }

    // Moves:

    private void lash() {
        Vec3 fwd = fwd();
        // The sweep is centred 2.5 blocks ahead of her.
        Vec3 c = position().add(fwd.scale(2.5));
        for (LivingEntity victim : this.level()
                .getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.5, 3.0, 4.5), this::hostileTo)) {
            // The box is wide enough to find candidates; only those within 4 blocks horizontally
            // of the sweep centre are hit.
            if (victim.position().subtract(c).horizontalDistance() > 4.0) {
                continue;
            }
            if (victim.hurt(damageSources().mobAttack(this), damage(1.0))) {
                // Knockback takes the negated facing, which pushes the victim along her facing,
                // away from her. Only victims the hurt call accepts are pushed.
                victim.knockback(0.9, -fwd.x, -fwd.z);
            }
        }
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.6F);
    }

    private void spit(LivingEntity target) {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        // In phase 2 three globs are thrown, otherwise one.
        int globs = phase() >= 2 ? 3 : 1;
        // The aim leads the target by its horizontal velocity times 14 * 0.7 = 9.8 ticks; vertical
        // motion is ignored.
        Vec3 lead = target.position().add(target.getDeltaMovement().multiply(1, 0, 1).scale(SPIT_FLIGHT * 0.7));
        // A horizontal vector at right angles to her facing, used to spread the globs sideways.
        Vec3 side = new Vec3(-fwd().z, 0, fwd().x);
        for (int i = 0; i < globs; i++) {
            // With three globs the offsets are (i - 1) * 3, giving -3, 0 and +3 blocks; a single
            // glob lands on the lead point.
            Vec3 at = lead.add(side.scale((i - (globs - 1) * 0.5) * 3.0));
            Vec3 land = onFloor(at);
            HellFxEntity.spawn(level, 1, mouth(), land, 2.5F, 14, 0, this, damage(0.5));
        }
        playSound(SoundEvents.LLAMA_SPIT, 3.0F, 0.4F);
    }

    // Places three egg sacs: on walls found by casting out around the target
    // where possible, the rest on the floor nearby. The sacs hatch Hell
    // Caterpillars.
    private void brood(@Nullable LivingEntity target) {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        HellBossConfig cfg = HellBossConfig.get();
        // Each sac carries at least one hatchling, or 2 without a config.
        int per = cfg == null ? 2 : Math.max(1, cfg.empressBroodPerSac);
        Vec3 center = target != null ? target.position().add(0, 1.2, 0) : position();
        List<BlockHitResult> walls = new ArrayList<>();
        // Twelve rays 30 degrees apart go out from a random start angle and stop once three wall
        // hits are found.
        double start = random.nextDouble() * 6.2831855F;
        for (int i = 0; i < 12 && walls.size() < 3; i++) {
            double ang = start + i * 6.2831855F / 12.0;
            // Each ray runs 14 blocks out and rises 0.6 blocks.
            Vec3 end = center.add(Math.cos(ang) * 14.0, 0.6, Math.sin(ang) * 14.0);
            BlockHitResult hit = level.clip(new ClipContext(center, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // Hits on top or bottom faces are dropped, so only side faces count as walls.
            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis() != Direction.Axis.Y) {
                walls.add(hit);
            }
        }
        int made = 0;
        for (BlockHitResult hit : walls) {
            Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            // The sac is set 0.05 blocks out from the wall along the face normal, and is given
            // that normal as its direction.
            HellFxEntity.spawn(level, 3, hit.getLocation().add(n.scale(0.05)), n, 1.0F, 40, per,
                    this, 0.0F);
            made++;
        }
        // Sacs still missing out of three are put on the floor at random points 6 blocks from the
        // centre.
        for (int i = made; i < 3; i++) {
            double ang = random.nextDouble() * 6.2831855F;
            Vec3 at = onFloor(center.add(Math.cos(ang) * 6.0, 0, Math.sin(ang) * 6.0));
            HellFxEntity.spawn(level, 3, at, new Vec3(0, 1, 0), 1.0F, 40, per, this, 0.0F);
        }
    }

    /** Egg sacs hatch here, up to the brood cap. */
    void hatch(Vec3 at, int count) {
        HellBossConfig cfg = HellBossConfig.get();
        int cap = cfg == null ? 8 : cfg.empressMaxBrood;
        // The cap is checked before each spawn, so a sac can hatch fewer than count, or none.
        for (int i = 0; i < count; i++) {
            if (minions(Mob.class, 48).size() >= cap) {
                break;
            }
            spawnMinion(MonsterEntityTypes.HELL_CATERPILLAR.get(),
                    at.add((random.nextDouble() - 0.5) * 0.6, 0, (random.nextDouble() - 0.5) * 0.6));
        }
        // The hatch sound plays even when nothing was spawned.
        level().playSound(null, BlockPos.containing(at), SoundEvents.TURTLE_EGG_HATCH, getSoundSource(), 2.0F, 0.6F);
    }

    private void dust(LivingEntity target, int index) {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        Vec3 at = switch (index) {
            // Cloud 0 is at her own spot, 1 is halfway to the target, and 2 is at the target; the
            // default covers index 2.
            case 0 -> position();
            case 1 -> position().lerp(target.position(), 0.5);
            default -> target.position();
        };
        Vec3 ground = onFloor(at);
        // Clouds last 110 ticks in phase 2 and 90 otherwise.
        int life = phase() >= 2 ? 110 : 90;
        HellFxEntity.spawn(level, 2, ground, Vec3.ZERO, 3.2F, life, 0, this, damage(0.18));
        playSound(SoundEvents.PHANTOM_FLAP, 3.0F, 0.5F);
    }

    private void swoop(@Nullable LivingEntity target, int t) {
        // Ticks 0–11 are the wind-up: she faces the target and climbs by 0.04 each tick.
        if (t < SWOOP_GO) {
            face(target, 20.0F);
            setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
            // The dash direction is set at tick 11, toward one block above the target's feet. If
            // the target is too close, her facing is used instead; if there is no target, the last
            // dash is kept.
            if (t == SWOOP_GO - 1 && target != null) {
                Vec3 aim = target.position().add(0, 1, 0).subtract(position());
                this.dash = aim.lengthSqr() < 1.0e-4 ? fwd() : aim.normalize();
            }
        } else if (t < SWOOP_STOP) {
            // The dash sets her speed outright: 1.05 blocks per tick, or 1.3 in phase 2.
            setDeltaMovement(this.dash.scale(phase() >= 2 ? 1.3 : 1.05));
            for (LivingEntity victim : this.level()
                    .getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.0), this::hostileTo)) {
                // Victims still well inside their hurt immunity are skipped, so one dash does not
                // retry them every tick.
                if (victim.invulnerableTime > 10) {
                    continue;
                }
                if (victim.hurt(damageSources().mobAttack(this), damage(1.1))) {
                    victim.knockback(1.4, -this.dash.x, -this.dash.z);
                }
            }
        } else {
            // After the dash she slows by 30% per tick until SWOOP_TICKS.
            setDeltaMovement(getDeltaMovement().scale(0.7));
            if (t >= SWOOP_TICKS) {
                end();
            }
        }
    }

    private void shed() {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        // The Moth Husk: left on the floor below her and owned by her.
        MothHuskEntity husk = HellBossRegistration.MOTH_HUSK.get().create(level);
        if (husk != null) {
            Vec3 at = onFloor(position());
            husk.moveTo(at.x, at.y, at.z, getYRot(), 0);
            // She is set as the owner, which die later matches to crumble the husk.
            husk.setOwner(this);
            level.addFreshEntity(husk);
        }
        HellFxEntity.visual(level, 4, position().add(0, 2.0, 0), Vec3.ZERO,
                3.0F, 16, 0);
        // An upward kick as the hide is shed.
        setDeltaMovement(getDeltaMovement().add(0, 0.5, 0));
        playSound(SoundEvents.WOOL_BREAK, 3.0F, 0.5F);
        playSound(SoundEvents.PHANTOM_FLAP, 3.0F, 0.8F);
    }

    @Override
    public void die(@NotNull DamageSource source) {
        super.die(source);
        if (this.level() instanceof ServerLevel level) {
            // On death, each husk she owns within 96 blocks is crumbled.
            for (MothHuskEntity husk : level.getEntitiesOfClass(MothHuskEntity.class, getBoundingBox().inflate(96.0),
                    h -> h.ownedBy(this))) {
                husk.crumble();
            }
        }
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Before the shed, damage is quartered: a hit of 1000 lands as 250.
        if (action() == MOULT && actionAge(0) < MOULT_AT) {
            amount *= 0.25F;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Home is written only when set. On load it is read back only if HomeX exists; otherwise
        // it is taken again on the first tick.
        if (this.home != null) {
            tag.putDouble("HomeX", this.home.x);
            tag.putDouble("HomeY", this.home.y);
            tag.putDouble("HomeZ", this.home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("HomeX")) {
            this.home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PHANTOM_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.PHANTOM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PHANTOM_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    @Override
    public float getVoicePitch() {
        // Pitch lies between 0.4 and 0.5.
        return 0.4F + random.nextFloat() * 0.1F;
    }
}
