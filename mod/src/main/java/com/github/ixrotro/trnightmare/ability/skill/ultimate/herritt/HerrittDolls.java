package com.github.ixrotro.trnightmare.ability.skill.ultimate.herritt;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionActions;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionData;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionEffects;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTargets;
import com.github.ixrotro.trnightmare.ability.skill.unique.invasion.InvasionTier;
import com.github.ixrotro.trnightmare.config.ability.skill.HerrittLordConfig;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittIllusionEntity;
import com.github.ixrotro.trnightmare.network.play2client.HerrittLordFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Herritt's Doll Army (active). Nearby mobs are turned into puppets through
 * {@link InvasionEffects#puppet} and tracked per holder, up to the configured maximum.
 *  - Dolls are steered every 10 ticks towards whoever the holder last struck or was struck by,
 *    and otherwise walk back to the holder when they have no target and strayed too far.
 *  - A doll outside the leash range is released.
 *  - Shift-casting releases the whole army.
 */
public final class HerrittDolls {

    /** Player UUID → doll UUIDs. Pruned lazily. */
    private static final Map<UUID, Set<UUID>> ARMIES = new ConcurrentHashMap<>();

    /**
     * Room is left while the live count is below max(); count() prunes first, so this check can
     * also release strayed dolls.
     */
    public static final InvasionActions.PuppetHook HOOK = new InvasionActions.PuppetHook() {
        @Override
        public boolean room(Player caster) {
            return count(caster) < max();
        }

        @Override
        public void joined(Player caster, Mob mob) {
            // The set is concurrent so additions here cannot clash with prune()'s removeIf or
            // tick()'s loop; adding a UUID already present changes nothing.
            ARMIES.computeIfAbsent(caster.getUUID(), id -> ConcurrentHashMap.newKeySet()).add(mob.getUUID());
        }
    };

    private HerrittDolls() {
    }

    /** Map hygiene; releasing puppets first is the caller's job. */
    public static void clear() {
        ARMIES.clear();
    }

    private static int max() {
        // Never below 1, so a config of 0 or less still allows one doll and army() can divide by
        // max() safely.
        return Math.max(1, HerrittLordConfig.get().dollArmy.maxDolls);
    }

    /** Looks the doll up in the holder's level first, then in every other level of the server. */
    @Nullable
    private static Entity find(Player caster, UUID id) {
        // Off the server this always returns null.
        if (caster.level() instanceof ServerLevel server) {
            Entity here = server.getEntity(id);
            if (here != null) return here;
            // getAllLevels() also yields the holder's own level, so that level is checked twice
            // before giving up.
            for (ServerLevel level : server.getServer().getAllLevels()) {
                Entity there = level.getEntity(id);
                if (there != null) return there;
            }
        }
        return null;
    }

    /** Live army size; drops dead/converted/gone entries and releases strayed dolls. */
    public static int count(Player caster) {
        prune(caster);
        Set<UUID> army = ARMIES.get(caster.getUUID());
        return army == null ? 0 : army.size();
    }

    private static void prune(Player caster) {
        Set<UUID> army = ARMIES.get(caster.getUUID());
        if (army == null) return;
        // The leash never drops below 8 blocks; a leashRange of 5 is treated as 8, which is 64
        // when squared.
        double leash = Math.max(8.0, HerrittLordConfig.get().dollArmy.leashRange);
        army.removeIf(id -> {
            // Only the holder's own level is checked here, so a doll in another dimension comes
            // back null and falls through to find().
            Entity gone = caster.level() instanceof ServerLevel sl ? sl.getEntity(id) : null;
            if (!(gone instanceof Mob mob) || !mob.isAlive() || !InvasionEffects.puppetOf(mob, caster.getUUID())) {
                // not in the holder's level → release it wherever it is
                if (gone == null) {
                    // find() searches every loaded level; a doll found nowhere is simply dropped
                    // from tracking.
                    Entity there = find(caster, id);
                    if (there instanceof Mob away) InvasionEffects.release(away, caster.getUUID());
                }
                return true; // dead, converted, or already released
            }
            // Squared distances avoid a square root: a leash of 20 is compared against 400.
            if (mob.distanceToSqr(caster) > leash * leash) {
                InvasionEffects.release(mob, caster.getUUID()); // strayed past the leash
                return true;
            }
            return false;
        });
        // The empty set is removed so tick() can skip holders without an army through containsKey.
        if (army.isEmpty()) ARMIES.remove(caster.getUUID());
    }

    /** Release the entire army (shift-cast, death, logout, dimension change). */
    public static int releaseAll(Player caster) {
        // The entry is removed before any release, so dolls that cannot be found in any level
        // leave tracking unreleased and are not counted in the result.
        Set<UUID> army = ARMIES.remove(caster.getUUID());
        if (army == null) return 0;
        int n = 0;
        for (UUID id : army) {
            if (find(caster, id) instanceof Mob mob) {
                InvasionEffects.release(mob, caster.getUUID());
                n++;
            }
        }
        return n;
    }

    /** A valid commander target: a living, non-friendly entity in the caster's level that is not one of its dolls. */
    private static boolean foe(Player caster, @Nullable LivingEntity entity) {
        // Also requires the same level, and creative or spectator players are never chosen as
        // targets.
        return entity != null && entity.isAlive() && entity != caster && entity.level() == caster.level()
                && !(entity instanceof HerrittIllusionEntity)
                && !InvasionTargets.friendly(caster, entity)
                && !InvasionEffects.puppetOf(entity, caster.getUUID()) // never aim at another of our dolls
                && (!(entity instanceof Player foe) || (!foe.isCreative() && !foe.isSpectator()));
    }

    /** The caster's standing order: whoever they recently struck or were struck by. */
    @Nullable
    private static LivingEntity command(Player caster) {
        // commandSeconds is floored at 1 and converted to ticks; 3 seconds gives a 60-tick window.
        int window = Math.max(1, HerrittLordConfig.get().dollArmy.commandSeconds) * 20;
        LivingEntity struck = caster.getLastHurtMob();
        // A mob the caster struck wins over one that struck the caster.
        if (foe(caster, struck) && caster.tickCount - caster.getLastHurtMobTimestamp() <= window) {
            return struck;
        }
        LivingEntity struckBy = caster.getLastHurtByMob();
        if (foe(caster, struckBy) && caster.tickCount - caster.getLastHurtByMobTimestamp() <= window) {
            return struckBy;
        }
        return null;
    }

    /**
     * Steering, run every 10th tick: dolls converge on the commander's standing enemy, or walk
     * back to the commander when they have no order and no target.
     */
    public static void tick(Player caster) {
        // The cadence follows the player's own tickCount, so different holders are steered on
        // different ticks.
        if (caster.tickCount % 10 != 0) return;
        // Holders without an army return here before any pruning.
        if (!ARMIES.containsKey(caster.getUUID())) return;
        prune(caster);
        Set<UUID> army = ARMIES.get(caster.getUUID());
        // prune() may have just removed the whole entry.
        if (army == null || !(caster.level() instanceof ServerLevel level)) return;
        LivingEntity foe = command(caster);

        for (UUID id : army) {
            // Only dolls in the holder's level are steered; dolls elsewhere are left alone until
            // prune() handles them.
            if (!(level.getEntity(id) instanceof Mob doll)) continue;
            // Dolls already on the foe are not retargeted, and a doll never gets itself as a
            // target.
            if (foe != null && foe != doll && doll.getTarget() != foe) {
                doll.setTarget(foe);
            } else if (foe == null && doll.getTarget() == null && doll.distanceToSqr(caster) > 64.0) {
                // no standing order → gather round the commander when strayed
                doll.getNavigation().moveTo(caster, 1.25);
            }
        }
    }

    /**
     * Turns the nearest invadable mobs around the looked-at mob (or the caster) into dolls, up to
     * the room left in the army. Mobs that resist are skipped.
     */
    public static void army(ManasSkillInstance instance, Player caster, int mode, InvasionTier base) {
        HerrittLordConfig.DollArmySettings cfg = HerrittLordConfig.get().dollArmy;

        // Shift-casting skips the ready, energy and cooldown steps below entirely.
        if (caster.isShiftKeyDown()) {
            int released = releaseAll(caster);
            InvasionActions.tell(caster, released > 0
                    ? "trnightmare.herritt_lord.army_released"
                    : "trnightmare.herritt_lord.army_none", ChatFormatting.GRAY, released);
            return;
        }
        if (!InvasionActions.ready(instance, caster, mode) || !(caster.level() instanceof ServerLevel level)) {
            return;
        }
        // count() prunes first, so dead or strayed dolls free their slots before room is computed.
        int room = max() - count(caster);
        if (room <= 0) {
            InvasionActions.tell(caster, "trnightmare.herritt_lord.army_full", ChatFormatting.RED);
            return;
        }

        LivingEntity looked = InvasionTargets.look(caster);
        // Without a looked-at mob, the search centres on the caster.
        Vec3 center = looked != null ? looked.position() : caster.position();
        double radius = Math.max(1.0, cfg.radius);
        UUID casterId = caster.getUUID();
        // The inflated box is a cube; the distance filter trims it to a sphere of the given
        // radius.
        List<Mob> candidates = level.getEntitiesOfClass(Mob.class, new AABB(center, center).inflate(radius),
                        mob -> mob.isAlive() && mob.position().distanceToSqr(center) <= radius * radius
                                && !(mob instanceof HerrittIllusionEntity)
                                && !InvasionTargets.friendly(caster, mob)
                                && !InvasionEffects.puppetOf(mob, casterId)
                                && InvasionTargets.canInvade(caster, mob, base)).stream()
                // the looked-at mob, then hostiles and whoever targets the caster, then the rest; nearest first
                .sorted(Comparator
                        .comparingInt((Mob mob) -> mob == looked ? 0
                                : (mob instanceof Enemy || mob.getTarget() == caster) ? 1 : 2)
                        .thenComparingDouble(mob -> mob.position().distanceToSqr(center)))
                .toList();
        // Returns before any energy is spent.
        if (candidates.isEmpty()) {
            InvasionActions.tell(caster, "trnightmare.herritt_lord.army_no_dolls", ChatFormatting.GRAY);
            return;
        }
        // energy is only spent once there is something to conquer
        if (EnergyHelper.isOutOfEnergy(caster, 0.0, Math.max(0.0, cfg.cost))) return;

        // same tier, with the doll army's own duration
        InvasionTier doll = new InvasionTier(base.epRatio(), base.force(), base.duration(),
                base.amplifier(), base.cooldown(), base.lostMemoryRange(), base.herrittLifetime(),
                Math.max(1, cfg.seconds));
        int made = 0;
        for (Mob mob : candidates) {
            // Candidates beyond the room left are never touched.
            if (made >= room) break;
            // A mob that resists uses no slot, so the next candidate gets a chance.
            if (InvasionEffects.puppet(instance, caster, mob, mode, doll)) {
                HOOK.joined(caster, mob); // track the doll the engine just imposed
                LevelFiveProgress.add(caster, "trnightmare_invasion_puppets", 1);
                made++;
            }
        }

        // The cooldown and mastery apply even when every mob resisted, since energy was already
        // spent.
        instance.setCoolDown(InvasionData.cooldown(instance, Math.max(0, cfg.cooldownSeconds)), mode);
        instance.addMasteryPoint(caster);
        // Fill ratio for the effect: 3 dolls made with a max of 10 gives 0.3. max() is at least 1,
        // so there is no division by zero.
        HerrittLordFxPacket.send(caster, 1, 34, (float) radius, made / (float) max());
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.2f);

        if (made == 0) {
            InvasionActions.tell(caster, "trnightmare.herritt_lord.army_resisted", ChatFormatting.RED);
        } else {
            // count() prunes again here, so the total reported is the live army after this cast.
            InvasionActions.tell(caster, "trnightmare.herritt_lord.army", ChatFormatting.LIGHT_PURPLE,
                    made, count(caster), max());
        }
    }
}
