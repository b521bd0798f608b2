/*
 * Runs a heavy hostile mob that chooses between a punch, a spat fireball and, once adapted, a
 * five-shot cannon volley. hurt totals the damage each living attacker deals. When one attacker's
 * total reaches the configured share of max health, it records that attacker as pending. think
 * then starts ADAPT before any other action, and perform, at the sprout tick, sets the synched
 * flag and time and locks damage resistance onto that attacker. Clients read the synched time
 * through cannonGrowth, while mouth and muzzle turn model-pixel offsets into world positions.
 */
package com.github.ixrotro.trnightmare.entity.albion;

import com.github.ixrotro.trnightmare.config.mob.AlbionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Heavy albion that punches and spits fireballs.
 *
 * <p>Once a single attacker has dealt enough damage, it adapts: it grows
 * cannon arms that fire a volley of shots, and it resists damage from
 * that one attacker. Other attackers still hurt it normally.
 */
public class FatAlbionEntity extends AlbionEntity {

    // ---------------------------------------------------------- the model

    /** model units for authoring */
    public static final double HEIGHT_PX = 160.0;

    /**
     * Cannon muzzles in model px (left+ / up+ / forward+), in firing order:
     * centre, then +-17, then +-25.
     */
    private static final double[][] MUZZLES = {
            {0, 144, 22}, {-17, 133, 28}, {17, 133, 28}, {-25, 121, 35}, {25, 121, 35}};
    /**
     * Added to each muzzle's forward offset, so shots start at the barrel tip rather than its
     * base.
     */
    private static final double BARREL_PX = 24.0;

    // ---------------------------------------------------------- actions

    public static final int PUNCH = 1;
    public static final int INHALE = 2;
    public static final int ADAPT = 3;
    public static final int CANNON = 4;

    /**
     * Ticks within an action. A punch lands at 13 of 26, a spit comes at 26 of 40, adaptation
     * happens at 22 of 52, and cannon shots fire at 14, 20, 26, 32 and 38 of 50.
     */
    public static final int PUNCH_TICKS = 26;
    public static final int PUNCH_HIT = 13;
    public static final int INHALE_TICKS = 40;
    public static final int SPIT = 26;
    public static final int ADAPT_TICKS = 52;
    public static final int ADAPT_SPROUT = 22;
    public static final int SPROUT_TICKS = 26;   // cannon growth duration
    public static final int CANNON_TICKS = 50;
    public static final int CANNON_FIRST = 14;
    public static final int CANNON_GAP = 6;

    // ---------------------------------------------------------- synched

    private static final EntityDataAccessor<Boolean> ADAPTED =
            SynchedEntityData.defineId(FatAlbionEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Game time at which the cannons began to grow, read on clients by cannonGrowth.
     */
    private static final EntityDataAccessor<Integer> ADAPT_TIME =
            SynchedEntityData.defineId(FatAlbionEntity.class, EntityDataSerializers.INT);

    // ---------------------------------------------------------- state

    /** damage taken this fight, per attacker — drives adaptation */
    private final Map<UUID, Float> taken = new HashMap<>();
    /**
     * Set only at the sprout tick of ADAPT, and never replaced afterwards because hurt stops
     * adding to totals once the mob is adapted.
     */
    @Nullable
    private UUID adaptedTo;      // the attacker it adapted to
    /**
     * Holds whichever attacker most recently crossed the threshold; a later one overwrites an
     * earlier one until ADAPT reaches its sprout tick.
     */
    @Nullable
    private UUID pendingAdapt;   // threshold crossed — adaptation pending

    private int punchCooldown;
    /**
     * Starting values, so the first fireball needs 80 idle ticks and the first cannon volley needs
     * 40.
     */
    private int fireballCooldown = 80;
    private int cannonCooldown = 40;

    public FatAlbionEntity(EntityType<? extends FatAlbionEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes()
                .add(Attributes.MAX_HEALTH, 3200.0)
                .add(Attributes.ATTACK_DAMAGE, 220.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20);
    }

    public static boolean checkFatAlbionSpawnRules(
            EntityType<FatAlbionEntity> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        AlbionConfig cfg = AlbionConfig.get();
        // Passes the fat-specific config fields to the shared albion spawn check.
        return albionSpawnRules(type, level, reason, pos, random,
                cfg.fatNaturalSpawn, cfg.fatSpawnChance,
                cfg.fatHellSpawn, cfg.fatHellSpawnChance, cfg.fatSpawnSpacing);
    }

    @Override
    protected double configHealth() {
        return AlbionConfig.get().fatHealth;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ADAPTED, false);
        // A time far in the past, so when ADAPTED is true but no sprout was recorded, growth
        // clamps straight to 1.
        builder.define(ADAPT_TIME, -10000);
    }

