package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.TruthConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side state for the Truth skill, kept in static concurrent collections keyed by entity
 * UUID. Entries are dropped when their entities die, expire, or can no longer be found in any
 * loaded level.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TruthHelper {

    /**
     * The tick handler does its work only on every 5th server tick, so expiry and the leash may
     * act up to 4 ticks late.
     */
    private static final int CHECK_INTERVAL = 5;        // scheduler tick stride for the slow pulses
    /**
     * Compared as a squared distance in announce, so players within 48 blocks (48² = 2304) see the
     * line.
     */
    private static final double ANNOUNCE_RADIUS = 48.0; // chat radius for public announcements

    /** Holders whose Truth Domain is currently manifested (readied). */
    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    /** Targets with an open question awaiting yes/no -> the question. */
    private static final Map<UUID, Question> QUESTIONS = new ConcurrentHashMap<>();
    /** Bound targets -> their oath. Checked by the scheduler pulse (leash) and the damage hook (betrayal). */
    private static final Map<UUID, Bond> BONDS = new ConcurrentHashMap<>();

    private TruthHelper() {
    }

    /**
     * An open question: {@code holder} asked, and the prompted player has until
     * {@code until} to answer via {@code /trnightmare truth}.
     */
    private record Question(UUID holder, long until) {
    }

    /**
     * A resolved oath: the target answered yes ({@code duel}) or no, held by {@code holder}. The bond
     * expires after {@code until} (game time); a refusal is broken when the refuser strikes the holder.
     */
    private record Bond(UUID holder, boolean duel, long until) {
    }

    // ── Truth Domain ──────────────────────────────────────────────────────────

    /** Opens the holder's domain (called while the skill is readied). */
    public static void openDomain(LivingEntity holder) {
        // Client-side calls are ignored, so the set only ever holds server-side holders.
        if (!holder.level().isClientSide()) {
            DOMAINS.add(holder.getUUID());
        }
    }

    /** Closes the holder's domain (called when the skill is unreadied or forgotten). */
    public static void closeDomain(LivingEntity holder) {
        // No side check here; removing an id that is not present does nothing.
        DOMAINS.remove(holder.getUUID());
    }

    /**
     * Petrifies {@code owner} if they are standing inside an active domain when their preset changes.
     * The check only runs while at least one domain exists, and only server-side.
     */
    public static void onPresetChanged(@Nullable LivingEntity owner) {
        // The isEmpty check skips the level and config lookups on every preset change while no
        // domain is open.
        if (owner == null || !(owner.level() instanceof ServerLevel level) || DOMAINS.isEmpty()) return;
        TruthConfig cfg = TruthConfig.get();
        for (UUID domainId : DOMAINS) {
            LivingEntity holder = findLiving(level.getServer(), domainId);
            // The toggle is checked again here because the tick handler prunes stale domains only
            // every 5th tick.
            if (holder == null || holder == owner || holder.level() != level || !domainActive(holder)) continue;
            // Only the owner's position is tested, not their whole bounding box.
            if (!domainBox(holder, cfg).contains(owner.position())) continue;
            // The owner is inside the domain: freeze them for the configured window.
            petrify(owner, cfg.presetPetrifyTicks, cfg);
            if (owner instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.truth.domain.petrified", holder.getDisplayName())
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
            // Stop at the first matching domain, so overlapping domains petrify the owner once,
            // not once per domain.
            return;
        }
    }

    // ── Mode 0: Question ──────────────────────────────────────────────────────

    /**
     * The question binding: interrogate the targeted entity, demanding a yes-or-no. A player target
     * is asked in chat (click yes/no); a non-player target is bound to a duel with the holder at once.
     * A yes duels; a no grants a refusal.
     *
     * @return whether a question/binding was issued
     */
    public static boolean ask(LivingEntity holder) {
        if (!(holder.level() instanceof ServerLevel level)) return false;
        TruthConfig cfg = TruthConfig.get();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(holder, cfg.questionRange, false);
        // A missing, self or dead target issues nothing, so the caller applies no cooldown.
        if (target == null || target == holder || !target.isAlive()) {
            if (holder instanceof Player hp) hp.displayClientMessage(Component.translatable("trnightmare.truth.question.no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        long now = level.getGameTime();
        // Public announcement so anyone watching sees who interrogated whom.
        announce(level, holder, Component.translatable("trnightmare.truth.question.ask",
                holder.getDisplayName(), target.getDisplayName()).withStyle(ChatFormatting.DARK_RED));
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.5F);

        if (target instanceof ServerPlayer player) {
            // The answer window is at least 20 ticks, e.g. answerTicks 0 gives now + 20. Putting
            // replaces any open question for this player, so the latest asker wins.
            QUESTIONS.put(player.getUUID(), new Question(holder.getUUID(), now + Math.max(20, cfg.answerTicks)));
            player.sendSystemMessage(Component.translatable("trnightmare.truth.question.prompt", holder.getDisplayName())
                    .withStyle(ChatFormatting.DARK_RED)
                    .append(Component.literal(" "))
                    .append(choice("yes", ChatFormatting.GREEN))
                    .append(Component.literal(" "))
                    .append(choice("no", ChatFormatting.RED)));
        } else {
            // A non-player can't answer the question; it is bound to a duel with the holder.
            bind(level, holder, target, true, cfg);
        }
        return true;
    }

    /**
     * The targeted player's answer to the open question (driven by the {@code /trnightmare truth} command).
     * Yes forms a duel; no a refusal. Declines if there is no open question or it has lapsed.
     *
     * @return whether an answer was recorded
     */
    public static boolean answer(ServerPlayer target, boolean yes) {
        // The question is removed before validation, so it can only be answered once, even when
        // this answer is rejected as lapsed.
        Question q = QUESTIONS.remove(target.getUUID());
        LivingEntity holder = q == null ? null : findLiving(target.getServer(), q.holder());
        if (q == null || holder == null || !holder.isAlive() || target.level().getGameTime() > q.until()) {
            target.displayClientMessage(Component.translatable("trnightmare.truth.question.none")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // The cast holds because a ServerPlayer's level is a ServerLevel.
        bind((ServerLevel) target.level(), holder, target, yes, TruthConfig.get());
        return true;
    }

    /**
     * The {@code truth yes|no} answer subcommand; clicking yes/no in the prompt runs it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> answerCommand() {
        // The command returns 1 when an answer was recorded and 0 otherwise.
        return Commands.literal("truth")
                .then(Commands.literal("yes").executes(ctx -> answer(ctx.getSource().getPlayerOrException(), true) ? 1 : 0))
                .then(Commands.literal("no").executes(ctx -> answer(ctx.getSource().getPlayerOrException(), false) ? 1 : 0));
    }

    private static void bind(ServerLevel level, LivingEntity holder, LivingEntity target, boolean duel, TruthConfig cfg) {
        // Bond length is at least 20 ticks, e.g. duelTicks 600 at game time 1000 gives until =
        // 1600. Putting overwrites any earlier bond of this target, even one held by another
        // holder.
        long until = level.getGameTime() + Math.max(20, duel ? cfg.duelTicks : cfg.refusalTicks);
        BONDS.put(target.getUUID(), new Bond(holder.getUUID(), duel, until));

        // Public record of the answer.
        announce(level, holder, Component.translatable(duel ? "trnightmare.truth.answer.yes" : "trnightmare.truth.answer.no",
                target.getDisplayName(), holder.getDisplayName()).withStyle(duel ? ChatFormatting.GOLD : ChatFormatting.GRAY));

        if (target instanceof Player tp) {
            tp.displayClientMessage(Component.translatable(duel ? "trnightmare.truth.bound.duel" : "trnightmare.truth.bound.refusal",
                    holder.getDisplayName(), (int) cfg.duelLeash).withStyle(ChatFormatting.DARK_RED), false);
        }
        if (duel && target instanceof Mob mob) {
            mob.setTarget(holder); // force the duel
        }
    }

    // ── Scheduler pulse: question expiry / bond expiry / duel leash ───────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Skip all but every CHECK_INTERVAL-th tick.
        if (server.getTickCount() % CHECK_INTERVAL != 0) return;
        TruthConfig cfg = TruthConfig.get();

        // Prune domains whose holder is gone, died, or toggled the skill off.
        if (!DOMAINS.isEmpty()) {
            // Drops holders that are missing, dead or untoggled. TruthSkill.onTick re-adds a
            // holder while the skill stays toggled.
            DOMAINS.removeIf(id -> {
                LivingEntity h = findLiving(server, id);
                return h == null || !h.isAlive() || !domainActive(h);
            });
        }

        // Lapsed questions: silence counts as a refusal.
        if (!QUESTIONS.isEmpty()) {
            Iterator<Map.Entry<UUID, Question>> it = QUESTIONS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Question> e = it.next();
                LivingEntity target = findLiving(server, e.getKey());
                LivingEntity holder = findLiving(server, e.getValue().holder());
                // findLiving only sees loaded entities, so a party that unloads or logs out also
                // clears the question.
                if (target == null || holder == null || !target.isAlive() || !holder.isAlive()) {
                    it.remove(); // a vanished party was never going to be bound
                    continue;
                }
                // The comparison is strict, so the question lapses on the first pulse after its
                // deadline.
                if (target.level().getGameTime() > e.getValue().until()) {
                    it.remove();
                    if (target instanceof Player tp) {
                        tp.displayClientMessage(Component.translatable("trnightmare.truth.question.silence")
                                .withStyle(ChatFormatting.GRAY), false);
                    }
                    // Silence binds the target to a refusal with the asker.
                    bind((ServerLevel) target.level(), holder, target, false, cfg);
                }
            }
        }

        // Bonds: expiry, and duel leash.
        if (!BONDS.isEmpty()) {
            Iterator<Map.Entry<UUID, Bond>> it = BONDS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Bond> e = it.next();
                Bond b = e.getValue();
                LivingEntity target = findLiving(server, e.getKey());
                LivingEntity holder = findLiving(server, b.holder());
                if (target == null || holder == null || !target.isAlive() || !holder.isAlive()) {
                    it.remove();
                    continue;
                }
                // Expired bonds end quietly; players get a settled notice.
                if (target.level().getGameTime() > b.until()) {
                    it.remove();
                    if (target instanceof Player tp) {
                        tp.displayClientMessage(Component.translatable("trnightmare.truth.settled")
                                .withStyle(ChatFormatting.GRAY), true);
                    }
                    continue;
                }
                // Leash: a duelist who leaves the holder's level or strays beyond the leash is judged.
                if (b.duel() && (target.level() != holder.level() || target.distanceTo(holder) > cfg.duelLeash)) {
                    // Removed before judging, so one flight is punished once rather than on every
                    // pulse.
                    it.remove();
                    judge(holder, target, "trnightmare.truth.judged.fled", cfg);
                }
            }
        }
    }

    /** Betrayal: a refusal is broken if the refusing target dishonors their word by striking the holder. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || BONDS.isEmpty()) return;
        // getEntity is the entity responsible for the damage, so a projectile fired by the refuser
        // also counts.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        Bond b = BONDS.get(attacker.getUUID());
        // Duelists may strike the holder freely; only a refusal bound to this victim is broken.
        if (b == null || b.duel() || !b.holder().equals(victim.getUUID())) return; // only refusals are broken by a blow
        // Removed before judging, so a second blow does not punish again.
        BONDS.remove(attacker.getUUID());
        judge(victim, attacker, "trnightmare.truth.judged.liar", TruthConfig.get());
    }

    /** Death clears any bond and any open question tied to the fallen. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        UUID id = event.getEntity().getUUID();
        BONDS.remove(id);
        QUESTIONS.remove(id);
        // Also clear bonds and questions where the fallen entity was the holder, not only the
        // target.
        BONDS.values().removeIf(b -> b.holder().equals(id));
        QUESTIONS.values().removeIf(q -> q.holder().equals(id));
    }

    /** Punishes an oath-breaker and announces the verdict. */
    private static void judge(LivingEntity holder, LivingEntity target, String verdictKey, TruthConfig cfg) {
        petrify(target, cfg.punishTicks, cfg);
        if (holder.level() instanceof ServerLevel level) {
            announce(level, holder, Component.translatable(verdictKey, target.getDisplayName(), holder.getDisplayName())
                    .withStyle(ChatFormatting.DARK_RED));
        }
        // Announcements reach only players in the holder's level, so a target in another level is
        // told directly.
        if (target instanceof Player tp && tp.level() != holder.level()) {
            tp.sendSystemMessage(Component.translatable(verdictKey, target.getDisplayName(), holder.getDisplayName())
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    private static void petrify(LivingEntity target, int ticks, TruthConfig cfg) {
        // Duration is at least 1 tick and amplifier at least 0. The trailing flags are ambient
        // off, particles visible and icon shown.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION),
                Math.max(1, ticks), Math.max(0, cfg.petrifyLevel), false, true, true));
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8F, 0.6F);
    }

    // ── Chat helpers ──────────────────────────────────────────────────────────

    private static Component choice(String answer, ChatFormatting color) {
        // The command must match the path built by answerCommand under /trnightmare.
        String cmd = "/trnightmare truth " + answer;
        return Component.translatable("trnightmare.truth.question." + answer).withStyle(style -> style.withColor(color)
                .withBold(true).withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(cmd))));
    }

    private static void announce(ServerLevel level, LivingEntity holder, Component line) {
        double r2 = ANNOUNCE_RADIUS * ANNOUNCE_RADIUS;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(holder) <= r2) p.sendSystemMessage(line);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** A holder only manifests Truth while the skill is readied (domain open). */
    private static boolean domainActive(LivingEntity holder) {
        // A holder without the skill counts as inactive.
        return SkillAPI.getSkillsFrom(holder).getSkill(UniqueSkills.TRUTH.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** The axis-aligned box of a domain around the holder. */
    private static AABB domainBox(LivingEntity holder, TruthConfig cfg) {
        // domainSize and domainHeight are full extents centred on the holder's feet, e.g. size 16
        // and height 8 give ±8 horizontally and ±4 vertically.
        double h = cfg.domainSize * 0.5;
        double vy = cfg.domainHeight * 0.5;
        return new AABB(holder.getX() - h, holder.getY() - vy, holder.getZ() - h,
                holder.getX() + h, holder.getY() + vy, holder.getZ() + h);
    }

    @Nullable
    private static LivingEntity findLiving(MinecraftServer server, UUID id) {
        // Every level is searched, since holder and target may be in different levels. An entity
        // that is not loaded or not living gives null.
        for (ServerLevel level : server.getAllLevels()) {
            var e = level.getEntity(id);
            if (e instanceof LivingEntity living) return living;
        }
        return null;
    }
}
