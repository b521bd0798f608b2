/*
 * Keeps the server-side state of five blood spells in static collections and applies their shared
 * rules. Puppets are stored under the target's UUID, pacts and crowns under the caster's UUID,
 * tithe orbs in a plain list, and orb spawn times and marks in per-caster deques. Spell entry
 * methods create state and send effect packets. The damage, heal, cost and targeting hooks read
 * that state while combat and casting happen. tickAll advances and expires every collection,
 * skipping entries whose level belongs to another server, and clear drops everything at once.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodRiteConfig;
import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossRewardsConfig;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.network.play2client.BloodRiteFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.magic.BloodMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime state and shared rules of the Blood Rite: puppets, pacts, crowns,
 * tithe orbs and marks, ticked on the server, plus the effect packets they send.
 */
public final class BloodRite {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private BloodRite() {}

    /**
     * One control bond: target is driven for caster until game time until. nextPath starts at 0,
     * so the first path request fires on the first drive.
     */
    private static final class Puppet {
        final ServerLevel level;
        final LivingEntity caster;
        final LivingEntity target;
        final long until;
        final long seed;
        long nextPath;

        Puppet(ServerLevel level, LivingEntity caster, LivingEntity target, long until, long seed) {
            this.level = level;
            this.caster = caster;
            this.target = target;
            this.until = until;
            this.seed = seed;
        }
    }

    /**
     * Stored under the caster's UUID, yet pactOf matches either side. until is an absolute game
     * time.
     */
    private record Pact(ServerLevel level, LivingEntity caster, LivingEntity partner, long until, long seed) {}

    /**
     * paid collects the skill ids whose magicule cost crownCost paid in health; crownBoost reads
     * it, and it lives as long as the crown.
     */
    private static final class Crown {
        final ServerLevel level;
        final LivingEntity caster;
        final long until;
        final long seed;
        final Set<ResourceLocation> paid = new HashSet<>();

        Crown(ServerLevel level, LivingEntity caster, long until, long seed) {
            this.level = level;
            this.caster = caster;
            this.until = until;
            this.seed = seed;
        }
    }

    /**
     * tickOrbs mutates pos and vel every tick; born is the spawn game time that age is measured
     * from, against hover and life ticks.
     */
    private static final class Orb {
        final ServerLevel level;
        final LivingEntity caster;
        Vec3 pos;
        Vec3 vel;
        final long born;
        final long seed;

        Orb(ServerLevel level, LivingEntity caster, Vec3 pos, Vec3 vel, long born, long seed) {
            this.level = level;
            this.caster = caster;
            this.pos = pos;
            this.vel = vel;
            this.born = born;
            this.seed = seed;
        }
    }

    /**
     * The numeric entityId is kept alongside the UUID so the removal packet can still name the
     * entity once a UUID lookup no longer finds it.
     */
    private record Mark(UUID target, int entityId, long until) {}

    /**
     * Keyed by target, so a target has at most one puppet bond and a newer cast replaces the older
     * one.
     */
    private static final Map<UUID, Puppet> PUPPETS = new HashMap<>();
    /**
     * Keyed by caster; pact() evicts any other pact touching either body, so each body sits in at
     * most one pact.
     */
    private static final Map<UUID, Pact> PACTS = new HashMap<>();
    /**
     * Keyed by caster; recasting replaces the crown along with its paid set.
     */
    private static final Map<UUID, Crown> CROWNS = new HashMap<>();
    /**
     * Iterated with removal in tickOrbs; order carries no meaning.
     */
    private static final List<Orb> ORBS = new ArrayList<>();
    /**
     * Per caster, the game times of orbs spawned recently, oldest first, used as a sliding-window
     * cap in tithe.
     */
    private static final Map<UUID, ArrayDeque<Long>> TITHES = new HashMap<>();
    /**
     * Per caster, active marks in insertion order, so pollFirst evicts the oldest mark.
     */
    private static final Map<UUID, ArrayDeque<Mark>> MARKS = new HashMap<>();

    /** Guard against recursive share routing while relayed hits are firing. */
    private static boolean sharing;

    /**
     * Fetched on every use rather than cached, so each method sees whatever
     * NightmareBloodRiteConfig.get() returns at that moment.
     */
    private static NightmareBloodRiteConfig cfg() {
        return NightmareBloodRiteConfig.get();
    }

    // ---- render cue ----

    /** Broadcasts a rite effect to the players around the given point. */
    public static void fx(ServerLevel level, Vec3 at, BloodRiteFxPacket packet) {
        // Every non-private rite effect goes through here. Mark packets instead use sendTo, which
        // reaches only the casting player.
        BloodRiteFxPacket.send(level, at, packet);
    }

    // ---- shared eligibility & predicates ----

    /** Boss check: boss tags, sentient bosses, or entities with a boss reward entry. */
    public static boolean isBoss(LivingEntity entity) {
        // The cheapest checks run first, and any one of them is enough.
        if (WoodMagic.isBoss(entity) || entity.getType().is(TensuraEntityTags.HERO_BOSS)) {
            return true;
        }
        if (entity instanceof AbstractTrNightmareSentientBossEntity) {
            return true;
        }
        // The id comes from the built-in registry, so an entity type in any namespace whose path
        // begins with "sentient_boss" also counts, even without a reward entry.
        ResourceLocation id = entity.getType().builtInRegistryHolder().key().location();
        return id.getPath().startsWith("sentient_boss")
                || NightmareBossRewardsConfig.get(id) != null;
    }

