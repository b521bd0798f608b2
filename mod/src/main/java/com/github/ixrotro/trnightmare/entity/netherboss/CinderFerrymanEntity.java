package com.github.ixrotro.trnightmare.entity.netherboss;

import com.github.ixrotro.trnightmare.config.mob.NetherBossConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cinder Ferryman — a boss that poles round a ring river centred on his home.
 * Foes in the river are dragged along by the current and scorched. He sweeps
 * close foes toward the river, hooks far ones into it, fires lanterns, and
 * sends a wake round the ring when someone is wading. In the hull phase his
 * hull scorches nearby foes, he moves faster and he can ram.
 */
public class CinderFerrymanEntity extends NetherBossEntity {
    public static final List<String> STAGES = List.of("river", "hull");

    public static final int SWEEP = 1;
    public static final int HOOK = 2;
    public static final int LANTERN = 3;
    public static final int WAKE = 4;
    public static final int RAM = 5;
    public static final int IGNITE = 6;

    public static final int SWEEP_TICKS = 28;
    public static final int SWEEP_HIT = 14;

    public static final int HOOK_TICKS = 42;
    public static final int HOOK_LOCK = 10;
    public static final int HOOK_THROW = 18;
    public static final int HOOK_YANK = 34;

    public static final int LANTERN_TICKS = 36;
    public static final int LANTERN_AT = 16;

    public static final int WAKE_TICKS = 40;
    public static final int WAKE_AT = 20;

    public static final int RAM_WIND = 18;
    public static final int RAM_RUN = 26;
    public static final int RAM_TICKS = 52;

    public static final int IGNITE_TICKS = 50;
    public static final int IGNITE_AT = 22;

    /** Current-surge duration after a Wake (super strong flow). */
    public static final int SURGE_TICKS = 100;

    private static final EntityDataAccessor<Integer> DIR =
            SynchedEntityData.defineId(CinderFerrymanEntity.class, EntityDataSerializers.INT);
    // Current-surge expiry (gameTime). > now means the flow is "super strong".
    private static final EntityDataAccessor<Integer> SURGE_UNTIL =
            SynchedEntityData.defineId(CinderFerrymanEntity.class, EntityDataSerializers.INT);

    /** His stance on the ring, in radians around the home pillar. */
    private double angle = Double.NaN;
    /** True once the flow direction has been read from NBT. */
    private boolean flowLoaded;
    private int sweepCd = 20;
    private int hookCd = 60;
    private int lanternCd = 80;
    private int wakeCd = 160;
    private int ramCd = 100;
    /** Who is on his hook. */
    private int hooked = -1;
    /** Ram run state. */
    private Vec3 ramDir = Vec3.ZERO;
    private Vec3 ramFrom = Vec3.ZERO;
    private double ramLength;
    /** Who the current ram has already stove in. */
    private final Set<Integer> rammed = new HashSet<>();

