package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.LoveConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Love commandment: the domain the user opens tracks who engaged whom inside it.
 *
 * <p>Attackers that strike the holder inside the domain gain stacks of {@link NightmareMobEffects#HATRED Hatred},
 * each stack weakening their own blows. Reaching the maximum stack count locks the attacker out of harming
 * the holder for the configured time. A holder who strikes first marks herself instead. <b>Embrace</b> strips
 * beneficial effects from nearby enemies and reduces damage the user takes for a while.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LoveDomain {

    private LoveDomain() {}

    /** Users with Love's dome open. */
    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    /** Current engagement per pair: which of them engaged first, and when the pair last fought. */
    private static final Map<String, Engagement> ENGAGEMENTS = new ConcurrentHashMap<>();
    /** pair key -> tick its Hatred-lock ends. */
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();
    /** pair key -> last tick a Hatred stack was granted. */
    private static final Map<String, Long> LAST_STACK = new ConcurrentHashMap<>();

    /** Engagement between the pair: who started it and the game tick of their latest clash. */
    private record Engagement(boolean ownerFirst, long last) {}

    /** user uuid -> reduction fraction and expiry game-time. @see #onIncomingDamage */
    private static final Map<UUID, Embrace> EMBRACES = new ConcurrentHashMap<>();

    /** An active Embrace window: the fraction of incoming damage shed and the game tick it ends. */
    private record Embrace(double reduction, long until) {}

    public static void openDomain(LivingEntity holder) {
        // Only the server side registers the dome; a client-side call leaves the set untouched.
        if (!holder.level().isClientSide()) DOMAINS.add(holder.getUUID());
    }

    public static void closeDomain(LivingEntity holder) {
        DOMAINS.remove(holder.getUUID());
    }

    public static int stacks(LivingEntity entity) {
        MobEffectInstance hatred = entity.getEffect(NightmareMobEffects.HATRED);
        // Amplifier 0 counts as one stack, so a missing effect is 0 stacks and amplifier 2 is 3
        // stacks.
        return hatred == null ? 0 : hatred.getAmplifier() + 1;
    }

    private static String key(LivingEntity owner, LivingEntity other) {
        // The key is ordered, holder first. Both branches of onIncomingDamage build it with the
        // holder first, so one holder and one other entity share a single engagement, lock and
        // stack timer whoever strikes.
        return owner.getUUID() + "|" + other.getUUID();
    }

    private static boolean domainActive(LivingEntity holder) {
        // Both an open dome and the toggled Love skill are required.
        return DOMAINS.contains(holder.getUUID())
                && CommandmentCommon.toggled(holder, UniqueSkills.LOVE.get());
    }

    /** Both within one domain — same dimension, same cube. */
    private static boolean inside(LivingEntity holder, LivingEntity other, LoveConfig cfg) {
        // Comparing level references keeps a holder from reaching entities in another dimension.
        // Only the other entity's position must fall in the holder's box.
        return holder.level() == other.level()
                && CommandmentCommon.box(holder, cfg.domainSize, cfg.domainHeight).contains(other.position());
    }

    /** Returns the pair's engagement, dropping it once it has lapsed. */
    private static Engagement engagement(String key, long now, LoveConfig cfg) {
        Engagement found = ENGAGEMENTS.get(key);
        // The window is inclusive. With engagementSeconds 10 an engagement lasts 200 ticks after
        // its last clash and lapses at 201.
        if (found != null && now - found.last() > cfg.engagementSeconds * 20L) {
            ENGAGEMENTS.remove(key);
            return null;
        }
        return found;
    }

    private static boolean locked(String key, long now) {
        Long until = LOCKS.get(key);
        if (until == null) return false;
        // The lock still holds on the tick equal to its end and lifts one tick later.
        if (now > until) {
            LOCKS.remove(key);
            return false;
        }
        return true;
    }

    /** Grants one Hatred stack toward {@code owner}; a full stack locks the pair when bearer and owner differ. */
    private static void addHatred(LivingEntity bearer, LivingEntity owner, String key, LoveConfig cfg, long now) {
        Long last = LAST_STACK.get(key);
        // Allows one stack per pair every stackIntervalTicks. The timer is stamped before
        // stacking, so hits inside the interval add nothing.
        if (last != null && now - last < cfg.stackIntervalTicks) return;
        LAST_STACK.put(key, now);

        // Floors the cap at 1 so a zero or negative config still allows a lock.
        int max = Math.max(1, cfg.hatredMaxStacks);
        // Stacks live on the bearer, not the pair. Hatred earned against one holder counts toward
        // another holder's lock. Hits at the cap keep refreshing the top level.
        int next = Math.min(max, stacks(bearer) + 1);
        bearer.addEffect(new MobEffectInstance(NightmareMobEffects.HATRED, cfg.hatredSeconds * 20,
                next - 1, false, true, true));
        if (bearer.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR, bearer.getX(), bearer.getY(1.0),
                    bearer.getZ(), 3, 0.2, 0.1, 0.2, 0.0);
        }

        // Self-marking passes bearer == owner, so a holder is never locked out of herself. Each
        // stack granted at the cap renews the lock.
        if (next >= max && bearer != owner) {
            LOCKS.put(key, now + cfg.lockoutSeconds * 20L);
            bearer.level().playSound(null, bearer.getX(), bearer.getY(), bearer.getZ(),
                    SoundEvents.ALLAY_HURT, SoundSource.PLAYERS, 1.0F, 0.5F);
            if (bearer instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.love.domain.locked",
                        owner.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
    }

    // ==================== ENGAGEMENT AND THE HATRED LOCK ====================

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        LoveConfig cfg = LoveConfig.get();
        long now = victim.level().getGameTime();

        // Embrace reduction applies wherever the user stands.
        Embrace embrace = EMBRACES.get(victim.getUUID());
        if (embrace != null) {
            // Expired windows are dropped lazily here. At the end tick itself the reduction still
            // applies.
            if (now > embrace.until()) EMBRACES.remove(victim.getUUID());
            else event.setAmount((float) (event.getAmount() * (1.0 - embrace.reduction())));
        }

        // Only living causing entities take part, and self-inflicted damage is ignored.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim) return;

        // Hatred stacks weaken the attacker's own blows.
        int carried = stacks(attacker);
        if (carried > 0) {
            // Applies everywhere, not only inside a domain, after any Embrace reduction. Hits
            // multiply, floored at zero. With hatredPerStack 0.1 and 3 stacks damage is ×0.7. With
            // Embrace 0.3 on the victim as well, it is ×0.7×0.7 = ×0.49.
            event.setAmount((float) (event.getAmount() * Math.max(0.0, 1.0 - (cfg.hatredPerStack * carried))));
        }

        // Hatred weakening above still applies when no dome is open anywhere.
        if (DOMAINS.isEmpty()) return;

        // The victim holds the domain.
        if (domainActive(victim) && inside(victim, attacker, cfg)) {
            String key = key(victim, attacker);
            Engagement fight = engagement(key, now, cfg);
            // The holder-first check comes before the lock check. An attacker answering a fight
            // the holder started still lands blows while locked and gains no Hatred.
            if (fight != null && fight.ownerFirst()) {
                // The holder struck first: the engagement simply continues.
                ENGAGEMENTS.put(key, new Engagement(true, now));
            } else if (locked(key, now)) {
                // A locked attacker cannot harm the holder.
                event.setCanceled(true);
                if (attacker instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.love.domain.locked",
                            victim.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
                }
                // A cancelled hit also skips the attacker-holds-domain branch below.
                return;
            } else {
                // A missing or lapsed engagement becomes other-first, and so does a live one the
                // attacker started.
                ENGAGEMENTS.put(key, new Engagement(false, now));
                addHatred(attacker, victim, key, cfg, now);
            }
        }

        // The attacker holds the domain.
        if (domainActive(attacker) && inside(attacker, victim, cfg)) {
            String key = key(attacker, victim);
            Engagement fight = engagement(key, now, cfg);
            // The other party started it, so the holder's reply continues the fight without
            // marking her.
            if (fight != null && !fight.ownerFirst()) {
                ENGAGEMENTS.put(key, new Engagement(false, now));
            } else {
                ENGAGEMENTS.put(key, new Engagement(true, now));
                // Her own Hatred stacks weaken her blows through the check above. They never lock
                // her, since bearer and owner are the same.
                addHatred(attacker, attacker, key, cfg, now); // striking first marks the holder herself
            }
        }
    }

    // ==================== EMBRACE ====================

    /**
     * Strips every beneficial effect from each enemy within the configured radius and, scaled by their
     * number, reduces the damage the user takes for the configured time.
     *
     * @return the number of enemies embraced.
     */
    public static int embrace(LivingEntity holder) {
        LoveConfig cfg = LoveConfig.get();
        // Client calls embrace nobody and return 0.
        if (!(holder.level() instanceof ServerLevel level)) return 0;

        double radius = cfg.embraceRadius;
        // The inflated box is a cube; the distance filter trims it to a sphere of the given
        // radius.
        List<LivingEntity> enemies = level.getEntitiesOfClass(LivingEntity.class,
                holder.getBoundingBox().inflate(radius),
                candidate -> candidate.distanceToSqr(holder) <= radius * radius
                        && CommandmentCommon.isEnemy(holder, candidate));

        for (LivingEntity target : enemies) {
            // Buffs are gathered into a list before removal. Removing them while streaming the
            // live effect collection would risk a ConcurrentModificationException.
            List<Holder<MobEffect>> buffs = target.getActiveEffects().stream()
                    .filter(instance -> instance.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL)
                    .map(MobEffectInstance::getEffect)
                    .toList();
            buffs.forEach(target::removeEffect);
            level.sendParticles(ParticleTypes.HEART, target.getX(), target.getY(1.1), target.getZ(),
                    4, 0.3, 0.2, 0.3, 0.0);
            level.sendParticles(ParticleTypes.SMOKE, target.getX(), target.getY(0.6), target.getZ(),
                    10, 0.3, 0.4, 0.3, 0.01);
        }

        // With embraceReductionPerTarget 0.1, embraceMaxReduction 0.3 and 4 enemies, the reduction
        // is min(0.3, 0.4) = 0.3.
        double reduction = Math.min(cfg.embraceMaxReduction, enemies.size() * cfg.embraceReductionPerTarget);
        // With no enemies the reduction is 0, and any earlier window is left in place.
        if (reduction > 0.0) {
            // A new window replaces the old one even if the old one was stronger.
            EMBRACES.put(holder.getUUID(), new Embrace(reduction, level.getGameTime() + cfg.embraceSeconds * 20L));
        }

        level.sendParticles(ParticleTypes.HEART, holder.getX(), holder.getY(1.0), holder.getZ(),
                24, radius * 0.25, 0.6, radius * 0.25, 0.0);
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4F, 0.7F);
        if (holder instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.love.embrace",
                    enemies.size(), Math.round(reduction * 100)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        return enemies.size();
    }

    // ==================== HOUSEKEEPING ====================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every 600 ticks. It sweeps entries nobody touches again, since the lazy removal
        // only happens when an entry is read.
        if (event.getServer().getTickCount() % 600 != 0) return;
        long now = event.getServer().overworld().getGameTime();
        long window = LoveConfig.get().engagementSeconds * 20L;
        ENGAGEMENTS.values().removeIf(fight -> now - fight.last() > window);
        LOCKS.values().removeIf(until -> now > until);
        // Stack timestamps use a fixed 1200-tick horizon, regardless of stackIntervalTicks.
        LAST_STACK.values().removeIf(last -> now - last > 1200L);
        EMBRACES.values().removeIf(embrace -> now > embrace.until());
    }
}
