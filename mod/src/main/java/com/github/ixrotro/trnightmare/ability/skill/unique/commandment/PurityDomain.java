package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.PurityConfig;
import com.github.ixrotro.trnightmare.mixin.MobEffectInstanceAccessor;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Purity commandment: the domain the user opens erodes polar effects on those inside it.
 *
 * <p>Each fresh beneficial or harmful effect an entity receives inside an active domain adds a stack of
 * Impurity, which shortens and weakens every polar effect it carries. Reaching the configured stack count
 * purifies the entity: its polar effects are stripped and the Purified lock refuses new ones for a while.
 * <b>Absolute Purification</b> strips the user's polar effects at once, restoring health and magicules per
 * effect removed.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class PurityDomain {

    private PurityDomain() {}

    /** Users with Purity's dome open. */
    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    /** entity uuid -> living reference, queued for stacking on the next server tick. */
    private static final Map<UUID, LivingEntity> PENDING = new ConcurrentHashMap<>();
    /** entity uuid -> applications queued since the last server tick. */
    private static final Map<UUID, Integer> PENDING_COUNT = new ConcurrentHashMap<>();
    /** entity uuid -> polar effect -> amplifier it was first applied with. */
    private static final Map<UUID, Map<Holder<MobEffect>, Integer>> BASE = new ConcurrentHashMap<>();

    public static void openDomain(LivingEntity holder) {
        // Only the server side registers the dome.
        if (!holder.level().isClientSide()) DOMAINS.add(holder.getUUID());
    }

    public static void closeDomain(LivingEntity holder) {
        DOMAINS.remove(holder.getUUID());
    }

    private static boolean polar(MobEffectInstance instance) {
        MobEffectCategory category = instance.getEffect().value().getCategory();
        // Neutral effects are neither stacked nor eroded nor blocked.
        return category == MobEffectCategory.BENEFICIAL || category == MobEffectCategory.HARMFUL;
    }

    private static boolean own(Holder<MobEffect> effect) {
        // Impurity and Purified are excluded so the domain's own effects never feed stacks or get
        // stripped.
        return effect.is(NightmareMobEffects.IMPURITY.getKey())
                || effect.is(NightmareMobEffects.PURIFIED.getKey());
    }

    /** Current Impurity stack count. */
    public static int stacks(LivingEntity entity) {
        MobEffectInstance impurity = entity.getEffect(NightmareMobEffects.IMPURITY);
        return impurity == null ? 0 : impurity.getAmplifier() + 1;
    }

    /** Whether the entity stands inside at least one active Purity domain. */
    private static boolean bound(LivingEntity entity, PurityConfig cfg) {
        // The lookup needs a server; an exempt entity is never bound.
        if (DOMAINS.isEmpty() || entity.getServer() == null || CommandmentCommon.exempt(entity, cfg.sparesCreative)) {
            return false;
        }
        for (UUID id : DOMAINS) {
            LivingEntity holder = CommandmentCommon.findLiving(entity.getServer(), id);
            // A holder that can't be found, or stands in another level, is skipped but stays
            // registered.
            if (holder == null || holder.level() != entity.level()) continue;
            if (!CommandmentCommon.toggled(holder, UniqueSkills.PURITY.get())) continue;
            if (CommandmentCommon.box(holder, cfg.domainSize, cfg.domainHeight).contains(entity.position())) {
                return true;
            }
        }
        return false;
    }

    // ==================== PURIFIED APPLICATION LOCK ====================

    /**
     * While the Purified lock stands, no new polar effect applies.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        // Skipped while CommandmentCommon.quiet() holds. This class wraps its own effect changes
        // in quietly(...).
        if (entity.level().isClientSide() || CommandmentCommon.quiet()) return;
        if (!polar(event.getEffectInstance())) return;
        // The lock refuses polar effects only; neutral ones still apply.
        if (!entity.hasEffect(NightmareMobEffects.PURIFIED)) return;
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    // ==================== APPLICATION QUEUE ====================

    /**
     * Records the base amplifier of fresh polar effects and queues entities inside a domain for stacking
     * on the next tick, counting each application.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAdded(MobEffectEvent.Added event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance added = event.getEffectInstance();
        if (entity.level().isClientSide() || CommandmentCommon.quiet()) return;
        // A refresh or upgrade of an effect already present neither stacks nor updates its base.
        if (added == null || event.getOldEffectInstance() != null) return; // fresh applications only
        if (!polar(added) || own(added.getEffect())) return;

        // The base is recorded even outside a domain, so later erosion measures from the first
        // amplifier. A fresh application after removal overwrites it.
        BASE.computeIfAbsent(entity.getUUID(), k -> new HashMap<>())
                .put(added.getEffect(), added.getAmplifier());
        if (bound(entity, PurityConfig.get())) {
            PENDING.put(entity.getUUID(), entity);
            // Several applications in one tick count separately, giving one stack each.
            PENDING_COUNT.merge(entity.getUUID(), 1, Integer::sum);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Each queued entity gains one stack per queued application.
        if (!PENDING.isEmpty()) {
            // Work is taken from a snapshot so processing runs on a fixed set. Anything queued
            // meanwhile waits for the next tick.
            List<LivingEntity> due = new ArrayList<>(PENDING.values());
            Map<UUID, Integer> counts = new HashMap<>(PENDING_COUNT);
            PENDING.clear();
            PENDING_COUNT.clear();

            PurityConfig cfg = PurityConfig.get();
            for (LivingEntity entity : due) {
                int times = counts.getOrDefault(entity.getUUID(), 1);
                // A dead entity stops gaining stacks.
                for (int i = 0; i < times && entity.isAlive(); i++) {
                    if (gainStack(entity, cfg)) break; // purification reached: the rest is moot
                }
            }
        }

        // Every 200 ticks, drop base snapshots of entities no longer carrying Impurity.
        MinecraftServer server = event.getServer();
        // Every 200 ticks. An entity without Impurity loses its snapshot, and erosion then falls
        // back to its current amplifier.
        if (server.getTickCount() % 200 == 0 && !BASE.isEmpty()) {
            BASE.keySet().removeIf(id -> {
                LivingEntity entity = CommandmentCommon.findLiving(server, id);
                return entity == null || !entity.hasEffect(NightmareMobEffects.IMPURITY);
            });
        }
    }

    /**
     * Gains one Impurity stack and erodes every polar effect the entity carries to match.
     *
     * @return {@code true} when the final stack {@linkplain #purify purified} the entity.
     */
    private static boolean gainStack(LivingEntity entity, PurityConfig cfg) {
        int max = Math.max(1, cfg.purifyStacks);
        int next = Math.min(max, stacks(entity) + 1);
        // The final stack purifies instead of being applied. With purifyStacks 5, Impurity tops
        // out at 4 stacks; with 1 the first application purifies.
        if (next >= max) {
            purify(entity, cfg.purifiedSeconds);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.purity.domain.purified")
                        .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD), true);
            }
            return true;
        }

        CommandmentCommon.quietly(() -> entity.addEffect(new MobEffectInstance(
                NightmareMobEffects.IMPURITY, Math.max(1, cfg.impuritySeconds) * 20,
                next - 1, false, true, true)));

        // Cumulative from the base. With impurityPerStack 0.2 at stack 3, keep = 0.4.
        double keep = Math.max(0.0, 1.0 - cfg.impurityPerStack * next);
        Map<Holder<MobEffect>, Integer> bases = BASE.getOrDefault(entity.getUUID(), Map.of());

        // The loop walks a copy, not the live collection, while effects are modified.
        for (MobEffectInstance instance : new ArrayList<>(entity.getActiveEffects())) {
            if (!polar(instance) || own(instance.getEffect())) continue;

            boolean changed = false;

            // Duration shortening; infinite effects stay infinite.
            if (!instance.isInfiniteDuration()) {
                // Duration compounds by one step per stack. At 0.2, 600 ticks becomes 480, then
                // 384. It never drops below 1 tick.
                int shorter = Math.max(1,
                        (int) Math.floor(instance.getDuration() * (1.0 - cfg.impurityPerStack)));
                if (shorter < instance.getDuration()) {
                    ((MobEffectInstanceAccessor) instance).trnightmare$setDuration(shorter);
                    changed = true;
                }
            }

            // Amplifier weakening from the recorded base amplifier, never below level 0.
            int base = bases.getOrDefault(instance.getEffect(), instance.getAmplifier());
            // A base of 4 at keep 0.4 rounds 1.6 to 2. The amplifier only ever lowers, never rises
            // back.
            int weaker = Math.max(0, (int) Math.round(base * keep));
            if (weaker < instance.getAmplifier()) {
                ((MobEffectInstanceAccessor) instance).trnightmare$setAmplifier(weaker);
                // Reapply attribute modifiers at the reduced level.
                instance.getEffect().value().addAttributeModifiers(entity.getAttributes(), weaker);
                changed = true;
            }

            // Sync the changed effect to clients.
            if (changed && entity.level() instanceof ServerLevel sl) {
                sl.getChunkSource().broadcastAndSend(entity,
                        new ClientboundUpdateMobEffectPacket(entity.getId(), instance, false));
            }
        }

        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.WHITE_ASH, entity.getX(), entity.getY(1.0), entity.getZ(),
                    6 + next * 2, 0.3, 0.4, 0.3, 0.01);
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.purity.domain.impurity",
                    next, max).withStyle(ChatFormatting.GRAY), true);
        }
        return false;
    }

    /** Strips every non-own polar effect now and locks re-application for the given seconds. */
    public static int purify(LivingEntity entity, int lockSeconds) {
        // Targets are collected before removal so the live collection isn't changed while it is
        // iterated.
        List<Holder<MobEffect>> removed = new ArrayList<>();
        for (MobEffectInstance instance : entity.getActiveEffects()) {
            if (polar(instance) && !own(instance.getEffect())) removed.add(instance.getEffect());
        }

        // Polar effects and Impurity go first, then the Purified lock is added last.
        CommandmentCommon.quietly(() -> {
            removed.forEach(entity::removeEffect);
            entity.removeEffect(NightmareMobEffects.IMPURITY);
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.PURIFIED,
                    Math.max(1, lockSeconds) * 20, 0, false, true, true));
        });
        // Effects applied after the lock ends record fresh bases.
        BASE.remove(entity.getUUID());

        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY(0.5), entity.getZ(),
                    30, 0.4, 0.8, 0.4, 0.04);
            sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4F, 1.6F);
        }
        // The count excludes Impurity and Purified.
        return removed.size();
    }

    // ==================== ABSOLUTE PURIFICATION ====================

    /**
     * Purifies the user: strips every polar effect at once (own effects spared), and each one stripped
     * restores {@code purificationRestore} of max health and magicules. A fresh Purified lock follows.
     */
    public static void absolutePurification(LivingEntity user) {
        PurityConfig cfg = PurityConfig.get();
        int removed = purify(user, cfg.purificationSeconds);
        // With nothing stripped, nothing is restored, but the lock is still applied.
        if (removed > 0) {
            // Restore grows linearly with the count and has no cap. At 0.05 with 4 effects
            // stripped, share = 0.2, or 20% of max health and magicules.
            double share = cfg.purificationRestore * removed;
            user.heal((float) (user.getMaxHealth() * share));
            CommandmentCommon.restoreMagicule(user, share);
        }
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.purity.purification",
                    removed, Math.round(cfg.purificationRestore * removed * 100))
                    .withStyle(ChatFormatting.WHITE), true);
        }
    }
}
