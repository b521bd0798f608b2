/*
 * A giant dragon boss that adds seven extra hitbox parts to its parent's part array. It grows
 * longer over time by a base rate plus magicules drained from the surrounding area, and adds its
 * own tail swing, roar, shroud and perch actions on top of the inherited winged-boss behaviour.
 * The parent drives it through overridden hooks: chooseAction or idleDragon calls begin with an
 * action id (6 tail, 7 roar, 8 perch, 9 shroud), then tickAction sends each tick to a tick method
 * that ends the action and resets its cooldown. Cooldowns only count down while action() is 0, and
 * shape turns the same action ages into the body pose. Length is the single size state: setLength
 * clamps it and sets the SCALE attribute, and every reach, radius and part size is multiplied by
 * that scale.
 */
package com.github.ixrotro.trnightmare.entity.chaosdragon;

import com.github.ixrotro.trnightmare.config.mob.ChaosDragonConfig;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.DragonFormPart;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillBootstrap;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillLists;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSpellCaster;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrueDragonBossSpells;
import com.github.ixrotro.trnightmare.entity.velgaia.VelgaiaEgg;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.AreaMagiculeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

public class ChaosDragonEntity extends AbstractTrWingedDragonBossEntity {
    /**
     * SHROUD is the action id. The rest are tick timings: SHROUD_BURST equals SHROUD_CLOSE plus
     * SHROUD_HOLD (24 + 44 = 68), and SHROUD_TICKS equals SHROUD_BURST plus SHROUD_RELEASE (68 +
     * 26 = 94), so changing one timing means keeping these sums in step.
     */
    public static final int SHROUD = 9;
    public static final int SHROUD_CLOSE = 24;
    public static final int SHROUD_HOLD = 44;
    public static final int SHROUD_BURST = 68;
    public static final int SHROUD_RELEASE = 26;
    public static final int SHROUD_TICKS = 94;
    /**
     * Both are block sizes at scale 1, and both are multiplied by getScale; the scale itself is
     * length / BODY_LENGTH.
     */
    public static final double SHROUD_RADIUS = 20.0;
    public static final double BODY_LENGTH = 38.0;

    /**
     * setLength clamps length to 38 × 0.0625 = 2.375 up to 38 × 16 = 608 blocks.
     */
    private static final double MIN_SCALE = 0.0625;
    private static final double MAX_SCALE = 16.0;

    // Spine indices that get an extra hitbox part, and each part's size relative to scale
    private static final int[] EXTRA_AT     = {4, 7, 8, 9, 21, 24, 27};
    /**
     * Indexed in step with EXTRA_AT, so both arrays must keep the same length. The largest index,
     * 27, requires the spine from ChaosDragonSkeleton to have at least 28 points.
     */
    private static final double[] EXTRA_SIZE = {1.9, 3.4, 3.0, 3.0, 1.0, 0.8, 1.6};

    /**
     * Must stay declared above DEF: static fields initialise in order, so concatSkills would
     * otherwise copy a null list.
     */
    private static final List<String> BASE_SKILLS = List.of(
            "tensura:gravity_domination", "tensura:gravity_manipulation", "tensura:gravity_field",
            "tensura:infinite_regeneration", "tensura:abnormal_condition_nullification",
            "tensura:holy_attack_resistance", "tensura:magic_resistance", "tensura:pain_nullification",
            "tensura:spiritual_attack_resistance", "tensura:physical_attack_resistance");

    /**
     * createAttributes reads health, armor, damage, speed and follow range from here.
     * afterSkillBootstrap later replaces max health and armor with config values.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Gaia", "hostile", 10_000.0, 20_000.0, 60.0, 3.0E7, 4.0E7,
            concatSkills(), List.of(), false, null, 90.0, 0.32, 128.0, 6);

    /**
     * Both arrays are nullable because the super constructor may call the overridden setId and
     * getParts before these fields are assigned, and those methods check for null.
     */
    @Nullable private DragonFormPart[] extra;
    @Nullable private PartEntity<?>[] allParts;
    /**
     * Length in blocks. It is 0 until setLength runs; tick and afterSkillBootstrap fill it from
     * spawnLength.
     */
    private double length;
    /**
     * Starts at -1 so the first refreshBar always renames the bar.
     */
    private long shownLength = -1L;
    /**
     * Ticks until a perch may start. It is the only cooldown stored in save data.
     */
    private int perchCooldown = 400;
    /**
     * Keeps die from dropping a second egg.
     */
    private boolean eggDropped;
    /**
     * Centre of the idle flight circle, taken from the block position on the first server tick.
     */
    @Nullable private BlockPos home;
    /**
     * Angle in radians around home, advanced by idleFly.
     */
    private double idleOrbit;
    /**
     * Initial delays in ticks before the first tail swing, roar and shroud can be chosen.
     */
    private int tailCooldown = 80;
    private int roarCooldown = 160;
    private int shroudCooldown = 300;
    /**
     * Sign of the tail spin, either 1 or -1, picked at each swing start. It also sets the sideways
     * knockback direction.
     */
    private float spinDir = 1.0F;
    /**
     * UUIDs already hit during the current tail swing. The set is cleared when a swing begins.
     */
    private final Set<UUID> struck = new HashSet<>();

