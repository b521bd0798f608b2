package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Dojos and friendly sparring. Players standing near a DOJO block in their own nation's land (or, when configured,
 * an allied nation's) share a ring with every other player in the same dojo. A killing blow between them only
 * leaves the loser at 1 HP and starts a {@link #finish rest cooldown} for both fighters, during which their hits
 * on each other are cancelled. Battlewill/Magic hits that connect during a spar grant extra skill mastery, capped
 * per hour.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationDojo {

    private NationDojo() {}

    /** ~1s cache for the dojo scan. */
    private static final int CACHE_TICKS = 20;
    private static final long HOUR_TICKS = 72000L;
    /**
     * Stored in SPOTS for "no dojo" so a negative scan is cached too; a missing map entry means
     * "not scanned yet".
     */
    private static final UUID NONE = new UUID(0L, 0L);

    /** Cached locate() result per player; {@code dojo} NONE means "none". {@code at} = the game time the scan
     *  ran. */
    private record Spot(UUID dojo, long at) {}

    private static final Map<UUID, Spot> SPOTS = new HashMap<>();
    /** UUID -> world game-time until which the fighter rests (recently in a spar). */
    private static final Map<UUID, Long> RESTING = new HashMap<>();
    /** Mastery awards used this window: {@code [windowStartGameTime, used]}, keyed by player. */
    private static final Map<UUID, long[]> AWARDS = new HashMap<>();

    private static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /** The dojo id this player currently counts as inside (recently cached), or null. Creative/spectator players
     *  are never "inside". */
    @Nullable
    public static UUID dojoOf(ServerPlayer player) {
        // Checked before the cache, so switching to creative or spectator takes effect at once.
        if (player.isCreative() || player.isSpectator()) return null;
        long now = player.serverLevel().getGameTime();
        Spot cached = SPOTS.get(player.getUUID());
        // A cached scan is reused for 20 ticks: one taken at game time 100 serves through 119 and
        // is redone at 120. If game time moves backwards (now < at), the entry counts as stale and
        // is rescanned.
        if (cached != null && now >= cached.at() && now - cached.at() < CACHE_TICKS) {
            return cached.dojo().equals(NONE) ? null : cached.dojo();
        }
        UUID found = locate(player);
        SPOTS.put(player.getUUID(), new Spot(found == null ? NONE : found, now));
        return found;
    }

    /** Fresh scan: you stand in YOUR nation's land (or, when configured, an allied nation's) near a DOJO block. */
    @Nullable
    private static UUID locate(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        NationWorldData data = NationService.data(player.getServer());
        Nation here = data.nationAt(level.dimension(), ChunkPos.asLong(player.blockPosition()));
        if (here == null) return null;
        Nation own = data.nationOf(player.getUUID());
        boolean welcome = own == here || (config().dojoAllowAllies && NationDiplomacy.allied(here, own));
        if (!welcome) return null;
        List<BlockPos> mats = NationConditionBlocks.near(level, player.blockPosition(),
                NationConditionBlock.Kind.DOJO, config().dojoRadius, here);
        // The id returned is the nation's id, so any two players near any DOJO block of the same
        // nation compare equal in sparring().
        return mats.isEmpty() ? null : here.id();
    }

    /** Live predicate: both sides are in the SAME dojo right now. */
    public static boolean sparring(ServerPlayer a, ServerPlayer b) {
        // A player hurting themselves is never a spar.
        if (a == b) return false;
        UUID first = dojoOf(a);
        return first != null && first.equals(dojoOf(b));
    }

    private static boolean resting(ServerPlayer player) {
        Long until = RESTING.get(player.getUUID());
        return until != null && player.serverLevel().getGameTime() < until;
    }

    @Nullable
    private static ServerPlayer attacker(DamageSource source) {
        return source.getEntity() instanceof ServerPlayer sp ? sp : null;
    }

    /** Incoming damage (HIGH): cancel spar hits outright while either fighter is resting. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker == null || !sparring(victim, attacker)) return;
        // Cancelled here, the hit never reaches the Pre or Post handlers, so a resting pair gets
        // no clamp, no new finish and no mastery.
        if (resting(victim) || resting(attacker)) event.setCanceled(true);
    }

    /** Pre damage (LOWEST): floor a spar hit so it never drops the victim below 1 HP, read from the final
     *  number. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker == null || !sparring(victim, attacker)) return;
        // Absorption counts toward the floor. With 5 health and 2 absorption, a 10-point hit is
        // cut to 6, leaving 1.
        float health = victim.getHealth() + victim.getAbsorptionAmount();
        if (health - event.getNewDamage() < 1.0F) {
            // Would-be killing blow: clamp so the hit only ever leaves 1 HP, then run the finish.
            event.setNewDamage(Math.max(0.0F, health - 1.0F));
            finish(attacker, victim);
        }
    }

    /** Post damage (LOWEST): spar Battlewill/Magic hits that dealt damage grant mastery to the attacker. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        // Hits that dealt no damage grant nothing.
        if (event.getNewDamage() <= 0.0F) return;
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker == null || !sparring(victim, attacker)) return;
        // Only ability hits carry the skill that should grow.
        if (!(event.getSource() instanceof TensuraDamageSource tensura)) return;
        ManasSkillInstance used = tensura.tensura$getAbilityInstance();
        if (used == null || !(used.getSkill() instanceof Battlewill || used.getSkill() instanceof Magic)) return;
        award(attacker, used.getSkill());
    }

    /** Death (HIGHEST): a death in a spar is intercepted first, cancelled, and the victim left at 1 HP. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker == null || !sparring(victim, attacker)) return;
        // Covers a death from a spar partner that still gets through after the Pre clamp.
        // Cancelling the death and setting health to 1 keeps the loser alive.
        event.setCanceled(true);
        victim.setHealth(1.0F);
        finish(attacker, victim);
    }

    /** Spar mastery: the attacker's mastery gain scaled by (configured multiplier - 1), with a per-attacker-hour
     *  cap. Only skills the attacker OWNS grow (never temporary, never already mastered). */
    private static void award(ServerPlayer attacker, ManasSkill skill) {
        NightmareExtraSkillConfig.Nation cfg = config();
        // A multiplier of 1 or less turns spar mastery off.
        if (cfg.sparPartnerMasteryMultiplier - 1.0 <= 0.0) return;
        if (!(skill instanceof TensuraSkill ts)) return;

        long now = attacker.serverLevel().getGameTime();
        long[] window = AWARDS.computeIfAbsent(attacker.getUUID(), id -> new long[] {now, 0L});
        // Fixed hourly window (72000 ticks) per attacker. It restarts once an hour has passed
        // since it opened, or when game time is earlier than its start.
        if (now < window[0] || now - window[0] >= HOUR_TICKS) {
            window[0] = now;
            window[1] = 0L;
        }
        // A negative cap is treated as 0, which blocks every award.
        if (window[1] >= Math.max(0, cfg.sparMasteryAwardsPerHour)) return;

        Optional<ManasSkillInstance> owned = SkillAPI.getSkillsFrom(attacker).getSkill(skill);
        if (owned.isEmpty() || owned.get().isTemporarySkill() || owned.get().getMastery() < 0.0
                || owned.get().isMastered(attacker)) return;
        // Counted only after the ownership checks pass, so hits with unowned, temporary or
        // mastered skills don't use up the cap.
        window[1]++;
        double gain = attacker.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN)
                * (cfg.sparPartnerMasteryMultiplier - 1.0);
        ts.addMasteryPoint(owned.get(), attacker, gain);
    }

    /** Begin the rest on both sides, announce the winner to both fighters and ring a bell. */
    private static void finish(ServerPlayer winner, ServerPlayer loser) {
        // At least one second of rest; for example, 5 seconds gives until = now + 100 ticks. Both
        // fighters share the same end time.
        long until = loser.serverLevel().getGameTime() + Math.max(1, config().dojoRestSeconds) * 20L;
        RESTING.put(winner.getUUID(), until);
        RESTING.put(loser.getUUID(), until);
        loser.clearFire(); // the loser shouldn't keep burning at 1 HP
        Component message = Component.translatable("trnightmare.nation.msg.dojo_spar_won",
                winner.getDisplayName(), loser.getDisplayName()).withStyle(ChatFormatting.GOLD);
        winner.displayClientMessage(message, false);
        loser.displayClientMessage(message, false);
        loser.serverLevel().playSound(null, loser.blockPosition(),
                SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 0.8F, 1.3F);
    }

    /** True while the player is recovering after a spar. */
    public static boolean resting(UUID player, long now) {
        Long until = RESTING.get(player);
        return until != null && now < until;
    }

    // ---- housekeeping ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        SPOTS.remove(id);
        // AWARDS is kept here, so logging out and back in does not reset the hourly cap. It is
        // cleared only when the server stops.
        RESTING.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SPOTS.clear();
        RESTING.clear();
        AWARDS.clear();
    }
}
