package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Fire's brand, Lightning's conduction and Sky's deflection wall. Brands and
 * conductors are caster-owned, tracked per target and consulted from the
 * {@link #onHit} seam:
 * <ul>
 *   <li><b>Brand</b> ({@link ArcaneSpell#FIRE_GOD_BRAND}): the target cannot
 *       heal and takes black-flame exposure for a while, until the caster's
 *       next Fire God hit from another spell detonates it: a burst on the
 *       target plus a half-damage splash with black flame on nearby enemies.
 *       Re-branding a target replaces its brand.</li>
 *   <li><b>Conduction</b>: marks a target; when the caster's Lightning God hit
 *       lands on another entity within range, the mark takes a share of the
 *       damage and a brief paralysis, at most once per cooldown.</li>
 *   <li><b>Gale Wall</b> ({@link ArcaneSpell#SKY_GOD_GALE_WALL}): by chance,
 *       a projectile striking a shielded entity is flung back along its own
 *       heading with its owner re-homed to that entity.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SlayerWards {

    /**
     * Holds the target itself, and reads compare it by identity, so another entity with the same
     * UUID never matches.
     */
    private record Brand(LivingEntity target, LivingEntity caster, long until) {}

    /**
     * Keyed by target UUID: one brand and one conductor per target, and the latest cast replaces
     * any earlier one.
     */
    private static final Map<UUID, Brand> BRANDS = new HashMap<>();
    private static final Map<UUID, Conductor> CONDUCTORS = new HashMap<>();

    private static final class Conductor {
        final LivingEntity target;
        final LivingEntity caster;
        final long until;
        /**
         * Starts at 0, so a new conductor can arc at once.
         */
        long nextArc;

        Conductor(LivingEntity target, LivingEntity caster, long until) {
            this.target = target;
            this.caster = caster;
            this.until = until;
        }
    }

    private SlayerWards() {}

    private static NightmareSlayerArtsMagicConfig.WardTuning cfg() {
        return SlayerArts.cfg().WardTuning;
    }

    // ----------------------------------------------------------------- brand

    /** Brands the target, replacing any brand it already carries. */
    public static void brand(SlayerArts.Striker striker, LivingEntity target) {
        if (!target.isAlive()) return;
        int seconds = Math.max(1, cfg().brandSeconds);
        BRANDS.put(target.getUUID(), new Brand(target, striker.caster(),
                target.level().getGameTime() + seconds * 20L));
        SlayerArts.sealHealing(target, seconds * 20); // "cannot heal"
        SlayerArts.blackBurn(striker, target, seconds); // black-flame exposure for the brand's duration
    }

    /** True while a live brand holds the target. */
    public static boolean branded(LivingEntity target) {
        Brand brand = BRANDS.get(target.getUUID());
        // The brand still holds on the tick equal to until.
        return brand != null && brand.target() == target
                && brand.until() >= target.level().getGameTime();
    }

    // ------------------------------------------------------------- conduction

    /** Marks the target as a conductor for the caster's arcs. */
    public static void conduct(SlayerArts.Striker striker, LivingEntity target) {
        if (!target.isAlive() || !(target.level() instanceof ServerLevel level)) return;
        // A value below 1 gives a 20-tick mark.
        int ticks = Math.max(1, cfg().conductSeconds) * 20;
        CONDUCTORS.put(target.getUUID(), new Conductor(target, striker.caster(),
                level.getGameTime() + ticks));
        SlayerArts.fx(level, target.position(),
                new ArcaneSlayerFxPacket(SlayerForms.kind(8, striker),
                        striker.caster().getId(), target.getId(), target.position(),
                        target.position(), ticks, target.getBbHeight(), target.getBbWidth(),
                        target.getRandom().nextLong()));
    }

    // --------------------------------------------------------- the per-hit seam

    /**
     * Hit hook: detonates Fire God brands and arcs lightning to the caster's
     * conduits. The re-entrancy guard stops an arc's own damage from
     * re-triggering arcs.
     */
    public static void onHit(SlayerArts.Striker striker, LivingEntity target, float amount) {
        // busy is one static flag. Hits dealt during a detonation or arc reach here and return at
        // once, so they never chain. It is reset in finally so an exception cannot leave it set.
        if (busy || !(target.level() instanceof ServerLevel level)) return;
        busy = true;
        try {
            // The brand spell's own hit never detonates, so a fresh brand survives the cast that
            // placed it.
            if (striker.element() == ArcaneSlayerElement.FIRE_GOD
                    && striker.spell() != ArcaneSpell.FIRE_GOD_BRAND) {
                detonate(level, striker, target);
            }
            if (striker.element() == ArcaneSlayerElement.LIGHTNING_GOD) {
                arc(level, striker, target, amount);
            }
        } finally {
            busy = false;
        }
    }

    private static boolean busy;

    private static void detonate(ServerLevel level, SlayerArts.Striker striker, LivingEntity target) {
        Brand brand = BRANDS.get(target.getUUID());
        // Only the branding caster detonates. An expired brand is left for the housekeeping tick.
        if (brand == null || brand.target() != target || brand.caster() != striker.caster()
                || brand.until() < level.getGameTime()) return;
        // Removed before any damage, so the brand bursts only once.
        BRANDS.remove(target.getUUID()); // one detonation, one burst
        NightmareSlayerArtsMagicConfig.WardTuning tuning = cfg();
        Vec3 at = target.getBoundingBox().getCenter();
        striker.pulse(target, tuning.brandDetonateDamage);
        // Splash on nearby enemies other than the branded target.
        List<LivingEntity> splash = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(tuning.brandDetonateRadius + 1.0),
                e -> e != target && DragonSlayerKit.enemy(striker.caster(), e));
        for (LivingEntity other : splash) {
            if (!DragonSlayerKit.inside(other, at, tuning.brandDetonateRadius)) continue;
            // Half the burst damage plus 4 seconds of black flame for each splashed enemy.
            striker.pulse(other, tuning.brandDetonateDamage * 0.5f);
            SlayerArts.blackBurn(striker, other, 4.0f);
        }
        SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(
                SlayerForms.kind(11, striker), striker.caster().getId(),
                target.getId(), at, at, 0, (float) tuning.brandDetonateRadius, 0f,
                target.getRandom().nextLong()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 2.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.4f, 0.9f);
    }

    private static void arc(ServerLevel level, SlayerArts.Striker striker, LivingEntity target, float amount) {
        // Zero-damage hits never arc.
        if (CONDUCTORS.isEmpty() || amount <= 0f) return;
        NightmareSlayerArtsMagicConfig.WardTuning tuning = cfg();
        long now = level.getGameTime();
        Vec3 from = target.getBoundingBox().getCenter();
        for (Conductor conductor : CONDUCTORS.values()) {
            LivingEntity marked = conductor.target;
            // Only marks from the same caster arc, never to the entity just struck, and only
            // within the mark's time and cooldown.
            if (conductor.caster != striker.caster() || marked == target || !marked.isAlive()
                    || marked.level() != level || now > conductor.until || now < conductor.nextArc) continue;
            Vec3 to = marked.getBoundingBox().getCenter();
            if (from.distanceTo(to) > tuning.conductRange) continue;
            // The cooldown is per conductor and at least one tick, so one hit can still arc to
            // several marks.
            conductor.nextArc = now + Math.max(1, tuning.conductCooldownTicks);
            // A negative share counts as 0; a 10-damage hit with share 0.3 arcs 3.
            striker.pulse(marked, amount * (float) Math.max(0.0, tuning.conductShare));
            // Rounded to ticks: 0.25 s gives 5 ticks, while 0.01 s gives 0, so no paralysis is
            // applied.
            int ticks = Math.round(Math.max(0f, tuning.conductParalysisSeconds) * 20f);
            if (ticks > 0) { // a blink of lock-up
                marked.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        ticks, 0, false, true, true));
            }
            SlayerArts.fx(level, to, new ArcaneSlayerFxPacket(
                    21, striker.caster().getId(), marked.getId(),
                    from, to, 0, 0.14f, 1f, marked.getRandom().nextLong()));
            level.playSound(null, to.x, to.y, to.z, SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS, 0.7f, 1.8f);
        }
    }

    // ---------------------------------------------------------- gale wall

    /** By chance, reflects a projectile striking a Sky God-shielded entity. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!(hit.getEntity() instanceof LivingEntity victim)) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (!SlayerForms.shielded(victim, ArcaneSlayerElement.SKY_GOD)) return;
        Projectile projectile = event.getProjectile();
        // Projectiles the victim fired are never deflected.
        if (projectile.getOwner() == victim) return; // its own volleys fly free
        // nextDouble is in [0, 1): a chance of 0 or less never deflects, and 1 or more always
        // does.
        if (victim.getRandom().nextDouble() >= cfg().galeDeflectChance) return;
        // Cancelling stops the hit on the victim.
        event.setCanceled(true);
        // Sends it back along its heading at 80% speed.
        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.8));
        // Re-homing credits later hits to the victim, and the check above then lets it pass that
        // victim.
        projectile.setOwner(victim);
        projectile.hurtMarked = true;
        Vec3 at = projectile.position();
        SlayerArts.Striker striker = SlayerArts.striker(victim, ArcaneSpell.SKY_GOD_GALE_WALL);
        // Without a striker there is no visual, but the sound still plays.
        if (striker != null) {
            SlayerArts.fx(level, at, new ArcaneSlayerFxPacket(
                    SlayerForms.kind(3, striker), victim.getId(), -1, at,
                    projectile.getDeltaMovement(), 0, 1f, 0f, victim.getRandom().nextLong()));
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BREEZE_DEFLECT,
                SoundSource.PLAYERS, 1.2f, 0.8f);
    }

    // ---------------------------------------------------------- housekeeping

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per 20 server ticks; until then, reads check expiry themselves.
        if (event.getServer().getTickCount() % 20 != 0
                || (BRANDS.isEmpty() && CONDUCTORS.isEmpty())) return;
        BRANDS.values().removeIf(brand -> !brand.target().isAlive()
                || brand.target().level().getGameTime() > brand.until());
        CONDUCTORS.values().removeIf(conductor -> !conductor.target.isAlive()
                || conductor.target.level().getGameTime() > conductor.until);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        BRANDS.clear();
        CONDUCTORS.clear();
        // Also clears the hit-guard flag for the next server start.
        busy = false;
    }
}
