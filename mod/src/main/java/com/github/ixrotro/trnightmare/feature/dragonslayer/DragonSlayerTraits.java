/*
 * Recognises Dragon Slayers and dragons, and hooks server events to apply slayer-only rules:
 * motion sickness while riding, a damage multiplier against dragons, and advancements awarded by
 * polling or when a Dragon Lord dies. Player ticks drive two paths. Every tick advances a
 * per-player ride counter in the shared RIDES map, which pulses the sickness effect. Every 20
 * ticks a poll checks toggled Dragon Force skills and capstone skill cooldowns. Troia immunity is
 * a game-time deadline kept in the player's persistent data and is checked together with
 * progression flags before sickness is applied; RIDES entries are dropped when a ride stops, on
 * logout and on server stop.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;
import com.github.ixrotro.trnightmare.entity.dragowarden.DragoWardenEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrFlyingSentientBossEntity;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionManager;
import com.github.ixrotro.trnightmare.race.progression.RacialTree;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "trnightmare")
public final class DragonSlayerTraits {
    /** Progression flag that makes its holder immune to travel motion sickness. */
    public static final String FLAG_TRAVEL_RESIST = "dragon_travel_resist";
    /**
     * Persistent-data key holding an absolute overworld game time in ticks; immunity lasts while
     * that time is still ahead, and an absent key reads as 0, which never counts as immune.
     */
    private static final String TAG_TROIA_IMMUNE = "trnightmare.dragon_slayer.troia_travel_immunity";

    private DragonSlayerTraits() {
    }

    // ── Identity / classification ────────────────────────────────────────────

    /**
     * A Dragon Slayer: a player with a slayer origin, or any entity holding a
     * slayer element's root skill.
     */
    public static boolean isSlayer(LivingEntity entity) {
        // The origin check applies only to players; non-players, and players without an origin,
        // fall through to the root-skill scan, which skips elements whose root skill is null.
        if (entity instanceof Player && DragonSlayerOrigin.hasOrigin(entity)) {
            return true;
        }
        for (DragonElement e : DragonElement.values()) {
            ManasSkill root = e.rootSkill();
            if (root != null && SkillAPI.getSkillsFrom(entity).getSkill(root).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A dragon, by entity type id: checked against the configured exclusion and
     * extra lists, then the known dragon types, then a literal {@code "dragon"}
     * path substring.
     */
    public static boolean isDragon(LivingEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        DragonSlayerConfig.DragonSlaying cfg = DragonSlayerConfig.get().DragonSlaying;
        String key_s = key.toString();
        // The exclusion list is checked first, so an id listed in both notDragons and extraDragons
        // is not a dragon, and listing an ender dragon's id here returns false before the
        // instanceof checks below are reached.
        if (listed(cfg.notDragons, key_s)) {
            return false;
        }
        if (listed(cfg.extraDragons, key_s)) {
            return true;
        }
        if (entity instanceof EnderDragon || entity instanceof DragonLordEntity
                || entity instanceof DragoWardenEntity || entity instanceof WildDragonEntity) {
            return true;
        }
        if (entity instanceof AbstractTrFlyingSentientBossEntity b && b.dragonForm()) {
            return true;
        }
        // Last-resort match on the id path only, so a type such as "somemod:baby_dragon" counts as
        // a dragon unless it is listed in notDragons.
        return key.getPath().contains("dragon");
    }

    private static boolean listed(@Nullable List<String> list, String id) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (String s : list) {
            // Entries are trimmed and compared case-sensitively against the full "namespace:path"
            // id; null entries are skipped.
            if (s != null && id.equals(s.trim())) {
                return true;
            }
        }
        return false;
    }

    /** A bearer-element spell that is a secret art (an element capstone reward). */
    public static boolean isSecretArt(@Nullable ResourceLocation skill) {
        if (skill == null) {
            return false;
        }
        // Only spells that map to an element pass. The skill must then be among the skill rewards
        // of a node tagged "capstone" in that element's racial tree, and a missing tree means it
        // is not a secret art.
        DragonElement e = DragonElement.ofSpell(skill);
        if (e == null) {
            return false;
        }
        RacialTree tree = RacialProgressionManager.INSTANCE.get(e.treeId());
        if (tree == null) {
            return false;
        }
        for (RacialTree.Node n : tree.nodes().values()) {
            if (n.tags().contains("capstone") && n.rewards().skills().contains(skill)) {
                return true;
            }
        }
        return false;
    }

    // ── Troia travel immunity ────────────────────────────────────────────────

    /**
     * Grant the temporary travel immunity, stored as an overworld game-time
     * deadline, and stop an in-progress sickness.
     */
    public static void grantTroiaImmunity(LivingEntity target) {
        if (!(target instanceof ServerPlayer player)) {
            return;
        }
        // Seconds become ticks at 20 per second, so 30 seconds granted at game time 1000 stores a
        // deadline of 1600. A zero or negative setting skips the grant and leaves any earlier
        // deadline as it was.
        int secs = DragonSlayerConfig.get().MotionSickness.troiaImmunitySeconds;
        if (secs <= 0) {
            return;
        }
        player.getPersistentData().putLong(TAG_TROIA_IMMUNE,
                player.server.overworld().getGameTime() + secs * 20L);
        // Only a slayer who is riding loses the current effect at once; in other cases the stored
        // deadline alone stops the next pulse from reapplying it.
        if (player.isPassenger() && isSlayer(player)) {
            player.removeEffect(NightmareMobEffects.MOTION_SICKNESS);
        }
    }

    /** Whether this player is currently immune to travel motion sickness. */
    public static boolean travelImmune(ServerPlayer player) {
        long until = player.getPersistentData().getLong(TAG_TROIA_IMMUNE);
        // Compared against the overworld clock, the same clock the grant used, so the deadline
        // holds in whichever dimension the player is in.
        if (until > player.server.overworld().getGameTime()) {
            return true;
        }
        for (DragonElement e : DragonElement.values()) {
            // A positive travel-resist flag on any element gives lasting immunity, whatever the
            // deadline says.
            if (DragonSlayerProgression.flag(player, e, FLAG_TRAVEL_RESIST) > 0) {
                return true;
            }
        }
        return false;
    }

    // ── Motion sickness ──────────────────────────────────────────────────────

    private static final class Ride {
        /**
         * ticks counts ticks since the current ride began, and warned limits the action-bar notice
         * to once per ride.
         */
        int ticks;
        boolean warned;
    }

    /**
     * Sickness is reapplied every 10 ticks after the delay; the effect duration adds this interval
     * so the effect does not lapse between pulses.
     */
    private static final int SICKNESS_PULSE = 10;
    /**
     * Keyed by player UUID and shared by the tick, logout and server-stop handlers.
     */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        tickSickness(player);
        // Advancement polling runs once every 20 ticks, and only for living players.
        if (player.tickCount % 20 == 0 && player.isAlive()) {
            poll(player);
        }
    }

    private static void tickSickness(ServerPlayer player) {
        DragonSlayerConfig.MotionSickness cfg = DragonSlayerConfig.get().MotionSickness;
        if (!cfg.enabled || !player.isPassenger() || !player.isAlive() || player.isSpectator()) {
            // Any interruption (dismounting, death, spectating, or the feature being off) discards
            // the ride, so the delay and the one-time warning start over on the next ride.
            if (!RIDES.isEmpty()) {
                RIDES.remove(player.getUUID());
            }
            return;
        }
        Ride ride = RIDES.computeIfAbsent(player.getUUID(), u -> new Ride());
        ride.ticks++;
        int delay = Math.max(0, cfg.delayTicks);
        // With delayTicks 60, pulses fire at ride ticks 60, 70, 80 and so on; a negative delay
        // counts as 0, and the first pulse then comes at tick 10 because the counter starts at 1.
        if (ride.ticks < delay || (ride.ticks - delay) % SICKNESS_PULSE != 0) {
            return;
        }
        // Ride counting happens for every rider, but only slayers without immunity receive the
        // effect.
        if (!isSlayer(player) || travelImmune(player)) {
            return;
        }
        // With lingerTicks 40 the effect lasts 50 ticks, which covers the 10-tick gap and keeps it
        // running about 40 ticks after the last pulse; the flags hide particles but show the icon.
        int duration = Math.max(1, cfg.lingerTicks) + SICKNESS_PULSE;
        player.addEffect(new MobEffectInstance(NightmareMobEffects.MOTION_SICKNESS, duration,
                Math.max(0, cfg.amplifier), false, false, true));
        if (!ride.warned) {
            ride.warned = true;
            player.displayClientMessage(
                    Component.translatable("trnightmare.dragon_slayer.motion_sickness").withStyle(ChatFormatting.DARK_GREEN),
                    true);
        }
    }

    // ── Poll-based advancements ──────────────────────────────────────────────

    private static void poll(ServerPlayer player) {
        if (!isSlayer(player)) {
            return;
        }
        // syncOrigin runs on every poll for slayers, while the has checks stop the awards from
        // being issued again once held.
        DragonSlayerAdvancements.syncOrigin(player);
        if (!DragonSlayerAdvancements.has(player, "dragon_force") && dragonForceActive(player)) {
            DragonSlayerAdvancements.award(player, "dragon_force");
        }
        if (!DragonSlayerAdvancements.has(player, "secret_art") && secretArtUsed(player)) {
            DragonSlayerAdvancements.award(player, "secret_art");
        }
    }

    private static boolean dragonForceActive(ServerPlayer player) {
        for (DragonElement e : DragonElement.values()) {
            // Dragon Force skills are found by the id pattern "trnightmare:<element
            // id>_dragon_force"; elements with no such registered skill are skipped.
            ManasSkill s = SkillAPI.getSkillRegistry().get(
                    ResourceLocation.fromNamespaceAndPath("trnightmare", e.id() + "_dragon_force"));
            if (s == null) {
                continue;
            }
            ManasSkillInstance inst = SkillAPI.getSkillsFrom(player).getSkill(s).orElse(null);
            if (inst != null && inst.isToggled()) {
                return true;
            }
        }
        return false;
    }

    private static boolean secretArtUsed(ServerPlayer player) {
        for (DragonElement e : DragonElement.values()) {
            RacialTree tree = RacialProgressionManager.INSTANCE.get(e.treeId());
            if (tree == null) {
                continue;
            }
            for (RacialTree.Node n : tree.nodes().values()) {
                if (!n.tags().contains("capstone")) {
                    continue;
                }
                // A capstone reward skill that is on cooldown is taken as proof that it has been
                // used.
                for (ResourceLocation id : n.rewards().skills()) {
                    ManasSkill s = SkillAPI.getSkillRegistry().get(id);
                    ManasSkillInstance inst = s == null ? null : SkillAPI.getSkillsFrom(player).getSkill(s).orElse(null);
                    if (inst != null && onCooldown(inst)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean onCooldown(ManasSkillInstance inst) {
        // Any positive entry in the cooldown list counts; a null list or null entries count as no
        // cooldown.
        List<Integer> cds = inst.getCooldownList();
        if (cds == null) {
            return false;
        }
        for (Integer c : cds) {
            if (c != null && c > 0) {
                return true;
            }
        }
        return false;
    }

    // ── Damage bonus ─────────────────────────────────────────────────────────

    @Nullable
    private static ResourceLocation abilityOf(DamageSource src) {
        // Only Tensura damage sources carry an ability instance; every other source yields null,
        // so no secret-art handling applies to it.
        if (src instanceof TensuraDamageSource tds) {
            ManasSkillInstance inst = tds.tensura$getAbilityInstance();
            return inst == null ? null : inst.getSkillId();
        }
        return null;
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }
        // Self-inflicted damage, and damage whose source has no living entity, is ignored
        // entirely.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == target) {
            return;
        }
        ResourceLocation ability = abilityOf(event.getSource());
        boolean secret = ability != null && isSecretArt(ability);
        // Awarded on any hit from a player using a secret art, before the dragon, slayer and
        // enabled checks, so it also counts against non-dragons.
        if (secret && attacker instanceof ServerPlayer sp) {
            DragonSlayerAdvancements.award(sp, "secret_art");
        }

        DragonSlayerConfig.DragonSlaying cfg = DragonSlayerConfig.get().DragonSlaying;
        if (!cfg.enabled || !isDragon(target) || !isSlayer(attacker)) {
            return;
        }
        // A secret art uses its own bonus in place of the normal one, not on top of it; 10 damage
        // with secretArtBonus 0.5 becomes 15, and negative bonuses count as 0.
        double bonus = Math.max(0, secret ? cfg.secretArtBonus : cfg.damageBonus);
        if (bonus > 0) {
            event.setAmount((float) (event.getAmount() * (1.0 + bonus)));
        }
    }

    // ── Dragon slayer advancement ────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs at the lowest priority and skips canceled deaths, so a death that another listener
        // prevents awards nothing.
        if (event.isCanceled() || !(event.getEntity() instanceof DragonLordEntity lord) || lord.level().isClientSide()) {
            return;
        }
        // Fall back to the kill credit when the direct killer is not a player.
        Entity killer = event.getSource().getEntity();
        if (!(killer instanceof ServerPlayer)) {
            killer = lord.getKillCredit();
        }
        DragonSlayerAdvancements.award(killer, "dragon_slayer");
    }

    // ── Cleanup ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the ride so a rejoin starts fresh and the map does not keep departed players.
        RIDES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties every ride so no state carries over into a later server run in the same process.
        RIDES.clear();
    }
}
