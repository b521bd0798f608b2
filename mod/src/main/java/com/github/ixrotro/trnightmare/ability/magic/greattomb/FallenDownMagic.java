/*
 * Runs a long area spell whose charge state lives in a static map keyed by caster UUID and shared
 * across the hold and release callbacks. begin enforces the per-day cast cap, fixes the impact
 * point and records the caster's health. chant then tracks damage taken each tick and aborts with
 * a cooldown once enough is lost. ready and cast need that map entry, so begin must have run and
 * no interrupt may have cleared it. cast records the day's cast count, sets the cooldown and
 * schedules an impact after a fixed delay. onRelease then drops any leftover entry.
 */
package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.GreatTombFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Great Tomb — Fallen Down. A long charge over an aimed point; if the caster isn't interrupted for the
 *  whole charge, damage comes down on a wide radius, strongest at the centre and weaker at the edge.
 *  Enough accumulated health loss while charging interrupts the cast, and casts are capped per (UTC) day.
 *
 *  Balance is config-driven ({@link NightmareGreatTombMagicConfig#FallenDown}); {@link #canLearnSkill}
 *  requires the super tier. */
public class FallenDownMagic extends AbstractGreatTombMagic {
    /**
     * Both keys live on the skill instance's tag, so the daily count follows the skill rather than
     * this in-memory map.
     */
    private static final String TAG_DAY = "fallen_down_day";
    private static final String TAG_CASTS = "fallen_down_casts";

    /** Charge-state kept in memory between the begin/release events of one cast. Server-side, transient. */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();

    /**
     * The centre is fixed when the charge begins, so turning away mid-charge does not move the
     * impact.
     */
    private static final class Charge {
        final Vec3 center;
        float lastHealth;
        float lost;

        Charge(Vec3 center, float health) {
            this.center = center;
            this.lastHealth = health;
        }
    }

    /** Ticks from the completed charge to the impact. */
    private static final int IMPACT_DELAY = 18;

    public FallenDownMagic() {
        super("fallen_down", AspectualMagic.AspectualType.MISC);
    }

    private static NightmareGreatTombMagicConfig.FallenDown cfg() {
        return config().FallenDown;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return GreatTombLearning.superTier(entity);
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int magicCount) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 5.0f;
    }

    @Override
    protected MagicCircleVariant circleVariant() {
        return MagicCircleVariant.LIGHT;
    }

    // ── Daily budget ────────────────────────────────────────────────────────

    private static long today() {
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    private static int castsToday(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // A stored day other than today counts as zero casts; cast then overwrites the day, which
        // resets the count.
        return tag.getLong(TAG_DAY) == today() ? tag.getInt(TAG_CASTS) : 0;
    }

    // ── Charge lifecycle ────────────────────────────────────────────────────

    @Override
    protected boolean begin(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount) {
        NightmareGreatTombMagicConfig.FallenDown c = cfg();
        // A castsPerDay of zero or less disables the cap.
        if (c.castsPerDay > 0 && castsToday(instance) >= c.castsPerDay) {
            fail(caster, "trnightmare.magic.great_tomb.daily_limit");
            return false;
        }
        Vec3 center = MiscSpellTargets.aimPoint(level, caster, c.aimRange);
        // put replaces any earlier entry for the same caster, so a fresh charge always starts with
        // zero accumulated loss.
        CHARGES.put(caster.getUUID(), new Charge(center, caster.getHealth()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.0f, 0.5f);
        return true;
    }

    @Override
    protected boolean chant(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int holdingTicks, int castingTime, int magicCount) {
        Charge charge = CHARGES.get(caster.getUUID());
        // Without an entry from begin, or after an interrupt cleared it, the charge is cancelled.
        if (charge == null) return false;

        NightmareGreatTombMagicConfig.FallenDown c = cfg();
        float health = caster.getHealth();
        // Only the losses accumulate — healing mid-charge doesn't forgive earlier damage.
        charge.lost += Math.max(0.0f, charge.lastHealth - health);
        charge.lastHealth = health;

        // With 40 max health and interruptHealthShare 0.25 the threshold is 10: losing 6, healing
        // 4, then losing 5 gives lost 11 and interrupts.
        if (charge.lost >= caster.getMaxHealth() * c.interruptHealthShare) {
            clear(level, caster, charge);
            instance.setCoolDown(c.interruptCooldown, magicCount);
            fail(caster, "trnightmare.magic.great_tomb.interrupted");
            return false;
        }
        if (holdingTicks % 40 == 0) {
            // Progress sent to clients is clamped to castingTime, and castingTime is raised to at
            // least 1.
            GreatTomb.fx(level, charge.center, new GreatTombFxPacket(6, caster.getId(), Math.min(holdingTicks, castingTime), charge.center, charge.center, Math.max(1, castingTime), (float) c.radius, caster.getId() * 31L));
        }
        if (holdingTicks % 30 == 0) {
            // The clamped ratio lies in 0..1, so the pitch climbs from 0.5 to 1.5 over the charge
            // and then holds.
            level.playSound(null, charge.center.x, charge.center.y, charge.center.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 4.0f, 0.5f + (float) Math.min(holdingTicks, castingTime) / Math.max(1, castingTime));
        }
        return true;
    }

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount) {
        // No charge state means the interrupt path already fired and reported itself; fizzle quietly.
        return CHARGES.containsKey(caster.getUUID());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int keyNumber, int magicCount) {
        // super.onRelease may call ready and cast, which read the map entry, so clearing must
        // happen only after it returns.
        super.onRelease(instance, entity, keyTicks, keyNumber, magicCount);
        // Drop any charge still held after the release so it can't linger in CHARGES.
        if (entity.level() instanceof ServerLevel level) {
            Charge charge = CHARGES.get(entity.getUUID());
            if (charge != null) clear(level, entity, charge);
        }
    }

    private static void clear(ServerLevel level, LivingEntity caster, Charge charge) {
        // Removing the entry is what makes later chant and ready calls fail for this charge.
        CHARGES.remove(caster.getUUID());
        GreatTomb.fx(level, charge.center, new GreatTombFxPacket(7, caster.getId(), -1, charge.center, charge.center, 0, 0.0f, 0L));
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount) {
        Charge charge = CHARGES.get(caster.getUUID());
        if (charge == null) return;

        NightmareGreatTombMagicConfig.FallenDown c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // The count is read before the day key is rewritten, so a cast on a new day stores 1.
        int casts = castsToday(instance);
        tag.putLong(TAG_DAY, today());
        tag.putInt(TAG_CASTS, casts + 1);
        instance.markDirty();
        instance.setCoolDown(c.cooldown, magicCount);

        Vec3 center = charge.center;
        // A radius of at least 1 also keeps the distance-to-radius ratio in impact from dividing
        // by zero.
        double radius = Math.max(1.0, c.radius);
        GreatTomb.fx(level, center, new GreatTombFxPacket(8, caster.getId(), -1, center, center, IMPACT_DELAY, (float) radius, caster.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 6.0f, 0.5f);

        DamageSource source = this.createSource(instance, caster, TensuraDamageTypes.LIGHT_ELEMENTAL, magicCount);
        // The lambda captures the centre, radius and config read at cast time, so the impact does
        // not depend on the charge entry, which onRelease removes right after.
        GreatTomb.schedule(IMPACT_DELAY, () -> impact(level, caster, source, center, radius, c));
    }

    /** The impact: damage scaled by horizontal distance from the centre, plus the sounds. */
    private static void impact(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center, double radius, NightmareGreatTombMagicConfig.FallenDown c) {
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 8.0f, 0.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 8.0f, 0.6f);
        // Tall box so targets far above or below the centre are still caught.
        AABB box = new AABB(center, center).inflate(radius, 96.0, radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, e -> DarknessMagic.enemy(caster, e))) {
            double dx = target.getX() - center.x;
            double dz = target.getZ() - center.z;
            // Half the target's width is subtracted so a large body whose edge reaches the circle
            // still counts.
            double distance = Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - target.getBbWidth() * 0.5);
            if (distance > radius) continue;
            // With radius 20, centerDamage 100, edgeDamage 20 and a target 10 blocks out of width
            // 0.6: distance 9.7, ratio 0.485, damage 100 + (20 − 100) × 0.485 = 61.2.
            float damage = Mth.lerp((float) (distance / radius), c.centerDamage, c.edgeDamage);
            GreatTomb.strike(target, source, damage);
        }
    }
}
