package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.util.StardustHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Sustained shapes. Once up, an invocation runs as {@link Active} until its upkeep can't be met,
 * its caster dies or is silenced, its time runs out, or it is broken: AURA pulses a weak burst
 * every second, CLOAK trims incoming damage and strikes back, BARRIER absorbs damage and stops
 * projectiles. Wardens get a larger barrier pool and cheaper upkeep.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellSustain {
    /** Ticks between paint fires for sustained wards. */
    private static final int FX_TICKS = 10;
    /** Ticks between aura burns. */
    private static final int AURA_TICKS = 20;
    /** Lifetime of a sustain cast from a scroll; learned casts stay up until shut. */
    private static final int SCROLL_TICKS = 400;
    /** Aura potency per burn. */
    private static final float AURA_POWER = 0.20F;
    /** Potency of a cloak's counter-strike. */
    private static final float CLOAK_POWER = 0.25F;
    /** Incoming hit mitigation while cloaked. */
    private static final float CLOAK_REDUCTION = 0.15F;
    /** Ticks between cloak counter-strikes. */
    private static final int CLOAK_DELAY = 10;
    /** Barrier pool by design level, scaled by {@link NightmareSpellcraftConfig#barrierPool} and potency. */
    private static final float[] BARRIER_POOL = {60, 200, 600, 1800, 5000};

    /** Warden path multipliers for the barrier pool and sustain upkeep. */
    private static final float WARDEN_POOL = 1.4F;
    private static final float WARDEN_UPKEEP = 0.7F;
    private static final float WARDEN_MASTER_UPKEEP = 0.5F;

    /** host → shape → active. One of each shape per host. */
    private static final Map<UUID, Map<SpellTechnique, Active>> ACTIVE = new HashMap<>();
    /** Server ticks since start; drives FX throttles, upkeep checks and timers. */
    private static long clock;
    /** Re-entrancy guard while a cloak strikes back. */
    private static boolean firing;

    private SpellSustain() {}

    /** Whether the entity holds this shape up from the given skill. */
    public static boolean active(LivingEntity entity, SpellTechnique shape, ManasSkillInstance instance) {
        Map<SpellTechnique, Active> held = ACTIVE.get(entity.getUUID());
        if (held == null) return false;
        Active a = held.get(shape);
        // Compares the skill, not the instance, so any instance of the same skill reports the
        // shape as held.
        return a != null && a.ctx.instance.getSkill() == instance.getSkill();
    }

    /** Bring an invocation up: set its pool, upkeep and lifetime, record it and paint it. */
    public static void start(SpellContext ctx, SpellTechnique shape) {
        // Only the second branch at the end of the constructor call below gets a real pool. Every
        // other shape carries 0.
        boolean toggle = !ctx.credit.scroll;   // a learned cast holds until it's shut; a scroll cast times out
        NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
        float upkeep = (float) cfg.sustainUpkeep;
        // The design level is clamped into the table, so level 0 or below uses 60 and levels above
        // 5 use 5000. Example: level 3, barrierPool 1.0, potency 1.5 gives 600 × 1.0 × 1.5 = 900,
        // and a Warden gets 900 × 1.4 = 1260.
        float pool = BARRIER_POOL[Math.max(0, Math.min(BARRIER_POOL.length - 1, ctx.design.level - 1))]
                * (float) cfg.barrierPool * ctx.spell.potency;
        if (ctx.caster instanceof Player) { // path bonuses apply to players only
            SpellcraftData data = SpellcraftData.get(ctx.caster);
            if (data.path == SpellPath.WARDEN) {
                // Mastery replaces the normal Warden rate rather than stacking with it. With an
                // upkeep of 1.0, a Warden pays 0.7 and a master pays 0.5.
                upkeep *= data.hasMastery(SpellPath.WARDEN) ? WARDEN_MASTER_UPKEEP : WARDEN_UPKEEP;
                pool *= WARDEN_POOL;
            }
        }
        // Long.MAX_VALUE means clock >= until never holds for a toggle. A scroll cast ends 400
        // ticks after it starts.
        Active a = new Active(ctx, shape, toggle, toggle ? Long.MAX_VALUE : clock + SCROLL_TICKS, upkeep,
                shape == SpellTechnique.BARRIER ? pool : 0);
        // Starting a shape the host already holds replaces the old invocation, and the old one
        // gets no cooldown.
        ACTIVE.computeIfAbsent(ctx.caster.getUUID(), k -> new EnumMap<>(SpellTechnique.class)).put(shape, a);
        SpellProgression.landed(ctx);
        ping(a);
    }

    /** Drop a sustain; a toggled one starts its cooldown when asked to. */
    public static void stop(LivingEntity entity, SpellTechnique shape, boolean cooldown) {
        Map<SpellTechnique, Active> held = ACTIVE.get(entity.getUUID());
        if (held == null) return;
        Active a = held.remove(shape);
        // Empty host maps are removed so the ACTIVE.isEmpty() shortcut in the event handlers stays
        // accurate.
        if (held.isEmpty()) ACTIVE.remove(entity.getUUID());
        // Scroll casts never go on cooldown here.
        if (a != null && cooldown && a.toggled) a.ctx.instance.setCoolDown(a.ctx.spell.cooldownSeconds(), a.ctx.mode);
    }

    /** A barrier's radius: grows with design level and spell size. */
    private static double barrierRadius(Active a) {
        // Example: level 3, size 1.0 gives (2 + 0.75) × 1.0 = 2.75.
        return (2.0 + 0.25 * a.ctx.design.level) * a.ctx.spell.size;
    }

    /** FX kind sent for each sustained shape. */
    private static int fxKind(SpellTechnique shape) {
        return switch (shape) {
            case CLOAK -> 13;
            case BARRIER -> 14;
            default      -> 12;   // aura
        };
    }

    /** Paint the ward: how full it is, and how large. */
    private static void ping(Active a) {
        LivingEntity e = a.ctx.caster;
        Vec3 at = e.position();
        float radius = switch (a.shape) {
            case BARRIER -> (float) barrierRadius(a);
            case AURA    -> Math.max(2F, a.ctx.spell.radius);
            default      -> e.getBbHeight();   // cloak: sized to the caster
        };
        // Ranges from 0 to 1. Shapes without a pool always show full.
        float charge = a.maxShield > 0 ? a.shield / a.maxShield : 1F;
        SpellExecutor.send(a.ctx, fxKind(a.shape), at, new Vec3(charge, 0, 0), radius, 14);
    }

    /**
     * Returns false when the sustain must end. The server tick then stops it.
     */
    private static boolean tick(Active a) {
        LivingEntity e = a.ctx.caster;
        // Moving to another level ends the sustain.
        if (!e.isAlive() || e.isRemoved() || e.level() != a.ctx.level || clock >= a.until) return false;
        // Silence and anti-magic drop every sustain.
        if (e.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE))
                || e.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC))) return false;

        // Only toggles pay upkeep, checked once a second. Example: cost 50 × upkeep 0.7 = 35
        // magicules. With magiculesPerStardust 10, that is ceil(3.5) = 4 stardust, never less than
        // 1.
        if (a.toggled && clock % AURA_TICKS == 0) {
            // A toggle drops once the caster can no longer cover its upkeep.
            double minted = a.ctx.spell.cost * a.upkeep;
            boolean broke = CustomSpellMagic.paysStardust(a.ctx.design)
                    ? StardustHelper.isOutOfStardust(e,
                    Math.max(1, (int) Math.ceil(minted / Math.max(1.0,
                            NightmareSpellcraftConfig.get().magiculesPerStardust))))
                    : EnergyHelper.isOutOfEnergy(e, 0.0, minted);
            if (broke) return false;
        }
        if (clock % FX_TICKS == 0) ping(a);

        if (a.shape == SpellTechnique.AURA && clock % AURA_TICKS == 0) {
            // The aura pulses a weak burst around the caster.
            SpellExecutor.burst(a.ctx.withPower(AURA_POWER), e.getBoundingBox().getCenter(),
                    Math.max(2F, a.ctx.spell.radius), 1F, false);
        }
        // A barrier survives the tick only if its pool outlasts the projectiles it stops this
        // tick.
        if (a.shape == SpellTechnique.BARRIER) return stopProjectiles(a);
        return true;
    }

    /** Projectiles inside the barrier are destroyed, and each one takes at least 5 from the pool. */
    private static boolean stopProjectiles(Active a) {
        LivingEntity e = a.ctx.caster;
        double radius = barrierRadius(a);
        Vec3 center = e.getBoundingBox().getCenter();
        // The box is a coarse prefilter with a 2-block margin. The distance check below makes the
        // catch area a sphere.
        for (Projectile p : a.ctx.level.getEntitiesOfClass(Projectile.class,
                new AABB(center, center).inflate(radius + 2),
                p -> !((Object) p instanceof BarrierEntity)
                        && p.position().distanceTo(center) <= radius && !friendlyShot(a, p))) {
            SpellExecutor.send(a.ctx, 2, p.position(), p.position(), 0.5F, 8);
            a.ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1F, 1.2F);
            p.discard();
            // Each projectile costs max(5, 4% of the full pool). A 1260 pool loses 50.4 per shot;
            // a 60 pool loses 5.
            if ((a.shield -= Math.max(5F, a.maxShield * 0.04F)) <= 0) {
                broke(a);
                return false;
            }
        }
        return true;
    }

    /** Shots fired by the caster's allies pass through the barrier. */
    private static boolean friendlyShot(Active a, Projectile p) {
        // Projectiles with no living owner are never treated as friendly.
        return p.getOwner() instanceof LivingEntity owner && a.ctx.friendly(owner);
    }

    private static void broke(Active a) {
        LivingEntity e = a.ctx.caster;
        Vec3 at = e.getBoundingBox().getCenter();
        SpellExecutor.send(a.ctx, 2, at, at, (float) barrierRadius(a), 16);
        e.level().playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2F, 0.7F);
        // The cooldown is applied here, so callers stop a broken barrier with cooldown off to
        // avoid setting it twice.
        if (a.toggled) a.ctx.instance.setCoolDown(a.ctx.spell.cooldownSeconds(), a.ctx.mode);
        if (e instanceof Player p) {
            p.displayClientMessage(Component.translatable("trnightmare.spellcraft.barrier.broken",
                    a.ctx.design.name).withStyle(ChatFormatting.RED), true);
        }
    }

    // --------------------------------------------------------------- cloak & barrier hooks

    /** The standing barrier (if any) whose radius reaches {@code victim}, cast by the victim or
     *  by someone friendly to it. */
    @Nullable
    private static Active barrierCovering(LivingEntity victim) {
        // Scans every host on each damage event. The first matching barrier wins, so overlapping
        // barriers never share a hit.
        for (Map<SpellTechnique, Active> held : ACTIVE.values()) {
            Active a = held.get(SpellTechnique.BARRIER);
            // The caster is always covered by its own barrier, whatever friendly() says.
            if (a != null && a.ctx.level == victim.level()
                    && (a.ctx.caster == victim || a.ctx.friendly(victim))
                    && a.ctx.caster.getBoundingBox().getCenter().distanceTo(victim.getBoundingBox().getCenter())
                    <= barrierRadius(a)) return a;
        }
        return null;
    }

    @Nullable
    private static Active held(LivingEntity e, SpellTechnique shape) {
        Map<SpellTechnique, Active> held = ACTIVE.get(e.getUUID());
        return held == null ? null : held.get(shape);
    }

    private static void cloakStrike(Active a, LivingEntity foe) {
        // At most one counter-strike every 10 ticks per cloak. nextCloak starts at 0, so the first
        // strike can fire at once.
        if (clock < a.nextCloak || !SpellExecutor.affects(a.ctx, foe)) return;
        a.nextCloak = clock + CLOAK_DELAY;
        // While set, both damage handlers ignore the strike's own damage, so two cloaks can't
        // strike each other in a loop.
        firing = true;
        try {
            SpellExecutor.affect(a.ctx.withPower(CLOAK_POWER), foe, 1F);
            Vec3 at = foe.getBoundingBox().getCenter();
            SpellExecutor.send(a.ctx, 2, at, at, 0.6F, 10);
        } finally { firing = false; }
    }

    /** A covering barrier soaks the hit (a Temporal barrier heals its caster for a share of it);
     *  a cloak on the victim trims the hit and strikes back at a melee attacker. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Checking firing here keeps the cloak's own counter-strike from being soaked, trimmed or
        // answered.
        if (ACTIVE.isEmpty() || firing) return;
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        DamageSource source = event.getSource();
        // Only damage with an attacker or a direct entity reaches a barrier.
        boolean direct = source.getEntity() != null || source.getDirectEntity() != null;
        // Damage with no attacking or direct entity ignores barriers.
        Active barrier = direct ? barrierCovering(e) : null;
        // Hits from someone friendly to the barrier's caster pass through unsoaked.
        if (barrier != null && !(source.getEntity() instanceof LivingEntity owner
                && barrier.ctx.friendly(owner))) {
            // Example: shield 30 against a 50 hit soaks 30, and 20 passes through.
            float soaked = Math.min(barrier.shield, event.getAmount());
            barrier.shield -= soaked;
            if (barrier.ctx.design.element == SpellElement.TIME && soaked > 0)
                barrier.ctx.caster.heal(SpellTime.rewind(soaked));
            event.setAmount(event.getAmount() - soaked);
            ping(barrier);
            if (barrier.shield <= 0) {
                broke(barrier);
                // No cooldown here because broke() has already applied it.
                stop(barrier.ctx.caster, SpellTechnique.BARRIER, false);
            }
            // A fully soaked hit is cancelled before the cloak reduces it or strikes back.
            if (event.getAmount() <= 0) { event.setCanceled(true); return; }
        }
        Active cloak = held(e, SpellTechnique.CLOAK);
        // The cloak trims what the barrier let through: a 20 hit becomes 17.
        if (cloak != null) event.setAmount(event.getAmount() * (1F - CLOAK_REDUCTION));
        // Requires the attacker to be the direct source, so projectile hits trigger no
        // counter-strike.
        if (cloak != null && source.getEntity() instanceof LivingEntity foe && source.getDirectEntity() == foe) {
            cloakStrike(cloak, foe);
        }
    }

    /** A cloaked attacker's melee hits also trigger the cloak's strike on the one it hit. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (ACTIVE.isEmpty() || firing) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity foe)) return;
        if (event.getSource().getDirectEntity() != foe) return;   // the attacker must have struck directly
        DamageSource src = event.getSource();
        // Only the plain player and mob attack damage types count.
        if (!src.is(DamageTypes.PLAYER_ATTACK)
                && !src.is(DamageTypes.MOB_ATTACK)) return; // melee attacks only
        Active cloak = held(foe, SpellTechnique.CLOAK);
        // The check against the victim keeps a cloak from striking its own holder.
        if (cloak != null && event.getEntity() != foe) cloakStrike(cloak, event.getEntity());
    }

    // --------------------------------------------------------------- clock

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The clock advances even with nothing active, so scroll timers and throttles keep real
        // time.
        clock++;
        if (ACTIVE.isEmpty()) return;
        // Both levels are copied because stop() removes entries from these maps while the loop
        // runs.
        for (Map<SpellTechnique, Active> held : new ArrayList<>(ACTIVE.values())) {
            for (var entry : new ArrayList<>(held.values())) {
                // A barrier whose pool ran out was already put on cooldown by broke(). Every other
                // ending applies the cooldown now.
                if (!tick(entry)) stop(entry.ctx.caster, entry.shape,
                        entry.shape != SpellTechnique.BARRIER || entry.shield > 0);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server stop in the same process, so it is cleared for the next
        // world.
        ACTIVE.clear();
        clock = 0;
    }

    /**
     * One standing invocation. {@code toggled} marks a learned cast that stays up until shut and
     * goes on cooldown when it ends; scroll casts expire after a fixed time instead.
     */
    private static final class Active {
        final SpellContext ctx;
        final SpellTechnique shape;
        final boolean toggled;
        final long until;
        final float upkeep, maxShield;
        /**
         * Starts full and only decreases.
         */
        float shield;
        long nextCloak;

        Active(SpellContext ctx, SpellTechnique shape, boolean toggled, long until, float upkeep, float maxShield) {
            this.ctx = ctx;
            this.shape = shape;
            this.toggled = toggled;
            this.until = until;
            this.upkeep = upkeep;
            this.maxShield = maxShield;
            this.shield = maxShield;
        }
    }
}
