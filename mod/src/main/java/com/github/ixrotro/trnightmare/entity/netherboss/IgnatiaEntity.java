/*
 * Drives a stationary boss through three stages, and runs on the server tick. Each tick,
 * customServerAiStep counts down the attack cooldowns while he is idle, pins him to his home spot
 * and handles giant-stage upkeep. It then either picks a new action in choose or advances the
 * current one, firing its effect when the action's age hits a fixed tick. Stage changes arrive
 * through onPhase, which starts the guard summon or the rise. The rise writes the synced lake
 * start tick that lakeLevel eases from, and the raised islands are later queried by slam, sink and
 * lakeBurn.
 */
package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ignatia, a stationary nether boss fought in three stages: the throne, the guards (salamanders
 * are summoned), and the giant (islands rise around him, he grows and the lava lake fills).
 * In the giant stage islands can sink and the lake burns anyone not on a platform.
 */
public class IgnatiaEntity extends NetherBossEntity {

    public static final List<String> STAGES = List.of("throne", "guards", "giant");

    // actions
    public static final int VOLLEY = 1;     // lobbed fireballs
    /**
     * Action ids are matched in the switch of customServerAiStep; an id with no case there ends
     * the action at once through the default branch.
     */
    public static final int ERUPT = 2;      // eruptions under foes and around the lake
    public static final int RAY = 3;        // fire ray
    public static final int NOVA = 4;       // close-range ring
    public static final int GUARDS = 5;     // summon salamander guards
    public static final int WAVE = 6;       // lake wave
    public static final int RISE = 7;       // raise the islands, fill the lake, grow
    public static final int SLAM = 8;       // slam the island under a target
    public static final int SINK = 9;       // sink some islands
    public static final int SWEEP = 10;     // frontal sweep

    /**
     * Each *_TICKS value is the age at which the action ends (age >= it); each *_AT or *_HIT value
     * is the single age at which its effect fires, checked with ==, so it fires once.
     */
    public static final int VOLLEY_TICKS = 34;
    public static final int VOLLEY_AT = 14;
    public static final int ERUPT_TICKS = 30;
    public static final int ERUPT_AT = 10;
    public static final int RAY_TICKS = 52;
    public static final int RAY_AT = 6;
    public static final int RAY_WARN = 30;
    public static final int NOVA_TICKS = 26;
    public static final int NOVA_AT = 8;
    public static final int GUARDS_TICKS = 44;
    public static final int GUARDS_AT = 18;
    public static final int WAVE_TICKS = 44;
    public static final int WAVE_AT = 16;
    /**
     * A wave begins with WAVE at age 16 and sends a second wave at age 30.
     */
    public static final int WAVE_AGAIN = 30;
    /**
     * Rise timeline by action age: blast at 10, islands at 20, lake starts filling at 40, growth
     * at 60, end at 100.
     */
    public static final int RISE_TICKS = 100;
    public static final int RISE_GROW = 10;
    public static final int RISE_GROWN = 60;
    /**
     * Also used outside the rise: when no platforms exist in the giant stage, islands are
     * re-raised with RISE_ISLANDS - RISE_GROW, i.e. 10.
     */
    public static final int RISE_ISLANDS = 20;
    public static final int RISE_LAKE = 40;
    public static final int LAKE_RISE = 50;          // ticks for the pool to fill
    /**
     * Peak lava height above home.y; lakeBurn only runs once the eased level passes 0.3, which the
     * smoothstep reaches about halfway through the fill.
     */
    public static final float LAKE_LEVEL = 0.55F;
    public static final int SLAM_TICKS = 44;
    public static final int SLAM_HIT = 26;
    public static final int SINK_TICKS = 30;
    public static final int SINK_AT = 10;
    public static final int SWEEP_TICKS = 50;
    public static final int SWEEP_HIT = 30;

