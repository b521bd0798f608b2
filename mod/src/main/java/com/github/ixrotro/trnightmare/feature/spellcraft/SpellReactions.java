/*
 * Watches magical damage on the server and keeps one element mark per target; a hit of a different
 * family inside the mark window is looked up in `of` and, when it forms a reaction and the target
 * is off cooldown, `react` spends the mark and applies the effect. All state lives in static maps
 * keyed by the target's UUID and is shared by every level. Echo reactions are queued, then fired
 * by `onServerTick`, which also prunes old marks and cooldowns every ten seconds.
 * `onServerStopped` wipes every map and the queue.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.config.mechanic.SpellReactionsConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerEating;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Element-pair combos: when a spell lands on a creature whose last spell mark is of a different
 * family within the mark window, the pair may release a reaction instead of leaving a new mark -
 * CONDUCT (water+lightning jumps the charge to nearby foes), SHATTER (ice+earth adds damage and
 * fragility), WILDFIRE (fire+wind sets nearby foes alight), MELT (fire+ice), ECLIPSE (dark+light or
 * dark+holy), ECHO (time+anything replays part of the hit a second later). Marks ride the target,
 * expire in seconds, and a per-target cooldown keeps reactions from chaining.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellReactions {
    private SpellReactions() {}

    /**
     * The lowercase constant name becomes the chat translation key in `react`, so renaming a
     * constant changes the message key, e.g. CONDUCT gives trnightmare.spell_reaction.conduct.
     */
    public enum Reaction { CONDUCT, SHATTER, WILDFIRE, MELT, ECLIPSE, ECHO }

    /**
     * `until` is the last game tick on which the mark can still react; the check in `onDamaged` is
     * inclusive.
     */
    private record Mark(SlayerEating.Family family, long until) {}
    /**
     * Holds at most one mark per target; every hit that does not react overwrites it with its own
     * family and a fresh window.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /** Reaction cooldown end, keyed by the target's UUID. */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /** Echo replays queued to fire later. */
    private static final List<Echo> ECHOES = new ArrayList<>();
    /** Re-entrancy gate: reaction damage must not re-trigger reactions. */
    private static boolean reacting;

    /**
     * `amount` is fixed when queued, and `at` is the game tick on which the replay becomes due.
     */
    private record Echo(ServerLevel level, LivingEntity target, DamageSource source, float amount, long at) {}

    /**
     * The reaction a fresh hit makes against a previous family's mark - null when the pair has no
     * reaction. TIME pairs nothing but echo; identical families make no reaction.
     */
    @Nullable
    public static Reaction of(SlayerEating.Family previous, SlayerEating.Family current) {
        // Identical families never react, so public callers get null here just as `onDamaged`
        // filters them.
        if (previous == current) return null;
        // TIME is tested before every other pair, so TIME with any other family, e.g. FIRE then
        // TIME, always yields ECHO.
        if (previous == SlayerEating.Family.TIME || current == SlayerEating.Family.TIME) {
            return Reaction.ECHO;
        }
        // Each check goes through `pair`, so the order of the two hits does not matter: LIGHTNING
        // then WATER is CONDUCT too.
        if (pair(previous, current, SlayerEating.Family.WATER, SlayerEating.Family.LIGHTNING)) {
            return Reaction.CONDUCT;
        }
        if (pair(previous, current, SlayerEating.Family.ICE, SlayerEating.Family.EARTH)) {
            return Reaction.SHATTER;
        }
        if (pair(previous, current, SlayerEating.Family.FIRE, SlayerEating.Family.WIND)) {
            return Reaction.WILDFIRE;
        }
        if (pair(previous, current, SlayerEating.Family.FIRE, SlayerEating.Family.ICE)) {
            return Reaction.MELT;
        }
        if (pair(previous, current, SlayerEating.Family.DARK, SlayerEating.Family.LIGHT)
                || pair(previous, current, SlayerEating.Family.DARK, SlayerEating.Family.HOLY)) {
            return Reaction.ECLIPSE;
        }
        return null;
    }

    private static boolean pair(SlayerEating.Family previous, SlayerEating.Family current,
                                SlayerEating.Family a, SlayerEating.Family b) {
        return (previous == a && current == b) || (previous == b && current == a);
    }

    /**
     * Only Tensura damage sources that carry an ability instance count as spell hits; plain melee
     * or other damage never marks or reacts.
     */
    private static boolean magical(DamageSource source) {
        return source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null;
    }

    /** Observe spell hits after they land: track the mark and release any reaction with the last one. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Set while `strike` is hurting something, so secondary damage from a reaction does not
        // mark targets or chain into more reactions.
        if (reacting) return;
        LivingEntity target = event.getEntity();
        // Runs only on the server level, for a hit that actually dealt damage and left the target
        // alive.
        if (!(target.level() instanceof ServerLevel level) || event.getNewDamage() <= 0 || !target.isAlive()) return;
        SpellReactionsConfig cfg = SpellReactionsConfig.get();
        if (cfg == null || !cfg.enabled || !magical(event.getSource())) return;
        SlayerEating.Family family = SlayerEating.familyOf(event.getSource());
        if (family == null) return;
        long now = level.getGameTime();
        Mark mark = MARKS.get(target.getUUID());
        if (mark != null && mark.until() >= now && mark.family() != family) {
            Long ready = COOLDOWNS.get(target.getUUID());
            Reaction reaction = of(mark.family(), family);
            // A pair with no reaction, or a target still on cooldown, also falls through, so the
            // new family replaces the old mark.
            if (reaction != null && (ready == null || ready <= now)) {
                // The mark is consumed, so the next hit starts a fresh mark instead of reacting
                // again.
                MARKS.remove(target.getUUID());
                // Seconds become ticks at 20 per second; a cooldown of 3 at tick 1000 makes the
                // target ready again at tick 1060, and a negative setting clamps to no cooldown.
                COOLDOWNS.put(target.getUUID(), now + Math.max(0, cfg.reactionCooldownSeconds) * 20L);
                react(level, cfg, reaction, target, event.getSource(), event.getNewDamage(), now);
                return;
            }
        }
        // The window is at least one second; with `markSeconds` 4 at tick 1000, the mark can react
        // up to and including tick 1080.
        MARKS.put(target.getUUID(), new Mark(family, now + Math.max(1, cfg.markSeconds) * 20L));
    }

    private static void react(ServerLevel level, SpellReactionsConfig cfg, Reaction reaction,
                              LivingEntity target, DamageSource source, float hit, long now) {
        // With no living attacker, the enemy filters below are skipped and any living entity
        // nearby qualifies.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        // Effects and particle lines start from the target's mid-height rather than its feet.
        Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        switch (reaction) {
            case CONDUCT -> {
                int left = Math.max(0, cfg.conductTargets);
                for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(cfg.conductRange),
                        e -> e != target && e != attacker && e.isAlive()
                                && (attacker == null || DragonSlayerKit.enemy(attacker, e)))) {
                    // Post-decrement caps the jumps: with `conductTargets` 2, two entities are
                    // struck, and the third sees `left` at 0 and stops. Which entities are picked
                    // depends on the order the lookup returns them.
                    if (left-- <= 0) break;
                    // Each jump deals a share of the triggering hit, e.g. a hit of 10 with
                    // `conductShare` 0.5 deals 5.
                    strike(other, source, (float) (hit * cfg.conductShare));
                    // Paralysis lasts 20 ticks, one second.
                    other.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 20, 0), attacker);
                    line(level, at, other.position().add(0.0, other.getBbHeight() * 0.5, 0.0), ParticleTypes.ELECTRIC_SPARK);
                }
                fx(level, at, ParticleTypes.ELECTRIC_SPARK, SoundEvents.LIGHTNING_BOLT_IMPACT);
            }
            case SHATTER -> {
                strike(target, source, (float) (hit * cfg.shatterShare));
                // Fragility lasts 100 ticks, five seconds.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 100, 0), attacker);
                fx(level, at, ParticleTypes.SNOWFLAKE, SoundEvents.GLASS_BREAK);
            }
            case WILDFIRE -> {
                // The box is centred on the target and does not exclude it, so the target is set
                // alight but only the others take the extra strike.
                for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(cfg.wildfireRadius),
                        e -> e != attacker && e.isAlive() && (attacker == null || DragonSlayerKit.enemy(attacker, e)))) {
                    if (other != target) strike(other, source, (float) (hit * cfg.wildfireShare));
                    other.igniteForSeconds(5.0F);
                }
                fx(level, at, ParticleTypes.FLAME, SoundEvents.FIRECHARGE_USE);
            }
            case MELT -> {
                strike(target, source, (float) (hit * cfg.meltShare));
                fx(level, at, ParticleTypes.CLOUD, SoundEvents.FIRE_EXTINGUISH);
            }
            case ECLIPSE -> {
                strike(target, source, (float) (hit * cfg.eclipseShare));
                fx(level, at, ParticleTypes.REVERSE_PORTAL, SoundEvents.BEACON_DEACTIVATE);
            }
            case ECHO -> {
                // The replay is due 20 ticks, one second, later, at `echoShare` of the hit that
                // caused it.
                ECHOES.add(new Echo(level, target, source, (float) (hit * cfg.echoShare), now + 20L));
                fx(level, at, ParticleTypes.ENCHANT, SoundEvents.AMETHYST_BLOCK_RESONATE);
            }
            default -> {}
        }
        if (attacker instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.spell_reaction."
                            + reaction.name().toLowerCase(Locale.ROOT))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /** A reaction strike: gate re-entry so secondary hits don't trigger their own reactions. */
    private static void strike(LivingEntity target, DamageSource source, float amount) {
        // Non-positive shares and dead entities are skipped, so a share of 0 in the config turns
        // that damage off.
        if (amount <= 0.0F || !target.isAlive()) return;
        reacting = true;
        try {
            // Clearing the hurt cooldown lets the extra damage land even though the target was
            // just hit by the triggering spell.
            target.invulnerableTime = 0;
            target.hurt(source, amount);
        } finally {
            // The gate is reopened even if `hurt` throws, otherwise every later hit would be
            // ignored by `onDamaged`.
            reacting = false;
        }
    }

    private static void fx(ServerLevel level, Vec3 at, net.minecraft.core.particles.ParticleOptions particle, SoundEvent sound) {
        level.sendParticles(particle, at.x, at.y, at.z, 24, 0.5, 0.6, 0.5, 0.08);
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, 1.0F, 1.1F);
    }

    private static void line(ServerLevel level, Vec3 from, Vec3 to, net.minecraft.core.particles.ParticleOptions particle) {
        Vec3 step = to.subtract(from);
        // About three particles per block, and at least two segments; a 4-block gap gives 12
        // segments and, since the loop is inclusive, 13 particles covering both ends.
        int points = Math.max(2, (int) (step.length() * 3.0));
        for (int i = 0; i <= points; i++) {
            Vec3 p = from.add(step.scale((double) i / points));
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** Fire due echoes and age out marks and cooldowns every ten seconds. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Due echoes are collected and removed in one iterator pass, and the strikes run only
        // after that pass ends.
        if (!ECHOES.isEmpty()) {
            Iterator<Echo> it = ECHOES.iterator();
            List<Echo> due = new ArrayList<>();
            while (it.hasNext()) {
                Echo echo = it.next();
                // An echo stays queued only while its target lives and its own level's time is
                // short of `at`; echoes on dead targets are dropped without striking.
                if (echo.target().isAlive() && echo.level().getGameTime() < echo.at()) continue;
                it.remove();
                if (echo.target().isAlive()) due.add(echo);
            }
            for (Echo echo : due) {
                strike(echo.target(), echo.source(), echo.amount());
                Vec3 at = echo.target().position().add(0.0, echo.target().getBbHeight() * 0.5, 0.0);
                fx(echo.level(), at, ParticleTypes.ENCHANT, SoundEvents.AMETHYST_CLUSTER_BREAK);
            }
        }
        // Every 200 server ticks (ten seconds) the maps are pruned against overworld time;
        // `onDamaged` checks expiry itself, so this only keeps the maps from growing.
        if (event.getServer().getTickCount() % 200 == 0) {
            long now = event.getServer().overworld().getGameTime();
            MARKS.values().removeIf(mark -> mark.until() < now);
            COOLDOWNS.values().removeIf(ready -> ready < now);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so clearing them stops marks, cooldowns and queued echoes from
        // carrying into the next server started in the same process.
        MARKS.clear();
        COOLDOWNS.clear();
        ECHOES.clear();
    }
}
