package com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.MeltdownerConfig;
import com.github.ixrotro.trnightmare.network.play2client.MeltdownerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The Meltdowner shield. While it is up, incoming hits from a covered
 * direction have their damage reduced, covered enemy projectiles are
 * discarded (each one adds heat), and enemies inside the coil are burned.
 * Keeping the shield up costs magicules once a second and adds heat every
 * tick. With the electron mirror upgrade, absorbed projectiles send a beam
 * back at their shooter.
 *
 * A held shield covers the front arc and drops shortly after it stops being
 * held; a toggled shield covers every direction and stays up until it is
 * toggled off, runs out of magicules or is dropped by heat.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class MeltdownerDefense {

    /**
     * Set by start() and cleared by stop(). Every other method reads this flag to tell whether the
     * shield is up, whether it is held or toggled.
     */
    private static final String TAG_SHIELD = "MeltdownerShield";
    /** Full coverage — protects from every angle. */
    private static final String TAG_SHIELD_FULL = "MeltdownerShieldFull";
    /** Time of the last hold refresh of a front-arc shield. */
    private static final String TAG_SHIELD_HELD = "MeltdownerShieldHeld";

    /**
     * Caps absorb and burn effect packets per tick. The counter is shared by the projectile and
     * burn loops, so both together send at most 4.
     */
    private static final int MAX_ABSORB_FX = 4;

    private MeltdownerDefense() {}

    /** Whether the shield is currently up. */
    public static boolean active(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_SHIELD);
    }

    /** Whether the raised shield is full coverage (dome) rather than the
     *  front arc. */
    private static boolean full(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_SHIELD_FULL);
    }

    /** Raise the shield, paying one second of upkeep; false on failure. */
    private static boolean start(ManasSkillInstance instance, LivingEntity owner, boolean full) {
        // Checked before paying, so no magicules are spent when the skill isn't ready.
        if (!Meltdowner.ready(instance, owner)) return false;
        if (!Meltdowner.pay(owner, Meltdowner.cfg().shieldMagiculePerSecond)) return false;

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_SHIELD, true);
        tag.putBoolean(TAG_SHIELD_FULL, full);
        // Stamped here as well, so a new front-arc shield is not dropped by tick() before the
        // first held() refresh.
        tag.putLong(TAG_SHIELD_HELD, Meltdowner.now(owner));

        Vec3 at = owner.position();
        MeltdownerFxPacket.send(owner, 4, at, at, full ? 1F : 0F, 0);
        owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.9F, 1.9F);
        return true;
    }

    /** Hold tick: raises a front-arc shield if none is up and refreshes the
     *  hold time. Returns false if the shield could not be raised. */
    public static boolean held(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide()) return true;
        // A held front-arc shield already counts as active, so this only refreshes its hold time.
        // A toggled full shield is also just refreshed and stays full.
        if (!active(instance) && !start(instance, owner, false)) return false;
        instance.getOrCreateTag().putLong(TAG_SHIELD_HELD, Meltdowner.now(owner));
        return true;
    }

    /** Toggle a full-coverage shield on or off. */
    public static void toggle(ManasSkillInstance instance, LivingEntity owner) {
        // Any active shield turns off here, including a held front-arc one.
        if (active(instance)) {
            stop(instance, owner);
            Meltdowner.message(owner, Component.translatable("trnightmare.meltdowner.shield.off").withStyle(ChatFormatting.GRAY));
        } else if (start(instance, owner, true)) {
            Meltdowner.message(owner, Component.translatable("trnightmare.meltdowner.shield.on").withStyle(ChatFormatting.GREEN));
        }
    }

    /** Drop the shield. */
    public static void stop(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // Does nothing when the shield is already down, so a repeated stop sends no second effect
        // or sound.
        if (!tag.getBoolean(TAG_SHIELD)) return;
        tag.putBoolean(TAG_SHIELD, false);
        Vec3 at = owner.position();
        MeltdownerFxPacket.send(owner, 5, at, at, 0F, 0);
        owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 1.9F);
    }

    /** Whether {@code point} is covered by the owner's shield: any direction
     *  when the shield is full coverage, otherwise only points in front of
     *  the owner's view. */
    private static boolean covers(LivingEntity owner, boolean full, Vec3 point) {
        if (full) return true;
        Vec3 rel = point.subtract(owner.getEyePosition());
        // A dot product above 0.2 means within about 78 degrees of the view direction, a cone of
        // roughly 157 degrees. A point at the eye counts as covered, which also avoids normalizing
        // a zero vector.
        return rel.lengthSqr() < 1.0e-6
                || rel.normalize().dot(owner.getViewVector(1.0F)) > 0.2;
    }

    /**
     * Per-tick: pay the upkeep, discard covered enemy projectiles
     * (adding heat + optional mirror), and burn enemies inside the coil.
     */
    public static void tick(Skill skill, ManasSkillInstance instance, LivingEntity owner) {
        if (!active(instance)) return;
        MeltdownerConfig cfg = Meltdowner.cfg();

        // A front-arc shield drops once it is no longer being held.
        CompoundTag tag = instance.getOrCreateTag();
        boolean full = full(instance);
        long ttlNow = Meltdowner.now(owner);
        // Drops once more than 4 units of Meltdowner.now() pass without a held() refresh. A
        // toggled full shield never expires this way.
        if (!full && ttlNow - tag.getLong(TAG_SHIELD_HELD) > 4) {
            stop(instance, owner);
            return;
        }

        // Upkeep, once a second.
        if (owner.tickCount % 20 == 0) {
            if (!Meltdowner.pay(owner, cfg.shieldMagiculePerSecond)) {
                stop(instance, owner); // ran dry
                return;
            }
        }
        // Spreads per-second heat over 20 ticks. For example, 10 heat per second adds 0.5 per
        // tick. A negative config value adds nothing.
        Meltdowner.addHeat(skill, instance, owner, Math.max(0D, cfg.shieldHeatPerSecond) / 20.0D);
        if (!active(instance)) return; // heat may have dropped the shield

        // The radius is at least 1, so the sphere test below never collapses.
        double radius = Math.max(1.0, cfg.shieldRadius);
        Vec3 center = owner.getBoundingBox().getCenter();
        // The inflated box is only the search area. The predicate then keeps projectiles within
        // the true sphere around the centre, moving faster than 0.1 blocks per tick, and not fired
        // by the owner.
        AABB area = owner.getBoundingBox().inflate(radius);
        boolean mirror = Meltdowner.has(owner, instance, Meltdowner.Upgrade.ELECTRON_MIRROR);
        int fx = 0;

        // Moving projectiles inside the radius are discarded outright.
        for (Projectile projectile : owner.level().getEntitiesOfClass(Projectile.class, area,
                p -> p.isAlive() && p.getOwner() != owner
                        && p.getDeltaMovement().lengthSqr() > 0.01
                        && p.position().distanceToSqr(center) <= radius * radius)) {
            // Shots from shooters that are not valid targets pass through.
            Entity shooter = projectile.getOwner();
            // Shooters that are not living entities, or that are missing, are still absorbed. Only
            // living shooters that are not valid targets pass through.
            if (shooter instanceof LivingEntity shooterLiving
                    && !ElectromasterWorld.valid(owner, shooterLiving)) continue;
            if (!covers(owner, full, projectile.position())) continue;
            // The position is read before discard(), because the effect, sound and mirror beam all
            // start from it.
            Vec3 at = projectile.position();
            projectile.discard();
            if (fx++ < MAX_ABSORB_FX)
                MeltdownerFxPacket.send(owner, 13, at, center, 1F, 0);
            owner.level().playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6F, 1.8F);
            Meltdowner.addHeat(skill, instance, owner, cfg.shieldAbsorbHeat);
            if (mirror && shooter instanceof LivingEntity living && living.isAlive()) {
                Vec3 dir = living.getBoundingBox().getCenter().subtract(at);
                // Skips the mirror when the shooter's centre is practically at the impact point,
                // where normalizing would fail.
                if (dir.lengthSqr() > 1.0e-4)
                    MeltdownerBeams.fire(skill, instance, owner, at, dir.normalize(),
                            new MeltdownerBeams.Shot(Math.max(2.0, cfg.splitRange), cfg.mirrorDamage, 1, 1, 0.4F, 2, false, 1), false);
            }
            instance.addMasteryPoint(owner);
            // Stops the whole tick, including the burn pass, once heat has dropped the shield.
            if (!active(instance)) return; // heat may have dropped the shield
        }

        // Enemies inside the coil burn, once per burn interval.
        int interval = Math.max(1, cfg.shieldBurnIntervalTicks);
        // The interval is at least 1, so this modulo never divides by zero.
        if (owner.tickCount % interval != 0) return;
        // Burns reach 70% of the shield radius plus the victim's width. For example, radius 5 and
        // width 0.6 reach 4.1 from the centre.
        double reach = radius * 0.7;
        for (LivingEntity victim : owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(reach),
                e -> ElectromasterWorld.valid(owner, e)
                        && e.getBoundingBox().getCenter().distanceToSqr(center) <= (reach + e.getBbWidth()) * (reach + e.getBbWidth()))) {
            Vec3 at = victim.getBoundingBox().getCenter();
            if (!covers(owner, full, at)) continue;
            Meltdowner.strike(skill, instance, owner, victim, cfg.shieldBurnDamage, 2, false);
            victim.igniteForSeconds(2.0F);
            if (fx++ < MAX_ABSORB_FX)
                MeltdownerFxPacket.send(owner, 13, at, center, 1.4F, 0);
        }
    }

    /** A covered hit is reduced by {@code shieldReduction}
     *  ({@code fullShieldReduction} while the full shield is up). Goes by the
     *  damage source's position; damage without a position passes untouched. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        ManasSkillInstance instance = Meltdowner.instance(victim);
        if (instance == null || !active(instance)) return;

        Vec3 from = event.getSource().getSourcePosition();
        // Damage with no source position, such as fall or starvation, is never reduced.
        if (from == null) return;
        if (!covers(victim, full(instance), from)) return; // outside the arc
        MeltdownerConfig cfg = Meltdowner.cfg();
        // Clamped to [0, 1]. For example, a reduction of 0.4 turns 10 damage into 6. Out-of-range
        // config can never heal or amplify.
        double reduction = Math.max(0, Math.min(1, full(instance)
                ? cfg.fullShieldReduction : cfg.shieldReduction));
        event.setAmount((float) (event.getAmount() * (1.0 - reduction)));
    }
}