    /**
     * A fixed modifier id lets growGiant check hasModifier, so repeated calls add the scale bonus
     * only once.
     */
    private static final ResourceLocation GIANT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ignatia_giant");
    /**
     * Synced so clients can evaluate lakeLevel too. The default of -100_000 lies so far in the
     * past that lakeLevel clamps to full, e.g. at game time 24000, (24000 + 100000) / 50 = 2480,
     * which clamps to 1 and gives 0.55.
     */
    private static final EntityDataAccessor<Integer> LAKE_START =
            SynchedEntityData.defineId(IgnatiaEntity.class, EntityDataSerializers.INT);

    /**
     * Cooldowns count down one per tick, but only while no action runs; slamCd is the exception
     * and also counts during actions.
     */
    private int volleyCd = 40;
    private int eruptCd = 90;
    private int rayCd = 140;
    private int novaCd = 0;
    private int guardsCd = 200;
    private int waveCd = 80;
    private int slamCd = 60;
    private int sinkCd = 160;
    private int sweepCd = 120;
    /**
     * Consecutive choose calls with a foe close by (4.5 blocks, 6 when giant); resets to 0 as soon
     * as none are near, or when the nova fires.
     */
    private int crowded;
    /**
     * Impact point fixed when the slam is chosen, so the blow lands where the target stood then,
     * not where it moves to.
     */
    private Vec3 slamAt = Vec3.ZERO;

