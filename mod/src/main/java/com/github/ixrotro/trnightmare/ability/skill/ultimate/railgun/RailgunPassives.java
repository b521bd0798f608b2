package com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Ultimate-branch passives: Magnetic Field Flight and Magnetic Deflection. Also hosts the flight-lock and armor
 * corrosion helpers applied to victims.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RailgunPassives {
    private static final String TAG_FLIGHT_LOCK = "trnightmare_railgun_flight_lock"; // game-time an enemy's flight ends
    private static final String TAG_GRANTED = "trnightmare_railgun_magnetic_flight";
    private static final String TAG_DEFLECTED = "trnightmare_railgun_deflected";

    private RailgunPassives() {}

    /** Ground a victim: set the flight lock and strip their flight right now. */
    public static void lockFlight(LivingEntity victim, int ticks) {
        // Non-positive durations leave any existing lock untouched. Otherwise a new lock
        // overwrites the old expiry, even if it is shorter.
        if (ticks <= 0) return;
        victim.getPersistentData().putLong(TAG_FLIGHT_LOCK, victim.level().getGameTime() + ticks);
        if (victim instanceof ServerPlayer sp) {
            grounded(sp);
        } else if (!victim.onGround()) {
            // mobs/other flyers can't use the player flag — just damp their vertical velocity down
            Vec3 v = victim.getDeltaMovement();
            // Horizontal speed is cut to 30% and vertical speed is forced to at least 0.8
            // downward. hurtMarked makes the server resend the velocity.
            victim.setDeltaMovement(v.x * 0.3, Math.min(v.y, -0.8), v.z * 0.3);
            victim.hurtMarked = true;
        }
    }

    /** Magnetic Corrosion: durability damage to iron armor worn by the victim. */
    public static void corrodeArmor(LivingEntity victim, int amount) {
        if (amount <= 0) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Only the four humanoid armor slots are corroded.
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            ItemStack s = victim.getItemBySlot(slot);
            if (s.isDamageableItem() && ElectromasterWorld.ironItem(s, true)) {
                s.hurtAndBreak(amount, victim, slot);
            }
        }
    }

    /** Zero all flight on a grounded player (creative/spectator exempt) so the effect lands immediately. */
    private static void grounded(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) return;
        Abilities abilities = player.getAbilities();
        if (abilities.flying) {
            abilities.flying = false;
            // Without onUpdateAbilities the client keeps its own flying state.
            player.onUpdateAbilities();
        }
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        // Keep a locked player's flight sealed each tick until the lock expires.
        if (event.getEntity() instanceof ServerPlayer sp
                && sp.getPersistentData().getLong(TAG_FLIGHT_LOCK) > sp.level().getGameTime()) {
            // Reapplied every tick because flight can be re-enabled after the first strip.
            grounded(sp);
        }
    }

    public static boolean flightLocked(LivingEntity livingEntity) {
        // Strict comparison: the lock is over from the expiry tick itself.
        return livingEntity.getPersistentData().getLong(TAG_FLIGHT_LOCK) > livingEntity.level().getGameTime();
    }

    /** Grant flight while toggled near magnetic blocks; revoke the granted flight otherwise. */
    public static void tickFlight(ServerPlayer player, ManasSkillInstance instance) {
        if (player.isCreative() || player.isSpectator()) return;
        // TAG_GRANTED marks flight given by this passive, so revokes only take back what it
        // granted.
        boolean granted = player.getPersistentData().getBoolean(TAG_GRANTED);
        boolean allowed = instance.isToggled() && !flightLocked(player)
                && RailgunUlt.has(player, instance, RailgunUlt.Node.MAGNETIC_FLIGHT)
                && ElectromasterWorld.magneticIn(player.level(),
                        player.getBoundingBox().inflate(Math.max(1, ElectromasterConfig.get().flightRadius)), true);
        Abilities abilities = player.getAbilities();
        // A player who can already fly is not marked, so their existing flight is never revoked
        // here.
        if (allowed && !abilities.mayfly) {
            abilities.mayfly = true;
            player.getPersistentData().putBoolean(TAG_GRANTED, true);
            player.onUpdateAbilities();
        } else if (!allowed && granted) {
            revokeFlight(player);
        }
    }

    /** Strip the Ultimate-granted flight, leaving a slow-fall cushion so a mid-air revoke doesn't drop them. */
    public static void revokeFlight(Player player) {
        if (!player.getPersistentData().getBoolean(TAG_GRANTED)) return;
        // The mark is cleared before the creative check, so creative players drop it without
        // losing flight.
        player.getPersistentData().remove(TAG_GRANTED);
        if (player.isCreative() || player.isSpectator()) return;
        Abilities abilities = player.getAbilities();
        boolean wasFlying = abilities.flying;
        abilities.mayfly = false;
        abilities.flying = false;
        player.onUpdateAbilities();
        if (wasFlying) {
            // 60 ticks, three seconds of slow falling, only if they were flying at the revoke.
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
        }
    }

    /** Bend hostile metal projectiles heading at the caster off course, once each. */
    public static void tickDeflection(LivingEntity entity, ManasSkillInstance instance) {
        if (!RailgunUlt.has(entity, instance, RailgunUlt.Node.MAGNETIC_DEFLECTION)) return;
        double radius = Math.max(1, ElectromasterConfig.get().deflectRadius);
        Vec3 center = entity.getBoundingBox().getCenter();
        List<Projectile> incoming = entity.level().getEntitiesOfClass(Projectile.class,
                entity.getBoundingBox().inflate(radius),
                p -> metal(p) && hostile(entity, p)
                        && !p.getPersistentData().getBoolean(TAG_DEFLECTED)
                        && p.position().distanceToSqr(center) <= radius * radius);
        for (Projectile p : incoming) {
            Vec3 v = p.getDeltaMovement();
            double speed = v.length();
            // Near-stationary projectiles are skipped, which also guards the division below.
            if (speed < 0.05) continue;
            Vec3 dir = v.scale(1.0 / speed);
            Vec3 toMe = center.subtract(p.position());
            if (toMe.dot(dir) <= 0) continue; // already flying away
            // Bend sideways, away from the line through the caster, keeping the speed.
            Vec3 off = p.position().subtract(center);
            // The part of the offset perpendicular to the flight line, pointing away from the
            // caster.
            Vec3 away = off.subtract(dir.scale(off.dot(dir)));
            // A projectile dead on the line has no sideways offset, so a horizontal perpendicular
            // is used, or world X if it flies vertically.
            if (away.lengthSqr() < 1.0E-4) {
                away = dir.cross(new Vec3(0, 1, 0));
                if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
            }
            // Blend of 0.55 forward and 0.85 sideways, about 57 degrees off course, rescaled to
            // the original speed.
            Vec3 bent = dir.scale(0.55).add(away.normalize().scale(0.85)).normalize().scale(speed);
            p.setDeltaMovement(bent);
            p.hasImpulse = true;
            // The mark keeps each projectile from being bent again on later ticks.
            p.getPersistentData().putBoolean(TAG_DEFLECTED, true);
            ElectromasterFxPacket.send(entity, 9, center, p.position(), 0, 0);
            entity.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.CHAIN_HIT,
                    SoundSource.PLAYERS, 0.6F, 1.8F);
        }
    }

    private static boolean metal(Projectile projectile) {
        // Every arrow counts as metal; thrown items count only if made of iron.
        if (projectile instanceof AbstractArrow) return true;
        return projectile instanceof ThrowableItemProjectile thrown
                && ElectromasterWorld.ironItem(thrown.getItem(), true);  // thrown items made of iron
    }

    private static boolean hostile(LivingEntity entity, Projectile projectile) {
        Entity owner = projectile.getOwner(); // null (dispensers etc.) counts as hostile
        return owner != entity && (!(owner instanceof LivingEntity le) || ElectromasterWorld.valid(entity, le));
    }
}