    public CinderFerrymanEntity(EntityType<? extends CinderFerrymanEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.BLUE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 15000.0D)
                .add(Attributes.ATTACK_DAMAGE, 230.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ARMOR, 85.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0D)
                .add(Attributes.STEP_HEIGHT, 1.1D)
                .add(Attributes.SAFE_FALL_DISTANCE, 32.0D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 16500.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 300000.0D)
                .add(TensuraAttributes.MAX_AURA, 500000.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DIR, 1);
        // An expiry far in the past, so surge() reads 0 from spawn.
        builder.define(SURGE_UNTIL, -1000);
    }

    @Override
    protected void applyStats(NetherBossConfig cfg) {
        setCoreStats(cfg.ferrymanHealth, cfg.ferrymanSpiritualHealth,
                cfg.ferrymanAttack, cfg.ferrymanArmor);
    }

    @Override
    public List<String> bossStages() { return STAGES; }

    @Override
    protected String langKey() { return "trnightmare.cinder_ferryman"; }

    @Override
    protected double phaseThreshold(int boundary) {
        NetherBossConfig cfg = NetherBossConfig.get();
        return cfg == null ? 0.5 : cfg.ferrymanHullHealth;
    }

    /** No phase change while a ram or a hook is running. */
    @Override
    protected boolean canAdvance() { return action() != RAM && action() != HOOK; }

    @Override
    public double arenaRadius() {
        // The outer bank plus 3 blocks. Defaults give 9 + 2.25 + 3 = 14.25.
        return riverRadius()
                + riverHalf() + 3.0;
    }

    /** Center of the ring riverbed, in blocks from the pillar. */
    public double riverRadius() {
        NetherBossConfig cfg = NetherBossConfig.get();
        // The radius is never below 4 blocks.
        return cfg == null ? 9.0 : Math.max(4.0, cfg.ferrymanRiverRadius);
    }

    /** Half the river's width. */
    public double riverHalf() {
        NetherBossConfig cfg = NetherBossConfig.get();
        // The width is never below 2 blocks, so the half-width is at least 1. The default 4.5
        // gives 2.25.
        return (cfg == null ? 4.5 : Math.max(2.0, cfg.ferrymanRiverWidth)) * 0.5;
    }

    /** +1 or -1: the direction the flow runs round the ring. */
    public int flow() { return entityData.get(DIR); }

    /** 1 while a surge is running (super strong current), fading to 0 over its last 10 ticks. */
    public float surge(float pt) {
        // The partial tick makes the fade smooth on the client. With 5 ticks left, surge is 0.5.
        float left = (entityData.get(SURGE_UNTIL) - level().getGameTime()) - pt;
        return Mth.clamp(left / 10.0F, 0.0F, 1.0F);
    }

    public boolean hull() { return phase() >= 2; }

    @Override
    protected void onPhase(int phase) {
        // Entering the hull starts the ignition, which also reverses the current.
        begin(IGNITE);
        say("trnightmare.cinder_ferryman.hull");
        playSound(SoundEvents.WITHER_SPAWN, 2.0F, 1.4F);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** True if an entity is currently standing in his river. */
    public boolean inRiver(Entity entity) {
        Vec3 home = home();
        double dist = entity.position().subtract(home).horizontalDistance();
        // A foe is in the river if it is within half-width of the ring's centre line and between 1
        // below and 1.3 above the home height.
        return Math.abs(dist - riverRadius()) <= riverHalf()
                && entity.getY() >= home.y - 1.0 && entity.getY() <= home.y + 1.3;
    }

    /** A point on the riverbed ring. */
    private Vec3 ring(double theta) {
        Vec3 home = home();
        double r = riverRadius();
        return new Vec3(home.x + Math.cos(theta) * r, home.y, home.z + Math.sin(theta) * r);
    }

    /** The point on the ring at the same angle as the given point. */
    private Vec3 riverPointNear(Vec3 from) {
        Vec3 home = home();
        Vec3 delta = from.subtract(home).multiply(1, 0, 1);
        // Within 0.01 blocks of the pillar the angle is pinned to 0.
        double theta = delta.lengthSqr() < 1.0E-4 ? 0.0 : Math.atan2(delta.z, delta.x);
        return ring(theta);
    }

    private double angleOf(Vec3 point) {
        Vec3 delta = point.subtract(home());
        return Math.atan2(delta.z, delta.x);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // NaN means "not yet placed". The angle is not written to NBT, so it is rebuilt from his
        // position on the first server tick.
        if (Double.isNaN(angle)) {
            angle = angleOf(position());
            if (!flowLoaded && random.nextBoolean()) entityData.set(DIR, -1);
        }

        // Only the sweep cooldown runs during other actions; the rest count down only while he is
        // idle.
        if (sweepCd > 0) sweepCd--;
        if (!acting()) {
            if (hookCd > 0) hookCd--;
            if (lanternCd > 0) lanternCd--;
            if (wakeCd > 0) wakeCd--;
            if (ramCd > 0) ramCd--;
        }

        LivingEntity target = getTarget();
        // A dead target is treated as no target.
        if (target != null && !target.isAlive()) target = null;

        current();
        if (hull() && tickCount % 20 == 0) {
            // The burning hull scorches anything brushing the planks.
            for (LivingEntity foe : foes(3.2)) scorch(foe, 0.10, 40);
        }

        // The pole keeps him moving the whole fight — except mid-ram, which
        // owns his movement until it settles.
        if (action() != RAM) pole(acting() ? 0.35 : 1.0, target);

        // begin() only sets the action; it starts running on the next tick.
        if (!acting()) { choose(target); return; }

        int t = age();
        switch (action()) {
            case SWEEP -> {
                face(target, 15.0F);
                if (t == SWEEP_HIT) sweep();
                if (t >= SWEEP_TICKS) end();
            }
            case HOOK -> hook(target, t);
            case LANTERN -> {
                face(target, 12.0F);
                if (t == LANTERN_AT) lantern();
                if (t >= LANTERN_TICKS) end();
            }
            case WAKE -> {
                if (t == WAKE_AT) wake();
                if (t >= WAKE_TICKS) end();
            }
            case RAM -> ram(target, t);
            case IGNITE -> {
                if (t == IGNITE_AT) ignite();
                if (t >= IGNITE_TICKS) end();
            }
            default -> end();
        }
    }

    // -- Movement: he stays on the ring, walking the channel ----------------

    private void pole(double speed, @Nullable LivingEntity target) {
        Vec3 here = position();
        double radial = riverRadius();
        // Snap back onto the ring if something shoved him off it.
        double off = Math.abs(here.subtract(home()).horizontalDistance() - radial);
        // Once he is more than 1.5 blocks off the ring, the stance angle is rebased to where he is
        // now. This stops him cutting across to a stale point, and the lower 0.45 cap below slows
        // the return.
        if (off > 1.5) angle = angleOf(here);

        double pace = hull() ? 0.17 : 0.13;
        // Dividing blocks per tick by the radius turns them into radians per tick. At r = 9 and
        // pace 0.13 that is about 0.0144 rad a tick, about 7.2 seconds a lap at full speed.
        angle += flow() * pace * speed / radial;
        Vec3 want = ring(angle);
        Vec3 step = want.subtract(here).multiply(1, 0, 1);
        double cap = off > 1.5 ? 0.45 : 0.60;
        if (step.length() > cap) step = step.normalize().scale(cap);
        setDeltaMovement(step.x, getDeltaMovement().y, step.z);

        if (!acting()) {
            // Face along the current.
            Vec3 along = new Vec3(-Math.sin(angle), 0, Math.cos(angle)).scale(flow());
            faceTo(here.add(along), 8.0F);
            if (target != null) getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }

    // -- The current: anything in the river drifts and scalds ---------------

    private void current() {
        if (!hasHome()) return;
        NetherBossConfig cfg = NetherBossConfig.get();
        double base = cfg == null ? 0.09 : cfg.ferrymanCurrent;
        float surge = surge(0);
        boolean surging = surge > 0;
        double radial = riverRadius();
        Vec3 home = home();
        // Scorch lands every 10 ticks and drag every 2nd tick. With base 0.09, each drag is 0.081,
        // or 0.162 under a surge.
        boolean burns = (tickCount % 10) == 0;
        double tick = (cfg == null ? 0.10 : cfg.ferrymanRiverDamage)
                * (surging ? 1.5 : 1.0);
        for (LivingEntity foe : foesAround(home, radial + riverHalf() + 1.0, 3.0)) {
            if (!inRiver(foe)) continue;
            if (tickCount % 2 == 0) {
                double a = angleOf(foe.position());
                Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(flow());
                // A surge doubles the drag.
                drag(foe, tangent.scale(base * (surging ? 2.0 : 1.0) * 0.9));
            }
            if (burns) scorch(foe, tick, 40);
        }
    }

    // -- The tree of behaviors ----------------------------------------------

    /** Cooldowns shorten once the hull burns. */
    private float pace() { return hull() ? 0.75F : 1.0F; }

    private void choose(@Nullable LivingEntity target) {
        if (target == null) return;
        double dist = distanceTo(target);
        // This checks every foe near the ring, not just the target, so anyone wading can trigger a
        // wake.
        boolean wading = !foesAround(home(), riverRadius() + riverHalf() + 1.0, 3.0)
                .stream().filter(this::inRiver).toList().isEmpty();

        // The sweep is the punish for getting close.
        if (dist < 6.0 + getBbWidth() * 0.5 && sweepCd <= 0) {
            // pace() of 0.75 in the hull: 46 becomes round(34.5) = 35 ticks.
            sweepCd = Math.round(46 * pace());
            begin(SWEEP);
            setAim(target.position());
            return;
        }

        // Hull phase: one chance in three to ram a mid-range foe.
        if (hull() && ramCd <= 0 && dist > 5.0 && dist < 24.0 && random.nextInt(3) == 0) {
            ramCd = Math.round(220 * pace());
            rammed.clear();
            begin(RAM);
            playSound(SoundEvents.RAVAGER_ROAR, 2.5F, 1.3F);
            return;
        }

        // Reach: a far foe gets his hook — unless they are already in the river.
        if (hookCd <= 0 && dist > 4.0 && dist < 18.0 && !inRiver(target)) {
            hookCd = Math.round(130 * pace());
            hooked = -1;
            begin(HOOK);
            setAim(target.position());
            playSound(SoundEvents.CHAIN_PLACE, 2.0F, 0.5F);
            return;
        }

        // Someone is wading: send a wake round the river.
        if (wakeCd <= 0 && wading) {
            wakeCd = Math.round(300 * pace());
            begin(WAKE);
            return;
        }

        // The long game: lanterns fired at foes that are not right next to him.
        if (lanternCd <= 0 && dist > 3.5) {
            lanternCd = Math.round(150 * pace());
            begin(LANTERN);
            playSound(SoundEvents.SOUL_ESCAPE.value(), 2.5F, 0.5F);
        }
    }

    // -- Attack: sweep — reach, shove toward his river ----------------------

    private void sweep() {
        Vec3 from = position();
        Vec3 fwd = aim().subtract(from).multiply(1, 0, 1);
        fwd = fwd.lengthSqr() < 1.0E-4 ? fwd() : fwd.normalize();
        double reach = 6.2;
        for (LivingEntity foe : foes(reach + 1.0)) {
            Vec3 rel = foe.position().subtract(from).multiply(1, 0, 1);
            double dist = rel.length() - foe.getBbWidth() * 0.5;
            if (dist > reach) continue;
            // Foes more than about 110 degrees behind his aim are skipped. Anyone within 1 block
            // is hit regardless of facing.
            if (rel.lengthSqr() > 1.0 && rel.normalize().dot(fwd) < -0.35) continue;
            // The shove points at his river.
            Vec3 toward = riverPointNear(foe.position()).subtract(foe.position())
                    .multiply(1, 0, 1);
            // A foe already within 0.5 blocks of the ring is pushed straight away from him
            // instead.
            Vec3 shove = toward.lengthSqr() < 0.25
                    ? rel.normalize().scale(0.4)
                    : toward.normalize().scale(Math.min(1.1, toward.length() * 0.3));
            if (strike(foe, 1.0, shove.add(0, 0.3, 0))) scorch(foe, 0, 40);
        }
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.5F, 0.5F);
    }

    // -- Attack: soul-hook — harpoon the far foe, ferry it into the drink ---

    private void hook(@Nullable LivingEntity target, int t) {
        if (t < HOOK_THROW) {
            face(target, 18.0F);
            // The aim locks after tick 9, so the throw at tick 18 lands where the target stood
            // then. Moving after the lock dodges it.
            if (t < HOOK_LOCK && target != null) setAim(target.position());
            return;
        }
        if (t == HOOK_THROW) {
            Vec3 aim = aim();
            LivingEntity struck = null;
            double best = 2.4;
            for (LivingEntity foe : foesAround(aim, 2.4, 2.5)) {
                // The target gets a 0.5 block edge, so it wins near-ties against other foes.
                double gap = foe.position().distanceTo(aim) - (foe == target ? 0.5 : 0);
                if (gap < best) { best = gap; struck = foe; }
            }
            playSound(SoundEvents.FISHING_BOBBER_THROW, 2.5F, 0.4F);
            if (struck != null) {
                hooked = struck.getId();
                setTether(struck.getId());
                // Clearing the hurt cooldown lets the hit land even if the foe was just damaged.
                struck.invulnerableTime = 0;
                struck.hurt(damageSources().mobAttack(this), damage(0.6));
                playSound(SoundEvents.CHAIN_PLACE, 2.5F, 0.4F);
            }
            return;
        }
        // Reel the hooked foe toward his river.
        Entity chained = hooked < 0 ? null : level().getEntity(hooked);
        // The reel runs from tick 19 to 33. It releases the tether once the foe is within 0.6
        // blocks of the ring, already in the river, or 24 or more blocks away.
        if (t < HOOK_YANK && chained instanceof LivingEntity chain && chain.isAlive()) {
            Vec3 goal = riverPointNear(chain.position());
            Vec3 pull = goal.subtract(chain.position()).multiply(1, 0, 1);
            if (pull.length() > 0.6 && !inRiver(chain) && chain.distanceTo(this) < 24.0) {
                Vec3 v = pull.normalize().scale(0.60).add(0,
                        chain.onGround() ? 0.12 : 0.0, 0);
                chain.setDeltaMovement(v);
                // Marking the foe hurt sends the new velocity to the client; the fall reset keeps
                // the yank from adding fall damage.
                chain.hurtMarked = true;
                chain.fallDistance = 0;
            } else {
                setTether(-1);
            }
            if (t % 6 == 0) playSound(SoundEvents.FISHING_BOBBER_RETRIEVE, 2.0F, 0.5F);
        } else if (t == HOOK_YANK) {
            setTether(-1);
        }
        if (t >= HOOK_TICKS) end();
    }

    // -- Attack: ghost lanterns — volleys at the nearest foes ---------------

    private Vec3 lanternPos() {
        return position().add(fwd().scale(2.0)).add(0, 2.4, 0);
    }

    private void lantern() {
        ServerLevel server = server();
        if (server == null) return;
        List<LivingEntity> all = new ArrayList<>(foes(26.0));
        // Nearest first. With more shots than foes, the index wraps: 5 shots at 2 foes gives two
        // aimed shots and three scattered up to 2.5 blocks around them.
        all.sort((a, b) -> Double.compare(a.distanceToSqr(this), b.distanceToSqr(this)));
        int count = hull() ? 5 : 3;
        Vec3 muzzle = lanternPos();
        for (int i = 0; i < count; i++) {
            Vec3 dest;
            if (!all.isEmpty()) {
                LivingEntity foe = all.get(i % all.size());
                // Lead the mark: aim where they are going; shots beyond one
                // per foe scatter around it.
                Vec3 lead = foe.getDeltaMovement().multiply(10, 0, 10);
                double wob = i < all.size() ? 0 : 2.5;
                dest = foe.position().add(lead)
                        .add((random.nextDouble() - 0.5) * wob * 2, 0,
                                (random.nextDouble() - 0.5) * wob * 2);
            } else {
                // With no foes, shots land at random points 6 blocks around him.
                double a = random.nextDouble() * ((float) Math.PI * 2.0F);
                dest = position().add(Math.cos(a) * 6, 0, Math.sin(a) * 6);
            }
            dest = onFloor(dest);
            NetherFxEntity.spawn(server, 1, muzzle, dest, 2.2F,
                    22 + i * 3, 0, this, damage(0.70));
        }
        playSound(SoundEvents.BLAZE_SHOOT, 2.0F, 0.4F);
    }

    // -- Surge: Wake — a wave rolls round the ring --------------------------

    private void wake() {
        ServerLevel server = server();
        if (server == null) return;
        // Long enough to cover half the ring at 0.9 blocks a tick.
        int life = (int) Math.ceil(Math.PI * riverRadius() / 0.9) + 8;
        NetherFxEntity.spawn(server, 2, home(),
                new Vec3(angleOf(position()), flow(), riverHalf()),
                (float) riverRadius(), life, 0, this, damage(0.90));
        entityData.set(SURGE_UNTIL, (int) level().getGameTime() + SURGE_TICKS);
        playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 3.0F, 0.5F);
        playSound(SoundEvents.SOUL_ESCAPE.value(), 3.0F, 0.4F);
    }

    // -- Attack: the boat-ram ------------------------------------------------

    private void ram(@Nullable LivingEntity target, int t) {
        if (t < RAM_WIND) {
            face(target, 20.0F);
            Vec3 here = position();
            Vec3 dir = target == null
                    ? fwd()
                    : target.position().subtract(here).multiply(1, 0, 1);
            dir = dir.lengthSqr() < 1.0E-4 ? fwd() : dir.normalize();
            // Run the chord across the ring, at least 8 blocks long.
            Vec3 rel = here.subtract(home()).multiply(1, 0, 1);
            // The chord a line from his spot along dir cuts through the circle he stands on is -2
            // times rel·dir. Aiming straight at the pillar from radius 9 gives 18 blocks. Aiming
            // outward makes the dot positive, so the clamp lifts it to 8. riverRadius() is never
            // below 4, so the upper bound is never below 8.
            double length = Mth.clamp(-2 * rel.dot(dir), 8.0,
                    riverRadius() * 2);
            ramDir = dir;
            ramLength = length;
            setAim(here.add(dir.scale(length)));
            setDeltaMovement(0, getDeltaMovement().y, 0);
            // The start point is taken on the last wind-up tick; distance travelled is measured
            // from it.
            if (t == RAM_WIND - 1) ramFrom = here;
            return;
        }
        double traveled = position().subtract(ramFrom).horizontalDistance();
        // The run ends at the chord length, at tick 44, or on hitting a wall. A wall only counts
        // after tick 21, so a collision in the first three run ticks does not end it.
        boolean spent = traveled >= ramLength
                || t >= RAM_TICKS - 8
                || (horizontalCollision && t > RAM_WIND + 3);
        if (!spent) {
            double speed = 0.85;
            setDeltaMovement(ramDir.x * speed, getDeltaMovement().y, ramDir.z * speed);
            faceTo(position().add(ramDir), 30.0F);
            for (LivingEntity foe : level().getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(1.2, 0.5, 1.2), this::hostileTo)) {
                // add() returns false for an id already in the set, so each foe is struck at most
                // once per ram. The set is cleared when a ram begins.
                if (!rammed.add(foe.getId())) continue;
                // The perpendicular of the run direction. The sign of the dot picks the side the
                // foe stands on, so it is flung off that side and a little forward.
                Vec3 side = new Vec3(-ramDir.z, 0, ramDir.x);
                double dot = foe.position().subtract(position()).dot(side);
                double sign = dot >= 0 ? 1.0 : -1.0;
                foe.invulnerableTime = 0;
                if (strike(foe, 1.4, side.scale(sign * 1.2).add(ramDir.scale(0.6))
                        .add(0, 0.45, 0))) scorch(foe, 0, 60);
            }
            if (t % 5 == 0) playSound(SoundEvents.BOAT_PADDLE_WATER, 2.0F, 0.5F);
            return;
        }
        // The run burns a channel into the floor the ram passed over.
        ServerLevel server = server();
        // No burned channel is left if the ram moved 1 block or less.
        if (server != null && ramFrom.distanceTo(position()) > 1.0) {
            NetherFxEntity.spawn(server, 3, ramFrom, position(),
                    1.3F, 120, 0, this, damage(0.12));
        }
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // The stance angle is re-anchored where the ram stopped, so poling resumes from here.
        angle = angleOf(position());
        end();
    }

    // -- Ignition: the hull lights on entering the hull phase ---------------

    private void ignite() {
        ServerLevel server = server();
        if (server != null) {
            NetherFxEntity.spawn(server, 15, position(),
                    Vec3.ZERO, 6.0F, 26, 0, this, damage(0.40));
        }
        // The current reverses.
        entityData.set(DIR, -flow());
        playSound(SoundEvents.SOUL_ESCAPE.value(), 4.0F, 0.4F);
    }

    // -- NBT + voice ---------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Flow", flow());
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Any stored value is normalised to +1 or -1.
        if (tag.contains("Flow")) {
            entityData.set(DIR, tag.getInt("Flow") < 0 ? -1 : 1);
            flowLoaded = true;
        }
    }

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.WITHER_SKELETON_AMBIENT; }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.WITHER_SKELETON_DEATH; }

    @Override
    protected float getSoundVolume() { return 2.5F; }

    @Override
    public float getVoicePitch() { return 0.45F + random.nextFloat() * 0.08F; }
}
