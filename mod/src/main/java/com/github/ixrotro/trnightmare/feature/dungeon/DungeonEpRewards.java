/*
 * Pays EP inside dungeon dimensions by raising the max aura and max magicule base values of the
 * receiving entity. onDamage records, per boss, how much damage each credited player has dealt.
 * onDeath runs at lowest priority and routes each kill: boss deaths go to rewardBoss, ordinary
 * kills with a positive EP gain go to share, and mob-summoned kills that give no normal gain go to
 * minion, which is capped per boss and per player through MINION_EP. onLeave drops both static
 * ledgers when a boss is removed for good.
 */
package com.github.ixrotro.trnightmare.feature.dungeon;

import com.github.ixrotro.trnightmare.config.world.DungeonEpConfig;
import com.github.ixrotro.trnightmare.event.BossNullificationEvents;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonVariant;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * EP rewards inside dungeon dimensions. Boss kills pay a bonus split by the
 * damage each player dealt; normal kills share part of their EP with nearby
 * players; summoned minions pay a capped cut of the nearest boss's bonus.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DungeonEpRewards {

    /** boss → (player → damage): who carries what for the boss kill payout. */
    private static final Map<UUID, Map<UUID, Double>> BOSS_DAMAGE = new HashMap<>();

    /** boss → (player → EP already paid out of this boss's minion cut). */
    private static final Map<UUID, Map<UUID, Double>> MINION_EP = new HashMap<>();

    private DungeonEpRewards() {
    }

    /**
     * True when the level's dimension equals the dungeon level of any variant.
     */
    public static boolean inDungeon(Level level) {
        for (var variant : DungeonVariant.values()) {
            if (variant.dungeonLevel().equals(level.dimension())) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()
                || event.getNewDamage() <= 0.0F
                || !victim.getType().is(BossNullificationEvents.BOSSES)
                || !inDungeon(victim.level())) {
            return;
        }
        // Damage from a subordinate is booked under its owning player.
        ServerPlayer attacker = credited(event.getSource().getEntity());
        if (attacker != null) {
            // Damage adds up per player, so hits of 30 and then 20 leave 50.
            BOSS_DAMAGE.computeIfAbsent(victim.getUUID(), u -> new HashMap<>())
                    .merge(attacker.getUUID(), (double) event.getNewDamage(), Double::sum);
        }
    }

    /** Drops the ledgers of a boss that leaves the world for good without paying out. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Removals that do not destroy the entity, such as a chunk unload, keep the ledgers, so a
        // boss that comes back can still pay out.
        if (event.getLevel().isClientSide()
                || entity.getRemovalReason() == null
                || !entity.getRemovalReason().shouldDestroy()) {
            return;
        }
        BOSS_DAMAGE.remove(entity.getUUID());
        MINION_EP.remove(entity.getUUID());
    }

    /** Runs last, so a cancelled death pays nothing. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Player deaths never pay EP here.
        if (event.isCanceled()
                || !(victim.level() instanceof ServerLevel level)
                || victim instanceof Player
                || !inDungeon(level)) {
            return;
        }
        DungeonEpConfig cfg = DungeonEpConfig.get();
        if (cfg == null || !cfg.enabled) {
            return;
        }
        // Boss payouts depend only on the recorded damage; who landed the killing blow does not
        // matter.
        if (victim.getType().is(BossNullificationEvents.BOSSES)) {
            rewardBoss(level, victim, cfg);
            return;
        }
        if (!(event.getSource().getEntity() instanceof LivingEntity rankedKiller)) {
            return;
        }
        ServerPlayer killer = credited(rankedKiller);
        if (killer == null) {
            return;
        }
        // The game rule is an integer that scales the killer's EP gain.
        double ownerGainMultiplier = level.getGameRules().getInt(TensuraGameRules.EP_GAIN_MULTIPLIER);
        double normalEp = EnergyHelper.getEPGain(victim, rankedKiller, true) * ownerGainMultiplier;
        // The killer's own gain is not granted here; only a partyShare fraction is passed to
        // others, so a normalEp of 1000 with partyShare 0.25 gives a pool of 250.
        if (normalEp > 0) {
            share(level, victim, killer, normalEp * cfg.partyShare, cfg);
            return;
        }
        // This is reached only when the normal gain is zero or less, as it is for summoned
        // minions.
        IExistence existence = TensuraStorages.getExistenceFrom(victim);
        if (existence.getSpawnType() == MobSpawnType.MOB_SUMMONED) {
            minion(level, victim, rankedKiller, killer, ownerGainMultiplier, cfg);
        }
    }

    /** Splits the boss bonus among players by their share of the damage dealt. */
    private static void rewardBoss(ServerLevel level, LivingEntity boss, DungeonEpConfig cfg) {
        // Removing the ledger makes a boss pay at most once, and its minion ledger is cleared
        // along with it.
        Map<UUID, Double> damage = BOSS_DAMAGE.remove(boss.getUUID());
        MINION_EP.remove(boss.getUUID());
        if (damage == null || damage.isEmpty()) {
            return;
        }
        double total = damage.values().stream().mapToDouble(Double::doubleValue).sum();
        if (total <= 0) {
            return;
        }
        double bossBonus = bossBonus(boss, cfg);
        for (Map.Entry<UUID, Double> entry : damage.entrySet()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            // With a bonus of 10000 and damage A 300, B 100, the total is 400, so A gets 7500 and
            // B gets 2500; an offline player's share is skipped, not redistributed.
            double gain = bossBonus * entry.getValue() / total;
            // Boss payouts bypass the game-rule gain caps.
            grant(player, gain, false);
            player.sendSystemMessage(Component.translatableWithFallback(
                    "trnightmare.dungeon.ep.boss",
                    "You absorb %s EP from %s.",
                    String.format("%,.0f", gain), boss.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Splits the pool evenly among the other players near the victim. */
    private static void share(ServerLevel level, LivingEntity victim, ServerPlayer killer, double pool, DungeonEpConfig cfg) {
        if (pool <= 0) {
            return;
        }
        double radius = cfg.partyRadius;
        List<ServerPlayer> others = new ArrayList<>();
        // The killer is excluded, and the distance is compared squared; three players in range of
        // a pool of 250 receive about 83.3 each before the caps.
        for (ServerPlayer p : level.players()) {
            if (p != killer && p.isAlive() && !p.isSpectator()
                    && p.distanceToSqr(victim) <= radius * radius) {
                others.add(p);
            }
        }
        if (others.isEmpty()) {
            return;
        }
        double each = pool / others.size();
        for (ServerPlayer player : others) {
            grant(player, each, true);
        }
    }

    /** Minion kills pay a cut of the nearest boss's bonus, per boss, per player, capped. */
    private static void minion(ServerLevel level, LivingEntity victim, LivingEntity rankedKiller,
                               ServerPlayer funnel, double ownerGainMultiplier, DungeonEpConfig cfg) {
        // Without a living boss inside the box, the minion pays nothing.
        LivingEntity boss = nearestBoss(level, victim, cfg.minionBossRadius);
        if (boss == null) {
            return;
        }
        double maxEP = EnergyHelper.getBaseMaxEP(victim) * EnergyHelper.getEPMultiplierByNamespace(victim);
        if (maxEP <= 0) {
            return;
        }
        // Each whole multiple of the victim's max EP held by the killer cuts 1%, up to the
        // configured maximum: a killer at 5000 against a victim at 1000 gives times 5, reduction
        // 0.05, so full = 950 times the multiplier.
        int times = (int) (EnergyHelper.getBaseMaxEP(rankedKiller) / maxEP);
        double reduction = Mth.clamp(0.01 * times, 0, EnergyHelper.CONFIG.maxEPReductionPercentage / 100.0);
        double full = maxEP * (1.0 - reduction) * ownerGainMultiplier;
        double gain = full * cfg.minionFraction;
        double cap = bossBonus(boss, cfg) * cfg.minionCapFraction;
        Map<UUID, Double> used = MINION_EP.computeIfAbsent(boss.getUUID(), u -> new HashMap<>());
        double already = used.getOrDefault(funnel.getUUID(), 0.0);
        // Gain is limited to the cap left for this player: a cap of 500 with 450 already paid
        // limits a gain of 100 to 50.
        gain = Math.min(gain, Math.max(0, cap - already));
        if (gain <= 0) {
            return;
        }
        // The cap is charged to the credited player, while the EP goes to the entity that landed
        // the kill, which may be a subordinate.
        used.put(funnel.getUUID(), already + gain);
        grant(rankedKiller, gain, true);
    }

    @Nullable
    private static LivingEntity nearestBoss(ServerLevel level, LivingEntity around, double radius) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search covers an inflated bounding box, not a sphere, and the squared distance picks
        // the closest match.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                around.getBoundingBox().inflate(radius),
                e -> e.isAlive() && e.getType().is(BossNullificationEvents.BOSSES))) {
            double d = candidate.distanceToSqr(around);
            if (d < bestDistance) {
                bestDistance = d;
                best = candidate;
            }
        }
        return best;
    }

    private static double bossBonus(LivingEntity boss, DungeonEpConfig cfg) {
        // Bosses in no dungeon slot fall back to otherBossBonus.
        return switch (DungeonBossSlots.slotOf(boss)) {
            case 0 -> cfg.firstGuardianBonus;
            case 1 -> cfg.secondGuardianBonus;
            case 2 -> cfg.thirdGuardianBonus;
            case DungeonBossSlots.FINAL -> cfg.finalBossBonus;
            default -> cfg.otherBossBonus;
        };
    }

    @Nullable
    private static ServerPlayer credited(@Nullable Entity source) {
        // A direct player hit wins; otherwise the subordinate's owner counts, but only when that
        // owner is a server player.
        if (source instanceof ServerPlayer player) {
            return player;
        }
        if (source instanceof LivingEntity living
                && SubordinateHelper.getSubordinateOwner(living) instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    /** Raises max aura and magicule by the EP gain, optionally capped by the game rules. */
    private static void grant(LivingEntity entity, double totalEP, boolean capped) {
        if (totalEP <= 0) {
            return;
        }
        IExistence storage = TensuraStorages.getExistenceFrom(entity);
        // The gain attributes act as percentages: 1000 EP with AURA_GAIN 50 gives 500 aura, then
        // scaled by the alignment multiplier.
        double ap = totalEP * entity.getAttributeValue(TensuraAttributes.AURA_GAIN) / 100
                * storage.getAlignment().getAuraGainMultiplier();
        double mp = totalEP * entity.getAttributeValue(TensuraAttributes.MAGICULE_GAIN) / 100
                * storage.getAlignment().getMagiculeGainMultiplier();
        if (capped) {
            // Each grant is capped on its own by the game rules, not summed over several grants.
            ap = Math.min(ap, entity.level().getGameRules().getInt(TensuraGameRules.MAX_AP_GAIN));
            mp = Math.min(mp, entity.level().getGameRules().getInt(TensuraGameRules.MAX_MP_GAIN));
        }
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        // Entities lacking the attribute simply receive nothing for it.
        if (aura != null) {
            aura.setBaseValue(aura.getBaseValue() + ap);
        }
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (magicule != null) {
            magicule.setBaseValue(magicule.getBaseValue() + mp);
        }
    }
}