    public ChaosDragonEntity(final EntityType<? extends PlayerLikeEntity> type, final Level level) {
        super(type, level);
        final PartEntity<?>[] base = super.getParts();
        // Parts start tiny; placeExtra resizes and moves them every tick.
        final DragonFormPart[] made = new DragonFormPart[EXTRA_AT.length];
        for (int i = 0; i < made.length; i++) {
            made[i] = new DragonFormPart(this, 0.1F, 0.1F);
        }
        // The combined array holds the base parts first and then the seven extra parts, which is
        // what getParts returns from here on.
        final PartEntity<?>[] all = Arrays.copyOf(base, base.length + made.length);
        System.arraycopy(made, 0, all, base.length, made.length);
        this.extra = made;
        this.allParts = all;
        // Re-assign ids so the extra parts get ids following the base parts
        this.setId(this.getId());
        this.setPersistenceRequired();
        this.bossBar().setColor(BossEvent.BossBarColor.PURPLE);
        this.bossBar().setName(Component.translatable("trnightmare.chaos_dragon.name"));
    }

    @Override protected boolean bornDragon() { return true; }

    /**
     * The result is immutable and keeps duplicates if a nullification is also in BASE_SKILLS.
     */
    private static List<String> concatSkills() {
        final ArrayList<String> ids = new ArrayList<>(BASE_SKILLS);
        ids.addAll(SentientBossSkillLists.ALL_NULLIFICATIONS);
        return List.copyOf(ids);
    }

    /**
     * Starts from the DEF stats and adds Tensura regeneration, dodge and sense values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0);
    }

    @Override protected SentientBossDefinition definition() { return DEF; }

    @Override protected void grantSignatureSkills() {
        TrueDragonBossSpells.grantEarthstar(this);
        this.grantMasteredSkills(List.of("tensura:anti_skill"));
        SentientBossSkillBootstrap.grantAndToggleAll(this);
    }

    @Override protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        return TrueDragonBossSpells.earthstar();
    }

    @Override protected boolean punches() { return true; }
    @Override protected float punchDamage() { return (float) cfg().clawDamage; }
    @Override protected float breathDamage() { return (float) cfg().breathDamage; }
    @Override protected float gustDamage() { return (float) cfg().gustDamage; }
    @Override protected float pounceDamage() { return (float) cfg().diveDamage; }
    /**
     * Never below 1. For example, scale 4 gives 3.
     */
    @Override protected double orbitScale() { return Math.max(1.0, this.getScale() * 0.75); }
    @Override protected String texturePathUnderHumanoids() { return "textures/humanoids/velzard.png"; }
    @Override protected String dragonKey() { return "trnightmare_chaos_dragon_dragon"; }
    @Override protected String dragonMessage() { return "trnightmare.chaos_dragon.awaken"; }
    @Override protected double dragonHealthShare() { return 0.0; }
    @Override public double spineLift() { return 1.1999999999999997; }
    @Override protected boolean isBossBarVisible() { return true; }
    @Override public boolean requiresCustomPersistence() { return true; }
    @Override public boolean removeWhenFarAway(final double distance) { return false; }
    @Override protected boolean shouldDespawnInPeaceful() { return false; }

    /**
     * HEAVY_GRAVITY for 60 ticks at amplifier 0, applied by tail hits and blasts after damage
     * lands.
     */
    @Override protected void elementHit(final LivingEntity victim) {
        victim.addEffect(new MobEffectInstance(NightmareMobEffects.HEAVY_GRAVITY, 60, 0), this);
    }

    @Override protected void strike(final ServerLevel level, final Vec3 ground) {}

