package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.ReticenceConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Reticence domain. Server-only mechanical core; the skill holds its toggle and
 * reads the state here.
 *
 * <p><b>Vow of Silence.</b> The holder opens a temporary field; inside it, other
 * beings cannot activate skills that require casting.</p>
 *
 * <p><b>Shatter Incantation.</b> After {@code usesAllowed} skill activations
 * inside one {@code windowSeconds} in the holder's domain, the caster is sealed
 * with Anti-Skill and Anti-Magic for {@code sealSeconds}.</p>
 *
 * <p>All state is in-memory {@link UUID} maps, pruned on tick: a restart clears it.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ReticenceDomain {
    private ReticenceDomain() {
    }

    // --- activation --------------------------------------------------------------

    /** Wires the silence check and the use counter on {@link SkillEvents#ACTIVATE_SKILL}. */
    public static void register() {
        SkillEvents.ACTIVATE_SKILL.register((instance, entity, keyNumber, condition) -> {
            // Non-living and client-side activations pass untouched, and nothing is counted for
            // them.
            if (!(entity instanceof LivingEntity living) || living.level().isClientSide()) return EventResult.pass();
            ManasSkillInstance used = instance.get();
            // A blocked activation returns before countUse, so it never counts toward a seal.
            if (silenced(living, used)) {
                // Tell a player at most once per 20 ticks.
                long now = living.level().getGameTime();
                Long last = LAST_NOTICE.get(living.getUUID());
                if (living instanceof Player player && (last == null || now - last > 20L)) {
                    LAST_NOTICE.put(living.getUUID(), now);
                    player.displayClientMessage(Component.translatable("trnightmare.reticence.silence.blocked")
                            .withStyle(ChatFormatting.DARK_PURPLE), true);
                }
                return EventResult.interruptFalse();
            }
            countUse(living);
            return EventResult.pass();
        });
    }

    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    /** Each caster's recent skill activations, for the sliding threshold window (gameTime deque). */
    private static final Map<UUID, Deque<Long>> USES = new ConcurrentHashMap<>();
    /** Active silence fields (Vow of Silence). */
    private static final List<Field> FIELDS = new CopyOnWriteArrayList<>();
    /** Memoised probe: does this skill class declare {@code onHeld}? */
    private static final Map<Class<?>, Boolean> CHARGED = new ConcurrentHashMap<>();
    /** Per-caster last-rejection notice time, so a blocked caster is told once per 20 ticks. */
    private static final Map<UUID, Long> LAST_NOTICE = new ConcurrentHashMap<>();

    /** A Vow of Silence field: its owner, dimension, centre, radius and expiry game time. */
    private record Field(UUID owner, ResourceKey<Level> level,
                         Vec3 center, double radius, long until) {
    }

    public static void openDomain(LivingEntity holder) {
        if (!holder.level().isClientSide()) DOMAINS.add(holder.getUUID());
    }

    public static void closeDomain(LivingEntity holder) {
        DOMAINS.remove(holder.getUUID());
    }

    /**
     * Whether this skill needs casting: a {@link Magic} that is not instant-cast,
     * or any other skill whose class (below the base skill types) declares
     * {@code onHeld}. The latter is cached per class.
     */
    public static boolean requiresCasting(ManasSkillInstance instance, LivingEntity entity) {
        ManasSkill skill = instance.getSkill();
        // Magic is judged only by isInstantCast; the onHeld probe never applies to it.
        if (skill instanceof Magic magic) return !magic.isInstantCast(instance, entity);
        // The cache is keyed by runtime class, so each subclass is probed on its own.
        return CHARGED.computeIfAbsent(skill.getClass(), ReticenceDomain::declaresHeld);
    }

    private static boolean declaresHeld(Class<?> type) {
        // Climbing stops before the base skill types, so an onHeld declared on them does not mark
        // every skill as casting.
        for (Class<?> c = type; c != null && c != Skill.class && c != TensuraSkill.class
                && c != ManasSkill.class && c != Object.class; c = c.getSuperclass()) {
            try {
                // Only this exact parameter list matches; an onHeld overload with other parameters
                // does not count.
                c.getDeclaredMethod("onHeld", ManasSkillInstance.class, LivingEntity.class, int.class, int.class);
                return true;
            } catch (NoSuchMethodException ignored) {
                // keep climbing to the superclass
            }
        }
        return false;
    }

    /**
     * Is this activation suppressed by another being's live Vow of Silence field it stands in?
     */
    private static boolean silenced(LivingEntity entity, ManasSkillInstance instance) {
        if (FIELDS.isEmpty()) return false;
        long now = entity.level().getGameTime();
        for (Field field : FIELDS) {
            // Expired fields stay in the list until the next tick's removeIf, so they are skipped
            // here.
            if (now > field.until()) continue;
            if (field.owner().equals(entity.getUUID())) continue;
            if (!entity.level().dimension().equals(field.level())) continue;
            // The test is a 3D sphere, while the outline is drawn as a flat ring at the centre's
            // height.
            if (entity.position().distanceToSqr(field.center()) > field.radius() * field.radius()) continue;
            // This check comes last because a first lookup of a class uses reflection.
            if (!requiresCasting(instance, entity)) continue;
            return true;
        }
        return false;
    }

    /**
     * The holder whose toggled domain currently contains this entity, or
     * {@code null} if none does.
     */
    @Nullable
    private static LivingEntity governing(LivingEntity entity, ReticenceConfig cfg) {
        if (DOMAINS.isEmpty() || entity.getServer() == null) return null;
        if (CommandmentCommon.exempt(entity, cfg.sparesCreative)) return null;
        for (UUID id : DOMAINS) {
            LivingEntity holder = CommandmentCommon.findLiving(entity.getServer(), id);
            // Levels are compared by reference, so a holder in another dimension never governs.
            if (holder == null || holder.level() != entity.level()) continue;
            if (!CommandmentCommon.toggled(holder, UniqueSkills.RETICENCE.get())) continue;
            if (holder == entity && !cfg.affectsUser) continue;
            // The first matching holder wins. The set has no fixed order, so with overlapping
            // domains the sealing holder is not predictable.
            if (CommandmentCommon.box(holder, cfg.domainSize, cfg.domainHeight).contains(entity.position()))
                return holder;
        }
        return null;
    }

    /** Counts one activation against the window and, on overflow, seals its maker. */
    private static void countUse(LivingEntity entity) {
        ReticenceConfig cfg = ReticenceConfig.get();
        LivingEntity holder = governing(entity, cfg);
        if (holder == null) return;
        long now = entity.level().getGameTime();
        Deque<Long> uses = USES.computeIfAbsent(entity.getUUID(), u -> new ArrayDeque<>());
        uses.addLast(now);
        long windowTicks = cfg.windowSeconds * 20L;
        while (!uses.isEmpty() && now - uses.peekFirst() > windowTicks) uses.pollFirst();
        // A usesAllowed of 0 or less acts as 1, so every counted activation seals.
        if (uses.size() < Math.max(1, cfg.usesAllowed)) return;
        // The ledger clears on sealing, so the next seal needs a full new set of uses.
        uses.clear();

        // Seal the caster with Anti-Skill and Anti-Magic for sealSeconds.
        int ticks = cfg.sealSeconds * 20;
        ManasSkill reticence = UniqueSkills.RETICENCE.get();
        TensuraMobEffect.addEffect(entity,
                new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                        ticks, 0, false, true, true), holder, reticence);
        TensuraMobEffect.addEffect(entity,
                new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC),
                        ticks, 0, false, true, true), holder, reticence);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, entity.getX(), entity.getY(1.0),
                    entity.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.8F, 1.4F);
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.reticence.domain.sealed",
                            holder.getDisplayName(), cfg.sealSeconds)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /** Opens a Vow of Silence field around the holder and sounds it. */
    public static void silence(LivingEntity holder) {
        ReticenceConfig cfg = ReticenceConfig.get();
        if (!(holder.level() instanceof ServerLevel level)) return;
        // The centre is fixed where the holder stood when casting; the field does not follow them,
        // and several fields may coexist.
        FIELDS.add(new Field(holder.getUUID(), level.dimension(), holder.position(),
                cfg.silenceRadius, level.getGameTime() + cfg.silenceSeconds * 20L));
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.2F, 0.6F);
        if (holder instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.reticence.silence", cfg.silenceSeconds)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    // --- tick: silence fields + store pruning ------------------------------------

    /** Number of particles drawn along each silence field's ring. */
    private static final int SHIMMER_POINTS = 24;

    private static final double TWO_PI = Math.PI * 2.0D;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();

        // Expire fields and outline the live ones (every ten ticks).
        if (!FIELDS.isEmpty()) {
            // Expired fields are removed before drawing, so only live ones are outlined.
            FIELDS.removeIf(field -> now > field.until());
            if (server.getTickCount() % 10 == 0) {
                for (Field field : FIELDS) {
                    ServerLevel level = server.getLevel(field.level());
                    if (level == null) continue;
                    for (int i = 0; i < SHIMMER_POINTS; i++) {
                        // 24 points put the particles 15 degrees apart around the ring.
                        double angle = TWO_PI * i / SHIMMER_POINTS;
                        double x = field.center().x + Math.cos(angle) * field.radius();
                        double z = field.center().z + Math.sin(angle) * field.radius();
                        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, x, field.center().y + 0.2,
                                z, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                }
            }
        }

        // Trim abandoned ledgers so the maps stay bounded by live use.
        if (server.getTickCount() % 600 == 0) {
            long stale = ReticenceConfig.get().windowSeconds * 20L;
            // A ledger whose newest use is older than the window would trim to empty anyway.
            // Notices older than 1200 ticks go, since the gate needs only 20.
            USES.values().removeIf(uses -> uses.isEmpty() || now - uses.peekLast() > stale);
            LAST_NOTICE.values().removeIf(last -> now - last > 1200L);
        }
    }

}
