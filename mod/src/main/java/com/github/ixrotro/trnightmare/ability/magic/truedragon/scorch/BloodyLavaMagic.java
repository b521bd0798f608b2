package com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Bloody Lava — a held ring of heat centred on the caster.
 *
 * <p>The ring grows with hold time (see {@link #radiusAt}) and costs magicules every
 * second, compounding once embraced (see {@link #costAt}). Every second it burns the
 * targets inside the ring and sears the ground. Once embraced and held for
 * {@value #BOIL_TICKS} ticks, the ground boils and lava geysers erupt under targets
 * inside the ring. Releasing ends it.
 */
public class BloodyLavaMagic extends ScorchMagic {

    /** Ticks of holding until the ring reaches its full radius. */
    public static final int HEAT_TICKS = 30;
    /** Ticks of holding before an embraced ring boils and raises geysers. */
    public static final int BOIL_TICKS = 60;
    public static final int GEYSER_LIFE = 14;
    /** Duration of the coating applied to burnt targets, ticks. */
    public static final int COAT_TICKS = 40;

    /** Added to the effect amplifier to mark an embraced ring. */
    public static final int EMBRACE_FLAG = 64;

    /**
     * Game-time stamps in the skill tag: ACTIVE_UNTIL is the last tick the hold ran, START is the
     * tick the current hold began, and EMBRACE is the tick it was embraced.
     */
    private static final String TAG_ACTIVE_UNTIL = "trnightmareBloodyLavaUntil";
    private static final String TAG_START = "trnightmareBloodyLavaStart";
    private static final String TAG_EMBRACE = "trnightmareBloodyLavaEmbrace";
    /** How far above or below the caster a target may stand and still count as on the floor. */
    private static final double FLOOR_TOLERANCE = 1.5;

    public static NightmareTrueDragonMagicConfig.BloodyLava cfg() {
        return NightmareTrueDragonMagicConfig.get().Scorch.BloodyLava;
    }

    /** The core radius, clamped to at most 63 so it stays below the embrace flag in the amplifier. */
    public static float minRadius() {
        // Capped at 63 so that ceil(radius) fits in the low six bits of the amplifier and adding
        // EMBRACE_FLAG (64) never overlaps it. The largest amplifier is 63 + 64 = 127.
        return Mth.clamp(cfg().minRadius, 0, 63);
    }

    public int getDefaultCastTime() {
        // Hold-to-charge: everything is gated on the held.
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().baseCost;
    }

    /** Cost after being embraced for {@code embraceTicks}; negative means not embraced. */
    public static double costAt(long embraceTicks) {
        NightmareTrueDragonMagicConfig.BloodyLava c = cfg();
        if (embraceTicks < 0L) return c.baseCost;
        // The exponent counts whole escalation steps and is capped at 30. Example: baseCost 100,
        // multiplier 2, escalationTicks 20 and 45 ticks embraced give 45 / 20 = 2 steps, so the
        // cost is 100 * 2^2 = 400.
        return c.baseCost * Math.pow(c.escalationMultiplier,
                Math.min(30L, embraceTicks / c.escalationTicks));
    }

    // -----------------------------------------------------------------------------
    // Embrace state
    // -----------------------------------------------------------------------------

    public static boolean isActive(ManasSkillInstance instance, LivingEntity caster) {
        // Allows a one-tick gap, so a hold stamped on the previous tick still counts as active.
        // onRelease writes 0 to end it at once.
        return instance.getOrCreateTag().getLong(TAG_ACTIVE_UNTIL) >= caster.level().getGameTime() - 1;
    }

    public static boolean embrace(ManasSkillInstance instance, LivingEntity caster) {
        // Needs a running hold and succeeds at most once per hold. The return value says whether
        // the embrace took.
        if (!isActive(instance, caster) || isEmbraced(instance)) return false;
        instance.getOrCreateTag().putLong(TAG_EMBRACE, caster.level().getGameTime());
        instance.markDirty();
        return true;
    }

    public static boolean isEmbraced(ManasSkillInstance instance) {
        // A stamp older than the current hold's start belongs to an earlier hold and does not
        // count. The contains check rules out the 0 that getLong returns for a missing key.
        return instance.getOrCreateTag().getLong(TAG_EMBRACE)
                >= instance.getOrCreateTag().getLong(TAG_START)
                && instance.getOrCreateTag().contains(TAG_EMBRACE);
    }

    /**
     * Radius as a function of how long the hold has lasted, easing out (cubic) from the
     * core radius to the full radius over {@value #HEAT_TICKS} ticks.
     */
    public static float radiusAt(float heldTicks) {
        // Example: 15 of 30 ticks held gives p = 0.5, which eases to 1 - 0.125 = 0.875. With radii
        // 4 and 20 the ring is 4 + 0.875 * 16 = 18.
        float p = 1f - Mth.clamp(heldTicks / (float) HEAT_TICKS, 0f, 1f);
        p = 1f - p * p * p;
        // maxRadius is kept between the core radius and 63, so the ring never shrinks while
        // charging and stays within the amplifier limit.
        return Mth.lerp(p, minRadius(), Mth.clamp(cfg().maxRadius, minRadius(), 63f));
    }

    // -----------------------------------------------------------------------------
    // Held casting
    // -----------------------------------------------------------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int castingMode) {
        if (!(caster.level() instanceof ServerLevel level)) return true;
        if (isCastingBlocked(instance, caster)) return false;

        long now = level.getGameTime();
        // Uses the same one-tick tolerance as isActive. A gap of two or more ticks, or the 0
        // written on release, starts a new hold and drops any old embrace.
        boolean fresh = instance.getOrCreateTag().getLong(TAG_ACTIVE_UNTIL) < now - 1L;
        if (fresh) {
            instance.getOrCreateTag().putLong(TAG_START, now);
            instance.getOrCreateTag().remove(TAG_EMBRACE);
        }
        boolean embraced = isEmbraced(instance);
        long embraceTicks = embraced
                ? now - instance.getOrCreateTag().getLong(TAG_EMBRACE) : -1L;
        // Hold time is counted from the stored start rather than from heldTicks, so cost, boiling
        // and geysers all share one clock. It is 0 on the first tick.
        long held = now - instance.getOrCreateTag().getLong(TAG_START);

        boolean creative = caster instanceof Player p &&p.isCreative();
        // Charged once a second, starting with the first tick of a hold; creative players are
        // never checked. While not embraced, costAt(-1) gives the base cost.
        if (held % 20L == 0L && !creative
                && EnergyHelper.isOutOfEnergy(caster, costAt(embraceTicks), 0)) {
            if (caster instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.bloody_lava.exhausted")
                        .withStyle(ChatFormatting.RED), true);
            }
            caster.removeEffect(NightmareMobEffects.BLOODY_LAVA);
            return false;
        }
        // Stamped only after the energy check passes, so an exhausted hold lapses and the next
        // press starts fresh.
        instance.getOrCreateTag().putLong(TAG_ACTIVE_UNTIL, now);

        // Mastery accrues with the hold.
        if (held > 0L && held % cfg().masteryIntervalTicks == 0L) {
            instance.addMasteryPoint(caster);
        }

        float radius = radiusAt(held);

        // The radius and the embrace state ride on the effect amplifier. The duration is
        // short, so the effect lapses soon after the hold stops.
        int shown = Mth.ceil(radius) + (embraced ? EMBRACE_FLAG : 0);
        MobEffectInstance have = caster.getEffect(NightmareMobEffects.BLOODY_LAVA);
        // Re-added when the effect is missing, close to expiry or carrying a stale amplifier. The
        // old effect is removed first because vanilla keeps the higher amplifier when merging,
        // which would hide the change.
        if (have == null || have.getDuration() < 3 || have.getAmplifier() != shown) {
            if (have != null && have.getAmplifier() != shown) {
                caster.removeEffect(NightmareMobEffects.BLOODY_LAVA);
            }
            caster.addEffect(new MobEffectInstance(NightmareMobEffects.BLOODY_LAVA,
                    6, shown, true, false, false));
        }

        // Once a second: burn the ring and sear the ground, boiling only when embraced
        // long enough.
        if (held % 20L == 0L) {
            heat(level, instance, caster, castingMode, radius, embraced);
            boil(level, instance, caster, caster.position(), radius,
                    12 + (int) (radius * 3f), embraced && held >= BOIL_TICKS);
        }

        if (embraced && held >= BOIL_TICKS && held % cfg().geyserInterval == 0L) {
            // A wider ring raises more geysers; each aims at a shuffled target inside,
            // or at a random spot when targets run out.
            int n = 1 + (int) (radius / 6f);
            List<LivingEntity> inside = inside(level, caster, radius);
            // Shuffled so that, when there are more targets than geysers, the same ones are not
            // always picked first.
            Util.shuffle(inside, level.random);
            for (int i = 0; i < n; i++) {
                geyser(level, instance, caster, castingMode, radius,
                        i < inside.size() ? inside.get(i) : null);
            }
        }

        // Plays every half second. The switch to the pop sound follows hold time alone, not the
        // embrace.
        if (held % 10L == 0L) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    held < BOIL_TICKS ? SoundEvents.LAVA_AMBIENT : SoundEvents.LAVA_POP,
                    SoundSource.PLAYERS, 1.5f, 0.6f + level.random.nextFloat() * 0.3f);
        }
        return true;
    }

    /**
     * Heat damage to every valid target inside the ring, coating the ones it hurts.
     */
    private static void heat(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                             int castingMode, float radius, boolean embraced) {
        NightmareTrueDragonMagicConfig.BloodyLava c = cfg();
        // The box is square and reaches 12 blocks up and down; the circle test below trims its
        // corners.
        AABB box = caster.getBoundingBox().inflate(radius, 12, radius);
        double r2 = radius * radius;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> valid(caster, t))) {
            double dx = target.getX() - caster.getX();
            double dz = target.getZ() - caster.getZ();
            if (dx * dx + dz * dz > r2) continue;
            // Once embraced, grounded targets level with the caster take the floor multiplier.
            boolean ground = embraced && target.onGround()
                    && Math.abs(target.getY() - caster.getY()) <= FLOOR_TOLERANCE;
            // Cleared so that a recent hit from another source cannot absorb this once-a-second
            // burn.
            target.invulnerableTime = 0;
            // Coated only when the hit lands, and never doubled up.
            if (target.hurt(scorchSource(caster, TensuraDamageTypes.HEAT_WAVE, instance, castingMode),
                    ground ? c.heatDamage * c.floorDamageMultiplier : c.heatDamage)
                    && !target.hasEffect(NightmareMobEffects.BLOODY_LAVA_COATED)) {
                target.addEffect(new MobEffectInstance(NightmareMobEffects.BLOODY_LAVA_COATED,
                        COAT_TICKS, 0, true, false, false));
            }
        }
    }

    /** Eligible targets standing under the whole disc. */
    private static List<LivingEntity> inside(ServerLevel level, LivingEntity caster, float radius) {
        List<LivingEntity> out = new ArrayList<>();
        double r2 = radius * radius;
        // Uses the same disc as heat, but the vertical reach is the geyser height instead of 12.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(radius, cfg().geyserHeight, radius),
                t -> valid(caster, t))) {
            double dx = target.getX() - caster.getX();
            double dz = target.getZ() - caster.getZ();
            if (dx * dx + dz * dz <= r2) out.add(target);
        }
        return out;
    }

    /**
     * Where a geyser rises under a target: its feet when grounded, otherwise the floor
     * below it, or half the geyser height below it when nothing solid is in reach.
     */
    private static Vec3 floorUnder(ServerLevel level, LivingEntity target) {
        Vec3 feet = target.position();
        if (target.onGround()) return feet;
        float reach = cfg().geyserHeight;
        // Start half a block up so a target flush against the floor is still above it.
        BlockHitResult hit = level.clip(new ClipContext(feet.add(0, 0.5, 0), feet.add(0, -reach, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // When nothing solid is within reach, the geyser rises from half the reach below the
        // target, so its column still covers the target.
        return hit.getType() == HitResult.Type.MISS ? feet.add(0, -reach * 0.5, 0) : hit.getLocation();
    }

    /**
     * One lava geyser: burns and ignites everything in its column and boils the ground
     * at its base.
     */
    private static void geyser(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                               int castingMode, float radius,
                               LivingEntity target) {
        RandomSource random = level.random;
        Vec3 at;
        if (target != null) {
            at = floorUnder(level, target);
        } else {
            // No target: a random spot within the disc.
            double dist = radius * 0.9 * Math.sqrt(random.nextDouble());
            double angle = random.nextDouble() * Math.PI * 2.0;
            at = new Vec3(caster.getX() + Math.cos(angle) * dist, caster.getY(),
                    caster.getZ() + Math.sin(angle) * dist);
        }
        NightmareTrueDragonMagicConfig.BloodyLava c = cfg();

        // A column 1.8 blocks wide, rising geyserHeight from the base.
        AABB column = new AABB(at.x - 0.9, at.y, at.z - 0.9,
                at.x + 0.9, at.y + c.geyserHeight, at.z + 0.9);
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, column,
                t -> valid(caster, t))) {
            hit.invulnerableTime = 0;
            hit.hurt(scorchSource(caster, TensuraDamageTypes.FIRE_ELEMENTAL, instance, castingMode),
                    c.geyserDamage);
            // Ignites every entity in the column, whether or not the damage landed.
            hit.igniteForSeconds(c.geyserIgniteSeconds);
        }

        // Boils the ground right at the base of the column.
        boil(level, instance, caster, at, 1.3f, 6, true);

        sendFx(level, 0, at, c.geyserHeight, random.nextLong());

        level.playSound(null, at.x, at.y, at.z, SoundEvents.LAVA_EXTINGUISH,
                SoundSource.PLAYERS, 0.8f, 0.5f);
    }

    // -----------------------------------------------------------------------------
    // Ground
    // -----------------------------------------------------------------------------

    /**
     * Sears scattered surface blocks around {@code center}, when the
     * {@link com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief#allowed
     * block-grief gate} allows it. Boiling melts harder than plain searing.
     */
    private static void boil(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                             Vec3 center, float radius, int wavefront,
                             boolean full) {
        if (!TrueDragonGrief.allowed(level)) return;
        // own is measured from the caster, not from center. For a geyser, only the part of its
        // base within 1.5 blocks of the caster is spared.
        Vec3 origin = caster.position();
        TrueDragonGrief.job(level, caster, instance, (ctx, pos, state, power) -> {
            // The blocks right under the caster are spared the final boiling flag.
            boolean own = Math.abs(pos.getX() + 0.5 - origin.x) < 1.5
                    && Math.abs(pos.getZ() + 0.5 - origin.z) < 1.5;
            // Example: full boiling at power 1 melts 0.9, and plain searing melts 0.15. The
            // boiling flag also needs power above 0.25.
            double melt = full ? 0.5 + 0.4 * power : 0.15 * power;
            sear(ctx, pos, state, power, melt, full && !own && power > 0.25f);
        }).surfaceScatter(center, radius, wavefront, 3, 4).submit();
    }

    // -----------------------------------------------------------------------------
    // Release
    // -----------------------------------------------------------------------------

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster,
                          int heldTicks, int keyNumber, int mode) {
        if (caster.level().isClientSide()) return;
        // Clearing the embrace and zeroing the stamp make the next hold start fresh, and make
        // Burning Embrace refuse this ring immediately.
        caster.removeEffect(NightmareMobEffects.BLOODY_LAVA);
        instance.getOrCreateTag().remove(TAG_EMBRACE);
        instance.getOrCreateTag().putLong(TAG_ACTIVE_UNTIL, 0L);
    }
}
