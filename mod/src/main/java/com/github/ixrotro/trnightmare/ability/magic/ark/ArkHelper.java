package com.github.ixrotro.trnightmare.ability.magic.ark;

import com.github.ixrotro.trnightmare.config.ability.magic.ArkConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArkFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared machinery for the Ark magic family and the Ark Saint's Coat effect.
 *
 * <p>Holds the goddess gate, race scaling, Majin handling, cost checks, the
 * hold-and-drain seals, the per-caster marks with their detonation disarm,
 * and the Saint's Coat damage handling.</p>
 *
 * <p><b>Costing.</b> {@link #pay} lets Creative / infinite-materials players
 * through, checks Spiritrons up front for players, then runs the Magicule and
 * Spiritron checks.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ArkHelper {

    private ArkHelper() {}
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("trnightmare", path); }

    /** Distance within which players receive effect packets. */
    public static final double FX_RANGE = 96.0;
    /** Length of the detonation burst effect. */
    public static final float VFX_BURST_TICKS = 12;

    /** Race ids that count as the goddess clan. */
    private static final Set<ResourceLocation> GODDESS_CLAN = Set.of(
            id("lesser_goddess"), id("medium_class_goddess"),
            id("higher_class_goddess"), id("archangel"),
            id("princess_of_goddess"), id("daughter_of_light"),
            id("divine_soldier"), id("lance_corporal"),
            id("wingless_goddess"), id("nameless_goddess"),
            id("accursed_goddess"), id("brother_of_chaos"));
    private static final ResourceLocation ARCHANGEL = id("archangel");

    // ---------------------------------------------------------------- seals

    /** A live seal; {@code instance}/{@code mode} are used for the final strike on expiry. */
    private record Seal(UUID caster, Vec3 anchor, long start, long until,
                        ManasSkillInstance instance, int mode) {}
    /**
     * Keyed by target UUID, so a target holds at most one seal, and a new seal for the same target
     * overwrites the old entry.
     */
    private static final Map<UUID, Seal> SEALS = new ConcurrentHashMap<>();

    // -------------------------------------------------------------- markers

    /** A live Ark Mark and the game time it expires at. */
    private record Mark(UUID caster, long until) {}
    /**
     * Keyed by target UUID. A second caster marking the same target overwrites the first caster's
     * entry, so an entry's caster field says who owns it now.
     */
    private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();
    /**
     * Caster UUID to marked target UUID. This may point at a mark that another caster has since
     * taken over, which is why markedTarget and clearMark compare the owner.
     */
    private static final Map<UUID, UUID> MARKED_BY = new ConcurrentHashMap<>();
    /** Detonation disarm: damage dealt by these entities is cancelled until the stored game time. */
    private static final Map<UUID, Long> DISARMED = new ConcurrentHashMap<>();

    /** Send an effect packet to every player within {@link #FX_RANGE} of {@code at}. */
    public static void fx(ServerLevel level, Vec3 at, ArkFxPacket packet) {
        // A null excluded player means the caster also receives the packet when in range.
        PacketDistributor.sendToPlayersNear(level, null,
                at.x, at.y, at.z, FX_RANGE, packet);
    }

    // --------------------------------------------------------------- helpers

    /** Whether the entity's race belongs to the goddess clan. */
    public static boolean isGoddess(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> GODDESS_CLAN.contains(race.getRaceId()))
                .orElse(false);
    }

    /** Power scaling: Archangels use the configured scale, everyone else 1. */
    public static float scale(LivingEntity entity) {
        boolean archangel = RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> ARCHANGEL.equals(race.getRaceId()))
                .orElse(false);
        // Only the archangel race id is scaled. Other goddess-clan races and non-goddess entities
        // get 1.
        return archangel ? (float) ArkConfig.get().archangelScale : 1.0F;
    }

    public static boolean isMajin(@Nullable Entity entity) {
        if (entity instanceof LivingEntity living) {
            var ep = TensuraStorages.getExistenceFrom(living);
            // Entities without existence storage never count as Majin.
            return ep != null && ep.getAlignment() == Alignment.MAJIN;
        }
        return false;
    }

    /** Gate + message for the goddess requirement; returns true when the caster must stop here. */
    public static boolean denyNonGoddess(LivingEntity caster) {
        if (isGoddess(caster)) return false;
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.ark.goddess_only")
                    .withStyle(ChatFormatting.GOLD), true);
        }
        return true;
    }

    /**
     * Holy damage through Tensura's holy damage type, scaled by the caster's race
     * and by the configured multiplier against Majin. Invulnerability is reset
     * first so the hit isn't swallowed by earlier i-frames.
     */
    public static boolean smite(Magic magic, ManasSkillInstance instance, LivingEntity caster,
                                LivingEntity target, float base, int mode) {
        // Example: base 10, archangel scale 1.5 and Majin multiplier 2 give 10 × 1.5 × 2 = 30.
        float amount = base * scale(caster);
        if (isMajin(target)) amount *= (float) ArkConfig.get().majinMultiplier;
        DamageSource src = magic.createSource(instance, caster, TensuraDamageTypes.HOLY_DAMAGE, mode);
        target.invulnerableTime = 0;
        return target.hurt(src, amount);
    }

    /** Is this a valid hostile target? */
    public static boolean hostile(LivingEntity caster, LivingEntity entity) {
        // Rejects the caster itself, dead entities and spectators.
        if (entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
        // Alliance is checked both ways, so either side's view of the other as an ally excludes
        // the target.
        if (entity.isAlliedTo(caster) || caster.isAlliedTo(entity)) return false;
        return true;
    }

    // ----------------------------------------------------------- costing

    /**
     * Checks and spends the cast's costs. Creative / infinite-materials players
     * always pass; other players are told when they lack Spiritrons. Returns
     * whether the cast may proceed.
     */
    public static boolean pay(LivingEntity caster, double magiculeCost, int spiritronCost) {
        // These players skip every check below and are charged nothing.
        if (caster instanceof Player player && (player.isCreative() || player.hasInfiniteMaterials())) {
            return true;
        }
        // Only players are charged Spiritrons. Non-player casters pay Magicule alone, and a zero
        // Spiritron cost skips Spiritrons entirely.
        boolean spiritron = caster instanceof Player && spiritronCost > 0;
        // This comparison runs before the Magicule call, so a player short on Spiritrons gets the
        // message and no energy helper is called.
        if (spiritron && SpiritronHelper.currentSpiritrons(caster) < spiritronCost) {
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.lack_spiritrons")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        if (magiculeCost > 0 && EnergyHelper.isOutOfEnergy(caster, 0, magiculeCost)) return false;
        // Reached only after the Magicule check passes.
        return !spiritron || !SpiritronHelper.isOutOfSpiritrons(caster, spiritronCost);
    }

    // --------------------------------------------------------------- seals

    /**
     * Hold-and-drain seal. Pins the target to its current position each tick,
     * paralyses and silences it, drains a share of its Magicule every second,
     * and ends with a single holy strike. Sealing an already sealed target
     * replaces the old seal.
     */
    public static void seal(Magic magic, ManasSkillInstance instance, LivingEntity caster,
                            LivingEntity target, int mode) {
        ServerLevel level = (ServerLevel) caster.level();
        ArkConfig cfg = ArkConfig.get();
        long now = level.getGameTime();
        // A configured length below 10 ticks is raised to 10.
        int life = Math.max(10, cfg.chestSealTicks);
        // The anchor is the target's position at cast time; hold snaps it back there every tick.
        SEALS.put(target.getUUID(), new Seal(caster.getUUID(), target.position(), now, now + life, instance, mode));
        // Both effects last 2 ticks past the seal, so they don't lapse before the release tick
        // removes them.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), life + 2, 0, false, false, true));
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), life + 2, 0, false, false, true));
        fx(level, target.position(), new ArkFxPacket(
                0, target.getId(), target.position(),
                target.position(), life, scale(caster), level.getRandom().nextLong()));
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.4F, 1.6F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.2F);
    }

    // --------------------------------------------------------------- marks

    /** Apply (or move) the caster's single Ark Mark, with effect and sound. */
    public static void mark(LivingEntity caster, LivingEntity target) {
        ServerLevel level = (ServerLevel) caster.level();
        ArkConfig cfg = ArkConfig.get();
        // Clearing runs before the new entries are written. Clearing afterwards would delete the
        // MARKED_BY entry just set, and on a re-mark of the same target, the new mark too.
        clearMark(level.getServer(), caster.getUUID());   // one mark per caster — re-casting moves it
        // A configured lifetime below 20 ticks is raised to 20.
        int life = Math.max(20, cfg.markLifeTicks);
        MARKS.put(target.getUUID(), new Mark(caster.getUUID(), level.getGameTime() + life));
        MARKED_BY.put(caster.getUUID(), target.getUUID());
        fx(level, target.position(), new ArkFxPacket(
                2, target.getId(), target.position(), target.position(),
                life, scale(caster), level.getRandom().nextLong()));
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4F, 1.8F);
    }

    /** The caster's live marked target, or null once it's gone stale. Stale entries are self-purged. */
    public static @Nullable LivingEntity markedTarget(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return null;
        UUID uuid = MARKED_BY.get(caster.getUUID());
        Mark mark = uuid == null ? null : MARKS.get(uuid);
        LivingEntity target = uuid == null ? null : find(level.getServer(), uuid);
        // An owner mismatch means another caster has marked the same target since, so this
        // caster's pointer is dropped.
        if (mark == null || target == null || !target.isAlive() || !mark.caster().equals(caster.getUUID())
                || target.level().getGameTime() > mark.until()) {
            clearMark(level.getServer(), caster.getUUID());
            return null;
        }
        return target;
    }

    /**
     * Consume the caster's mark and deal a burst of holy damage to hostiles around
     * the marked target, knocking them back; a surviving target is then disarmed.
     * Returns false when the caster has no live mark.
     */
    public static boolean detonate(Magic magic, ManasSkillInstance instance, LivingEntity caster,
                                   float holyPower, int mode) {
        LivingEntity target = markedTarget(caster);
        if (target == null) return false;
        // Both entries are removed before any damage, so the mark can't detonate twice. They are
        // removed directly, not through clearMark, so no clear packet is sent; the burst packet
        // replaces it.
        MARKS.remove(target.getUUID());
        MARKED_BY.remove(caster.getUUID());
        ServerLevel level = (ServerLevel) target.level();
        ArkConfig cfg = ArkConfig.get();
        Vec3 center = target.getBoundingBox().getCenter();
        float scale = scale(caster);
        // Example: mark radius 4 and scale 1.5 give a 6 block radius.
        double radius = cfg.markRadius * scale;
        fx(level, center, new ArkFxPacket(
                3, target.getId(), center, center,
                12, scale, level.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.6F, 1.4F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.4F, 1.2F);
        // The box is a cube of half-size radius. The predicate trims it to a sphere around each
        // entity's centre, widened by half the entity's width. With radius 6, a 2-wide entity
        // counts if its centre is within 7.
        List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                entity -> hostile(caster, entity)
                        && entity.getBoundingBox().getCenter().distanceTo(center) <= radius + entity.getBbWidth() * 0.5);
        for (LivingEntity victim : victims) {
            // Only victims the hit actually damaged are knocked back.
            if (smite(magic, instance, caster, victim, holyPower, mode)) {
                // push victims away from the center, or along the caster's look when on top of it
                Vec3 push = victim.getBoundingBox().getCenter().subtract(center);
                // Victims whose centre lies within 0.01 blocks of the burst centre, such as the
                // marked target itself, are pushed along the caster's look, so the push still has
                // a direction.
                push = push.lengthSqr() < 1.0E-4 ? caster.getLookAngle() : push.normalize();
                // Horizontal push is 1.1 along the direction; lift is a fixed 0.35.
                victim.push(push.x * 1.1, 0.35, push.z * 1.1);
                // Flags the velocity change so clients receive it.
                victim.hurtMarked = true;
            }
        }
        // disarm the marked target: its own attacks are cancelled for a while
        if (target.isAlive() && cfg.markDisarmTicks > 0) {
            DISARMED.put(target.getUUID(), level.getGameTime() + cfg.markDisarmTicks);
            if (target instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.magic.ark.disarmed")
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
        return true;
    }

    /**
     * Always drops the caster's pointer. The target's mark is removed only if this caster still
     * owns it, so a mark taken over by another caster stays intact.
     */
    private static void clearMark(MinecraftServer server, UUID caster) {
        UUID uuid = MARKED_BY.remove(caster);
        if (uuid == null) return;
        Mark mark = MARKS.get(uuid);
        if (mark != null && mark.caster().equals(caster)) {
            MARKS.remove(uuid);
            LivingEntity target = find(server, uuid);
            if (target != null && target.level() instanceof ServerLevel level) {
                fx(level, target.position(), new ArkFxPacket(4,
                        target.getId(), target.position(), target.position(), 0, 1.0F, 0L));
            }
        }
    }

    // ---------------------------------------------------------------- tick

    /** Runs the seals each tick and periodically sweeps expired marks and disarms. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!SEALS.isEmpty()) tickSeals(server);
        // Expired marks are swept every 20 server ticks. markedTarget also checks expiry on use,
        // so a mark is never honoured past its time between sweeps.
        if (!MARKS.isEmpty() && server.getTickCount() % 20 == 0) {
            // sweep expired marks every second
            long now = server.overworld().getGameTime();
            MARKS.entrySet().removeIf(entry -> {
                boolean expired = now > entry.getValue().until();
                // The two-argument remove drops the pointer only if the caster still points at
                // this target. A caster who has moved the mark keeps the newer pointer.
                if (expired) MARKED_BY.remove(entry.getValue().caster(), entry.getKey());
                return expired;
            });
        }
        // Swept every 100 ticks. onIncomingDamage compares times itself, so an expired entry left
        // over between sweeps has no effect.
        if (!DISARMED.isEmpty() && server.getTickCount() % 100 == 0) {
            long now = server.overworld().getGameTime();
            // Matches the inclusive check in onIncomingDamage: an entry is active through its
            // stored tick.
            DISARMED.values().removeIf(until -> until < now);
        }
    }

    private static void tickSeals(MinecraftServer server) {
        ArkConfig cfg = ArkConfig.get();
        Iterator<Map.Entry<UUID, Seal>> it = SEALS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Seal> entry = it.next();
            Seal seal = entry.getValue();
            LivingEntity target = find(server, entry.getKey());
            LivingEntity caster = find(server, seal.caster());
            // A target that is dead or not loaded in any level loses its seal with no strike and
            // no effect removal.
            if (target == null || !target.isAlive()) { it.remove(); continue; }
            ServerLevel level = (ServerLevel) target.level();
            long now = level.getGameTime();

            // The hold runs before the expiry check, so the target is also pinned on the release
            // tick.
            hold(target, seal.anchor());

            // Magicule drain once per second
            long elapsed = now - seal.start();
            // Example: a 100 tick seal drains at elapsed 20, 40, 60, 80 and 100, five times in
            // all. The 10 tick minimum releases before any drain.
            if (elapsed > 0 && elapsed % 20 == 0) drain(target, cfg.chestDrainPerSecond);

            // Release happens on the first tick at or after the expiry time.
            if (now < seal.until()) continue;

            // ---- release: lift the effects, strike ----
            it.remove();
            target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS));
            target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.6F, 0.7F);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.6F, 0.9F);
            // With the caster gone or dead, the seal still lifts but deals no damage.
            if (caster != null && caster.isAlive()
                    && seal.instance().getSkill() instanceof Magic magic) {
                // The strike uses the caster's race scale at release time, not at cast time.
                smite(magic, seal.instance(), caster, target, cfg.chestDamage, seal.mode());
            }
        }
    }

    /** Keep a sealed target pinned: no momentum, no fall distance, snapped back to the anchor. */
    private static void hold(LivingEntity target, Vec3 anchor) {
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0;
        // Snaps back only after drifting more than 0.1 blocks, since the squared threshold is
        // 0.01.
        if (target.position().distanceToSqr(anchor) > 0.01) {
            // Players are moved through their connection so their client is repositioned as well.
            if (target instanceof ServerPlayer player) {
                player.connection.teleport(anchor.x, anchor.y, anchor.z,
                        player.getYRot(), player.getXRot());
            } else {
                target.teleportTo(anchor.x, anchor.y, anchor.z);
            }
        }
        target.hurtMarked = true;
    }

    /** Remove {@code share} of the target's maximum Magicule, not going below zero. */
    private static void drain(LivingEntity target, double share) {
        IExistence ep = TensuraStorages.getExistenceFrom(target);
        if (ep == null) return;
        double max = EnergyHelper.getMaxMagicule(target);
        // Example: max Magicule 1000 and a share of 0.05 remove 50 per second. The result is
        // clamped at 0.
        ep.setMagicule(Math.max(0, ep.getMagicule() - max * share));
        ep.markDirty();
    }

    // ------------------------------------------------------- saints coat

    private static boolean scorching;

    /** Cancels damage from disarmed attackers; Saint's Coat reduces incoming damage and scorches Majin attackers. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        Entity attacker = event.getSource().getEntity();
        // The disarm check comes first: a cancelled hit never reaches the Saint's Coat handling.
        if (attacker instanceof LivingEntity striker && !DISARMED.isEmpty()) {
            Long until = DISARMED.get(striker.getUUID());
            if (until != null && striker.level().getGameTime() <= until) {
                event.setCanceled(true);
                return;
            }
        }

        // During a scorch, coat handling is skipped entirely. A coated Majin striker neither
        // reduces the scorch nor scorches back.
        if (scorching || !victim.hasEffect(NightmareMobEffects.ARK_SAINTS_COAT)) return;
        ArkConfig cfg = ArkConfig.get();
        boolean majin = isMajin(attacker);
        double reduction = majin ? cfg.coatMajinReduction : cfg.coatReduction;
        // Example: a reduction of 0.3 turns 10 damage into 7. The configured reductions are meant
        // to stay within 0 to 1.
        event.setAmount((float) (event.getAmount() * (1.0 - reduction)));
        if (majin && attacker instanceof LivingEntity striker) {
            var source = event.getSource();
            // Only direct hits scorch. Projectiles and other indirect sources don't, because their
            // direct entity isn't the striker.
            if (source.getDirectEntity() == striker && cfg.coatScorchDamage > 0) {
                // guard against the scorch re-entering this handler
                scorching = true;
                try {
                    striker.invulnerableTime = 0;
                    striker.hurt(victim.damageSources().source(TensuraDamageTypes.HOLY_DAMAGE, victim),
                            cfg.coatScorchDamage);
                } finally {
                    scorching = false;
                }
            }
        }
    }

    // ---------------------------------------------------------------- life

    /** Drop any seal, mark and disarm state tied to a dying entity. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The UUID is cleared in every role it may hold. If it was a marked target, the caster's
        // pointer is purged later by markedTarget or the sweep.
        UUID uuid = event.getEntity().getUUID();
        SEALS.remove(uuid);
        MARKS.remove(uuid);
        MARKED_BY.remove(uuid);
        DISARMED.remove(uuid);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and would otherwise carry UUIDs into the next server started in the
        // same process.
        SEALS.clear();
        MARKS.clear();
        MARKED_BY.clear();
        DISARMED.clear();
    }

    private static @Nullable LivingEntity find(MinecraftServer server, UUID uuid) {
        // Searches every level, so seals and marks follow entities across dimensions. An entity
        // loaded nowhere yields null.
        for (ServerLevel candidate : server.getAllLevels()) {
            Entity entity = candidate.getEntity(uuid);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }
}
