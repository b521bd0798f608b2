package com.github.ixrotro.trnightmare.ability.magic.fire.explosion;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareExplosionMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ExplosionMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Blast Step. Every press launches the caster along their aim and fires an
 * explosion-typed cone behind them, with a short fall-damage immunity
 * window after the launch.
 *
 * <p>Casts are counted in a per-caster chain. {@link #onPressed} owns the
 * timing: a press inside the minimum gap is ignored, and a chain older than
 * its window is closed before a new one starts. Once the chain reaches
 * {@code chainLength} casts, a spin blast hits everything around the caster
 * and the chain closes. Chains left open are closed in {@link #tickAll}
 * once their window runs out; closing a chain starts the cooldown.</p>
 */
public class BlastStepMagic extends AbstractExplosionMagic {

    /** Every live chain; swept on the tick loop. One chain per caster. */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();

    /** Fall-damage immunity expiry (game tick) per caster — see {@link #safeFall}. */
    private static final Map<UUID, Long> SAFE_FALL = new HashMap<>();

    /** Game tick from which each caster may cast again. */
    private static final Map<UUID, Long> READY = new HashMap<>();

    /**
     * Keeps the level and skill instance so the chain can be closed and cooled from tickAll
     * without the caster.
     */
    private static final class Chain {
        final ServerLevel level;
        final ManasSkillInstance instance;
        final int mode;
        final long started;   // game tick the chain opened
        long last;            // game tick of the newest cast (gap timing)
        int count;            // casts fired in this chain

        Chain(ServerLevel level, ManasSkillInstance instance, int mode, long started) {
            this.level = level;
            this.instance = instance;
            this.mode = mode;
            this.started = started;
        }
    }

    public BlastStepMagic() {
        super("blast_step");
    }

    private static NightmareExplosionMagicConfig.BlastStep cfg() {
        return config().BlastStep;
    }

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int count, int mode) {
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
        if (!(livingEntity.level() instanceof ServerLevel level)) return;
        NightmareExplosionMagicConfig.BlastStep c = cfg();
        long now = level.getGameTime();

        // Cooldown lockout: checked before the chain is touched.
        Long readyAt = READY.get(livingEntity.getUUID());
        // Strict compare: a press on the exact tick READY holds is allowed.
        if (readyAt != null && now < readyAt && readyAt - now <= Math.max(0, c.cooldownTicks)) return;

        // Blocked casting or riding something → the cast fails.
        if (isCastingBlocked(instance, livingEntity) || livingEntity.isPassenger()) {
            fail(livingEntity, null);
            return;
        }

        Chain chain = CHAINS.get(livingEntity.getUUID());
        // A chain from another level or past its window is stale — finish
        // it, start fresh.
        if (chain != null && (chain.level != level || now - chain.started > c.chainWindowTicks)) {
            // Finishing a stale chain starts its cooldown, but this press already passed the READY
            // check, so it still casts and opens a fresh chain, which resets READY again when it
            // closes.
            finish(livingEntity.getUUID(), chain);
            chain = null;
        }

        // Pacing: inside a chain, a re-press that lands early doesn't
        // count — the gap is the minimum beat between casts.
        if (chain != null && now - chain.last < c.chainGapTicks) return;

        // Not enough magicules: no cast.
        if (EnergyHelper.isOutOfEnergy(livingEntity, instance, mode)) {
            // Returns before counting, so no chain is opened, though a stale one closed above has
            // already charged its cooldown.
            return;
        }

        if (chain == null) {
            chain = new Chain(level, instance, mode, now);
            CHAINS.put(livingEntity.getUUID(), chain);
        }
        chain.count++;
        chain.last = now;

        boolean mastered = instance.isMastered(livingEntity);
        Vec3 look = livingEntity.getLookAngle();

        // Launch along the aim, then fire the cone behind the caster.
        launch(livingEntity, look, c);
        DamageSource source = blastSource(instance, livingEntity, mode, false);
        cone(level, livingEntity, look,
                mastered ? c.masteredDamage : c.damage, source, c);

        // Thrust FX at palm height, pointing backwards.
        long seed = livingEntity.getRandom().nextLong();
        Vec3 palms = livingEntity.position().add(0, livingEntity.getBbHeight() * 0.55, 0);
        ExplosionBlasts.fx(level, palms, new ExplosionMagicFxPacket(
                1, livingEntity.getId(), -1, palms,
                look.scale(-1), 0, (float) c.coneLength, seed));
        // Pitch climbs 0.1 per cast in the chain: 1.6 on the first, 1.8 on the third.
        ExplosionBlasts.boom(level, palms, 1.2f, 1.5f + 0.1f * chain.count);
        level.playSound(null, palms.x, palms.y, palms.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1f, 1.2f);

        // The combo closer — the `chainLength`-th cast adds a spin blast
        // around the caster and closes the chain.
        if (chain.count >= Math.max(1, c.chainLength)) {
            // chainLength of zero or less counts as 1, so every cast is a closer. With chainLength
            // 3, the third cast in the window spins.
            spin(level, livingEntity, mastered ? c.masteredSpinDamage : c.spinDamage, source, c, seed);
            finish(livingEntity.getUUID(), chain);
        }

        // Mastery pays every cast, closer included.
        instance.addMasteryPoint(livingEntity);
    }

    /** Launch along aim (lifted when on the ground) and open the
     *  fall-damage immunity window. */
    private static void launch(LivingEntity entity, Vec3 look, NightmareExplosionMagicConfig.BlastStep c) {
        Vec3 motion = look.scale(c.launchSpeed);
        // The lift applies only on the ground and only when the aim's rise is below it. Looking
        // level (y 0) with lift 0.5 gives y 0.5. Looking down at -0.3 also gives 0.5, because
        // negative rise is dropped first.
        if (entity.onGround() && motion.y < c.groundLift) {
            motion = new Vec3(motion.x, Math.max(motion.y, 0) + c.groundLift, motion.z);
        }
        entity.setDeltaMovement(motion);
        // Flags the new motion so it reaches the client instead of being lost.
        entity.hurtMarked = true;
        entity.hasImpulse = true;
        // Clears fall already built up so it is not added to the landing after the launch.
        entity.fallDistance = 0;
        SAFE_FALL.put(entity.getUUID(), entity.level().getGameTime() + c.fallImmunityTicks);
    }

    /** The thrust blast: explosion-typed cone behind the caster; enemies
     *  inside it are hurt and pushed away. */
    private static void cone(ServerLevel level, LivingEntity entity, Vec3 look, float damage,
                             DamageSource source, NightmareExplosionMagicConfig.BlastStep c) {
        Vec3 wind = look.scale(-1);
        Vec3 source0 = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        // coneAngle is the half-angle off the backward axis. 45° gives a limit of about 0.707, so
        // a 90° wedge.
        double cosLimit = Math.cos(Math.toRadians(c.coneAngle));
        AABB reach = new AABB(source0, source0).inflate(c.coneLength + 1);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach,
                e -> ExplosionBlasts.enemy(entity, e))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(source0);
            double length = to.length();
            // Reach is measured to the centre, padded by half the target's width.
            if (length > c.coneLength + e.getBbWidth() * 0.5) continue;    // beyond the cone's reach
            // Within 0.75 blocks the direction test is skipped, so point-blank enemies are always
            // hit and a near-zero length is never divided by.
            if (length > 0.75 && to.scale(1 / length).dot(wind) < cosLimit) continue;
            ExplosionBlasts.hurt(e, source, damage);
            ExplosionBlasts.push(e, source0, 0.6);
        }
    }

    /** The closer: a blast over a flat radius around the caster. */
    private static void spin(ServerLevel level, LivingEntity entity, float damage,
                             DamageSource source, NightmareExplosionMagicConfig.BlastStep c, long seed) {
        Vec3 waist = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        ExplosionBlasts.blast(level, entity, waist, c.spinRadius, damage, source, 0.9, e -> true);
        ExplosionBlasts.fx(level, waist, new ExplosionMagicFxPacket(
                2, entity.getId(), -1, waist, waist,
                0, (float) c.spinRadius, seed));
        ExplosionBlasts.boom(level, waist, 2.2f, 0.9f);
        level.playSound(null, waist.x, waist.y, waist.z, SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, 1.4f, 0.6f);
    }

    /** Close out a chain: drop it from the ledger and charge the cooldown. */
    private static void finish(UUID id, Chain chain) {
        CHAINS.remove(id);
        cool(id, chain);
    }

    private static void cool(UUID id, Chain chain) {
        // A negative config value clamps to 0. The instance cooldown is whole seconds, rounded
        // down, and is only set from 20 ticks up: 50 ticks locks READY for 50 ticks but shows 2 s.
        int ticks = Math.max(0, cfg().cooldownTicks);
        READY.put(id, chain.level.getGameTime() + ticks);
        if (ticks >= 20) chain.instance.setCoolDown(ticks / 20, chain.mode);
    }

    /** True while {@code entity} is inside its fall-damage immunity window
     *  after a launch. Lapsed windows fall off lazily. */
    public static boolean safeFall(LivingEntity entity) {
        if (SAFE_FALL.isEmpty()) return false;
        Long until = SAFE_FALL.get(entity.getUUID());
        if (until == null) return false;
        // Strict compare: the expiry tick itself is still immune.
        long now = entity.level().getGameTime();
        if (now > until || until - now > cfg().fallImmunityTicks) {
            SAFE_FALL.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    /** Close chains past the combo window, and every 200 ticks drop lapsed
     *  cooldown and fall-guard entries (bounds the maps). */
    public static void tickAll(MinecraftServer server) {
        if (!CHAINS.isEmpty()) {
            long window = cfg().chainWindowTicks;
            var it = CHAINS.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                Chain chain = entry.getValue();
                // The maps are static, so chains of another running server instance are left
                // alone and those of a stopped one are dropped.
                if (chain.level.getServer() != server) {
                    if (!chain.level.getServer().isRunning()) it.remove();
                    continue;
                }
                if (chain.level.getGameTime() - chain.started > window) {
                    // Removed through the iterator and cooled directly instead of via finish(),
                    // because finish() calls CHAINS.remove and would break this iteration.
                    it.remove();
                    cool(entry.getKey(), chain);
                }
            }
        }
        // Every 200 ticks, entries are compared against the overworld's game time.
        if (server.getTickCount() % 200 == 0) {
            long now = server.overworld().getGameTime();
            READY.values().removeIf(t -> t < now);
            SAFE_FALL.values().removeIf(t -> t < now);
        }
    }
}
