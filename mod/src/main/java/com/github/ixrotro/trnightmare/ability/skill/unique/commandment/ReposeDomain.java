package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.ReposeConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Perfect Repose domain. Server-only mechanical core; the skill holds its toggle
 * and reads the state here.
 *
 * <p><b>Stillness as a weapon.</b> Inside the dome, a being that keeps moving
 * gains Exhaustion; one that stays still long enough has it removed.</p>
 *
 * <p><b>Stillness as a refuge.</b> A resting being is rooted (speed and jump
 * cut to 0), periodically restores HP, Magicule and Aura, and once it has stood
 * still long enough takes reduced incoming damage.</p>
 *
 * <p>All state is in-memory {@link UUID} maps, pruned on tick: a restart clears it.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ReposeDomain {
    /** Transient modifier id for the rooted condition. */
    private static final ResourceLocation ROOTED = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "perfect_repose");
    /** Server ticks between position samples. */
    private static final int SAMPLE = 5;
    /** Movement tolerance in blocks — below it the rest anchor holds. */
    private static final double SETTLED = 0.15;

    private ReposeDomain() {
    }

    /** Blocks activating or toggling any other skill while resting. */
    public static void register() {
        // While resting, every skill but Repose itself is refused activation.
        // Only a living entity can be resting, so non-living activations pass.
        SkillEvents.ACTIVATE_SKILL.register((instance, entity, keyNumber, condition) ->
                entity instanceof LivingEntity living && resting(living)
                        && !(instance.get().getSkill() instanceof CommandmentReposeSkill)
                        ? EventResult.interruptFalse() : EventResult.pass());
        // Same for toggling: only Repose itself may be toggled while resting.
        SkillEvents.TOGGLE_SKILL.register((instance, entity) ->
                entity instanceof LivingEntity living && resting(living)
                        && !(instance.get().getSkill() instanceof CommandmentReposeSkill)
                        ? EventResult.interruptFalse() : EventResult.pass());
    }

    /** Per-entity movement sample: last position, consecutive moving/still ticks, last sample time. */
    private static final class Track {
        Vec3 last;
        int moving;
        int still;
        long seen;

        Track(Vec3 origin, long now) {
            last = origin;
            seen = now;
        }
    }

    /** A resting being: its anchor position, when its stillness began, and the last tick the rest was renewed. */
    private record Rest(Vec3 anchor, long stillSince, long lastHeld) {
    }

    // --- state -------------------------------------------------------------------

    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Track> TRACKS = new ConcurrentHashMap<>();
    /** Resting beings: where they settled, and when. */
    private static final Map<UUID, Rest> RESTING = new ConcurrentHashMap<>();

    public static void openDomain(LivingEntity holder) {
        if (!holder.level().isClientSide()) DOMAINS.add(holder.getUUID());
    }

    public static void closeDomain(LivingEntity holder) {
        DOMAINS.remove(holder.getUUID());
    }

    /** Whether the entity's rest has been renewed within the last 3 ticks. */
    public static boolean resting(LivingEntity entity) {
        Rest rest = RESTING.get(entity.getUUID());
        return rest != null && entity.level().getGameTime() <= rest.lastHeld() + 3L;
    }

    // --- refuge ------------------------------------------------------------------

    /**
     * Called every tick while the rest is held. Renews the rest (resetting its
     * anchor if the being moved), roots and stops the being, and pulses
     * restoration every twenty ticks once it has rested at least that long.
     */
    public static void hold(LivingEntity entity, int heldTicks) {
        ReposeConfig cfg = ReposeConfig.get();
        long now = entity.level().getGameTime();
        Rest rest = RESTING.get(entity.getUUID());
        // Fresh means no rest, or one that lapsed past the same 3-tick grace resting() uses. With
        // lastHeld 100, a hold at 103 renews, while a hold at 104 starts over and chimes again.
        boolean fresh = rest == null || now > rest.lastHeld() + 3L;
        // Leaving the anchor beyond the tolerance restarts the stillness timer.
        boolean moved = !fresh && entity.position().distanceToSqr(rest.anchor()) > SETTLED * SETTLED;
        // A fresh rest or a move off the anchor both restart at the current position with
        // stillSince = now, so the heal gate and the guard delay count again from zero.
        if (fresh || moved) {
            if (fresh) {
                // Chime once when the rest begins.
                entity.level().playSound(null, entity.getX(), entity.getY(),
                        entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 0.5F);
            }
            rest = new Rest(entity.position(), now, now);
        } else {
            // The anchor stays where the rest began, so slow drift adds up against that point.
            // Many small steps still reset the rest once they total more than 0.15 blocks.
            rest = new Rest(rest.anchor(), rest.stillSince(), now);
        }
        RESTING.put(entity.getUUID(), rest);
        // This is called every tick. root() checks hasModifier first, so each attribute gets the
        // modifier only once.
        root(entity, true);
        // Rooted in place: shed momentum (a fall already in progress keeps it).
        entity.setDeltaMovement(0.0D, Math.min(0.0D, entity.getDeltaMovement().y), 0.0D);
        // Restoration in pulses (per 20 ticks), so the magnitudes read per second.
        // Gated on having actually rested a second: no heal on the set-down tick.
        if (heldTicks > 0 && heldTicks % 20 == 0 && now - rest.stillSince() >= 20L) {
            // Health is only topped up when below max; healShare 0.05 on a 40 HP being gives 2 HP
            // per pulse. Magicule and Aura are restored on every pulse regardless.
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal((float) (entity.getMaxHealth() * cfg.healShare));
            CommandmentCommon.restoreMagicule(entity, cfg.magiculeShare);
            CommandmentCommon.restoreAura(entity, cfg.auraShare);
            if (entity.level() instanceof ServerLevel level) {
                // End-rod particles once the guard is up.
                boolean guarded = now - rest.stillSince() >= cfg.guardDelaySeconds * 20L;
                level.sendParticles(guarded ? ParticleTypes.END_ROD : ParticleTypes.HAPPY_VILLAGER,
                        entity.getX(), entity.getY(0.5), entity.getZ(), guarded ? 6 : 4, 0.4, 0.5, 0.4, 0.01);
            }
        }
    }

    /** Ends the being's rest and removes the root. */
    public static void end(LivingEntity entity) {
        RESTING.remove(entity.getUUID());
        root(entity, false);
    }

    /** Roots the being (x -1 ADD_MULTIPLIED_TOTAL) or returns them to motion. */
    private static void root(LivingEntity entity, boolean on) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (on) {
            if (speed != null && !speed.hasModifier(ROOTED)) {
                // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount); with -1 that factor
                // is 0, so the attribute ends at 0 whatever other modifiers apply.
                speed.addTransientModifier(new AttributeModifier(ROOTED, -1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            if (jump != null && !jump.hasModifier(ROOTED)) {
                jump.addTransientModifier(new AttributeModifier(ROOTED, -1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else {
            // Unrooting goes by id alone, so it is also called on entities that were never rooted.
            if (speed != null) speed.removeModifier(ROOTED);
            if (jump != null) jump.removeModifier(ROOTED);
        }
    }

    /** Guard: a being who has stood still long enough takes reduced incoming damage. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // The isEmpty check keeps the common no-rest case cheap on every damage event. resting()
        // rejects a lapsed rest that the tick prune has not removed yet.
        if (entity.level().isClientSide() || RESTING.isEmpty() || !resting(entity)) return;
        ReposeConfig cfg = ReposeConfig.get();
        Rest rest = RESTING.get(entity.getUUID());
        // Not still long enough yet: no guard.
        if (rest == null || entity.level().getGameTime() - rest.stillSince() < cfg.guardDelaySeconds * 20L) return;
        // Flat cut, clamped to [0, 1].
        double cut = Math.max(0.0D, Math.min(1.0D, cfg.guardReduction));
        // LOW priority runs after normal-priority listeners and scales the amount they left. For
        // example, guardReduction 0.4 turns 10 damage into 6.
        event.setAmount((float) (event.getAmount() * (1.0D - cut)));
    }

    // --- tick --------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();

        // Sampling runs only every SAMPLE ticks, and each sample adds SAMPLE to the counters, so
        // they approximate ticks.
        if (!DOMAINS.isEmpty() && server.getTickCount() % SAMPLE == 0) sample(server, ReposeConfig.get(), now);

        // Drop rests that were not renewed and unroot their entities; entries
        // whose entity can no longer be found are simply dropped.
        if (server.getTickCount() % 20 == 0 && !RESTING.isEmpty()) {
            Iterator<Map.Entry<UUID, Rest>> it = RESTING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Rest> entry = it.next();
                LivingEntity entity = CommandmentCommon.findLiving(server, entry.getKey());
                // With no entity found, the root cannot be removed here; the entry is only
                // forgotten.
                if (entity == null) {
                    it.remove();
                    continue;
                }
                // A rest that hold() stopped renewing is dropped at most about 20 ticks late. The
                // root is removed here because end() was not called for it.
                if (now > entry.getValue().lastHeld() + 3L) {
                    it.remove();
                    root(entity, false);
                }
            }
        }
        // Tracks unseen for over 100 ticks are dropped. A being that re-enters gets a new Track
        // with both counters at 0.
        if (server.getTickCount() % 200 == 0) TRACKS.values().removeIf(t -> now - t.seen > 100);
    }

    /** Movement inside a domain builds Exhaustion; staying still long enough clears it. */
    private static void sample(MinecraftServer server, ReposeConfig cfg, long now) {
        // A being inside overlapping domains is sampled once per pass; otherwise its counters
        // would advance once per domain.
        Set<UUID> handled = new HashSet<>();
        // For example, moveSeconds 3 gives 60 ticks, which is 12 consecutive moving samples.
        int moveTicks = cfg.moveSeconds * 20;
        int stillTicks = cfg.stillSeconds * 20;
        for (UUID id : DOMAINS) {
            LivingEntity holder = CommandmentCommon.findLiving(server, id);
            if (holder == null || !(holder.level() instanceof ServerLevel level)) continue;
            if (!CommandmentCommon.toggled(holder, UniqueSkills.REPOSE.get())) continue;
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    CommandmentCommon.box(holder, cfg.domainSize, cfg.domainHeight))) {
                if (!entity.isAlive() || !handled.add(entity.getUUID())) continue;
                if (CommandmentCommon.exempt(entity, cfg.sparesCreative)) continue;
                if (entity == holder && !cfg.affectsUser) continue;

                // A new Track starts at the current position, so its first sample always counts as
                // still.
                Track t = TRACKS.computeIfAbsent(entity.getUUID(), u -> new Track(entity.position(), now));
                // moveThreshold is measured across the SAMPLE-tick gap between samples, not per
                // tick.
                boolean isMoving = entity.position().distanceToSqr(t.last) > cfg.moveThreshold * cfg.moveThreshold;
                t.last = entity.position();
                t.seen = now;
                if (isMoving) {
                    // Each counter resets the other, so both count only consecutive samples.
                    t.moving += SAMPLE;
                    t.still = 0;
                } else {
                    t.still += SAMPLE;
                    t.moving = 0;
                }

                // moving is not reset after applying, so every further moving sample refreshes the
                // Exhaustion duration.
                if (t.moving >= moveTicks) {
                    // Apply or refresh Exhaustion; particles and notice only when newly applied.
                    boolean fresh = !entity.hasEffect(NightmareMobEffects.EXHAUSTION);
                    entity.addEffect(new MobEffectInstance(NightmareMobEffects.EXHAUSTION,
                            cfg.exhaustionSeconds * 20, 0, false, true, true));
                    if (fresh) {
                        level.sendParticles(ParticleTypes.CLOUD, entity.getX(), entity.getY(0.3),
                                entity.getZ(), 6, 0.3, 0.1, 0.3, 0.0);
                        if (entity instanceof Player player) {
                            player.displayClientMessage(Component.translatable(
                                            "trnightmare.repose.domain.exhausted", holder.getDisplayName())
                                    .withStyle(ChatFormatting.DARK_GREEN), true);
                        }
                    }
                } else if (t.still >= stillTicks && entity.hasEffect(NightmareMobEffects.EXHAUSTION)) {
                    // Still for long enough: Exhaustion is removed.
                    CommandmentCommon.quietly(() -> entity.removeEffect(NightmareMobEffects.EXHAUSTION));
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, entity.getX(), entity.getY(1.0),
                            entity.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
                }
            }
        }
    }

}