    public static boolean bleeding(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.BLEEDING);
    }

    /**
     * Both conditions must hold, so the caster's own subordinates are never enemies, even when
     * ExplosionBlasts would call them one.
     */
    public static boolean enemy(LivingEntity caster, LivingEntity other) {
        return ExplosionBlasts.enemy(caster, other) && !SubordinateHelper.isSubordinate(caster, other);
    }

    /**
     * Self is excluded explicitly. After that, any one of the three relations makes an ally.
     */
    public static boolean ally(LivingEntity caster, LivingEntity other) {
        if (other == caster) {
            return false;
        }
        return ExplosionBlasts.ally(caster, other)
                || SubordinateHelper.isSubordinate(caster, other)
                || SubordinateHelper.isAlly(caster, other);
    }

    /**
     * An unbound holder means the skill is not registered, so it reports false instead of calling
     * get(). An instance with negative mastery is not counted as learned.
     */
    public static boolean learned(LivingEntity entity, DeferredHolder<ManasSkill, ? extends ManasSkill> skill) {
        if (!skill.isBound()) {
            return false;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(skill.get()).orElse(null);
        return instance != null && instance.getMastery() >= 0.0;
    }

    // ---- blood school ----

    /** True for any spell registered in the blood school. */
    public static boolean bloodSchool(@Nullable ManasSkill skill) {
        // Null input, such as a damage source without an ability, is simply not blood school.
        if (skill == null) {
            return false;
        }
        // Linear scan that compares by identity and skips unbound entries.
        for (var spell : BloodMagics.spells()) {
            if (spell.isBound() && spell.get() == skill) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deals self-damage that leaves the caster at least one health (unless the
     * config allows it to kill); resets the invulnerability window so repeated
     * payments in one tick still cost health.
     */
    public static void spill(LivingEntity entity, float amount) {
        // Zero or negative costs do nothing, and creative players never pay.
        if (amount <= 0.0f) {
            return;
        }
        if (entity instanceof Player player && player.getAbilities().instabuild) {
            return;
        }
        // Without the kill option, the payment is capped at health minus one. Example: health 5
        // with amount 8 gives pay 4, leaving 1 health. At health 1 the pay is 0 and the next check
        // returns.
        float pay = cfg().General.selfDamageCanKill ? amount : Math.min(amount, entity.getHealth() - 1.0f);
        if (pay <= 0.0f) {
            return;
        }
        // Zeroing the invulnerability timer lets a second payment in the same tick land instead of
        // being absorbed.
        entity.invulnerableTime = 0;
        entity.hurt(entity.damageSources().source(TensuraDamageTypes.BLOOD_DRAIN), pay);
    }

    /** Whether the entity can afford a {@link #spill} of the given amount. */
    public static boolean canSpill(LivingEntity entity, float amount) {
        // Uses the same exemptions as spill but needs health strictly above amount + 1. Example:
        // amount 4 needs more than 5 health unless self-damage may kill.
        if (amount <= 0.0f) {
            return true;
        }
        if (entity instanceof Player player && player.getAbilities().instabuild) {
            return true;
        }
        return cfg().General.selfDamageCanKill || entity.getHealth() > amount + 1.0f;
    }

    /** Tells a player they are too weak to pay the blood price. */
    public static void tooWeak(LivingEntity entity) {
        // Non-players get no feedback. Passing true shows the text on the action bar instead of in
        // chat.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.blood_rite.too_weak")
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    // ---- targeting ----

    /** Crosshair target: the entity under the view ray, else (for mobs) their attack target. */
    @Nullable
    public static LivingEntity looked(LivingEntity caster, double range, boolean skipAllies) {
        LivingEntity found = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.0, skipAllies, true, true);
        // Fallback for mob casters only: their current attack target, as long as it is within
        // range.
        if (found == null && caster instanceof Mob mob
                && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            found = mob.getTarget();
        }
        return found;
    }

    /** Where the caster's gaze actually lands: the block ray's hit, else the range's end. */
    public static Vec3 lookPoint(ServerLevel level, LivingEntity caster, double range) {
        // The ray starts at the eyes and runs range blocks along the look vector.
        Vec3 from = caster.getEyePosition();
        Vec3 to = from.add(caster.getLookAngle().scale(range));
        // Only collidable blocks stop the ray; fluids are ignored and the caster is excluded.
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss returns the ray's far end, so the result is always a point at most range away.
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    // ---- spell 1: Crimson Thorns ----

    /**
     * Strikes the target, adding a bonus for its bleeding (which may be
     * consumed). Returns the damage dealt.
     */
    public static float crimsonThorns(ServerLevel level, LivingEntity caster, LivingEntity target,
                                      DamageSource source, float base, long seed) {
        // Returns the damage it computed, including the bleed bonus, which is not necessarily what
        // hurt finally applied.
        var cfg = cfg().CrimsonThorns;
        float damage = base;
        int levels = 0;
        MobEffectInstance bleed = target.getEffect(NightmareMobEffects.BLEEDING);
        if (bleed != null) {
            // Bleed level is amplifier + 1, so amplifier 0 counts as 1 level.
            levels = bleed.getAmplifier() + 1;
            // The bonus is the larger of the flat value and the scaled one. Example: base 10,
            // bonusPerBleedLevel 0.2, 2 levels gives 4; with a flat bonus of 3 the bonus is 4 and
            // damage is 14.
            damage += Math.max(cfg.bleedingFlatBonus, base * cfg.bonusPerBleedLevel * levels);
            // levels was read before removal, so consuming the bleed still pays out the full
            // bonus.
            if (cfg.consumeBleeding) {
                target.removeEffect(NightmareMobEffects.BLEEDING);
            }
        }
        Vec3 at = target.position();
        // The size vector packs the target's bounding width and height, with the bleed level in
        // its third component.
        fx(level, at, new BloodRiteFxPacket(0, caster.getId(),
                target.getId(), at, new Vec3(target.getBbWidth(), target.getBbHeight(), levels),
                24, levels, seed));
        SplitMagicDamage.hurt(target, source, damage, true);
        // Sounds play at the bounding-box center, read after the hit has landed.
        Vec3 jam = target.getBoundingBox().getCenter();
        level.playSound(null, jam.x, jam.y, jam.z, SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.PLAYERS, 1.4f, 0.6f);
        level.playSound(null, jam.x, jam.y, jam.z, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 1.2f, 0.5f);
        level.playSound(null, jam.x, jam.y, jam.z, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.PLAYERS, 1.0f, 0.5f);
        return damage;
    }

    // ---- spell 2: Blood Puppet ----

    public static boolean puppetable(LivingEntity target) {
        // Either condition is enough. Example: threshold 0.5 on a 20-max-health target needs
        // health below 10 when it is not bleeding.
        var cfg = cfg().BloodPuppet;
        return bleeding(target) || target.getHealth() < target.getMaxHealth() * cfg.healthThreshold;
    }

    public static void puppet(ServerLevel level, LivingEntity caster, LivingEntity target, long seed) {
        var cfg = cfg().BloodPuppet;
        // Clamped so that a config value of zero or below still lasts one tick.
        int duration = Math.max(1, cfg.durationTicks);
        PUPPETS.remove(target.getUUID());
        PUPPETS.put(target.getUUID(), new Puppet(level, caster, target,
                level.getGameTime() + duration, seed));
        // Clears the mob's current target and path so its earlier aggression does not carry over;
        // drive assigns new targets from the next tick.
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        // Interrupts any item in use, such as a drawn bow or food being eaten, at the moment of
        // capture.
        if (target.isUsingItem()) {
            target.stopUsingItem();
        }
        Vec3 at = target.position();
        fx(level, at, new BloodRiteFxPacket(1, caster.getId(),
                target.getId(), at, caster.position(), duration, 0.0f, seed));
        // sinew tightening + the first knotted line going taut
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, 1.4f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    /** The active puppet bond on this entity, if any (PUPPETS is keyed by target). */
    @Nullable
    private static Puppet puppetOf(Entity entity) {
        // Cheap exit, since these lookups run from combat and targeting hooks.
        if (PUPPETS.isEmpty()) {
            return null;
        }
        Puppet m = PUPPETS.get(entity.getUUID());
        // Compares object identity, so a different entity object that shares the UUID does not
        // count as puppeted.
        return m != null && m.target == entity ? m : null;
    }

    public static boolean puppeted(Entity entity) {
        return puppetOf(entity) != null;
    }

    /** Puppeted mobs may not target their master or the master's allies. */
    public static boolean forbiddenTarget(LivingEntity mob, @Nullable LivingEntity target) {
        // A null target is never forbidden. Otherwise the caster and anyone ally() accepts are
        // off-limits.
        Puppet m = puppetOf(mob);
        return m != null && target != null && (target == m.caster || ally(m.caster, target));
    }

    /** Whether this hit comes from a puppeted mob striking its master or the master's allies. */
    public static boolean puppetStrikesMaster(LivingEntity victim, DamageSource source) {
        // getEntity is the responsible attacker, so a puppet's projectiles count too; non-mob
        // attackers are ignored.
        if (PUPPETS.isEmpty() || !(source.getEntity() instanceof Mob mob)) {
            return false;
        }
        Puppet m = puppetOf(mob);
        return m != null && (victim == m.caster || ally(m.caster, victim));
    }

    /** The living enemy the caster is looking at within command range, skipping allies and the puppet itself. */
    @Nullable
    private static LivingEntity command(Puppet p) {
        // Allies are skipped through looked, and the puppet itself is excluded so a caster looking
        // at their puppet does not set it against itself.
        LivingEntity seen = looked(p.caster, cfg().BloodPuppet.commandRange, true);
        return seen != null && seen != p.target && seen.isAlive() && enemy(p.caster, seen)
                ? seen : null;
    }

    @Nullable
    private static LivingEntity nearestFoe(Puppet p, double radius) {
        // Searches a cube around the puppet, not a sphere, and picks the nearest living,
        // non-spectator, non-creative enemy of the caster.
        LivingEntity t = p.target;
        return p.level.getEntitiesOfClass(LivingEntity.class, t.getBoundingBox().inflate(radius),
                        e -> e != t && e.isAlive() && !e.isSpectator()
                                && enemy(p.caster, e)
                                && !(e instanceof Player pl && pl.isCreative()))
                .stream().min(Comparator.comparingDouble(t::distanceToSqr)).orElse(null);
    }

    /** One tick of control: mobs get pathed/targeted, players get the gentle pull. */
    private static void drive(Puppet p) {
        // Mobs follow a priority order: the gazed enemy first, then a still-valid current target,
        // then walking to the gaze point, then the nearest foe once they arrive.
        var cfg = cfg().BloodPuppet;
        LivingEntity t = p.target;
        LivingEntity caster = p.caster;
        // Anything held immovable is never dragged or walked, only retargeted.
        boolean pinned = WoodMagic.immovable(t);
        if (t instanceof Mob mob) {
            {
                // An enemy under the caster's gaze takes priority over everything else.
                LivingEntity aim = command(p);
                LivingEntity already = mob.getTarget();
                if (aim != null) {
                    // setTarget is only called when the target actually changes.
                    if (already != aim) mob.setTarget(aim);
                    return;
                }
                // The current target is kept only while it is alive, is not the puppet itself and
                // is an enemy of the caster.
                boolean keep = already != null && already.isAlive() && already != t
                        && enemy(caster, already);
                if (!keep) {
                    if (already != null) mob.setTarget(null); // allies never count as prey
                } else {
                    return;
                }
            }
            // Recomputed every tick, so the walk destination follows wherever the caster is
            // looking.
            Vec3 point = lookPoint(p.level, caster, cfg.commandRange);
            // 6.25 is 2.5 squared. A pinned mob counts as already arrived, so it skips walking and
            // only picks a foe.
            boolean arrived = pinned || mob.position().distanceToSqr(point) < 6.25d; // within 2.5
            if (arrived) {
                LivingEntity foe = nearestFoe(p, cfg.fallbackRadius);
                if (foe != null) {
                    mob.setTarget(foe);
                }
            } else {
                long now = p.level.getGameTime();
                // Path requests are throttled to one every 10 ticks. Mobs that are not
                // PathfinderMob never walk, but can still be given targets once arrived.
                if (mob instanceof PathfinderMob && now >= p.nextPath) {
                    p.nextPath = now + 10L;
                    mob.getNavigation().moveTo(point.x, point.y, point.z, cfg.mobWalkSpeed);
                }
            }
            return;
        }
        // Players cannot use items while puppeted; any use is cancelled every tick.
        if (t.isUsingItem()) {
            t.stopUsingItem();
        }
        if (pinned) {
            return;
        }
        Vec3 look = caster.getLookAngle();
        // Only the horizontal part of the caster's look is used.
        Vec3 flat = new Vec3(look.x, 0.0d, look.z);
        // Looking almost straight up or down leaves a near-zero vector that cannot be normalized,
        // so there is no drag that tick.
        if (flat.lengthSqr() < 1.0E-4d) {
            return;
        }
        // Example: look (0.6, -0.8, 0) flattens to (0.6, 0, 0), normalizes to (1, 0, 0), then
        // scales by playerDragSpeed. A negative speed clamps to 0 and simply halts horizontal
        // motion.
        flat = flat.normalize().scale(Math.max(0.0d, cfg.playerDragSpeed));
        Vec3 v = t.getDeltaMovement();
        // Vertical velocity is preserved, so falling and jumping still behave normally.
        t.setDeltaMovement(flat.x, v.y, flat.z);
        t.hurtMarked = true; // push the drag to the victim's client immediately
    }

    private static void endPuppet(Puppet p) {
        LivingEntity t = p.target;
        // Only a living mob has its target and path cleared; the end effect and sound are sent in
        // every case.
        if (t instanceof Mob mob && mob.isAlive()) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        Vec3 at = t.position();
        fx(p.level, at, new BloodRiteFxPacket(2, p.caster.getId(),
                t.getId(), at, at, 0, 0.0f, p.seed));
        p.level.playSound(null, at.x, at.y, at.z, SoundEvents.LEASH_KNOT_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    // ---- spell 3: Sanguine Pact ----

    /** The bonded partner candidate under the caster's gaze (never itself). */
    @Nullable
    public static LivingEntity pactPartner(LivingEntity caster, double range) {
        // Only a gazed entity that ally() accepts qualifies here.
        LivingEntity seen = looked(caster, range, false);
        if (seen != null && seen.isAlive() && ally(caster, seen)) {
            return seen;
        }
        // No one in the crosshair: take the nearest subordinate or owned creature.
        return caster.level().getEntitiesOfClass(LivingEntity.class,
                        caster.getBoundingBox().inflate(range),
                        e -> e != caster && e.isAlive() && !e.isSpectator()
                                && e.distanceToSqr(caster) <= range * range
                                && (SubordinateHelper.isSubordinate(caster, e)
                                || (e instanceof OwnableEntity own
                                && caster.getUUID().equals(own.getOwnerUUID()))))
                .stream().min(Comparator.comparingDouble(caster::distanceToSqr))
                .orElse(null);
    }

    @Nullable
    private static Pact pactOf(LivingEntity entity) {
        // Linear scan over all pacts on both sides; with one pact per body, the first match is the
        // only one.
        if (PACTS.isEmpty()) {
            return null;
        }
        for (var pact : PACTS.values()) {
            if (pact.caster() == entity || pact.partner() == entity) {
                return pact;
            }
        }
        return null;
    }

    public static boolean pacted(LivingEntity entity) {
        return pactOf(entity) != null;
    }

    public static void pact(ServerLevel level, LivingEntity caster, LivingEntity partner, long seed) {
        var cfg = cfg().SanguinePact;
        // Clamped so that a config value of zero or below still lasts one tick.
        int duration = Math.max(1, cfg.durationTicks);
        // One bond per body: evict any prior pacts involving either side.
        List<Pact> broken = new ArrayList<>();
        // removeIf on the values view deletes from the map itself; broken pacts are collected so
        // their end effects fire only after removal has finished.
        PACTS.values().removeIf(p -> {
            boolean hit = p.caster() == caster || p.partner() == caster
                    || p.caster() == partner || p.partner() == partner;
            if (hit) {
                broken.add(p);
            }
            return hit;
        });
        for (Pact p : broken) {
            endPact(p);
        }
        Pact pact = new Pact(level, caster, partner, level.getGameTime() + duration, seed);
        // Stored under the caster's UUID, so recasting with a new partner also replaces the
        // caster's earlier pact.
        PACTS.put(caster.getUUID(), pact);
        Vec3 at = caster.position();
        fx(level, at, new BloodRiteFxPacket(3, caster.getId(),
                partner.getId(), at, partner.position(), duration, 0.0f, seed));
        // A heartbeat for each body as the bond seats.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0f, 0.8f);
        level.playSound(null, partner.getX(), partner.getY(), partner.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0f, 0.8f);
    }

    private static void endPact(Pact pact) {
        Vec3 at = pact.caster().position();
        // Read positions from both bodies, which may already be dead or removed when tickPacts
        // ends the pact.
        fx(pact.level(), at, new BloodRiteFxPacket(4,
                pact.caster().getId(), pact.partner().getId(), at, pact.partner().position(), 0, 0.0f, pact.seed()));
        pact.level().playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /**
     * Damage-share hook: the configured share of a pacted body's hit is dealt
     * to the bonded body as blood drain; the rest is returned for the victim.
     * Blood drain and invulnerability-bypassing damage are never shared.
     */
    public static float shareDamage(LivingEntity victim, DamageSource source, float amount) {
        // sharing stops the relayed hurt from being split again. Blood drain and
        // invulnerability-bypassing damage pass through whole, as does zero or negative damage.
        if (sharing || PACTS.isEmpty() || amount <= 0.0f
                || source.is(TensuraDamageTypes.BLOOD_DRAIN)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        Pact pact = pactOf(victim);
        if (pact == null) {
            return amount;
        }
        LivingEntity other = pact.caster() == victim ? pact.partner() : pact.caster();
        // A dead or removed partner takes nothing, and the victim keeps the full hit.
        if (!other.isAlive() || other.isRemoved()) {
            return amount;
        }
        // The share is clamped to 0..1. Example: amount 10 with damageShare 0.4 moves 4 to the
        // partner, and the victim takes 6.
        float moved = amount * (float) Math.max(0.0d, Math.min(1.0d, cfg().SanguinePact.damageShare));
        if (moved <= 0.0f) {
            return amount;
        }
        // The flag is set only around the relayed hit, and finally resets it even if hurt throws,
        // so later hits are not blocked forever.
        sharing = true;
        try {
            // Resetting invulnerability makes the relayed damage land even if the partner was hit
            // moments earlier.
            other.invulnerableTime = 0;
            other.hurt(other.damageSources().source(TensuraDamageTypes.BLOOD_DRAIN), moved);
        } finally {
            sharing = false;
        }
        return amount - moved;
    }

    /** Heal-share hook: the configured share of a pacted body's healing also heals the bonded body. */
    public static void shareHeal(LivingEntity healed, float amount) {
        // Guarded the same way as damage, so a relayed heal is not echoed back.
        if (sharing || PACTS.isEmpty() || amount <= 0.0f) {
            return;
        }
        Pact pact = pactOf(healed);
        if (pact == null) {
            return;
        }
        LivingEntity other = pact.caster() == healed ? pact.partner() : pact.caster();
        // Skips a partner that is dead, removed or already at full health.
        if (!other.isAlive() || other.isRemoved() || other.getHealth() >= other.getMaxHealth()) {
            return;
        }
        // healShare is clamped only from below, so values above 1 heal the partner more than the
        // original. Example: amount 6 with healShare 0.5 heals the partner 3.
        float share = amount * (float) Math.max(0.0d, cfg().SanguinePact.healShare);
        if (share <= 0.0f) {
            return;
        }
        // Keeps the relayed heal from being shared back to the healed body if the heal hook fires
        // again inside heal.
        sharing = true;
        try {
            other.heal(share);
        } finally {
            sharing = false;
        }
    }

    // ---- crown: Haemal Crown ----

    public static void crown(ServerLevel level, LivingEntity caster, long seed) {
        int duration = Math.max(1, cfg().HaemalCrown.durationTicks);
        // put replaces any existing crown without sending that crown's end effect, and its paid
        // set is discarded.
        CROWNS.put(caster.getUUID(), new Crown(level, caster, level.getGameTime() + duration, seed));
        Vec3 at = caster.position();
        fx(level, at, new BloodRiteFxPacket(5, caster.getId(),
                caster.getId(), at, at, duration, 0.0f, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 0.9f, 0.6f);
    }

    @Nullable
    private static Crown crownOf(LivingEntity entity) {
        // Compares identity like puppetOf.
        if (CROWNS.isEmpty()) {
            return null;
        }
        Crown crown = CROWNS.get(entity.getUUID());
        return crown != null && crown.caster == entity ? crown : null;
    }

    public static boolean crowned(LivingEntity entity) {
        return crownOf(entity) != null;
    }

    /**
     * Cost-application gate: under the crown, magicule costs are paid in
     * health instead, while any aura cost is still spent. Returns null = no
     * crown involvement (continue normally), TRUE = cast denied, FALSE = cost
     * paid by the crown, proceed without spending magicules.
     */
    @Nullable
    public static Boolean crownCost(LivingEntity entity, ManasSkillInstance instance,
                                    double auraCost, double magiculeCost) {
        // Null means the caller charges magicules as usual. That happens with no crowns, a zero
        // cost, on the client, or when the entity has infinite materials.
        if (CROWNS.isEmpty() || magiculeCost <= 0.0d || entity.level().isClientSide()
                || entity.hasInfiniteMaterials()) {
            return null;
        }
        Crown crown = crownOf(entity);
        if (crown == null) {
            return null;
        }
        var cfg = cfg().HaemalCrown;
        // What the magicule cost would have been on this body.
        double scaledMagicule = magiculeCost
                * entity.getAttributeValue(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        float health = (float) Math.max(cfg.minimumHealthCost,
                scaledMagicule / Math.max(1.0d, cfg.magiculePerHealth));
        // Affordability is checked before any aura is touched, so a refused cast costs nothing.
        if (!canSpill(entity, health)) {
            tooWeak(entity);
            return true;
        }
        // Aura is still paid normally; without enough of it the cast is refused.
        if (auraCost > 0.0d) {
            // A body without existence storage, or with too little aura, is refused before any
            // health is spent.
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (existence == null || existence.getAura() < auraCost) {
                if (entity instanceof Player aPlayer) {
                    aPlayer.displayClientMessage(Component.translatable("tensura.skill.lack_aura")
                            .withStyle(ChatFormatting.RED), true);
                }
                return true;
            }
            existence.setAura(existence.getAura() - auraCost);
            existence.markDirty();
        }
        // Health is spilled only after aura succeeds; the skill id is then recorded so crownBoost
        // will amplify it.
        spill(entity, health);
        crown.paid.add(instance.getSkillId());
        return false;
    }

    /** Damage hook: crown-paid or blood-school abilities of a crowned attacker get the damage multiplier. */
    public static float crownBoost(DamageSource source, float amount) {
        // While sharing is set, the relayed pact damage is not boosted.
        if (CROWNS.isEmpty() || sharing || !(source.getEntity() instanceof LivingEntity attacker)) {
            return amount;
        }
        Crown crown = crownOf(attacker);
        // Only a TensuraDamageSource carries the ability instance that eligibility needs.
        if (crown == null || !(source instanceof TensuraDamageSource sense)) {
            return amount;
        }
        ManasSkillInstance instance = sense.tensura$getAbilityInstance();
        if (instance == null) {
            return amount;
        }
        // Crown-paid skills and blood-school spells qualify. The multiplier is clamped at zero or
        // above. Example: 10 damage with multiplier 1.5 becomes 15.
        boolean eligible = crown.paid.contains(instance.getSkillId()) || bloodSchool(instance.getSkill());
        return eligible ? amount * Math.max(0f, cfg().HaemalCrown.damageMultiplier) : amount;
    }

    // ---- spell 4: Blood Tithe ----

    /**
     * Death hook: a bleeding victim releases an orb toward the nearest enemy
     * within range who knows Blood Tithe, limited per caster within a time window.
     */
    public static void tithe(LivingEntity victim) {
        // Needs a server level, a registered Blood Tithe and a victim that was bleeding when it
        // died.
        if (!(victim.level() instanceof ServerLevel level) || !BloodMagics.BLOOD_TITHE.isBound() || !bleeding(victim)) {
            return;
        }
        var cfg = cfg().BloodTithe;
        double radius = Math.max(1.0d, cfg.radius);
        // Picks the nearest living entity within a true sphere that is an enemy of the victim,
        // judged from the candidate's side, and knows Blood Tithe.
        LivingEntity caster = level.getEntitiesOfClass(LivingEntity.class,
                        victim.getBoundingBox().inflate(radius),
                        e -> e != victim && e.isAlive() && e.distanceToSqr(victim) <= radius * radius
                                && enemy(e, victim) && learned(e, BloodMagics.BLOOD_TITHE))
                .stream().min(Comparator.comparingDouble(victim::distanceToSqr)).orElse(null);
        if (caster == null) {
            return;
        }
        long now = level.getGameTime();
        ArrayDeque<Long> window = TITHES.computeIfAbsent(caster.getUUID(), u -> new ArrayDeque<>());
        // Sliding window: timestamps at least windowTicks old are dropped. Example: window 100,
        // maxOrbs 3, orbs at ticks 0, 20 and 50: a death at 90 is refused, while at 100 the tick-0
        // entry expires and the orb spawns.
        while (!window.isEmpty() && now - window.peekFirst() >= Math.max(1, cfg.windowTicks)) {
            window.pollFirst();
        }
        // A maxOrbs of 0 or below means no orb ever spawns.
        if (window.size() >= Math.max(0, cfg.maxOrbs)) {
            return; // per-caster orb cap within the window
        }
        window.addLast(now);
        long seed = level.getRandom().nextLong();
        Vec3 pos = victim.getBoundingBox().getCenter();
        double ang = level.getRandom().nextDouble() * Math.PI * 2.0d;
        // Launches in a random horizontal direction at 0.08 per tick, with 0.22 upward.
        Vec3 vel = new Vec3(Math.cos(ang) * 0.08d, 0.22d, Math.sin(ang) * 0.08d);
        ORBS.add(new Orb(level, caster, pos, vel, now, seed));
        fx(level, pos, new BloodRiteFxPacket(7, caster.getId(), -1,
                pos, vel, Math.max(0, cfg.hoverTicks), 0.0f, seed));
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.HONEY_BLOCK_FALL, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /**
     * Hover-then-rush steering: drift and slow down while hovering, then
     * turn toward the goal with a capped speed.
     */
    public static Vec3 orbStep(Vec3 pos, Vec3 vel, Vec3 goal, int age, int hover) {
        // While hovering, velocity decays by 18 percent per tick; example: 0.22 upward becomes
        // about 0.18 on the next tick.
        if (age < hover) {
            return vel.scale(0.82d);
        }
        Vec3 toward = goal.subtract(pos);
        double len = toward.length();
        // Keeps 78 percent of the old velocity and adds 0.20 per tick along the unit direction to
        // the goal. The length check avoids dividing by zero when the orb sits on the goal.
        Vec3 next = vel.scale(0.78d).add(len < 1.0E-4d ? Vec3.ZERO : toward.scale(0.20d / len));
        double speed = next.length();
        // Caps the speed at 1.1 blocks per tick, keeping the direction.
        if (speed > 1.1d) {
            next = next.scale(1.1d / speed);
        }
        return next;
    }

    private static void absorb(Orb orb) {
        var cfg = cfg().BloodTithe;
        LivingEntity caster = orb.caster;
        // Heals a fraction of max health; example: max 20 with healFraction 0.1 heals 2. A
        // negative fraction heals nothing.
        caster.heal((float) (caster.getMaxHealth() * Math.max(0.0d, cfg.healFraction)));
        IExistence existence = TensuraStorages.getExistenceFrom(caster);
        // The magicule refill is skipped with no existence storage or a non-positive config, and
        // never pushes past the maximum.
        if (existence != null && cfg.magicule > 0.0d) {
            double max = EnergyHelper.getMaxMagicule(caster);
            if (existence.getMagicule() < max) {
                existence.setMagicule(Math.min(max, existence.getMagicule() + cfg.magicule));
                existence.markDirty();
            }
        }
        Vec3 at = caster.getBoundingBox().getCenter();
        fx(orb.level, at, new BloodRiteFxPacket(8, caster.getId(),
                -1, at, at, 0, 1.0f, orb.seed));
        orb.level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_DRINK, SoundSource.PLAYERS, 0.9f, 0.7f);
    }

    // ---- spell 5: Blood Mark ----

    public static void mark(ServerLevel level, LivingEntity caster, LivingEntity target) {
        var cfg = cfg().BloodMark;
        int duration = Math.max(1, cfg.durationTicks);
        // Marks are kept for non-player casters too, but tickMarks drops their lists because no
        // player has that UUID.
        ArrayDeque<Mark> marks = MARKS.computeIfAbsent(caster.getUUID(), u -> new ArrayDeque<>());
        ServerPlayer viewer = caster instanceof ServerPlayer sp ? sp : null;
        // Re-marking the same prey refreshes in place (never doubles up).
        marks.removeIf(m -> m.target().equals(target.getUUID()));
        // Evicts oldest marks until there is room; maxMarks is at least 1. Example: with maxMarks
        // 3 and 3 marks, one is evicted before the add.
        while (marks.size() >= Math.max(1, cfg.maxMarks)) {
            Mark old = marks.pollFirst();
            // The removal packet reaches only a player caster, since only they were shown the
            // mark.
            if (old != null && viewer != null) {
                BloodRiteFxPacket.sendTo(viewer, new BloodRiteFxPacket(10,
                        caster.getId(), old.entityId(), Vec3.ZERO, Vec3.ZERO, 0, 0.0f, 0L));
            }
        }
        // The expiry is an absolute game time, read by tickMarks in the viewer's level.
        marks.addLast(new Mark(target.getUUID(), target.getId(), level.getGameTime() + duration));
        Vec3 at = target.position();
        // The mark is only shown to the caster, if they're a player.
        if (viewer != null) {
            BloodRiteFxPacket.sendTo(viewer, new BloodRiteFxPacket(9,
                    caster.getId(), target.getId(), at, at, duration, 0.0f, level.getRandom().nextLong()));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 0.5f);
        }
    }

    // ---- tick ----

    private static void tickPuppets(MinecraftServer server) {
        if (PUPPETS.isEmpty()) {
            return;
        }
        // Compared squared below, so breakDistance is in blocks.
        double limit = cfg().BloodPuppet.breakDistance;
        List<Puppet> ended = new ArrayList<>();
        Iterator<Puppet> it = PUPPETS.values().iterator();
        while (it.hasNext()) {
            Puppet p = it.next();
            // The static maps are shared by every server in the process, so each server ticks only
            // its own entries.
            if (p.level.getServer() != server) {
                continue;
            }
            LivingEntity t = p.target;
            LivingEntity caster = p.caster;
            // A bond ends on timeout, when either body dies, is removed or changes level, or when
            // they drift beyond breakDistance.
            boolean dead = p.level.getGameTime() >= p.until
                    || !t.isAlive() || t.isRemoved() || t.level() != p.level
                    || !caster.isAlive() || caster.isRemoved() || caster.level() != p.level
                    || caster.distanceToSqr(t) > limit * limit;
            if (dead) {
                // Removed through the iterator to avoid concurrent modification; end effects are
                // deferred until after the loop.
                it.remove();
                ended.add(p);
            } else {
                // Only bonds that survive this check are driven this tick.
                drive(p);
            }
        }
        for (Puppet p : ended) {
            endPuppet(p);
        }
    }

    /**
     * Ticks each kind of state once for the given server, in a fixed order.
     */
    public static void tickAll(MinecraftServer server) {
        tickPuppets(server);
        tickPacts(server);
        tickCrowns(server);
        tickOrbs(server);
        tickMarks(server);
    }

    private static void tickPacts(MinecraftServer server) {
        if (PACTS.isEmpty()) {
            return;
        }
        double limit = cfg().SanguinePact.breakDistance;
        List<Pact> ended = new ArrayList<>();
        Iterator<Pact> it = PACTS.values().iterator();
        while (it.hasNext()) {
            Pact p = it.next();
            if (p.level().getServer() != server) {
                continue;
            }
            LivingEntity a = p.caster();
            LivingEntity b = p.partner();
            // A pact ends on timeout, the death or removal of either body, the two bodies being in
            // different levels, or distance beyond breakDistance.
            boolean dead = p.level().getGameTime() >= p.until()
                    || !a.isAlive() || a.isRemoved()
                    || !b.isAlive() || b.isRemoved()
                    || a.level() != b.level()
                    || a.distanceToSqr(b) > limit * limit;
            if (dead) {
                it.remove();
                ended.add(p);
            }
        }
        for (Pact p : ended) {
            endPact(p);
        }
    }

    private static void tickCrowns(MinecraftServer server) {
        if (CROWNS.isEmpty()) {
            return;
        }
        List<Crown> ended = new ArrayList<>();
        Iterator<Crown> it = CROWNS.values().iterator();
        while (it.hasNext()) {
            Crown c = it.next();
            if (c.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = c.caster;
            // A crown has no distance rule; it ends only on timeout or the caster's death or
            // removal.
            if (c.level.getGameTime() >= c.until || !caster.isAlive() || caster.isRemoved()) {
                it.remove();
                ended.add(c);
            }
        }
        // End effects run after iteration, using the caster's position at that moment.
        for (Crown c : ended) {
            Vec3 at = c.caster.position();
            fx(c.level, at, new BloodRiteFxPacket(6, c.caster.getId(),
                    c.caster.getId(), at, at, 0, 0.0f, c.seed));
            c.level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_BREAK, SoundSource.PLAYERS, 1.2f, 0.5f);
        }
    }

    private static void tickOrbs(MinecraftServer server) {
        if (ORBS.isEmpty()) {
            return;
        }
        var cfg = cfg().BloodTithe;
        Iterator<Orb> it = ORBS.iterator();
        List<Orb> absorbed = new ArrayList<>();
        while (it.hasNext()) {
            Orb orb = it.next();
            if (orb.level.getServer() != server) {
                continue;
            }
            // Age counts game ticks since spawn, in the orb's own level.
            int age = (int) (orb.level.getGameTime() - orb.born);
            LivingEntity caster = orb.caster;
            // Lifetime is at least 20 ticks, whatever the config says.
            boolean expired = age > Math.max(20, cfg.orbLifeTicks);
            // An orb that expires, or whose caster is gone or in another level, fades with an
            // effect packet and grants nothing.
            if (expired || !caster.isAlive() || caster.isRemoved() || caster.level() != orb.level) {
                it.remove();
                fx(orb.level, orb.pos, new BloodRiteFxPacket(8,
                        caster.getId(), -1, orb.pos, orb.pos, 0, 0.0f, orb.seed));
                continue;
            }
            // The goal is recomputed every tick, so the orb chases a moving caster.
            Vec3 goal = caster.getBoundingBox().getCenter();
            orb.vel = orbStep(orb.pos, orb.vel, goal, age, cfg.hoverTicks);
            orb.pos = orb.pos.add(orb.vel);
            // Absorption only happens after hovering ends and within a squared distance of 0.8,
            // about 0.89 blocks.
            if (age >= cfg.hoverTicks && orb.pos.distanceToSqr(goal) < 0.8d) {
                it.remove();
                // The heal is deferred so that absorb runs only after iteration over ORBS has
                // finished.
                absorbed.add(orb); // applied after the loop
            }
        }
        for (Orb orb : absorbed) {
            absorb(orb);
        }
    }

    private static void tickMarks(MinecraftServer server) {
        // Runs only on every fifth server tick, so a mark can outlive its expiry by up to four
        // ticks.
        if (MARKS.isEmpty() || server.getTickCount() % 5 != 0) {
            return;
        }
        Iterator<Map.Entry<UUID, ArrayDeque<Mark>>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // The caster's UUID doubles as the viewer key; an offline player's list, or a
            // non-player's, is dropped without any removal packets.
            ServerPlayer viewer = server.getPlayerList().getPlayer(entry.getKey());
            ArrayDeque<Mark> marks = entry.getValue();
            if (viewer == null || marks.isEmpty()) {
                it.remove();
                continue;
            }
            // Marks are resolved in the viewer's current level, so a target in another dimension
            // is not found and is treated as gone.
            ServerLevel level = viewer.serverLevel();
            long now = level.getGameTime();
            marks.removeIf(m -> {
                var e = level.getEntity(m.target());
                // A mark ends on expiry, or when its entity is missing, not living or dead, and
                // the caster's client is told to remove it.
                boolean gone = now >= m.until() || !(e instanceof LivingEntity living) || !living.isAlive();
                if (gone) {
                    BloodRiteFxPacket.sendTo(viewer, new BloodRiteFxPacket(
                            10, viewer.getId(), m.entityId(),
                            Vec3.ZERO, Vec3.ZERO, 0, 0.0f, 0L));
                }
                return gone;
            });
        }
    }

    /** Drops all rite state. */
    public static void clear() {
        // Drops state without end effects or clearing mob targets, and resets sharing so a stale
        // flag cannot block later shares.
        PUPPETS.clear();
        PACTS.clear();
        CROWNS.clear();
        ORBS.clear();
        TITHES.clear();
        MARKS.clear();
        sharing = false;
    }
}