    public boolean adapted() {
        return entityData.get(ADAPTED);
    }

    /** Cannon arm growth 0..1, rising linearly after adaptation. */
    public float cannonGrowth(float partial) {
        if (!adapted()) {
            return 0;
        }
        // For example, adapting at game time 1000 and rendering at 1013 with partial 0.5 gives
        // 13.5 / 26, about 0.52; growth reaches 1 at 1026.
        float p = (level().getGameTime() - entityData.get(ADAPT_TIME) + partial) / SPROUT_TICKS;
        return Mth.clamp(p, 0f, 1f);
    }

    private double px() {
        // Blocks per model pixel; a bounding box 8 tall gives 0.05, so the model scales with the
        // entity.
        return getBbHeight() / HEIGHT_PX;
    }

    /** The mouth, just below the face. */
    public Vec3 mouth() {
        double s = px();
        // The mouth sits 37 px forward and 121 px up.
        return position().add(forward().scale(37 * s)).add(0, 121 * s, 0);
    }

    /** World position of the tip of cannon {@code index}. */
    public Vec3 muzzle(int index) {
        // floorMod wraps any index into range, so -1 picks muzzle 4 and 5 picks muzzle 0.
        double[] c = MUZZLES[Math.floorMod(index, MUZZLES.length)];
        double s = px();
        return position()
                .add(left().scale(c[0] * s))
                .add(0, c[1] * s, 0)
                .add(forward().scale((c[2] + BARREL_PX) * s));
    }

