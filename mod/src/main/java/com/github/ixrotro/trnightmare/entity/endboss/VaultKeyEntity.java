package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;
import com.github.ixrotro.trnightmare.registry.entity.EndBossRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
 * <b>Vault Key</b> — the melee half of the vault construct pair (see {@link VaultConstructEntity}),
 * partnered with {@link VaultLockEntity}.
 *
 * <ul>
 *   <li>{@link #FLURRY}: close-range slashes in a forward cone — 3 paired, 5 alone.</li>
 *   <li>{@link #LUNGE}: a locked-ray dash of up to {@value #LUNGE_REACH} blocks after a
 *       {@value #LUNGE_AIM}-tick wind-up; alone it chains up to two more lunges.</li>
 *   <li>{@link #UNLOCK}: while paired, the key walks to the lock and inserts itself
 *       ({@link #INSERT}); enough damage during the insertion releases the lock and
 *       staggers the key ({@link #STAGGER}), otherwise it unlocks and hops aside ({@link #HOP}).</li>
 *   <li>{@link #TWIST}: a ground area effect around the key.</li>
 *   <li>{@link #GRIEVE}: played when the key is left alone.</li>
 * </ul>
 */
public class VaultKeyEntity extends VaultConstructEntity {

    public static final List<String> STAGES = List.of("paired", "alone");

    /** MULTI: 3 short slashes, or 5 alone. */
    public static final int FLURRY = 1;
    /** Lock-on dash + sweep. */
    public static final int LUNGE = 2;
    /** Partner only: walk to the lock and insert. */
    public static final int UNLOCK = 3;
    /** Internal: chained insertion at the lock. Not chosen by the brain. */
    public static final int INSERT = 4;
    /** Internal: the insertion was broken by damage. */
    public static final int STAGGER = 5;
    /** Ground area effect around the key. */
    public static final int TWIST = 6;
    /** Internal hop aside after a finished insertion. */
    public static final int HOP = 7;
    /** Played on entering the alone stage. */
    public static final int GRIEVE = 8;

    public static final int FLURRY_TICKS = 30;
    public static final int FLURRY_ALONE_TICKS = 36;
    /** vk_lunge: 12t aim (frozen ray) + 6t dash + 8t recovery = 26. */
    public static final int LUNGE_AIM = 12;
    public static final int LUNGE_DASH = 6;
    public static final int LUNGE_TICKS = 26;
    public static final int UNLOCK_TICKS = 100;
    public static final int INSERT_TICKS = 32;
    public static final int STAGGER_TICKS = 34;
    public static final int TWIST_TICKS = 30;
    /**
     * Must be below TWIST_TICKS or the effect is never spawned.
     */
    public static final int TWIST_AT = 14;
    public static final int HOP_TICKS = 16;
    public static final int GRIEVE_TICKS = 40;

    /** The lunge's maximum travel distance. */
    public static final double LUNGE_REACH = 9.0;

    /** Flurry slash ticks: paired and alone. */
    private static final int[] FLURRY_HITS = {8, 14, 20};
    /**
     * Each hit tick must stay below its flurry duration (36 alone, 30 paired) or that slash never
     * fires.
     */
    private static final int[] FLURRY_ALONE_HITS = {6, 11, 16, 21, 26};

    private int flurryCd = 10;
    private int lungeCd = 60;
    private int unlockCd = 160;
    private int twistCd = 90;
    /** Remaining lunge re-casts in a chain (alone). */
    private int chain;
    /** UNLOCK resistance: total damage taken during the insertion → break threshold. */
    private float insertDamage;

    /** Ids the current lunge sweep already hit (one hit per dash). */
    private final Set<Integer> struck = new HashSet<>();

    public VaultKeyEntity(EntityType<? extends VaultKeyEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 8000.0)
                .add(Attributes.ATTACK_DAMAGE, 220.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.5)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.80)
                .add(Attributes.ARMOR, 80.0)
                .add(Attributes.ARMOR_TOUGHNESS, 16.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 8500.0)
                .add(TensuraAttributes.MAX_MAGICULE, 600000.0)
                .add(TensuraAttributes.MAX_AURA, 600000.0);
    }

    // ── Boss hooks ──────────────────────────────────────────────────────────
    @Override
    protected void applyStats(EndBossConfig cfg) {
        setCoreStats(cfg.keyHealth, cfg.keySpiritualHealth, cfg.keyAttack, cfg.keyArmor);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    protected String langKey() {
        return "trnightmare.vault_key";
    }

    @Override
    protected EntityType<? extends VaultConstructEntity> partnerType() {
        return EndBossRegistration.VAULT_LOCK.get();
    }

    @Override
    protected boolean isPartnerClass(Entity other) {
        return other instanceof VaultLockEntity;
    }

    @Nullable
    private VaultLockEntity lock() {
        // Null when there is no partner or the partner is not a lock.
        return partner() instanceof VaultLockEntity l ? l : null;
    }

    @Override
    protected void onPhase(int phase) {
        // Left alone: grieve and announce the lone face.
        begin(GRIEVE);
        say("trnightmare.vault_key.alone");
        playSound(SoundEvents.BELL_RESONATE, 3.0f, 0.6f);
    }

    @Override
    protected boolean canAdvance() {
        // Mid-insertion nothing preempts; only the breaking damage in hurt() ends it.
        return action() != INSERT;
    }

    // ── AI ──────────────────────────────────────────────────────────────────
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Duration of the flurry for this face. */
    public int flurryTicks() {
        return alone() ? FLURRY_ALONE_TICKS : FLURRY_TICKS;
    }

    /** The slash ticks for this face (paired 3-hit, alone 5-hit). */
    public int[] flurryHits() {
        return alone() ? FLURRY_ALONE_HITS : FLURRY_HITS;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();

        // The flurry cooldown runs down even mid-action, while the other cooldowns only run while
        // idle.
        if (flurryCd > 0) flurryCd--;
        if (!acting()) {
            if (lungeCd > 0) lungeCd--;
            if (unlockCd > 0) unlockCd--;
            if (twistCd > 0) twistCd--;
        }

        LivingEntity target = getTarget();
        // A dead target is handled as no target for both choosing and acting.
        if (target != null && !target.isAlive()) target = null;

        if (!acting()) {
            choose(target);
            return;
        }

        int t = age();
        switch (action()) {
            case FLURRY -> {
                face(target, 20f);
                // Close in on the target through the hit ticks.
                if (target != null && distanceTo(target) > 2.2 && t < flurryTicks() - 6) {
                    Vec3 d = target.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.18);
                    // Probes about one block ahead, six steps of 0.18, so the key does not walk
                    // off an edge.
                    if (hasFloor(position().add(d.scale(6.0)), 2.0)) {
                        setDeltaMovement(d.x, getDeltaMovement().y, d.z);
                    }
                }
                for (int hit : flurryHits()) if (t == hit) slash();
                if (t >= flurryTicks()) end();
            }
            case LUNGE -> lunge(target, t);
            case UNLOCK -> approach(t);
            case INSERT -> insert(t);
            case STAGGER, GRIEVE -> {
                // No movement control — just wait out the window.
                if (t >= (action() == STAGGER ? STAGGER_TICKS : GRIEVE_TICKS)) end();
            }
            case TWIST -> {
                if (t == TWIST_AT) twist();
                if (t >= TWIST_TICKS) end();
            }
            case HOP -> {
                // Ends on landing after HOP_TICKS; the next line forces the end at tick 47.
                if (t >= HOP_TICKS && onGround()) end();
                if (t > HOP_TICKS + 30) end(); // never strand a hop
            }
            default -> end();
        }
    }

    private void choose(@Nullable LivingEntity target) {
        leash(1.2);
        VaultLockEntity lock = lock();

        // UNLOCK (partner only): whenever the cooldown is up and both are still paired.
        if (!alone() && lock != null && unlockCd <= 0 && !lock.alone()) {
            unlockCd = 220;
            begin(UNLOCK);
            playSound(SoundEvents.CHAIN_PLACE, 2.0f, 0.6f);
            return;
        }
        if (target == null) return;

        double dist = distanceTo(target);
        // Melee at contact.
        if (dist < 3.2 && flurryCd <= 0) {
            // pace() scales every cooldown here. A pace of 1.0 gives 36 ticks and 0.5 gives 18.
            flurryCd = Math.round(36.0f * pace());
            begin(FLURRY);
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 1.2f);
            return;
        }
        // Twist at close range, on a 1-in-3 roll.
        if (dist < 4.0 && twistCd <= 0 && random.nextInt(3) == 0) {
            twistCd = Math.round(140 * pace());
            begin(TWIST);
            return;
        }
        // Lunge at mid range.
        if ((dist > 4.0 && dist < 12.0) && lungeCd <= 0) {
            lungeCd = Math.round(90 * pace());
            // Alone, the key gets up to three lunges in a row. Each re-cast re-aims at the
            // target's current position. lungeCd is set once for the whole chain.
            chain = alone() ? 2 : 0;
            startLunge(target);
            return;
        }

        // Re-paths every 4 ticks, faster when alone.
        if (tickCount % 4 == 0) getNavigation().moveTo(target, alone() ? 1.25 : 1.1);
        getLookControl().setLookAt(target, 30f, 30f);
    }

    /** Locks the aim ray (capped at {@link #LUNGE_REACH}) and enters the wind-up. */
    private void startLunge(LivingEntity target) {
        Vec3 d = target.position().subtract(position()).multiply(1, 0, 1);
        // A target almost straight above or below gives a near-zero horizontal vector that cannot
        // be normalized, so the key's facing is used instead.
        d = d.lengthSqr() < 1.0e-4 ? fwd() : d.normalize();
        // Overshoots the target by 2 blocks, capped at LUNGE_REACH. A target 5 away gives 7 blocks
        // and one 8 away gives 9. Targets up to 12 away can start a lunge, so at 11 the dash stops
        // 2 short.
        Vec3 want = position().add(d.scale(Math.min(LUNGE_REACH, distanceTo(target) + 2.0)));
        Vec3 end = safeLanding(position(), want);
        setAim(end);
        struck.clear();
        begin(LUNGE);
        ServerLevel level = server();
        if (level != null) {
            // Telegraph the locked path during the wind-up.
            Vec3 from = position().add(0, 0.05, 0);
            EndFxEntity.visual(level, 10, from, end.add(0, 0.05, 0), 0.9f, 28, LUNGE_AIM);
        }
        playSound(SoundEvents.TRIDENT_RETURN, 2.0f, 0.6f);
    }

    private void lunge(@Nullable LivingEntity target, int t) {
        Vec3 end = aim();
        if (t < LUNGE_AIM) {
            faceTo(end, 25f);
            setDeltaMovement(0, getDeltaMovement().y, 0);
            return;
        }
        if (t < LUNGE_AIM + LUNGE_DASH) {
            int left = (LUNGE_AIM + LUNGE_DASH) - t;
            // Dividing the remaining offset by the ticks left re-aims every dash tick and closes
            // the gap exactly on the last one. For example, at tick 12 it covers 1/6 of the
            // distance and at tick 17 all of it. left is never zero, because t stays below 18
            // here.
            Vec3 d = end.subtract(position()).multiply(1, 0, 1).scale(1.0 / left);
            setDeltaMovement(d.x, getDeltaMovement().y, d.z);
            if (t == LUNGE_AIM) {
                playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 2.5f, 1.2f);
            }
            for (LivingEntity f : foes(1.4)) {
                // Set.add is false for an id already in the set, so each foe takes at most one
                // strike per dash. The set is cleared in startLunge, so a chained lunge can hit
                // the same foe again.
                if (struck.add(f.getId())) strike(f, 1.2, fwd().scale(0.35).add(0, 0.2, 0));
            }
            return;
        }
        // Recovery; alone it re-casts while the chain lasts.
        setDeltaMovement(getDeltaMovement().multiply(0.3, 1, 0.3));
        if (t >= LUNGE_TICKS) {
            // A chain needs a living target; without one the remaining re-casts are dropped.
            if (chain > 0 && target != null) {
                chain--;
                startLunge(target);
            } else {
                end();
            }
        }
    }

    private void slash() {
        Vec3 f = fwd();
        for (LivingEntity e : foes(4.0)) {
            Vec3 rel = e.position().subtract(position()).multiply(1, 0, 1);
            double d = rel.length();
            // Forward cone + reach.
            if (d > 3.6 + e.getBbWidth() * 0.5) continue;
            // A dot product of at least 0.35 is a half-angle of about 69.5°. A foe standing on the
            // key's own position is hit whatever the facing.
            if (d > 1.0e-3 && rel.normalize().dot(f) < 0.35) continue;
            strike(e, 0.7, f.scale(0.12));
        }
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 1.3f + random.nextFloat() * 0.2f);
    }

    private void twist() {
        ServerLevel level = server();
        if (level == null) return;
        // Ground area effect centred on the key.
        EndFxEntity.spawn(level, 2, position().add(0, 0.05, 0), Vec3.ZERO,
                4.5f, 24, 1, this, damage(0.9));
        playSound(SoundEvents.IRON_DOOR_CLOSE, 2.5f, 1.4f);
    }

    private void approach(int t) {
        VaultLockEntity lock = lock();
        if (lock == null || t >= UNLOCK_TICKS) {
            end();
            return;
        }
        // Walk to the lock's key spot; once close and the lock braces, snap in and insert.
        Vec3 spot = lock.keySpot();
        double d = spot.subtract(position()).horizontalDistance();
        // Both conditions are required. The key keeps walking until the lock braces or
        // UNLOCK_TICKS runs out.
        if (d < 1.4 && lock.brace()) {
            teleportTo(spot.x, getY(), spot.z);
            setDeltaMovement(Vec3.ZERO);
            // The tally restarts at each insertion, so damage from an earlier attempt never
            // carries over.
            insertDamage = 0f;
            begin(INSERT);
            // A 180° limit turns the key to face the lock in a single tick.
            faceTo(lock.position(), 180f);
            playSound(SoundEvents.VAULT_INSERT_ITEM, 3.0f, 0.6f);
        } else {
            if (tickCount % 4 == 0) getNavigation().moveTo(spot.x, spot.y, spot.z, 1.3);
        }
    }

    private void insert(int t) {
        VaultLockEntity lock = lock();
        // The insertion lasts only while the lock holds action 5.
        if (lock == null || lock.action() != 5) {
            end(); // the lock is gone or no longer holding the insertion
            return;
        }
        faceTo(lock.position(), 30f);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Plays at ticks 4, 12, 20 and 28, with pitch rising 0.01 per tick.
        if (t % 8 == 4) playSound(SoundEvents.VAULT_ACTIVATE, 1.5f, 0.8f + t * 0.01f);
        if (t >= INSERT_TICKS) {
            // hop() begins HOP, so this branch runs once per insertion.
            lock.unlocked();
            hop(lock);
        }
    }

    /** After a finished insertion: hop to a free side of the lock, or straight up if neither side has floor. */
    private void hop(VaultLockEntity lock) {
        Vec3 f = lock.fwd();
        // Perpendicular to the lock's facing, with the side picked at random.
        Vec3 side = new Vec3(-f.z, 0, f.x).scale(random.nextBoolean() ? 1.0 : -1.0);
        Vec3 land = position().add(side.scale(3.5)).add(f.scale(0.5));
        if (!hasFloor(land, 2.0)) {
            side = side.scale(-1);
            // The fallback side drops the 0.5 forward offset.
            land = position().add(side.scale(3.5));
            if (!hasFloor(land, 2.0)) side = Vec3.ZERO; // no safe side to land on
        }
        begin(HOP);
        // With a zero side this is a straight hop up.
        setDeltaMovement(side.x * 0.45, 0.5, side.z * 0.45);
        // Flags the velocity change so it takes effect despite the key's knockback resistance.
        this.hasImpulse = true;
    }

    // ── Damage / motion rules ───────────────────────────────────────────────
    /**
     * UNLOCK resistance: once the damage taken during the insertion reaches the configured share
     * of max health, the lock is released ({@link VaultLockEntity#release()}) and the key staggers
     * back from it.
     */
    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        float before = getHealth();
        boolean hit = super.hurt(source, amount);
        if (hit && !level().isClientSide() && action() == INSERT) {
            // Counts health actually lost rather than the raw amount, so armor and resistances
            // slow the break. Healing between hits never lowers the total. With 8000 max health
            // and a share of 0.04, the lock breaks after 320 lost.
            insertDamage += Math.max(0f, before - getHealth());
            EndBossConfig cfg = EndBossConfig.get();
            // Falls back to a 4% share of max health when no config is loaded.
            double frac = cfg == null ? 0.04 : cfg.keyUnlockBreak;
            if (insertDamage >= getMaxHealth() * frac) {
                VaultLockEntity lock = lock();
                if (lock != null) lock.release();
                // Leaving INSERT here stops later hits from re-triggering the break, since the
                // check above needs action() == INSERT.
                begin(STAGGER);
                // Knocked away from the lock.
                Vec3 back = lock == null ? fwd().scale(-1)
                        : position().subtract(lock.position()).multiply(1, 0, 1).normalize();
                setDeltaMovement(back.x * 0.3, 0.35, back.z * 0.3);
                playSound(SoundEvents.CHAIN_BREAK, 3.0f, 0.6f);
                playSound(SoundEvents.ANVIL_LAND, 1.0f, 1.6f);
            }
        }
        return hit;
    }

    @Override
    public boolean isPushable() {
        // Keeps the key snapped to the key spot while it is inserting.
        return action() != INSERT;
    }

    // ── Sound ───────────────────────────────────────────────────────────────
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.CHAIN_STEP;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.CHAIN_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.CHAIN_BREAK;
    }

    @Override
    protected float getSoundVolume() {
        return 1.8f;
    }

    @Override
    public float getVoicePitch() {
        return 0.9f + random.nextFloat() * 0.1f;
    }
}