    /**
     * Applies ANTI_SKILL for the configured ticks, at least 1. It then strips every effect tagged
     * AFFECTED_BY_ANTI_SKILL from the victim.
     */
    private void silence(final LivingEntity victim) {
        victim.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                Math.max(1, cfg().antiSkillTicks), 0), this);
        TensuraMobEffect.removePredicateEffect(victim, effect ->
                effect.is(TensuraTags.MobEffects.AFFECTED_BY_ANTI_SKILL));
    }

    @Override protected void elementSound(final boolean big) {
        // Pitch falls between 0.55 and 0.75.
        final float pitch = 0.55F + this.random.nextFloat() * 0.2F;
        if (big) this.playSound(SoundEvents.WARDEN_SONIC_BOOM, 3.5F, pitch);
        else this.playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 2.5F, pitch);
    }

    private static ChaosDragonConfig cfg() { return ChaosDragonConfig.get(); }

    public double length() { return this.length; }

    /**
     * For example, 76 blocks gives scale 2, and 1000 blocks is clamped to 608, giving scale 16.
     * The attribute and dimensions only change when the scale differs by more than 1e-4. If the
     * attribute is missing, length is still stored.
     */
    public void setLength(final double blocks) {
        this.length = Mth.clamp(blocks, BODY_LENGTH * MIN_SCALE, BODY_LENGTH * MAX_SCALE);
        final AttributeInstance scale = this.getAttribute(Attributes.SCALE);
        if (scale == null) return;
        final double want = this.length / BODY_LENGTH;
        if (Math.abs(scale.getBaseValue() - want) > 1.0E-4) {
            scale.setBaseValue(want);
            this.refreshDimensions();
        }
    }

    /**
     * Extra part ids follow the parent's part range. For example, id 100 with 5 base parts gives
     * 106 to 112.
     */
    @Override public void setId(final int id) {
        super.setId(id);
        if (this.extra != null) {
            final int base = id + super.getParts().length + 1;
            for (int i = 0; i < this.extra.length; i++) this.extra[i].setId(base + i);
        }
    }

    @Override public PartEntity<?>[] getParts() {
        // Falls back to the parent's parts while allParts is unset during construction.
        return this.allParts != null ? this.allParts : super.getParts();
    }

    @Override public Vec3[] spine(final float partial) {
        return ChaosDragonSkeleton.build(torsoCenter(this.getPosition(partial)), basis(partial),
                headDir(partial), this.getScale(), this.tickCount + partial, travel(partial),
                speed(partial), bank(partial), shape(partial), this::groundY);
    }

    /**
     * Maps the current action's age to a skeleton pose. Other actions, including perch, use REST.
     */
    public ChaosDragonSkeleton.Shape shape(final float partial) {
        final int action = action();
        final float age = actionAge(partial);
        return switch (action) {
            case SHROUD -> {
                final float k = shroudClosed(age);
                yield new ChaosDragonSkeleton.Shape(0.0, k, 0.0, 1.0, k);
            }
            case 6 -> {
                // Tail weight ramps from 0 to 1 over ticks 0–12, holds until 30, and falls back to
                // 0 by 42.
                final float swing = age < 12 ? age / 12.0F
                        : age < 30 ? 1.0F : 1.0F - Mth.clamp((age - 30) / 12.0F, 0.0F, 1.0F);
                // The fourth value is the sign of this tick's body turn. The +0.001 makes a zero
                // turn count as positive.
                yield new ChaosDragonSkeleton.Shape(0.0, 0.0, swing,
                        Math.signum(Mth.wrapDegrees(this.yBodyRot - this.yBodyRotO) + 0.001F), 0.0);
            }
            case 7 -> {
                // Roar weight ramps over 16 ticks, holds until 46, and is gone by 58.
                final float fix = age < 16 ? age / 16.0F
                        : age < 46 ? 1.0F : 1.0F - Mth.clamp((age - 46) / 12.0F, 0.0F, 1.0F);
                yield new ChaosDragonSkeleton.Shape(fix, 0.0, 0.0, 1.0, 0.0);
            }
            default -> ChaosDragonSkeleton.Shape.REST;
        };
    }

    // Smoothstep closing, full hold until the burst, then a quick smoothstep release
    public float shroudClosed(final float age) {
        // Smoothstep of age/24. At age 12, k = 0.5 gives 0.5 × 0.5 × 2 = 0.5.
        if (age < SHROUD_CLOSE) {
            final float k = Mth.clamp(age / SHROUD_CLOSE, 0.0F, 1.0F);
            return k * k * (3.0F - 2.0F * k);
        }
        if (age < SHROUD_CLOSE + SHROUD_HOLD) return 1.0F;
        // Release runs over 7 ticks after age 68, so the wings are fully open again at 75 while
        // the action lasts until 94.
        final float k = Mth.clamp((age - SHROUD_CLOSE - SHROUD_HOLD) / 7.0F, 0.0F, 1.0F);
        return 1.0F - k * k * (3.0F - 2.0F * k);
    }

    /**
     * Returns 1 on the ground and 0 at two scales above it. With scale 2 and a gap of 2 blocks, it
     * returns 1 − 0.5 = 0.5.
     */
    public float shroudGrounded() {
        final double gap = this.getY() - groundY(this.getX(), this.getZ());
        return (float) (1.0 - Mth.clamp(gap / (2.0 * this.getScale()), 0.0, 1.0));
    }

    @Override public Vec3 mouth() {
        // The mouth is placed from spine point 0.
        return ChaosDragonSkeleton.mouth(spine(1.0F)[0], headDir(), this.getScale());
    }

    /**
     * Checked in priority order: shroud within 18×scale, roar within 19.8×scale, then tail within
     * 22×scale. Each one needs its cooldown at 0 and a random roll per call (4%, 5%, 8%). Returns
     * false if none starts.
     */
    @Override protected boolean chooseAction(final LivingEntity target, final double dist) {
        final double s = this.getScale();
        if (this.shroudCooldown <= 0 && dist < SHROUD_RADIUS * s * 0.9 && this.random.nextFloat() < 0.04F) {
            begin(SHROUD);
            return true;
        }
        if (this.roarCooldown <= 0 && dist < 18.0 * s * 1.1 && this.random.nextFloat() < 0.05F) {
            begin(7);
            return true;
        }
        if (this.tailCooldown <= 0 && dist < 22.0 * s && this.random.nextFloat() < 0.08F) {
            this.spinDir = this.random.nextBoolean() ? 1.0F : -1.0F;
            // Clearing struck lets every entity be hit once again in the new swing.
            this.struck.clear();
            begin(6);
            return true;
        }
        return false;
    }

    /**
     * Yaw, body and head turn together, so the skeleton and hitboxes follow the spin without lag.
     */
    private void turn(final float by) {
        final float yaw = this.getYRot() + by;
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /**
     * Winds up at −3° per tick before tick 12. From 12 to 29 it spins 20° per tick, which is 360°
     * over 18 ticks, hitting every tick. It then faces the target until tick 44, ends, and sets a
     * cooldown of 180–259 ticks.
     */
    private void tickTail(final int t, @Nullable final LivingEntity target) {
        // Damps the dragon's own movement to 60% each tick so it spins nearly in place.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6));
        if (t < 12) {
            this.turn(-3.0F * this.spinDir);
            if (t == 1) this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 1.0F);
            return;
        }
        if (t < 30) {
            this.turn(20.0F * this.spinDir);
            if (t == 12) {
                this.playSound(SoundEvents.ENDER_DRAGON_FLAP, 4.0F, 0.6F);
                this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 4.0F, 0.5F);
            }
            if (this.level() instanceof ServerLevel level) this.tailHit(level);
            return;
        }
        if (target != null && target.isAlive()) this.faceTarget(target, 6.0F);
        if (t >= 44) {
            this.end();
            this.tailCooldown = 180 + this.random.nextInt(80);
        }
    }

    // Hits each entity near the tail segment at most once per swing
    private void tailHit(final ServerLevel level) {
        // The tail runs from spine point 9 to the last point.
        final Vec3[] sp = spine(1.0F);
        final Vec3 a = sp[9];
        final Vec3 b = sp[sp.length - 1];
        final double reach = 2.8 * this.getScale();
        final Vec3 ab = b.subtract(a);
        // The floor of 1e-4 avoids dividing by zero when both ends coincide.
        final double len2 = Math.max(1.0E-4, ab.lengthSqr());
        final float damage = (float) cfg().tailDamage;
        for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(a, b).inflate(reach), this::dragonCanHit)) {
            if (this.struck.contains(victim.getUUID())) continue;
            final Vec3 c = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
            // k is the victim centre's projection onto the segment, clamped to the ends. k = 0.5
            // means the closest point is the middle.
            final double k = Mth.clamp(c.subtract(a).dot(ab) / len2, 0.0, 1.0);
            // A hit needs the distance to the closest point to be within reach plus half the
            // victim's width.
            if (c.distanceTo(a.add(ab.scale(k))) > reach + victim.getBbWidth() * 0.5) continue;
            this.struck.add(victim.getUUID());
            // Resetting invulnerableTime lets the hit land even right after other damage.
            victim.invulnerableTime = 0;
            if (victim.hurt(this.physicalHit(), damage)) {
                // The horizontal perpendicular to the tail, signed by spinDir. If the tail is
                // vertical, the facing is used instead.
                Vec3 side = new Vec3(-ab.z, 0.0, ab.x);
                side = side.lengthSqr() < 1.0E-4 ? this.flatFacing()
                        : side.normalize().scale(this.spinDir);
                victim.setDeltaMovement(victim.getDeltaMovement().add(side.scale(1.6)).add(0.0, 0.6, 0.0));
                // Flagged so the changed velocity is sent to clients.
                victim.hurtMarked = true;
                this.elementHit(victim);
                this.silence(victim);
                this.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 3.0F, 0.5F);
            }
        }
    }

    /**
     * For the first 16 ticks it drifts up slightly and tracks the target. At tick 16 it blasts
     * within 18×scale with push 2. Pitch aims −24° until tick 46, then 6°. It ends at tick 60 with
     * a cooldown of 280–379 ticks.
     */
    private void tickRoar(final int t, @Nullable final LivingEntity target) {
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6).add(0.0, t < 16 ? 0.01 : 0.0, 0.0));
        if (target != null && target.isAlive() && t < 16) this.faceTarget(target, 6.0F);
        this.aimTo(t < 46 ? -24.0F : 6.0F, 3.0F);
        if (t == 2) this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 4.0F, 0.6F);
        if (t == 16 && this.level() instanceof ServerLevel level) {
            this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 6.0F, 0.45F);
            this.playSound(SoundEvents.WARDEN_ROAR, 4.0F, 0.6F);
            this.elementSound(true);
            this.blast(level, 18.0 * this.getScale(), (float) cfg().roarDamage, 2.0);
        }
        if (t >= 60) {
            this.end();
            this.roarCooldown = 280 + this.random.nextInt(100);
        }
    }

    private void tickShroud(final int t, @Nullable final LivingEntity target) {
        final double ground = groundY(this.getX(), this.getZ());
        final double dy = ground - this.getY();
        if (t < SHROUD_BURST) {
            final Vec3 vel = this.getDeltaMovement().scale(0.7);
            // Within 8×scale above the ground it sinks at 0.15 × dy, clamped between −0.5 and
            // 0.05; at dy = −2 that is −0.3. Higher up, vertical speed decays by 0.6 per tick
            // instead.
            this.setDeltaMovement(vel.x,
                    dy > -8.0 * this.getScale() ? Mth.clamp(dy * 0.15, -0.5, 0.05) : vel.y * 0.6,
                    vel.z);
            this.aimTo(32.0F, 2.5F);
        } else {
            // After the burst it drifts upward and levels out.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.8).add(0.0, 0.05, 0.0));
            this.aimTo(0.0F, 4.0F);
        }
        if (t == 2) this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 0.5F);
        if (t == SHROUD_CLOSE) {
            this.playSound(SoundEvents.ENDER_DRAGON_FLAP, 4.0F, 0.5F);
            this.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 4.0F, 0.5F);
        }
        // Between ticks 25 and 67 it pulls every third tick. The cracking sound rises in pitch,
        // from 0.5 + 0.5 × 36/68 ≈ 0.76 at tick 36.
        if (t > SHROUD_CLOSE && t < SHROUD_BURST) {
            if (t % 3 == 0 && this.level() instanceof ServerLevel level) {
                this.gravityWell(level, SHROUD_RADIUS * this.getScale());
            }
            if (t % 12 == 0) {
                this.playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 2.5F,
                        0.5F + 0.5F * t / SHROUD_BURST);
            }
        }
        if (t == SHROUD_BURST && this.level() instanceof ServerLevel level) {
            this.playSound(SoundEvents.WARDEN_SONIC_BOOM, 5.0F, 0.5F);
            this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 4.0F, 0.5F);
            // The burst uses push 2.4 and the shroud damage from config.
            this.blast(level, SHROUD_RADIUS * this.getScale(), (float) cfg().shroudDamage, 2.4);
        }
        // Ends at tick 94 with a cooldown of 520–719 ticks.
        if (t >= SHROUD_TICKS) {
            this.end();
            this.shroudCooldown = 520 + this.random.nextInt(200);
        }
    }

    // Pulls nearby targets toward the torso, weaker toward the edge of the radius
    private void gravityWell(final ServerLevel level, final double radius) {
        // Pull length is 0.27 × (1 − 0.6 × dist/radius), which is 0.27 at the centre and 0.108 at
        // the edge. With radius 20 at dist 10, it is 0.189. Entities closer than 0.001 are skipped
        // to avoid dividing by zero.
        final Vec3 c = torsoCenter(this.position());
        for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius), this::dragonCanHit)) {
            final Vec3 to = c.subtract(victim.position());
            final double dist = to.length();
            if (dist > radius || dist < 0.001) continue;
            victim.setDeltaMovement(victim.getDeltaMovement().add(
                    to.scale(0.27 * (1.0 - 0.6 * dist / radius) / dist)));
            victim.hurtMarked = true;
        }
    }

    /**
     * Damage falls linearly to 60% at the edge and push falls to half. With radius 20, dist 10,
     * damage 100 and push 2, that is 80 damage and 1.5 push. Knockback and the 0.6 lift apply even
     * when hurt returns false.
     */
    private void blast(final ServerLevel level, final double radius, final float damage, final double push) {
        final Vec3 c = torsoCenter(this.position());
        for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(radius), this::dragonCanHit)) {
            final double dist = victim.position().distanceTo(c);
            if (dist > radius) continue;
            Vec3 away = new Vec3(victim.getX() - c.x, 0.0, victim.getZ() - c.z);
            // Pushes straight outward horizontally, or along the facing for a victim at the
            // centre.
            away = away.lengthSqr() < 1.0E-4 ? this.flatFacing() : away.normalize();
            victim.invulnerableTime = 0;
            if (victim.hurt(this.elementBlast(), damage * (float) (1.0 - 0.4 * dist / radius))) {
                this.elementHit(victim);
                this.silence(victim);
            }
            victim.setDeltaMovement(victim.getDeltaMovement().add(away.scale(push * (1.0 - 0.5 * dist / radius))).add(0.0, 0.6, 0.0));
            victim.hurtMarked = true;
        }
    }

    /**
     * Config max health and armor override DEF, floored at 1 and 0. A length already loaded from
     * save data is kept; otherwise spawnLength is used. Health is refilled last so it matches the
     * new maximum.
     */
    @Override protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        final ChaosDragonConfig cfg = cfg();
        this.setCustomName(Component.translatable("trnightmare.chaos_dragon.name"));
        final AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(Math.max(1.0, cfg.maxHealth));
        final AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(Math.max(0.0, cfg.armor));
        this.setLength(this.length > 0.0 ? this.length : cfg.spawnLength);
        this.setHealth(this.getMaxHealth());
    }

    @Override public boolean hurt(final DamageSource source, final float amount) {
        // Taking damage interrupts perching
        if (!this.level().isClientSide() && this.isAlive() && this.action() == 8
                && !this.isInvulnerableTo(source)) {
            this.end();
        }
        float dealt = amount;
        // While the wings are fully closed (ages 24 to 67), damage is cut by shroudGuard clamped
        // to 0–1. With a guard of 0.75, 100 damage becomes 25.
        if (this.action() == SHROUD && this.actionAge(0.0F) < SHROUD_BURST
                && this.actionAge(0.0F) >= SHROUD_CLOSE) {
            dealt *= (float) (1.0 - Mth.clamp(cfg().shroudGuard, 0.0, 1.0));
        }
        return super.hurt(source, dealt);
    }

    @Override public void tick() {
        super.tick();
        // Runs on both sides so client hitboxes follow the body. Everything below is server only.
        this.placeExtra();
        if (this.level().isClientSide() || !this.isAlive()) return;
        if (this.length <= 0.0) this.setLength(cfg().spawnLength);
        if (this.home == null) this.home = this.blockPosition();
        if (this.action() == 0) {
            // Cooldowns are frozen while any action runs.
            this.perchCooldown = Math.max(0, this.perchCooldown - 1);
            this.tailCooldown = Math.max(0, this.tailCooldown - 1);
            this.roarCooldown = Math.max(0, this.roarCooldown - 1);
            this.shroudCooldown = Math.max(0, this.shroudCooldown - 1);
        }
        // Growth is checked every interval ticks, at least 20. The bar name is refreshed once a
        // second.
        final int interval = Math.max(20, cfg().absorbInterval);
        if (this.tickCount % interval == 0) this.grow(interval);
        if (this.tickCount % 20 == 0) this.refreshBar();
    }

    // Grows by a base rate plus magicules absorbed from the area, up to the configured full length
    private void grow(final int interval) {
        // Base growth is the per-minute rate × interval/1200 ticks; a rate of 1 and an interval of
        // 200 give about 0.167 blocks. Absorbed magicules, capped by absorbPerPulse and the area's
        // supply, add take/magiculesPerBlock blocks. The total is capped at fullLength, which is
        // floored at 1.
        final ChaosDragonConfig c = cfg();
        final double full = Math.max(1.0, c.fullLength);
        if (this.length >= full) return;
        final LivingEntity target = this.getTarget();
        // A live target stops growth unless growInCombat is set.
        if (!c.growInCombat && target != null && target.isAlive()) return;
        double gained = Math.max(0.0, c.baseGrowthPerMinute) * interval / 1200.0;
        if (c.absorbPerPulse > 0.0 && c.magiculesPerBlock > 0.0) {
            final double take = Math.min(c.absorbPerPulse, AreaMagiculeHelper.getMagicule(this));
            if (take > 0.0 && AreaMagiculeHelper.consumeMagicule(this, take)) {
                gained += take / c.magiculesPerBlock;
            }
        }
        if (gained > 0.0) this.setLength(Math.min(full, this.length + gained));
    }

    private void refreshBar() {
        // Renames the bar only when the rounded length changes, so rename packets aren't sent
        // every second.
        final long shown = Math.round(this.length);
        if (shown == this.shownLength) return;
        this.shownLength = shown;
        this.bossBar().setName(Component.translatable("trnightmare.chaos_dragon.bar", shown));
    }

    private void placeExtra() {
        // In dragon form each part is EXTRA_SIZE × scale wide and lowered by half its size so the
        // box centres on its spine point. Otherwise parts shrink to 0.1 at the entity position.
        if (this.extra == null) return;
        final boolean dragon = this.dragon();
        final Vec3[] sp = dragon ? this.placementSpine() : null;
        final double scale = this.getScale();
        for (int i = 0; i < this.extra.length; i++) {
            final DragonFormPart part = this.extra[i];
            Vec3 at;
            if (dragon) {
                final float size = (float) (EXTRA_SIZE[i] * scale);
                part.resize(size, size);
                at = sp[EXTRA_AT[i]].subtract(0.0, size * 0.5, 0.0);
            } else {
                part.resize(0.1F, 0.1F);
                at = this.position();
            }
            final Vec3 old = part.position();
            part.setPos(at.x, at.y, at.z);
            // Copying the old position into the previous-position fields makes movement
            // interpolate from last tick instead of snapping.
            part.xo = old.x;
            part.yo = old.y;
            part.zo = old.z;
            part.xOld = old.x;
            part.yOld = old.y;
            part.zOld = old.z;
        }
    }

    /**
     * Needs perching enabled in config, the cooldown at 0, and a 1% roll per call. It retries
     * after 200 ticks if the dragon is more than 48 × max(1, scale) above the ground or there is
     * fluid at or just above ground level.
     */
    @Override protected void idleDragon() {
        if (!cfg().perches || this.perchCooldown > 0) return;
        if (this.random.nextFloat() > 0.01F) return;
        final double ground = groundY(this.getX(), this.getZ());
        final BlockPos below = BlockPos.containing(this.getX(), ground - 1.0, this.getZ());
        if (this.getY() - ground > 48.0 * Math.max(1.0, this.getScale())
                || !this.level().getFluidState(below).isEmpty() || !this.level().getFluidState(below.above()).isEmpty()) {
            this.perchCooldown = 200;
            return;
        }
        this.begin(8);
    }

    // Circles lazily around the home position
    @Override protected void idleFly() {
        // The waypoint sits on a circle of (28 ± 6) × s around home, at (14 ± 4) × s above the
        // ground. idleOrbit advances 0.006 per call, so one lap takes about 1047 calls.
        final BlockPos base = this.home != null ? this.home : this.blockPosition();
        final double s = Math.max(1.0, this.getScale());
        this.idleOrbit += 0.006;
        final double radius = (28.0 + 6.0 * Math.sin(this.tickCount * 0.004)) * s;
        final double wx = base.getX() + 0.5 + Math.cos(this.idleOrbit) * radius;
        final double wz = base.getZ() + 0.5 + Math.sin(this.idleOrbit) * radius;
        final double wy = groundY(wx, wz) + (14.0 + 4.0 * Math.sin(this.idleOrbit * 0.7)) * s;

        // Velocity keeps 92% and gains 0.03 toward the waypoint. It lifts 0.12 when blocked, and
        // is capped at 0.3 + 0.08 × s (0.38 at s = 1).
        Vec3 vel = this.getDeltaMovement().scale(0.92);
        final Vec3 to = new Vec3(wx, wy, wz).subtract(this.position());
        if (to.lengthSqr() > 1.0E-4) vel = vel.add(to.normalize().scale(0.03));
        if (this.horizontalCollision) vel = vel.add(0.0, 0.12, 0.0);
        final double max = 0.3 + 0.08 * s;
        final double speed = vel.length();
        if (speed > max) vel = vel.scale(max / speed);
        this.setDeltaMovement(vel);
        this.faceVelocity(vel);
        this.aimTo(8.0F, 1.5F);
    }

    /**
     * Returns true when this class handled the action id, and false for any other id.
     */
    @Override protected boolean tickAction(final int action, final int t, @Nullable final LivingEntity target) {
        switch (action) {
            case 6 -> this.tickTail(t, target);
            case 7 -> this.tickRoar(t, target);
            case 8 -> this.tickPerch(t, target);
            case SHROUD -> this.tickShroud(t, target);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Any live target ends the perch at once.
     */
    private void tickPerch(final int t, @Nullable final LivingEntity target) {
        if (target != null && target.isAlive()) {
            this.end();
            return;
        }
        final double ground = groundY(this.getX(), this.getZ());
        // Before tick 50 it descends with damped horizontal speed. From 50 to 549 it is pinned
        // horizontally, only sinks, and sways its head ±35°. From 550 it lifts off, ending at 590
        // with a cooldown of 1200–2399 ticks.
        if (t < 550) {
            final double dy = ground - this.getY();
            final Vec3 vel = this.getDeltaMovement();
            if (t < 50) {
                this.setDeltaMovement(vel.x * 0.85, Mth.clamp(dy * 0.08, -0.6, 0.05), vel.z * 0.85);
            } else {
                this.setDeltaMovement(0.0, Mth.clamp(dy * 0.2, -0.3, 0.0), 0.0);
                this.setYHeadRot(this.yBodyRot + 35.0F * Mth.sin(t * 0.02F));
            }
            this.aimTo(t < 50 ? 10.0F : 22.0F, 1.0F);
            return;
        }
        if (t == 550) this.playSound(SoundEvents.ENDER_DRAGON_FLAP, 3.0F, 0.6F);
        this.setDeltaMovement(this.getDeltaMovement().scale(0.9).add(0.0, 0.06, 0.0));
        this.aimTo(4.0F, 2.0F);
        if (t >= 590) {
            this.end();
            this.perchCooldown = 1200 + this.random.nextInt(1200);
        }
    }

    /**
     * Only length, perch cooldown and home are stored. Tail, roar and shroud cooldowns and
     * eggDropped go back to their field defaults after reload.
     */
    @Override public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("ChaosLength", this.length);
        tag.putInt("ChaosPerchCooldown", this.perchCooldown);
        if (this.home != null) tag.putLong("ChaosHome", this.home.asLong());
    }

    @Override public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loaded through setLength, so the saved value is clamped and the scale is restored.
        if (tag.contains("ChaosLength")) this.setLength(tag.getDouble("ChaosLength"));
        // A missing key reads as 0, letting a perch start right away.
        this.perchCooldown = tag.getInt("ChaosPerchCooldown");
        if (tag.contains("ChaosHome")) this.home = BlockPos.of(tag.getLong("ChaosHome"));
    }

    @Override public void die(final DamageSource source) {
        super.die(source);
        // The dead check confirms that super.die actually marked the death before the egg drops.
        if (!this.level().isClientSide() && !this.eggDropped && this.dead) {
            this.eggDropped = true;
            this.spawnAtLocation(VelgaiaEgg.createStack(), 2.0F);
        }
    }
}