    // ---------------------------------------------------------- damage

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        float dealt = amount;
        // Only server-side hits from another living entity count, so environmental damage and
        // self-damage neither build adaptation nor get resisted.
        if (!level().isClientSide()
                && source.getEntity() instanceof LivingEntity attacker
                && attacker != this) {
            AlbionConfig cfg = AlbionConfig.get();
            if (adapted()) {
                if (attacker.getUUID().equals(adaptedTo)) {
                    // The resistance is clamped to 0..0.95, so at least 5% still gets through. A
                    // value of 0.6 turns 40 damage into 16, and a negative config value means no
                    // resistance.
                    dealt *= (float) (1.0 - Mth.clamp(cfg.adaptResistance, 0, 0.95));
                }
            } else {
                // Adds the amount before super.hurt runs, so even blocked hits count. With 3200
                // health and a 0.25 threshold, 800 total damage from one attacker triggers
                // adaptation.
                float total = taken.merge(attacker.getUUID(), dealt, Float::sum);
                if (total >= getMaxHealth() * cfg.adaptThreshold) {
                    pendingAdapt = attacker.getUUID();
                }
            }
        }
        return super.hurt(source, dealt);
    }

    // ---------------------------------------------------------- behaviour

    @Override
    protected void tickCooldowns() {
        // The punch cooldown runs down even during actions, while the fireball and cannon
        // cooldowns only fall while the mob is idle.
        if (punchCooldown > 0) {
            punchCooldown--;
        }
        if (!acting()) {
            fireballCooldown = Math.max(0, fireballCooldown - 1);
            cannonCooldown = Math.max(0, cannonCooldown - 1);
        }
    }

    @Override
    protected boolean think(LivingEntity target, double gap, boolean sees) {
        AlbionConfig cfg = AlbionConfig.get();
        RandomSource random = getRandom();
        double size = size();

        // adaptation takes priority
        if (pendingAdapt != null && !adapted()) {
            // pendingAdapt stays set until the sprout tick, so this branch wins every think call
            // until ADAPT has run that far.
            begin(ADAPT);
            playSound(SoundEvents.RAVAGER_ROAR, 3.0F, 0.4F);
            return true;
        }

        // Punches need the target within 4.6 × size and not above the top of the mob's bounding
        // box.
        if (gap < 4.6 * size
                && target.getY() - getY() < getBbHeight()
                && punchCooldown <= 0) {
            swapArm();
            // The cooldown is at least the punch length, so a new punch cannot start inside the
            // current one.
            punchCooldown = Math.max(PUNCH_TICKS, cfg.punchCooldown);
            begin(PUNCH);
            playSound(SoundEvents.RAVAGER_ATTACK, 2.0F, 0.45F);
            return true;
        }

        // The cannon is only possible once adapted, at mid range, and then on a 1-in-8 roll per
        // think call.
        if (adapted() && sees && gap > 5 && gap < 52
                && cannonCooldown <= 0 && random.nextInt(8) == 0) {
            begin(CANNON);
            aimFrom(mouth(), target, 90.0F);
            playSound(SoundEvents.PISTON_EXTEND, 3.0F, 0.4F);
            return true;
        }

        // The fireball is tried after the cannon, at 6..44 range, on a 1-in-14 roll.
        if (sees && gap > 6 && gap < 44 && fireballCooldown <= 0 && random.nextInt(14) == 0) {
            begin(INHALE);
            aimFrom(mouth(), target, 90.0F);
            playSound(SoundEvents.GHAST_WARN, 3.0F, 0.4F);
            return true;
        }
        return false;
    }

    @Override
    protected void perform(int action, int t, @Nullable LivingEntity target) {
        // All action effects run only on the server; on clients perform does nothing.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        AlbionConfig cfg = AlbionConfig.get();
        switch (action) {
            case PUNCH -> {
                face(target, 25.0F);
                if (t == PUNCH_HIT) {
                    punch(level, cfg);
                }
                if (t >= PUNCH_TICKS) {
                    end();
                }
            }
            case INHALE -> {
                // Turns and aims toward the target only until the spit tick, so the shot direction
                // is settled when it fires.
                if (t < SPIT) {
                    face(target, 10.0F);
                    aimFrom(mouth(), target, 6.0F);
                }
                if (t == SPIT) {
                    Vec3 from = mouth();
                    // Aims at the centre of the target's bounding box, or along the stored aim
                    // pitch and body yaw when there is no target.
                    Vec3 dir = target != null
                            ? target.getBoundingBox().getCenter().subtract(from).normalize()
                            : Vec3.directionFromRotation(aimPitch(), yBodyRot);
                    // Kind 0 is the spat shot. It spawns 1.5 blocks ahead of the mouth so it
                    // clears the mob's own body.
                    AlbionShotEntity.launch(this, 0,
                            from.add(dir.scale(1.5)), dir.scale(1.25));
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.GHAST_SHOOT, SoundSource.HOSTILE, 3.0F, 0.4F);
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3.0F, 0.45F);
                }
                if (t >= INHALE_TICKS) {
                    fireballCooldown = cfg.fireballCooldown;
                    end();
                }
            }
            case ADAPT -> {
                if (t == ADAPT_SPROUT) {
                    entityData.set(ADAPTED, true);
                    // Sets ADAPT_TIME together with ADAPTED, so cannonGrowth starts from 0 on this
                    // tick.
                    entityData.set(ADAPT_TIME, (int) level.getGameTime());
                    adaptedTo = pendingAdapt;
                    pendingAdapt = null;
                    // Clearing the totals frees them, since hurt no longer adds to them once the
                    // mob is adapted.
                    taken.clear();
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 3.0F, 0.4F);
                    level.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0F, 0.5F);
                }
                if (t >= ADAPT_TICKS) {
                    // A short delay lets a volley follow soon after the adaptation ends.
                    cannonCooldown = 10;
                    end();
                }
            }
            case CANNON -> {
                face(target, 8.0F);
                aimFrom(mouth(), target, 5.0F);
                int shot = t - CANNON_FIRST;
                // One shot every 6 ticks from tick 14, one per muzzle in order. At t = 44 the shot
                // index is 30, and 30 / 6 = 5 is not below 5, so nothing fires.
                if (shot >= 0 && shot % CANNON_GAP == 0 && shot / CANNON_GAP < MUZZLES.length) {
                    int m = shot / CANNON_GAP;
                    Vec3 from = muzzle(m);
                    Vec3 dir = target != null
                            ? target.getBoundingBox().getCenter().subtract(from).normalize()
                            : Vec3.directionFromRotation(aimPitch(), yBodyRot);
                    // Kind 1 is the cannon shot, fired at speed 2 from the muzzle tip toward the
                    // target.
                    AlbionShotEntity.launch(this, 1, from, dir.scale(2.0));
                    level.playSound(null, from.x, from.y, from.z,
                            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 1.3F);
                }
                if (t >= CANNON_TICKS) {
                    cannonCooldown = cfg.cannonCooldown;
                    end();
                }
            }
            // Any unknown action id ends at once, so the mob never stays stuck in it.
            default -> end();
        }
    }

    private void punch(ServerLevel level, AlbionConfig cfg) {
        Vec3 fwd = forward();
        double size = size();
        // The fist is placed 3 × size ahead of the front of the bounding box, at 45% of the
        // height.
        Vec3 fist = position().add(fwd.scale(getBbWidth() * 0.5 + 3.0 * size))
                .add(0, getBbHeight() * 0.45, 0);
        double reach = getBbWidth() * 0.5 + 6.0 * size;
        boolean hit = false;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(fist, fist).inflate(4.0 * size, getBbHeight() * 0.55, 4.0 * size),
                this::hostileTo)) {
            Vec3 flat = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
            // Skips targets whose horizontal distance exceeds the reach plus their own half-width.
            if (flat.length() > reach + target.getBbWidth() * 0.5) {
                continue;
            }
            // Keeps only targets roughly in front, where the dot product is 0.2 or more. A target
            // at the same spot skips this check, since its direction cannot be normalised.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.2) {
                continue;
            }
            // Clearing the invulnerability window lets the punch land even on a target that was
            // hit moments ago.
            target.invulnerableTime = 0;
            if (target.hurt(damageSources().mobAttack(this), (float) cfg.punchDamage)) {
                hit = true;
                target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(2.6)).add(0, 0.7, 0));
                // hurtMarked makes the game send the new knockback velocity to clients.
                target.hurtMarked = true;
            }
        }
        level.playSound(null, fist.x, fist.y, fist.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, hit ? 2.4F : 1.6F, 0.5F);
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 2.5F, 0.4F);
    }

    // ---------------------------------------------------------- persistence

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the flag and the attacker are saved; per-attacker totals and any pending adaptation
        // are lost on reload.
        tag.putBoolean("Adapted", adapted());
        if (adaptedTo != null) {
            tag.putUUID("AdaptedTo", adaptedTo);
        }
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(ADAPTED, tag.getBoolean("Adapted"));
        entityData.set(ADAPT_TIME, -10000); // no sprout replay on load
        // A missing UUID leaves adaptedTo null, so a loaded adapted mob resists no one.
        adaptedTo = tag.hasUUID("AdaptedTo") ? tag.getUUID("AdaptedTo") : null;
    }
}