    public IgnatiaEntity(EntityType<? extends IgnatiaEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24000.0)
                .add(Attributes.ATTACK_DAMAGE, 450.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 95.0)
                .add(Attributes.ARMOR_TOUGHNESS, 30.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 30000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 2_000_000.0)
                .add(TensuraAttributes.MAX_AURA, 1_000_000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LAKE_START, -100_000);
    }

    @Override
    protected void applyStats(NetherBossConfig cfg) {
        setCoreStats(cfg.ignatiaHealth, cfg.ignatiaSpiritualHealth, cfg.ignatiaAttack, cfg.ignatiaArmor);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    protected String langKey() {
        return "trnightmare.ignatia";
    }

    /**
     * The phase argument is ignored: every stage change uses the same health fraction, 0.5 when no
     * config is loaded.
     */
    @Override
    protected double phaseThreshold(int phase) {
        NetherBossConfig cfg = NetherBossConfig.get();
        return cfg == null ? 0.5 : cfg.ignatiaPhaseHealth;
    }

    @Override
    protected boolean canAdvance() {
        // never interrupt the rise or the guards' arrival
        return action() != RISE && action() != GUARDS;
    }

    @Override
    public double arenaRadius() {
        // the arena is the lava lake
        return lakeRadius();
    }

    /**
     * Configured radius with a floor of 8 blocks; 14 without config. Erupt, wave, lakeBurn and the
     * arena all scale from this.
     */
    public double lakeRadius() {
        NetherBossConfig cfg = NetherBossConfig.get();
        return cfg == null ? 14.0 : Math.max(8.0, cfg.ignatiaLakeRadius);
    }

    public boolean giant() {
        return phase() >= 3;
    }

    /** Rising lava level above home.y, eased over [LAKE_RISE] ticks from the moment it was set. */
    public float lakeLevel(float partial) {
        if (!giant()) return 0;
        float t = (level().getGameTime() - entityData.get(LAKE_START) + partial) / LAKE_RISE;
        float f = Mth.clamp(t, 0, 1);
        return LAKE_LEVEL * f * f * (3 - 2 * f);
    }

    /**
     * The config value is clamped to 1..4. growGiant adds (scale - 1) as a base multiplier, so
     * with the default 2.6 a base scale of 1 becomes 2.6.
     */
    private double giantScale() {
        NetherBossConfig cfg = NetherBossConfig.get();
        return cfg == null ? 2.6 : Mth.clamp(cfg.ignatiaGiantScale, 1, 4);
    }

    /**
     * Phase 2 opens with a forced guard summon. Phase 3 forces the rise, starts the lake start
     * tick 40 ticks ahead (the age at which rise() writes it again), and kills every minion within
     * 48 blocks.
     */
    @Override
    protected void onPhase(int phase) {
        if (phase == 2) {
            begin(GUARDS);
            say("trnightmare.ignatia.guards");
            playSound(SoundEvents.BLAZE_AMBIENT, 4, 0.4F);
        } else if (phase == 3) {
            begin(RISE);
            // the lake stays empty until the rise starts filling it
            entityData.set(LAKE_START, (int) level().getGameTime() + RISE_LAKE);
            say("trnightmare.ignatia.giant");
            playSound(SoundEvents.WITHER_SPAWN, 3, 0.6F);
            // clear out the remaining guards
            for (Mob m : minions(Mob.class, 48)) m.kill();
        }
    }

    /**
     * No movement goals are registered; he never paths, and only floats and acquires targets
     * (whoever hurt him first, else the nearest player).
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    private void growGiant() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null && !scale.hasModifier(GIANT_ID)) {
            scale.addPermanentModifier(new AttributeModifier(GIANT_ID, giantScale() - 1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Ordering matters: cooldowns and anchoring run first, then the giant upkeep, then either
     * choosing or advancing, so a new action picked this tick only starts advancing on the next
     * one.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (slamCd > 0) slamCd--;
        if (!acting()) {
            if (volleyCd > 0) volleyCd--;
            if (eruptCd > 0) eruptCd--;
            if (rayCd > 0) rayCd--;
            if (novaCd > 0) novaCd--;
            if (guardsCd > 0) guardsCd--;
            if (waveCd > 0) waveCd--;
            if (sinkCd > 0) sinkCd--;
            if (sweepCd > 0) sweepCd--;
        }
        // he stays anchored at home
        anchor();
        if (giant()) {
            // Held back during the rise so the growth lands at RISE_GROWN rather than on the first
            // giant tick.
            if (action() != RISE) growGiant();
            // Restores the islands whenever every platform is gone in the giant stage.
            if (platforms().isEmpty() && action() != RISE) raiseIslands(RISE_ISLANDS - RISE_GROW);
            // the risen lava burns anyone standing in it
            if (tickCount % 10 == 0 && lakeLevel(0) > 0.3F) lakeBurn();
        }

        LivingEntity target = getTarget();
        // A dead target counts as none; choose then returns without acting, so he idles until a
        // live target appears.
        if (target != null && !target.isAlive()) target = null;
        if (!acting()) {
            choose(target);
            return;
        }
        int t = age();
        switch (action()) {
            case VOLLEY -> {
                face(target, 10);
                if (t == VOLLEY_AT) volley();
                if (t >= VOLLEY_TICKS) end();
            }
            case ERUPT -> {
                if (t == ERUPT_AT) erupt();
                if (t >= ERUPT_TICKS) end();
            }
            case RAY -> {
                if (t < RAY_AT) face(target, 12);
                if (t == RAY_AT) ray(target);
                if (t >= RAY_TICKS) end();
            }
            case NOVA -> {
                if (t == NOVA_AT) nova();
                if (t >= NOVA_TICKS) end();
            }
            case GUARDS -> {
                if (t == GUARDS_AT) guards();
                if (t >= GUARDS_TICKS) end();
            }
            case WAVE -> {
                if (t == WAVE_AT || t == WAVE_AGAIN) wave();
                if (t >= WAVE_TICKS) end();
            }
            // These three cases end themselves inside their helper methods.
            case RISE -> rise(t);
            case SLAM -> slam(target, t);
            case SINK -> {
                if (t == SINK_AT) sink();
                if (t >= SINK_TICKS) end();
            }
            case SWEEP -> sweep(target, t);
            default -> end();
        }
    }

    /** Pulls him back onto his home spot horizontally and stops any pathing. */
    private void anchor() {
        if (!hasHome()) return;
        Vec3 d = home().subtract(position()).multiply(1, 0, 1);
        if (d.length() > 0.3) {
            Vec3 v = d.length() > 0.4 ? d.normalize().scale(0.4) : d;
            setDeltaMovement(v.x, getDeltaMovement().y, v.z);
        } else {
            setDeltaMovement(0, getDeltaMovement().y, 0);
        }
        getNavigation().stop();
    }

    /**
     * Priority: guards, then nova, then sink, slam and sweep in the giant stage, then wave, ray,
     * erupt and volley. Each branch sets its cooldown and begins its action. If nothing qualifies,
     * he stays idle and choose runs again next tick.
     */
    private void choose(@Nullable LivingEntity target) {
        if (target == null) return;
        face(target, 6);
        double dist = distanceTo(target);
        int p = phase();
        int near = foes(giant() ? 6 : 4.5).size();
        crowded = near > 0 ? crowded + 1 : 0;

        // Only in the guard stage, and only when fewer than 2 minions remain within 40 blocks.
        if (p >= 2 && !giant() && guardsCd <= 0 && minions(Mob.class, 40).size() < 2) {
            guardsCd = 600;
            begin(GUARDS);
            return;
        }
        // Nova needs more than 30 consecutive idle ticks with a foe close by, and never happens in
        // the giant stage.
        if (!giant() && crowded > 30 && novaCd <= 0) {
            novaCd = 100;
            crowded = 0;
            begin(NOVA);
            playSound(SoundEvents.BLAZE_SHOOT, 3, 0.4F);
            return;
        }
        // One roll gates several branches. For example, a giant roll of 1 tries slam, then ray if
        // the foe is farther than 5 blocks, then erupt; volley needs no roll at all.
        int roll = random.nextInt(giant() ? 5 : 6);
        if (giant()) {
            if (sinkCd <= 0 && roll == 0) {
                sinkCd = 260;
                begin(SINK);
                playSound(SoundEvents.BASALT_BREAK, 4, 0.4F);
                return;
            }
            if (slamCd <= 0 && roll <= 2) {
                slamCd = 90;
                // Defaults to the target's feet; if the target stands on an island, the slam
                // targets the top centre of that island instead.
                slamAt = target.position();
                MoltenPlatformEntity under = islandUnder(target);
                if (under != null) {
                    slamAt = new Vec3(under.getX(), under.getBoundingBox().maxY, under.getZ());
                }
                setAim(slamAt);
                begin(SLAM);
                return;
            }
            if (sweepCd <= 0 && roll == 3) {
                sweepCd = 200;
                setAim(target.position());
                begin(SWEEP);
                playSound(SoundEvents.RAVAGER_ROAR, 3, 0.5F);
                return;
            }
        }
        if (p >= 2 && !giant() && waveCd <= 0 && roll == 0) {
            waveCd = 160;
            begin(WAVE);
            return;
        }
        if (rayCd <= 0 && dist > 5 && roll <= 1) {
            rayCd = giant() ? 180 : 150;
            begin(RAY);
            playSound(SoundEvents.WARDEN_SONIC_CHARGE, 2, 1.5F);
            return;
        }
        if (eruptCd <= 0 && roll <= 3) {
            eruptCd = giant() ? 110 : 130;
            begin(ERUPT);
            playSound(SoundEvents.LAVA_AMBIENT, 3, 0.6F);
            return;
        }
        if (volleyCd <= 0) {
            volleyCd = giant() ? 70 : 80;
            begin(VOLLEY);
        }
    }

    @Nullable
    private MoltenPlatformEntity islandUnder(LivingEntity target) {
        for (MoltenPlatformEntity p : platforms()) {
            if (p.supports(target)) return p;
        }
        return null;
    }

    /**
     * Point in front and above him that scales with his size. At scale 2.6 it is 2.08 blocks
     * forward and 7.54 up.
     */
    private Vec3 sceptre() {
        double s = getScale();
        return position().add(fwd().scale(0.8 * s)).add(0, 2.9 * s, 0);
    }

    /** Living foes sorted by distance, nearest first. */
    private List<LivingEntity> foesByDistance(double r) {
        List<LivingEntity> foes = new ArrayList<>(foes(r));
        foes.sort((a, b) -> Double.compare(a.distanceToSqr(this), b.distanceToSqr(this)));
        return foes;
    }

    /**
     * Shot count is 3, 5 or 6 by stage. The first shots go one per foe, nearest first, at the
     * foe's position led by 12 ticks of horizontal velocity. Later shots cycle back through the
     * foes with up to ±3 blocks of random offset. For example, 2 foes and 5 shots: foe0 and foe1
     * exactly, then foe0, foe1 and foe0 scattered. With no foes, each shot lands 8 blocks from him
     * at a random angle.
     */
    private void volley() {
        ServerLevel level = server();
        if (level == null) return;
        int n = giant() ? 6 : phase() >= 2 ? 5 : 3;
        List<LivingEntity> foes = foesByDistance(30);
        Vec3 from = sceptre();
        for (int i = 0; i < n; i++) {
            Vec3 at;
            if (!foes.isEmpty()) {
                LivingEntity v = foes.get(i % foes.size());
                double spread = i < foes.size() ? 0 : 3;
                at = v.position().add(v.getDeltaMovement().multiply(12, 0, 12))
                        .add((random.nextDouble() - 0.5) * spread * 2, 0, (random.nextDouble() - 0.5) * spread * 2);
            } else {
                double a = random.nextDouble() * Mth.TWO_PI;
                at = position().add(Math.cos(a) * 8, 0, Math.sin(a) * 8);
            }
            at = onFloor(at.add(0, 1, 0));
            NetherFxEntity.spawn(level, 12, from, at, 2.4F, 22 + i * 3, 0, this, damage(0.8));
        }
        playSound(SoundEvents.GHAST_SHOOT, 3, 0.5F);
    }

    /**
     * The n++ check lets at most 4 foes get an eruption. The extra random spots lie between 4 and
     * lakeRadius - 1 blocks from home; with a radius of 14 that is 4 to 13.
     */
    private void erupt() {
        ServerLevel level = server();
        if (level == null) return;
        // under the 4 nearest foes, plus a few random spots around the lake
        List<LivingEntity> foes = foesByDistance(30);
        int n = 0;
        for (LivingEntity v : foes) {
            if (n++ >= 4) break;
            Vec3 at = onFloor(v.position().add(0, 0.5, 0));
            NetherFxEntity.spawn(level, 11, at, Vec3.ZERO, 1.9F, 52, 1, this, damage(1.2));
        }
        int extra = phase() >= 2 ? 3 : 1;
        for (int i = 0; i < extra; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double r = 4 + random.nextDouble() * (lakeRadius() - 5);
            Vec3 at = onFloor(home().add(Math.cos(a) * r, 2, Math.sin(a) * r));
            NetherFxEntity.spawn(level, 11, at, Vec3.ZERO, 1.9F, 52, 1, this, damage(1.2));
        }
    }

    /**
     * Aim is horizontal only. It falls back to facing when there is no target or the target is
     * straight above, so normalize never sees a zero vector. The end point is 26 blocks out and is
     * stored through setAim.
     */
    private void ray(@Nullable LivingEntity target) {
        ServerLevel level = server();
        if (level == null) return;
        Vec3 from = sceptre();
        Vec3 d = target == null ? fwd() : target.position().subtract(position()).multiply(1, 0, 1);
        d = d.lengthSqr() < 1.0E-4 ? fwd() : d.normalize();
        Vec3 to = position().add(d.scale(26)).add(0, 0.6, 0);
        setAim(to);
        NetherFxEntity.spawn(level, 13, from, to, giant() ? 1.6F : 1.2F,
                50, RAY_WARN, this, damage(0.5));
    }

    private void nova() {
        ServerLevel level = server();
        if (level == null) return;
        NetherFxEntity.spawn(level, 15, position().add(0, 0.05, 0), Vec3.ZERO,
                6.5F, 26, 2, this, damage(0.9));
    }

    /**
     * Spawns only the missing guards, indexing the slots from the current count. Slot angles are
     * yaw + 90° + (i - want/2 + 0.5) × 0.7 rad; for want = 4 the offsets are -1.05, -0.35, 0.35
     * and 1.05 rad, 4 blocks out. The sound plays even if no guard is needed.
     */
    private void guards() {
        NetherBossConfig cfg = NetherBossConfig.get();
        int want = cfg == null ? 4 : cfg.ignatiaGuards;
        int have = minions(Mob.class, 48).size();
        ServerLevel level = server();
        for (int i = have; i < want; i++) {
            // spread in an arc beside him
            double a = getYRot() * Mth.DEG_TO_RAD + Math.PI / 2 + (i - want * 0.5 + 0.5) * 0.7;
            Vec3 at = onFloor(position().add(-Math.sin(a) * 4, 1, Math.cos(a) * 4));
            Mob guard = spawnMinion(MonsterEntityTypes.SALAMANDER.get(), at);
            if (guard != null && level != null) {
                NetherFxEntity.visual(level, 11, at, Vec3.ZERO, 1.2F, 30, 3);
            }
        }
        playSound(SoundEvents.BLAZE_AMBIENT, 3, 0.5F);
    }

    /**
     * The wave's radius reaches 4 blocks past the lake edge, so standing at the rim does not
     * escape it.
     */
    private void wave() {
        ServerLevel level = server();
        if (level == null) return;
        NetherFxEntity.spawn(level, 14, position().add(0, 0.05, 0), Vec3.ZERO,
                (float) lakeRadius() + 4, 40, 2, this, damage(1.1));
        playSound(SoundEvents.LAVA_AMBIENT, 4, 0.4F);
    }

    /**
     * Each step fires on one exact age; end() at RISE_TICKS is the only way out, because
     * canAdvance blocks stage changes meanwhile.
     */
    private void rise(int t) {
        if (t == RISE_GROW) {
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 4, 0.4F);
            ServerLevel level = server();
            if (level != null) NetherFxEntity.spawn(level, 15, position().add(0, 0.05, 0),
                    Vec3.ZERO, 5, 26, 2, this, damage(0.3));
        }
        if (t == RISE_ISLANDS) {
            raiseIslands(30);
            playSound(SoundEvents.PISTON_EXTEND, 3, 0.4F);
        }
        if (t == RISE_LAKE) {
            entityData.set(LAKE_START, (int) level().getGameTime());
            playSound(SoundEvents.LAVA_AMBIENT, 4, 0.4F);
        }
        if (t == RISE_GROWN) growGiant();
        if (t >= RISE_TICKS) end();
    }

    /** Raises one or two rings of platforms around home. */
    private void raiseIslands(int rise) {
        NetherBossConfig cfg = NetherBossConfig.get();
        int n = cfg == null ? 9 : Math.max(4, cfg.ignatiaIslands);
        double r = cfg == null ? 6.5 : cfg.ignatiaIslandRadius;
        boolean outer = cfg == null || cfg.ignatiaOuterIslands;
        Vec3 h = home();
        // the outer ring is wider and offset by half a step
        for (int ring = 0; ring < (outer ? 2 : 1); ring++) {
            double rr = r + ring * 4.5;
            for (int i = 0; i < n; i++) {
                double a = (i + ring * 0.5) * Mth.TWO_PI / n;
                Vec3 c = new Vec3(h.x + Math.cos(a) * rr, h.y, h.z + Math.sin(a) * rr);
                raisePlatform(c, 4, 1, 0, rise + ring * 8);
            }
        }
    }

    /** Burns foes standing in the risen lava and not on a platform. */
    private void lakeBurn() {
        NetherBossConfig cfg = NetherBossConfig.get();
        double scale = cfg == null ? 0.15 : cfg.ignatiaLavaDamage;
        Vec3 h = home();
        for (LivingEntity victim : foesAround(h, lakeRadius() + 0.5, 3)) {
            if (victim.getY() > h.y + lakeLevel(0) + 0.3) continue; // standing above the lava
            // the islands are safe ground
            if (onPlatform(victim)) continue;
            if (scorch(victim, scale, 60)) {
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 20, 1), this);
            }
        }
    }

    /**
     * Turns toward slamAt throughout, hits once at SLAM_HIT within 3.4 blocks, and pushes victims
     * outward from the impact. A victim dead centre is pushed along his facing instead. Clearing
     * invulnerableTime lets the blow land even right after other damage.
     */
    private void slam(@Nullable LivingEntity target, int t) {
        faceTo(slamAt, 12);
        if (t == SLAM_HIT) {
            ServerLevel level = server();
            if (level != null) NetherFxEntity.visual(level, 8, slamAt.add(0, 0.05, 0),
                    Vec3.ZERO, 3.6F, 20, 2);
            for (LivingEntity victim : foesAround(slamAt, 3.4, 3)) {
                Vec3 out = victim.position().subtract(slamAt).multiply(1, 0, 1);
                Vec3 kb = out.lengthSqr() < 1.0E-4 ? fwd() : out.normalize();
                victim.invulnerableTime = 0;
                if (strike(victim, 1.6, kb.scale(0.8).add(0, 0.5, 0))) scorch(victim, 0, 60);
            }
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 3, 0.5F);
        }
        if (t >= SLAM_TICKS) end();
    }

    /**
     * Budget is min(max - sinking, half the islands - sinking). For example, 18 islands, max 2 and
     * 1 already sinking gives min(1, 8) = 1. Islands with a foe on them come first in the pool,
     * then the rest. A candidate within 7 blocks of an earlier pick is skipped, so fewer than
     * budget may sink.
     */
    private void sink() {
        NetherBossConfig cfg = NetherBossConfig.get();
        int max = cfg == null ? 2 : Math.max(0, cfg.ignatiaMaxSunk);
        List<MoltenPlatformEntity> all = new ArrayList<>(platforms());
        int sunk = 0;
        for (MoltenPlatformEntity p : all) if (p.sinking()) sunk++;
        int budget = Math.min(max - sunk, all.size() / 2 - sunk);
        if (budget <= 0) return;
        // occupied islands are picked first; picks stay at least 7 blocks apart
        List<MoltenPlatformEntity> occupied = new ArrayList<>();
        List<LivingEntity> foes = foes(lakeRadius() + 4);
        for (MoltenPlatformEntity p : all) {
            if (p.sinking()) continue;
            for (LivingEntity v : foes) if (p.supports(v)) { occupied.add(p); break; }
        }
        List<MoltenPlatformEntity> picks = new ArrayList<>();
        List<MoltenPlatformEntity> pool = new ArrayList<>(occupied);
        for (MoltenPlatformEntity p : all) if (!p.sinking() && !pool.contains(p)) pool.add(p);
        for (MoltenPlatformEntity p : pool) {
            if (picks.size() >= budget) break;
            boolean near = false;
            for (MoltenPlatformEntity q : picks) if (q.distanceTo(p) < 7) near = true;
            if (!near) picks.add(p);
        }
        for (MoltenPlatformEntity p : picks) p.sink(120);
    }

    /**
     * Tracks the target until age 24, then the aim freezes so the sweep can be dodged. At
     * SWEEP_HIT it hits foes within 13.5 blocks horizontally whose direction has a dot of at least
     * 0.42 with the aim, about 65° either side. All victims are knocked the same way,
     * perpendicular to the aim.
     */
    private void sweep(@Nullable LivingEntity target, int t) {
        if (t < 24) {
            if (target != null) setAim(target.position());
            faceTo(aim(), 8);
        }
        if (t == SWEEP_HIT) {
            Vec3 d = aim().subtract(position()).multiply(1, 0, 1);
            d = d.lengthSqr() < 1.0E-4 ? fwd() : d.normalize();
            for (LivingEntity victim : foes(14)) {
                Vec3 rel = victim.position().subtract(position()).multiply(1, 0, 1);
                if (rel.length() > 13.5 || rel.lengthSqr() < 1.0E-4 || rel.normalize().dot(d) < 0.42) continue;
                // knock victims sideways across the arc
                Vec3 side = new Vec3(-d.z, 0, d.x);
                victim.invulnerableTime = 0;
                if (strike(victim, 1.3, side.scale(0.9).add(0, 0.4, 0))) scorch(victim, 0, 60);
            }
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 4, 0.3F);
        }
        if (t >= SWEEP_TICKS) end();
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // loaded in the giant stage: the lake is already full
        if (phase() >= 3) entityData.set(LAKE_START, -100_000);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.BLAZE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.BLAZE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.BLAZE_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    public float getVoicePitch() {
        // A fixed deep pitch when giant; otherwise a random pitch between 0.7 and 0.78.
        return giant() ? 0.35F : 0.7F + random.nextFloat() * 0.08F;
    }
}
