package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tantalus counters, bumped in the killer's persistent data when a player who fully owns Villain
 * kills a target matching one of the acts:
 * <ul>
 *   <li><b>No Remorse</b> — the target was under Fear.</li>
 *   <li><b>No Love</b> — the target had more than 1M maximum EP and was the player's subordinate
 *       or an ally (see {@link SubordinateHelper#isAlly}).</li>
 *   <li><b>No Shame</b> — the target had a weakening effect (Weakness, Fragility, Burden or
 *       Paralysis), a blinding effect and a confusing effect (Confusion, Insanity, Hypnosis or
 *       Sleep) at once.</li>
 * </ul>
 *
 * <p>The conditions are checked at the moment the target dies. {@link #reset} runs on respawn
 * after a death; leaving the End keeps the counters.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TantalusProgressionEvents {

    /**
     * Keys in the player's persistent data. Each holds an int counter that reset() zeroes on
     * respawn after a death.
     */
    public static final String TAG_NO_REMORSE = "trnightmare_tantalus_no_remorse";
    public static final String TAG_NO_LOVE = "trnightmare_tantalus_no_love";
    public static final String TAG_NO_SHAME = "trnightmare_tantalus_no_shame";

    /** Player-facing name for each tracked act; unknown tags are returned unchanged. */
    public static String actLabel(String tag) {
        return switch (tag) {
            case TAG_NO_REMORSE -> "Act of No Remorse (kills of feared targets)";
            case TAG_NO_LOVE -> "Act of No Love (kills of strong allies)";
            case TAG_NO_SHAME -> "Act of No Shame (kills of debilitated targets)";
            default -> tag;
        };
    }

    private TantalusProgressionEvents() {}

    /**
     * LOWEST runs after the other listeners. Without receiveCanceled, a death cancelled earlier is
     * never counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        ServerPlayer player = killer(event.getSource());
        if (player == null || !isEligible(player)) return;

        LivingEntity target = event.getEntity();
        // Killing yourself doesn't count.
        if (target == player) return;

        // The checks are independent, so a single kill can bump several counters.
        if (hasNoRemorse(target)) increment(player, TAG_NO_REMORSE);
        if (hasNoLove(player, target)) increment(player, TAG_NO_LOVE);
        if (hasNoShame(target)) increment(player, TAG_NO_SHAME);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Leaving the End makes a new player without a death, which takes the counters along.
        if (event.isWasDeath()) return;
        for (String key : List.of(TAG_NO_REMORSE, TAG_NO_LOVE, TAG_NO_SHAME)) {
            event.getEntity().getPersistentData().putInt(key, event.getOriginal().getPersistentData().getInt(key));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // PlayerRespawnEvent also fires when returning from the End, which keeps the counters.
        if (event.getEntity() instanceof Player player && !event.isEndConquered()) reset(player);
    }

    /** The player behind the killing blow, whether it landed directly or as a projectile's owner. */
    private static ServerPlayer killer(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof ServerPlayer player) return player;
        Entity direct = source.getDirectEntity();
        // Only a projectile owned by a server player counts. Other indirect sources with no player
        // entity return null.
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer owner) return owner;
        return null;
    }

    /** Only players who fully own Villain count. */
    private static boolean isEligible(ServerPlayer player) {
        return SkillUtils.hasSkillFully(player, UniqueSkills.VILLAIN.get());
    }

    private static boolean hasNoRemorse(LivingEntity target) {
        return target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
    }

    private static boolean hasNoLove(ServerPlayer player, LivingEntity target) {
        // Strictly greater: a target with exactly 1,000,000 max EP does not count.
        if (EnergyHelper.getMaxEP(target) <= 1_000_000) return false;
        return OwnershipCompatHelper.isSubordinate(player, target) || SubordinateHelper.isAlly(player, target);
    }

    private static boolean hasNoShame(LivingEntity target) {
        // Needs at least one effect from each of the three groups. Two groups alone are not
        // enough.
        return hasAny(target, List.of(
                MobEffects.WEAKNESS,
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)
        )) && hasAny(target, List.of(
                MobEffects.BLINDNESS,
                TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS),
                TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS)
        )) && hasAny(target, List.of(
                MobEffects.CONFUSION,
                TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS),
                TensuraMobEffects.getReference(TensuraMobEffects.SLEEP)
        ));
    }

    private static boolean hasAny(LivingEntity target, List<Holder<MobEffect>> effects) {
        for (Holder<MobEffect> effect : effects) {
            if (target.hasEffect(effect)) return true;
        }
        return false;
    }

    private static void increment(Player player, String key) {
        // A missing key reads as 0, so the first kill stores 1.
        player.getPersistentData().putInt(key, player.getPersistentData().getInt(key) + 1);
    }

    private static void reset(Player player) {
        player.getPersistentData().putInt(TAG_NO_REMORSE, 0);
        player.getPersistentData().putInt(TAG_NO_LOVE, 0);
        player.getPersistentData().putInt(TAG_NO_SHAME, 0);
    }
}
