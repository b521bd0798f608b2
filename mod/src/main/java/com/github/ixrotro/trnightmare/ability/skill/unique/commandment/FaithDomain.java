package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.FaithConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Faith domain state and event hooks.
 * <ul>
 *   <li><b>Punish</b>: removing a harmful effect inside the domain is cancelled, the effect is
 *       re-applied with a longer duration and the entity gains a stack of {@code Faithless}
 *       (throttled per entity and effect).</li>
 *   <li><b>Judgment</b>: at the stack cap the stacks are spent and the entity's spiritual health
 *       is drained in pulses.</li>
 *   <li><b>Unwavering</b>: a timed immunity to a fixed set of effects that restores magicule
 *       when one is refused.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class FaithDomain {

    /**
     * UUIDs of holders with an open Faith domain. Only the server adds to it, and the maps below
     * are concurrent because they are read and written from event handlers and the server tick.
     */
    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    /**
     * Keyed "entityUUID|effectName" and mapped to the game tick of the last punishment, so each
     * effect is throttled on its own.
     */
    private static final Map<String, Long> LAST_PUNISH = new ConcurrentHashMap<>();

    private static final Map<UUID, Judgment> JUDGMENTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> UNWAVERING = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_RESTORE = new ConcurrentHashMap<>();

    /**
     * next is the game tick of the next pulse; left counts the pulses still due, including that
     * one. owner may be null.
     */
    private record Judgment(@Nullable UUID owner, long next, int left) {}

    private FaithDomain() {}

    public static void openDomain(LivingEntity holder) {
        if (!holder.level().isClientSide()) DOMAINS.add(holder.getUUID());
    }

    public static void closeDomain(LivingEntity holder) {
        DOMAINS.remove(holder.getUUID());
    }

    // ---- Unwavering effect list ----

    /**
     * Effects {@code Unwavering} purges and refuses: Tensura's anti-skill, fear, confusion,
     * mind control and lust embracement, plus vanilla confusion (nausea).
     */
    private static List<Holder<MobEffect>> unwaveringBlocks() {
        return List.of(
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT),
                MobEffects.CONFUSION);
    }

    /**
     * Stacks of {@code Faithless} on {@code entity}; 0 when it has none. Used by
     * {@link #onIncomingDamage} to weaken the holy damage the entity deals.
     */
    public static int stacks(LivingEntity entity) {
        MobEffectInstance active = entity.getEffect(NightmareMobEffects.FAITHLESS);
        // Amplifier 0 means one stack.
        return active == null ? 0 : active.getAmplifier() + 1;
    }

    /**
     * The Faith domain holder whose domain covers {@code entity}, or null. Exempt entities are
     * never governed, and the holder only governs itself when {@code affectsUser} is set.
     */
    @Nullable
    private static LivingEntity governing(LivingEntity entity, FaithConfig cfg) {
        // getServer() is null on the client, so client-side entities are never governed.
        if (DOMAINS.isEmpty() || entity.getServer() == null) return null;
        if (CommandmentCommon.exempt(entity, cfg.sparesCreative)) return null;
        for (UUID id : DOMAINS) {
            LivingEntity holder = CommandmentCommon.findLiving(entity.getServer(), id);
            // Holders that cannot be found, or that are in another level, cannot govern this
            // entity.
            if (holder == null || holder.level() != entity.level()) continue;
            // A UUID left in DOMAINS after its skill stopped being toggled is skipped here, not
            // removed.
            if (!CommandmentCommon.toggled(holder, UniqueSkills.FAITH.get())) continue;
            if (holder == entity && !cfg.affectsUser) continue;
            // The first containing domain wins. Set order is unspecified, so with overlapping
            // domains the governing holder is arbitrary.
            if (CommandmentCommon.box(holder, cfg.domainSize, cfg.domainHeight).contains(entity.position())) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Inside a domain, harmful effects cannot be removed: the removal is cancelled, the effect is
     * re-applied with an extended duration and the entity is punished with {@code Faithless}.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectRemove(MobEffectEvent.Remove event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance effect = event.getEffectInstance();
        if (CommandmentCommon.quiet() || entity.level().isClientSide() || effect == null) return;
        // Only harmful effects are seized. Beneficial and neutral ones can be removed freely.
        if (effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) return;

        FaithConfig cfg = FaithConfig.get();
        LivingEntity holder = governing(entity, cfg);
        if (holder == null) return;

        // The removal is cancelled before the throttle check. A throttled removal is still
        // blocked; only the extension and the new stack are skipped.
        event.setCanceled(true);
        long now = entity.level().getGameTime();
        String key = entity.getUUID() + "|" + effect.getEffect().getRegisteredName();
        Long last = LAST_PUNISH.get(key);
        // With an interval of 40, removals at ticks 100, 120 and 140 are each blocked, but only
        // those at 100 and 140 are punished.
        if (last != null && now - last < cfg.punishIntervalTicks) return;
        LAST_PUNISH.put(key, now);

        // Re-apply the seized debuff with its duration extended; infinite ones are left as they are.
        if (!effect.isInfiniteDuration()) {
            // For example, 200 ticks with extendShare 0.5 becomes ceil(300) = 300 ticks.
            int bumped = (int) Math.ceil(effect.getDuration() * (1.0 + cfg.extendShare));
            MobEffectInstance stronger = new MobEffectInstance(effect.getEffect(), bumped,
                    effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon());
            CommandmentCommon.quietly(() -> entity.addEffect(stronger));
        }
        addFaithless(entity, holder, cfg, now);
    }

    // ---- Faithless ----

    /**
     * Adds one stack of {@code Faithless} to {@code entity}, or, when that would reach the cap,
     * clears the stacks and starts a Judgment owned by {@code holder}.
     */
    private static void addFaithless(LivingEntity entity, LivingEntity holder, FaithConfig cfg, long now) {
        // The cap is at least 1. With a cap of 1, the first punishment goes straight to Judgment.
        int max = Math.max(1, cfg.faithlessMaxStacks);
        int next = Math.min(max, stacks(entity) + 1);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ASH, entity.getX(), entity.getY(1.0), entity.getZ(), 12, 0.3, 0.4, 0.3, 0.0);
        }
        // With a cap of 5, an entity holding 3 stacks gets next = 4 (amplifier 3). One holding 4
        // stacks reaches 5 and is judged.
        if (next < max) {
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.FAITHLESS,
                    cfg.faithlessSeconds * 20, next - 1, false, true, true));
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable(
                        "trnightmare.faith.domain.punished", holder.getDisplayName(), next)
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        // Fully faithless: the stacks are spent on the Judgment.
        CommandmentCommon.quietly(() -> entity.removeEffect(NightmareMobEffects.FAITHLESS));
        // This replaces any running Judgment for the entity with full pulses. Because next = now,
        // the first pulse fires on the next server tick.
        JUDGMENTS.put(entity.getUUID(), new Judgment(holder.getUUID(), now, Math.max(1, cfg.judgmentPulses)));
        if (entity instanceof Player p) {
            p.displayClientMessage(Component.translatable("trnightmare.faith.domain.judgment", holder.getDisplayName())
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        }
    }

    /**
     * Holy damage dealt by an attacker carrying {@code Faithless} is reduced by
     * {@code faithlessHolyPerStack} per stack, down to zero.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // The source's causing entity is used, so a projectile's shooter is the one weakened.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        int stacks = stacks(attacker);
        if (stacks <= 0) return;
        if (!TensuraDamageHelper.isHoly(event.getSource())) return;
        // With 0.1 per stack, 3 stacks scale damage by 0.7, and 10 or more stacks scale it to 0.
        event.setAmount((float) (event.getAmount()
                * Math.max(0.0, 1.0 - FaithConfig.get().faithlessHolyPerStack * stacks)));
    }

    // ---- Unwavering: cleansing + immunity ----

    public static boolean unwavering(LivingEntity entity) {
        Long until = UNWAVERING.get(entity.getUUID());
        // The end tick is inclusive.
        return until != null && entity.level().getGameTime() <= until;
    }

    /** Purges the blocked effects and starts the immunity window. */
    public static void beginUnwavering(LivingEntity caster) {
        FaithConfig cfg = FaithConfig.get();
        // Casting again restarts the window from now instead of adding to it.
        UNWAVERING.put(caster.getUUID(), caster.level().getGameTime() + cfg.unwaveringSeconds * 20L);
        // Effects already present are purged here, because the Applicable hook only refuses new
        // ones.
        CommandmentCommon.quietly(() -> unwaveringBlocks().forEach(caster::removeEffect));
        if (caster.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, caster.getX(), caster.getY(0.5), caster.getZ(), 30, 0.4, 0.8, 0.4, 0.05);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.4f);
        }
        if (caster instanceof Player p) {
            p.displayClientMessage(Component.translatable("trnightmare.faith.unwavering", cfg.unwaveringSeconds)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * While Unwavering, blocked effects are refused; each refusal restores magicule, throttled
     * per entity and effect.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || UNWAVERING.isEmpty()) return;
        if (!unwavering(entity)) return;
        Holder<MobEffect> type = event.getEffectInstance().getEffect();
        if (!unwaveringBlocks().contains(type)) return;
        // The effect is refused even when the restore below is throttled.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);

        FaithConfig cfg = FaithConfig.get();
        long now = entity.level().getGameTime();
        String key = entity.getUUID() + "|" + type.getRegisteredName();
        Long last = LAST_RESTORE.get(key);
        if (last != null && now - last < cfg.unwaveringRestoreIntervalTicks) return;
        LAST_RESTORE.put(key, now);
        CommandmentCommon.restoreMagicule(entity, cfg.unwaveringRestore);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY(1.0), entity.getZ(), 12, 0.3, 0.5, 0.3, 0.2);
        }
    }

    // ---- Judgment ----

    private static void judge(MinecraftServer server, UUID victimId, Judgment judgment, FaithConfig cfg) {
        LivingEntity victim = CommandmentCommon.findLiving(server, victimId);
        // A missing or dead victim still uses up the pulse, because the caller counts it down
        // regardless.
        if (victim == null || !victim.isAlive()) return;
        AttributeInstance max = victim.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Without the attribute, or with a non-positive share, the pulse does nothing.
        double amount = max == null ? 0.0 : max.getValue() * cfg.judgmentShare;
        if (amount <= 0) return;
        // If the owner cannot be found, the lethal pulse below credits the victim itself.
        LivingEntity owner = judgment.owner() == null ? null : CommandmentCommon.findLiving(server, judgment.owner());

        IExistence ep = TensuraStorages.getExistenceFrom(victim);
        // With max 100 and share 0.2, the amount is 20, so spiritual health 50 drops to 30. At 15
        // it takes the lethal branch instead.
        double remaining = ep.getSpiritualHealth() - amount;
        if (remaining > 0) {
            ep.setSpiritualHealth(remaining);
            ep.markDirty();
            // Credit the judgment's owner as the attacker.
            if (owner != null) victim.setLastHurtByMob(owner);
        } else {
            // Spiritual health would run out: finish with spiritual-then-void damage, clearing
            // the invulnerability frames so the pulse lands.
            victim.invulnerableTime = 0;
            VoidDamageHelper.spiritualThenVoid(victim, owner != null ? owner : victim,
                    (float) amount, 0f);
        }
        if (victim.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, victim.getX(), victim.getY(0.6), victim.getZ(), 16, 0.3, 0.5, 0.3, 0.03);
            level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2f, 0.6f);
        }
    }

    // ---- Server tick: judgment pulses + state sweeps ----

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Pulse times are compared against overworld game time.
        long now = server.overworld().getGameTime();

        if (!JUDGMENTS.isEmpty()) {
            FaithConfig cfg = FaithConfig.get();
            Iterator<Map.Entry<UUID, Judgment>> it = JUDGMENTS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Judgment> entry = it.next();
                Judgment j = entry.getValue();
                if (now < j.next()) continue;
                judge(server, entry.getKey(), j, cfg);
                // The entry with left 1 is removed after its pulse, so exactly judgmentPulses
                // pulses land.
                if (j.left() <= 1) {
                    it.remove();
                } else {
                    // With an interval of 2 seconds, the next pulse is due 40 ticks after this
                    // one.
                    entry.setValue(new Judgment(j.owner(), now + cfg.judgmentIntervalSeconds * 20L, j.left() - 1));
                }
            }
        }

        // Every 600 ticks, throttle entries older than 1200 ticks and expired Unwavering windows
        // are dropped. unwavering() already treats expired windows as off.
        if (server.getTickCount() % 600 == 0) {
            LAST_PUNISH.values().removeIf(t -> now - t > 1200);
            LAST_RESTORE.values().removeIf(t -> now - t > 1200);
            UNWAVERING.values().removeIf(until -> now > until);
        }
    }
}
