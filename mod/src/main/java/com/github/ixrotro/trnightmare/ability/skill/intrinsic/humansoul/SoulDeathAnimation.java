package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.network.play2client.SoulDeathVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Human-Soul death moment. On the killing blow of a player with a soul colour the death is
 * cancelled and held for {@link #BREAK_SECONDS}, while a {@link SoulDeathVfxPayload} tells the
 * clients to play the break animation. The actual {@code die} only fires when the hold ends
 * (or the player logs out while one is pending).
 *
 * <p>While held the player is frozen: incoming damage and their attacks are cancelled, their motion
 * is cleared and they are pulled back to their death position.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SoulDeathAnimation {

    /** Returned by {@link #soulColor} when the entity has no Human-Soul colour. */
    public static final int NO_SOUL = -1;
    /** Seconds into the break VFX at which the shatter happens. */
    public static final float BREAK_SHATTER_AT = 1.15F;
    /** Seconds the break death is held before the player finally dies. */
    public static final float BREAK_SECONDS = 2.6F;
    /** Refused-death timeline (seconds). */
    public static final float REFUSE_CRACK_AT = 0.68F;
    public static final float REFUSE_SNAP_AT = 4.65F;
    public static final float REFUSE_TEXT_AT = 5.0F;
    public static final float REFUSE_FADE_AT = 7.0F;
    /**
     * Every refused-death timestamp counts in seconds from the start of that VFX; REFUSE_SECONDS
     * of 8.0 gives REFUSE_TICKS of 8.0 × 20 = 160.
     */
    public static final float REFUSE_SECONDS = 8.0F;
    /** Refused-death duration in ticks, derived from {@link #REFUSE_SECONDS}. */
    public static final int REFUSE_TICKS = Math.round(REFUSE_SECONDS * 20.0F);
    /** Height (fraction of body height) of the soul-heart point above entity feet. */
    private static final double HEART_HEIGHT = 0.6;
    /** Client-side: ids of entities whose death sound is silenced. */
    public static final Set<Integer> CLIENT_SOUL_DEATHS = ConcurrentHashMap.newKeySet();

    /** Ticks the held death lasts, derived from {@link #BREAK_SECONDS}. */
    private static final int BREAK_TICKS = Math.round(BREAK_SECONDS * 20.0F);

    /**
     * The source is kept so the final die() reports the original killing blow. killAt is a game
     * time in ticks, and anchor is where the player stood when the death was held.
     */
    private record PendingDeath(DamageSource source, long killAt, Vec3 anchor) {}

    /**
     * Holds one entry per held player, keyed by UUID. An entry leaves only through finalizeDeath
     * or when its player is no longer online.
     */
    private static final Map<UUID, PendingDeath> PENDING = new ConcurrentHashMap<>();
    /** Players whose {@code die} we are re-firing ourselves — let {@link #onLivingDeath} through untouched. */
    private static final Set<UUID> FINALIZING = ConcurrentHashMap.newKeySet();

    private SoulDeathAnimation() {}

    /**
     * The player's soul colour, or {@link #NO_SOUL} if the entity is not a player or has no
     * {@link HumanSoulSkill}. A Human-Soul trait is resolved through its skill first; otherwise the
     * first learned {@link HumanSoulSkill} decides.
     */
    public static int soulColor(LivingEntity entity) {
        if (entity instanceof Player player) {
            SoulTrait trait = ISoulData.get(player).getSoulTrait();
            // A Human-Soul trait wins; otherwise the first HumanSoulSkill met in learned-skill
            // order decides the colour.
            if (trait.isHumanSoul() && HumanSoulHelper.skillFor(trait) instanceof HumanSoulSkill hss) {
                return hss.soulColor();
            }
            for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                if (learned.getSkill() instanceof HumanSoulSkill hss) return hss.soulColor();
            }
            return NO_SOUL;
        }
        return NO_SOUL;
    }

    /** Whether {@code player}'s death sound should be silenced. Client-side it reads
     *  {@link #CLIENT_SOUL_DEATHS}; server-side it checks for a soul colour. */
    public static boolean silencesDeathSound(Player player) {
        if (player.level().isClientSide()) return CLIENT_SOUL_DEATHS.contains(player.getId());
        return soulColor(player) != NO_SOUL;
    }

    /** World position of the soul-heart point for the given entity. */
    public static Vec3 heartPosition(LivingEntity entity) {
        // For a body 1.8 tall the point sits 1.8 × 0.6 = 1.08 above the feet.
        return entity.position().add(0.0, entity.getBbHeight() * HEART_HEIGHT, 0.0);
    }

    /** Plays the break death VFX for {@code victim}, tinted to their soul. */
    public static void playBreak(ServerPlayer victim, int soulColor) {
        send(victim, soulColor, false);
    }

    /** Plays the refused-death VFX for {@code victim}, tinted to their soul. */
    public static void playRefused(ServerPlayer victim, int soulColor) {
        send(victim, soulColor, true);
    }

    private static void send(ServerPlayer victim, int soulColor, boolean refused) {
        Vec3 heart = heartPosition(victim);
        // Sent to the victim too, so their own client renders it.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim,
                new SoulDeathVfxPayload(victim.getId(), heart.x, heart.y, heart.z, soulColor, refused));
    }

    /** True while this handler is re-firing {@code entity}'s death after the hold. */
    public static boolean isFinalizing(LivingEntity entity) {
        return FINALIZING.contains(entity.getUUID());
    }

    /** True while {@code entity}'s death is being held for the soul animation. */
    public static boolean isPending(LivingEntity entity) {
        return PENDING.containsKey(entity.getUUID());
    }

    /** LOWEST: runs after the other handlers, so a death they already cancelled is left alone.
     *  A player with a soul colour is kept at 1 health, held in place and given the break VFX until
     *  {@link #BREAK_SECONDS} elapses. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        // Our own re-fired die() passes through untouched.
        if (FINALIZING.contains(victim.getUUID())) {
            // This undoes any cancel from an earlier handler, so the re-fired death always goes
            // through.
            event.setCanceled(false);
            return;
        }
        // Already held: swallow further death pulses so die() fires once.
        if (PENDING.containsKey(victim.getUUID())) {
            // This branch runs before the isCanceled check, so repeat death events during the hold
            // are absorbed whatever other handlers did.
            event.setCanceled(true);
            victim.setHealth(1.0F);
            return;
        }
        // Only a fresh death respects cancels from other handlers.
        if (event.isCanceled()) return;

        int color = soulColor(victim);
        if (color == NO_SOUL) return;

        event.setCanceled(true);
        // Health 1 keeps the player alive through the hold. killAt is now + BREAK_TICKS, and 2.6 s
        // × 20 = 52 ticks.
        victim.setHealth(1.0F);
        // The death is re-fired after BREAK_TICKS.
        PENDING.put(victim.getUUID(),
                new PendingDeath(event.getSource(), victim.level().getGameTime() + BREAK_TICKS, victim.position()));
        playBreak(victim, color);
    }

    /** A held player takes no damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (PENDING.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }

    /** A held player cannot attack. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (PENDING.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }

    /** Freeze-in-place: snap a held player back to the death position and kill their motion. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PendingDeath pending = PENDING.get(player.getUUID());
        if (pending == null) return;
        player.setDeltaMovement(Vec3.ZERO);
        // A squared distance of 0.01 is 0.1 blocks, so small drift is tolerated instead of
        // teleporting every tick.
        if (player.position().distanceToSqr(pending.anchor()) > 0.01) {
            player.teleportTo(pending.anchor().x, pending.anchor().y, pending.anchor().z);
        }
    }

    /** Finalises every held death whose time is up; drops entries of players no longer online. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // This iterates over a snapshot because finalizeDeath and the offline branch remove
        // entries from PENDING during the loop.
        for (Map.Entry<UUID, PendingDeath> entry : List.copyOf(PENDING.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is gone is dropped without a die() call; onLogout normally settles them
            // first.
            if (player == null) { PENDING.remove(entry.getKey()); continue; }
            if (player.level().getGameTime() < entry.getValue().killAt()) continue;
            finalizeDeath(player);
        }
    }

    /** If a player disconnects mid-hold, settle their pending death first. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && PENDING.containsKey(player.getUUID())) {
            finalizeDeath(player);
        }
    }

    /** Kills the held player, bypassing this handler's hold for that one die. */
    private static void finalizeDeath(ServerPlayer player) {
        // Removing the entry first means a second call, from both logout and tick, finds nothing
        // and kills only once. A player already dead is left alone.
        PendingDeath pending = PENDING.remove(player.getUUID());
        if (pending == null || !player.isAlive()) return;
        // The FINALIZING mark lets onLivingDeath pass this die() through. The finally block clears
        // the mark even if die() throws.
        FINALIZING.add(player.getUUID());
        try {
            // Health is zeroed before die() so the player is already at 0 health when the death
            // runs.
            player.setHealth(0.0F);
            player.die(pending.source());
            // Make sure the player stays dead if something restored health during die().
            if (player.getHealth() > 0.0F) {
                player.setHealth(0.0F);
            }
        } finally {
            FINALIZING.remove(player.getUUID());
        }
    }
}
