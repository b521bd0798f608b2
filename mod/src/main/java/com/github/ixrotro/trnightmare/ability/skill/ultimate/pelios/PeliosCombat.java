/*
 * Runs the server-side combat for the Pelios skill on top of the shared Chromas helpers: a ring of
 * Gaster Blasters, Awakening's duality and poly steps, three rift actions picked from a radial
 * menu, followers that echo Chromas beams, and the Darker domain. Four static maps keyed by entity
 * UUID hold state that spans entities: domains, banishes, curses and menu-release suppression.
 * Per-user timers live in the skill instance tag as game-time deadlines. The per-user tick drives
 * followers and the domain, and the server tick holds banished targets and returns them. Event and
 * damage hooks read the maps to cancel casts and damage, while forget, logout and restoreAll empty
 * them.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.pelios;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PeliosSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasLayout;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.GasterBlasters;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.ChromasConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PeliosConfig;
import com.github.ixrotro.trnightmare.network.play2client.ChromasFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PeliosFxPacket;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pelios combat actions: the Gaster‑Blaster bombardment, Awakening,
 * the rift menu (Void Step / Banish / Rift Ambush),
 * the Followers, Darker, and the passive layers.
 */
public final class PeliosCombat {

    /** Shared rift radial menu. */
    public static final ResourceLocation MENU_RIFT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "pelios_rift");

    /** Rift entries; the index is what gets stored. */
    public static final String[] RIFT_IDS = {"void_step", "banish", "rift_ambush"};
    /**
     * Indices into RIFT_IDS. The chosen index is stored under TAG_RIFT and read back by armedRift,
     * so these must stay in step with the array order.
     */
    public static final int RIFT_STEP = 0;
    public static final int RIFT_BANISH = 1;
    public static final int RIFT_AMBUSH = 2;

    /**
     * Tag keys in the skill instance's CompoundTag. The three time keys hold absolute game-time
     * deadlines, with 0 meaning inactive, and the count key holds the number of followers
     * summoned.
     */
    public static final String TAG_RIFT = "PeliosRift";
    public static final String TAG_FOLLOWERS = "PeliosFollowersUntil";
    public static final String TAG_FOLLOWER_COUNT = "PeliosFollowerCount";
    public static final String TAG_DARKER = "PeliosDarkerUntil";

    /** Void blaster beam and eye colours. */
    public static final int VOID_BEAM = 0xC9A0FF;
    /**
     * Passed as the beam and eye colours in every GasterBlasters.Spec that voidBlaster builds.
     */
    public static final int VOID_EYE = 0xF0E0FF;

    /**
     * Static utility holder; it is never instantiated.
     */
    private PeliosCombat() {}

    /**
     * Reads the config on every call, so changes to PeliosConfig apply at the next action without
     * caching.
     */
    private static PeliosConfig cfg() { return PeliosConfig.get(); }

    /**
     * Game time of the user's own level, used as the clock for every deadline stored here.
     */
    private static long now(LivingEntity user) {
        return user.level().getGameTime();
    }

    /**
     * Routes player-facing chat through PeliosSkill so every message is formatted the same way.
     */
    private static void message(LivingEntity user, net.minecraft.network.chat.Component text) {
        PeliosSkill.message(user, text);
    }

    // ======================================================================
    // Silencing hook — cursed by Pelios.
    // ======================================================================

    /** Glyph alphabet for the garbled (illegible) activations. */
    private static final String GLYPHS = "☜☞☝☟✋✌✍☠☢☣✡☪☯☮♈♉♊♋♌♍♎♏♐♑♒♓✈☀☁☂";

    /** Cursed entity uuid → game time the curse lasts until. */
    private static final Map<UUID, Long> CURSED = new HashMap<>();

    /**
     * Guards hook() so the two listeners are registered once per class load, however often hook()
     * is called.
     */
    private static boolean hooked;

    /** Subscribe Pelios's server‑side passive event handlers. */
    public static void hook() {
        // A second call returns here; without this check each call would add another pair of
        // listeners, each doing its own misfire roll and message.
        if (hooked) return;
        hooked = true;
        // Banished entities cannot cast at all; cursed ones may misfire.
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) ->
                blocks(owner, instance.get())
                        ? EventResult.interruptFalse()
                        : EventResult.pass());
        // Toggling runs through the same check as activation, so a toggle skill can't be used to
        // get around a banish or curse.
        SkillEvents.TOGGLE_SKILL.register((instance, owner) ->
                blocks(owner, instance.get())
                        ? EventResult.interruptFalse()
                        : EventResult.pass());
    }

    /**
     * Decides whether a cast is cancelled. A banished owner is blocked for every skill, Pelios
     * included, because that check comes before the Pelios exemption. A cursed owner is blocked
     * only while the curse deadline has not passed, only for non-Pelios skills, and only when a
     * roll falls below the clamped misfire chance. Client-side calls and a null instance never
     * block.
     */
    private static boolean blocks(LivingEntity owner, @org.jetbrains.annotations.Nullable ManasSkillInstance instance) {
        if (owner == null || owner.level().isClientSide() || instance == null) return false;
        if (BANISHES.containsKey(owner.getUUID())) return true;
        Long until = CURSED.get(owner.getUUID());
        // A curse whose deadline equals the current tick still counts; it ends only once game time
        // is past it.
        if (until == null || until < owner.level().getGameTime()) return false;
        if (instance.getSkill() instanceof PeliosSkill) return false;
        // The chance is clamped to 0..1, so a config of 1.5 blocks every roll and a negative value
        // blocks none.
        if (owner.getRandom().nextDouble() >= net.minecraft.util.Mth.clamp(cfg().curseMisfireChance, 0.0, 1.0)) {
            return false;
        }
        ManasSkill skill = instance.getSkill();
        // Falls back to the skill id's string form when the skill has no display name, so garble
        // always receives text.
        String name = skill.getName() == null ? String.valueOf(instance.getSkillId())
                : skill.getName().getString();
        message(owner, net.minecraft.network.chat.Component.translatable(
                "trnightmare.pelios.curse.misfire", garble(name))
                .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.PLAYERS, 0.8f, 0.5f);
        // Returning true makes the event handler answer interruptFalse, which cancels the
        // activation or toggle.
        return true;
    }

    /** Deterministic glyph garbling: same name reads the same every time. */
    public static String garble(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) { out.append(c); continue; }
            out.append(GLYPHS.charAt(Math.floorMod(c * 31 + 7, GLYPHS.length())));
        }
        return out.toString();
    }

    // ======================================================================
    // Damage multipliers
    // ======================================================================

    /**
     * Gaster Hands multiplier: constant, times the Darker multiplier
     * inside the domain.
     */
    public static double handsPower(ManasSkillInstance instance, LivingEntity user) {
        // Returns the neutral factor 1 for any non-Pelios instance, so callers can multiply by it
        // unconditionally.
        if (!PeliosSkill.is(instance)) return 1;
        PeliosConfig cfg = cfg();
        // Negative config values are clamped to 0 rather than flipping the sign of the damage.
        double p = Math.max(0, cfg.handsPowerMultiplier);
        if (inDomain(user)) p *= Math.max(0, cfg.darkerHandsMultiplier);
        return p;
    }

    // ======================================================================
    // Domain — The Darker
    // ======================================================================

    /** Owner uuid → active domain. */
    private static final Map<UUID, Domain> DOMAINS = new HashMap<>();

    /**
     * One live domain. It keeps its level so checks from another dimension fail, a fixed center
     * taken at cast time, and start and until as game ticks.
     */
    private record Domain(ServerLevel level, Vec3 center, long start, long until) {}

    /**
     * Whether the user stands inside their own Darker. Inside it the user's
     * cooldowns are waived and the hands power is multiplied.
     */
    public static boolean inDomain(LivingEntity user) {
        // Only the user's own domain counts; standing inside someone else's Darker gives nothing.
        Domain domain = DOMAINS.get(user.getUUID());
        if (domain == null || domain.level() != user.level()) return false;
        double r = radius(domain, now(user));
        // Compares squared distances, so no square root is taken. The radius is the current,
        // still-growing one, so early on only a small area near the center counts.
        return user.position().distanceToSqr(domain.center()) <= r * r;
    }

    /**
     * Current radius: grows from 5% to the full radius over the configured
     * grow time.
     */
    private static double radius(Domain domain, long now) {
        // Grow time in ticks, at least 1 so the division below never divides by zero.
        PeliosConfig cfg = cfg();
        double grow = Math.max(1, cfg.darkerGrowSeconds * 20.0);
        // Fraction of growth elapsed, clamped to 0.05..1. For example, with a radius of 20 and a 5
        // s grow (100 ticks), the radius is 1 block at cast, 6 blocks 30 ticks in, and 20 blocks
        // from tick 100 on.
        return Math.max(0, cfg.darkerRadius)
                * net.minecraft.util.Mth.clamp((now - domain.start()) / grow, 0.05, 1.0);
    }

    /**
     * Delegates to the Chromas cooldown check. The mode numbers are cooldown slots: 0 blaster, 3
     * awakening, 4 rift, 5 followers, 6 darker.
     */
    private static boolean cooling(ManasSkillInstance instance, LivingEntity user, int mode) {
        return ChromasCombat.cooling(instance, user, mode);
    }

    /**
     * Every rift action ends through this helper, so a rift cast inside the user's own domain
     * leaves no cooldown behind.
     */
    private static void cooldown(ManasSkillInstance instance, LivingEntity user, int seconds, int mode) {
        // No cooldowns inside the user's own domain.
        if (!inDomain(user)) instance.setCoolDown(Math.max(0, seconds), mode);
    }

    // ======================================================================
    // Ticking
    // ======================================================================

    public static void tick(PeliosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // Shared Chromas per-tick work.
        ChromasCombat.tick(skill, instance, user);
        // One timestamp for the whole tick, so followers and the domain see the same time.
        long now = now(user);
        PeliosConfig cfg = cfg();

        // Once a second: re-sync upgrades and roll for nearby mobs to lose track of the user.
        if (user.tickCount % 20 == 0) {
            PeliosSkill.syncUpgrades(instance, user);
            untrack(user);
        }
        // Players get the presence FX every `refresh` ticks (at least 5) with a lifetime of
        // refresh + 15, so consecutive effects overlap. Non-players get it every tick with a fixed
        // 115-tick lifetime.
        int refresh = Math.max(5, cfg.presenceRefreshTicks);
        if (!(user instanceof ServerPlayer) || now % refresh == 0) {
            PeliosFxPacket.send(user, 2, user.position(), user.position(),
                    0, user instanceof ServerPlayer ? refresh + 15 : 115, 0, 0);
        }

        // Pull the user back up when they fall far below the world.
        if (user.level() instanceof ServerLevel level
                && user.getY() < level.getMinBuildHeight() - 24.0) rescue(level, user);
        // A zero or missing TAG_FOLLOWERS value means no followers, so the block below is skipped.
        CompoundTag tag = instance.getOrCreateTag();
        long followers = tag.getLong(TAG_FOLLOWERS);
        if (followers > 0) {
            // Expiry runs through endFollowers, which also starts the followers cooldown and sends
            // the end FX.
            if (now >= followers) {
                endFollowers(instance, user);
            } else if (!(user instanceof ServerPlayer) || now % 20 == 0) {
                // The FX carries the stored follower count so the client can draw the right
                // formation size.
                PeliosFxPacket.send(user, 3, user.position(), user.position(),
                        0, user instanceof ServerPlayer ? 35 : 115,
                        tag.getInt(TAG_FOLLOWER_COUNT), 0);
            }
        }

        // Runs last, after followers, and may end the domain this same tick.
        tickDomain(instance, user, now);
    }

    /** Ends everything the user has running: followers, domain and their banishes. */
    public static void forget(ManasSkillInstance instance, LivingEntity user) {
        // Clears followers, the domain and the banishes this user cast, but not curses on other
        // entities. Unlike endFollowers and endDomain, it starts no cooldowns and sends no
        // messages.
        SKIP_RELEASE.remove(user.getUUID());
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_FOLLOWERS) > 0) {
            tag.putLong(TAG_FOLLOWERS, 0);
            // FX kind 4 goes out whenever followers are dismissed, whether here or in
            // endFollowers.
            PeliosFxPacket.send(user, 4, user.position(), user.position(), 0, 0, 0, 0);
        }
        if (DOMAINS.remove(user.getUUID()) != null) {
            PeliosFxPacket.send(user, 9, user.position(), user.position(), 0, 0, 0, 0);
        }
        // The deadline is zeroed even when no domain was in the map, so the tag can't outlive the
        // runtime state.
        tag.putLong(TAG_DARKER, 0);
        // Iterates over a copy, because restore removes entries from BANISHES during the loop.
        // Restoring with damage false means an early end never lands the return hit.
        for (Banish banish : new ArrayList<>(BANISHES.values())) {
            if (banish.owner == user) restore(banish, false);
        }
    }

    /** Drops the entity's own state when it leaves. */
    public static void logout(LivingEntity entity) {
        // Handles the entity as a target, not as a caster: its own banish, curse and domain are
        // dropped. Banishes it cast on others are left for tickBanishes, which restores them
        // without damage once it sees the owner removed.
        SKIP_RELEASE.remove(entity.getUUID());
        CURSED.remove(entity.getUUID());
        Banish own = BANISHES.get(entity.getUUID());
        if (own != null) restore(own, false);
        if (DOMAINS.remove(entity.getUUID()) != null) {
            PeliosFxPacket.send(entity, 9, entity.position(), entity.position(), 0, 0, 0, 0);
        }
    }

    /** Mobs targeting the user may lose track of them. */
    private static void untrack(LivingEntity user) {
        // Chance is clamped to 0..1, and a zero or negative value returns early without scanning
        // for entities.
        double chance = Mth.clamp(cfg().untrackChance, 0.0, 1.0);
        if (chance <= 0.0) return;
        // Only mobs within 32 blocks whose current target is this user are rolled, each one
        // independently.
        for (Mob mob : user.level().getEntitiesOfClass(Mob.class, user.getBoundingBox().inflate(32.0),
                m -> m.getTarget() == user)) {
            if (user.getRandom().nextDouble() < chance) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
    }

    /**
     * Moves the user onto the surface of their column, or to world spawn
     * when the column has no ground.
     */
    private static void rescue(ServerLevel level, LivingEntity user) {
        // MOTION_BLOCKING heightmap at the user's column gives the first position above the
        // highest blocking block. Y 0 in the query is ignored by the heightmap lookup.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                BlockPos.containing(user.getX(), 0, user.getZ()));
        // A height at or below the minimum build height means the column is empty, so the code
        // uses the top of the world spawn column instead.
        if (top.getY() <= level.getMinBuildHeight()) {
            top = level.getSharedSpawnPos();
            top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, top);
        }
        Vec3 from = user.position();
        // Centers on the block and lifts 0.1 so the user lands on the surface rather than inside
        // it. Fall distance and velocity are reset so the drop does no damage.
        user.teleportTo(top.getX() + 0.5, top.getY() + 0.1, top.getZ() + 0.5);
        user.setDeltaMovement(Vec3.ZERO);
        user.fallDistance = 0F;
        PeliosFxPacket.send(user, 11, from, user.position(),
                1F, 20, 0, level.getRandom().nextLong());
    }

    // ======================================================================
    // Passive protection
    // ======================================================================

    /**
     * Whether incoming damage is cancelled: fall and void damage always,
     * attacks by another entity by chance.
     */
    public static boolean passive(LivingEntity victim, DamageSource source) {
        // Entities without a Pelios instance get no protection.
        ManasSkillInstance instance = PeliosSkill.instance(victim);
        if (instance == null) return false;
        // Kill commands always go through.
        if (source.is(DamageTypes.GENERIC_KILL)) return false;
        // Fall and out-of-world damage skip this block and are cancelled outright; everything else
        // needs an attacker and a successful phase roll.
        if (!source.is(DamageTypeTags.IS_FALL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            // Only damage from another entity can be phased through.
            Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
            // Self-inflicted, unattributed and invulnerability-bypassing damage is never phased.
            if (attacker == null || attacker == victim || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
            PeliosConfig cfg = cfg();
            // Mastery as a 0..1 fraction; a max mastery under 1 is treated as 1, so there is no
            // division by zero.
            double mastery = Mth.clamp(instance.getMastery() / Math.max(1.0, instance.getMaxMastery()), 0.0, 1.0);
            // Chance is base + per-mastery * fraction, capped at the max. For example, base 0.1,
            // per-mastery 0.3 and half mastery give 0.25, unless the max is lower.
            double chance = Math.min(Math.max(0, cfg.phaseMaxChance),
                    Math.max(0, cfg.phaseBaseChance) + Math.max(0, cfg.phaseMasteryChance) * mastery);
            if (victim.getRandom().nextDouble() >= chance) return false;
            PeliosFxPacket.send(victim, 1, victim.position(), victim.position(),
                    victim.getBbHeight(), 12, 0, victim.getRandom().nextLong());
            victim.level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 1.8f);
            return true;
        }
        return true;
    }

    /** Banished entities neither take normal damage nor deal any. */
    public static boolean banishedBlocks(LivingEntity victim, DamageSource source) {
        // Fast path: with nothing banished, no lookups are needed on each damage event.
        if (BANISHES.isEmpty()) return false;
        // A banished victim is immune except to invulnerability-bypassing sources. A banished
        // attacker's damage is cancelled whatever its type.
        if (BANISHES.containsKey(victim.getUUID())
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        Entity attacker = source.getEntity();
        return attacker != null && BANISHES.containsKey(attacker.getUUID());
    }

    /** Whether the entity is currently banished. */
    public static boolean banished(UUID id) {
        return BANISHES.containsKey(id);
    }

    // ======================================================================
    // Gaster Blaster full bombardment
    // ======================================================================

    public static void voidBlaster(PeliosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // Inside the user's own domain both the cooldown gate and the cooldown at the end are
        // skipped.
        boolean free = inDomain(user);
        if (!free && cooling(instance, user, 0)) return;
        PeliosConfig cfg = cfg();
        double range = Math.max(4, cfg.voidBlasterRange);
        LivingEntity target = ChromasCombat.pick(user, range);
        if (target == null) {
            ChromasCombat.noTarget(user);
            return;
        }
        boolean ring = PeliosSkill.has(user, instance, PeliosSkill.Upgrade.VOID_RING);
        // The ring upgrade swaps both the blaster count and the cooldown for their ring variants;
        // at least one blaster is always spawned.
        int count = Math.max(1, ring ? cfg.voidRingCount : cfg.voidBlasterCount);
        float scale = (float) Math.max(0.3, cfg.voidBlasterScale);
        // A surrounding ring around the locked entity, not one on its head.
        double radius = Math.max(1, cfg.voidBlasterRadius) + target.getBbWidth() * 0.5;
        // A random starting angle, so successive casts don't always open from the same side.
        double offset = user.getRandom().nextDouble() * (float) (Math.PI * 2.0);
        int stagger = Math.max(0, cfg.voidBlasterStagger);
        // Mastery is awarded once, on the first shot that connects.
        boolean[] awarded = new boolean[1];
        Vec3 aim = ChromasCombat.center(target);
        for (int i = 0; i < count; i++) {
            // Evenly spaced: with count 6 each blaster sits π/3 further round from the last.
            double ang = offset + (float) (Math.PI * 2.0) * i / count;
            // Without the ring upgrade, even-indexed blasters sit at 0.6 of the height and odd
            // ones at the full height. With it, all sit at the full height.
            double lift = Math.max(0, cfg.voidBlasterHeight) * (ring ? 1.0 : 0.6 + 0.4 * (i % 2));
            Vec3 origin = target.position().add(
                    Math.cos(ang) * radius, target.getBbHeight() * 0.5 + lift,
                    Math.sin(ang) * radius);
            // Each blaster charges a little later than the one before.
            int charge = Math.max(1, cfg.voidBlasterChargeTicks) + i * stagger;
            PeliosFxPacket.send(user, 0, origin, aim, scale * 1.4f,
                    charge + Math.max(1, cfg.voidBlasterBeamTicks) + 10, 0, user.getRandom().nextLong());
            GasterBlasters.Spec spec = GasterBlasters.Spec
                    .of((float) cfg.voidBlasterDamage, scale,
                            VOID_BEAM, VOID_EYE)
                    .timing(charge, cfg.voidBlasterBeamTicks)
                    .reach(radius + lift + 16.0, 0.9 * scale);
            GasterBlasters.spawn(user, skill, instance, 0,
                    origin, target, aim, spec, struck -> {
                        // The callback runs once per blaster; only the first one that strikes
                        // anything awards mastery.
                        if (!struck.isEmpty() && !awarded[0]) {
                            awarded[0] = true;
                            instance.addMasteryPoint(user);
                        }
                    });
        }
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.6f, 1.8f);
        if (!free) instance.setCoolDown(Math.max(0, ring ? cfg.voidRingCooldownSeconds : cfg.voidBlasterCooldownSeconds), 0);
    }

    // ======================================================================
    // Awakening — Chromas's poly state with Pelios values
    // ======================================================================

    public static void awakening(PeliosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // Awakening is a three-step toggle: an active poly state ends, duality moves to poly, and
        // otherwise duality begins.
        if (ChromasCombat.polyActive(instance, user)) {
            ChromasCombat.endPoly(instance, user);
            return;
        }
        if (ChromasCombat.dualityActive(instance, user)) {
            // Poly can only begin once its recovery time has passed.
            long ready = instance.getOrCreateTag().getLong("ChromasPolyReady");
            long now = now(user);
            if (ready > now) {
                // Rounds the wait up to whole seconds: 21 ticks remaining shows 2 and 20 ticks
                // shows 1.
                message(user, net.minecraft.network.chat.Component.translatable(
                        "trnightmare.pelios.awakening.recovering", (ready - now + 19) / 20)
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
                return;
            }
            ChromasCombat.beginPoly(instance, user);
            return;
        }
        // The first activation enters duality.
        if (cooling(instance, user, 3)) return;
        ChromasCombat.beginDuality(instance, user);
        message(user, net.minecraft.network.chat.Component.translatable(
                "trnightmare.pelios.awakening.step").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    }

    // ======================================================================
    // Shared rift radial — Void Step / Banish / Rift Ambush
    // ======================================================================

    public static boolean riftUnlocked(LivingEntity user, ManasSkillInstance instance, int action) {
        // Unknown indices are treated as locked.
        return switch (action) {
            case RIFT_STEP -> PeliosSkill.has(user, instance, PeliosSkill.Upgrade.VOID_STEP);
            case RIFT_BANISH -> PeliosSkill.has(user, instance, PeliosSkill.Upgrade.BANISH);
            case RIFT_AMBUSH -> PeliosSkill.has(user, instance, PeliosSkill.Upgrade.RIFT_AMBUSH);
            default -> false;
        };
    }

    public static int armedRift(LivingEntity user, ManasSkillInstance instance) {
        // The stored index is clamped into range, and a locked or out-of-range choice falls back
        // to Void Step. For example, a stored 5 clamps to 2, and then Void Step is used if Rift
        // Ambush is locked.
        int action = Mth.clamp(instance.getOrCreateTag().getInt(TAG_RIFT), 0, RIFT_IDS.length - 1);
        return riftUnlocked(user, instance, action) ? action : RIFT_STEP;
    }

    /** Server: store the armed rift and swallow its triggered activation. */
    public static void riftSelect(ServerPlayer player, String inner, String outer, boolean commit) {
        ManasSkillInstance instance = PeliosSkill.instance(player);
        if (instance == null) return;
        // Recorded on every menu interaction, committed or not, so the skill activation that
        // follows closing the menu does not also fire a rift.
        SKIP_RELEASE.put(player.getUUID(), player.level().getGameTime());
        if (!commit) return;
        int action = -1;
        // `outer` is matched by id; anything that is not a rift id leaves action at -1 and is
        // ignored.
        for (int i = 0; i < RIFT_IDS.length; i++) if (RIFT_IDS[i].equals(outer)) action = i;
        if (action < 0) return;
        net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component
                .translatable("trnightmare.pelios.radial." + RIFT_IDS[action]);
        if (!riftUnlocked(player, instance, action)) {
            message(player, net.minecraft.network.chat.Component
                    .translatable("trnightmare.chromas.radial.locked_entry", name)
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        // Only an unlocked choice is stored, so armedRift normally reads back exactly what was
        // armed here.
        instance.getOrCreateTag().putInt(TAG_RIFT, action);
        instance.markDirty();
        message(player, net.minecraft.network.chat.Component
                .translatable("trnightmare.chromas.radial.armed",
                        name.copy().withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7f, 0.8f);
    }

    /**
     * Entity UUID → game time of the last radial interaction; each entry is consumed by the next
     * release.
     */
    private static final Map<UUID, Long> SKIP_RELEASE = new HashMap<>();

    private static boolean skipRelease(LivingEntity entity) {
        // The entry is removed whether or not it is still fresh, so a stale one can never swallow
        // a later release. It only counts within 100 ticks (5 s) of the menu use.
        Long skip = SKIP_RELEASE.remove(entity.getUUID());
        return skip != null && entity.level().getGameTime() - skip <= 100L;
    }

    public static void riftRelease(PeliosSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // The suppression check comes before the cooldown check, so a swallowed release does not
        // touch cooldowns.
        if (skipRelease(user)) return;
        // The cooldown gate does not apply inside the user's own domain.
        if (!inDomain(user) && cooling(instance, user, 4)) return;
        // armedRift guarantees the default branch only sees RIFT_STEP or a fallback to it.
        switch (armedRift(user, instance)) {
            case RIFT_BANISH -> banish(skill, instance, user);
            case RIFT_AMBUSH -> ambush(skill, instance, user);
            default -> voidStep(instance, user);
        }
    }

    // ---- Void Step: never into blocks ------------------------------------

    private static void voidStep(ManasSkillInstance instance, LivingEntity user) {
        if (!PeliosSkill.has(user, instance, PeliosSkill.Upgrade.VOID_STEP)) {
            message(user, net.minecraft.network.chat.Component
                    .translatable("trnightmare.chromas.locked").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        PeliosConfig cfg = cfg();
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1f);
        // The step reaches at least 2 blocks along the look vector from the eyes.
        Vec3 end = eye.add(look.scale(Math.max(2, cfg.voidStepRange)));
        // The ray stops at block colliders and ignores fluids, so the user can step across water
        // but not through walls.
        net.minecraft.world.phys.BlockHitResult hit = user.level().clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, user));
        // Step back from a hit block, then look up to three blocks higher
        // for room to stand.
        Vec3 goal = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? end : hit.getLocation().subtract(look.scale(0.6));
        Vec3 spot = null;
        // Tries the floored goal height and then up to 3 blocks above, taking the first height
        // where the user's current-pose box fits. For example, a goal at y 64.7 tries 64, 65, 66
        // and 67.
        for (int up = 0; up <= 3 && spot == null; up++) {
            Vec3 candidate = new Vec3(goal.x, Math.floor(goal.y) + up, goal.z);
            net.minecraft.world.phys.AABB box = user.getDimensions(user.getPose()).makeBoundingBox(candidate);
            if (user.level().noCollision(user, box)) spot = candidate;
        }
        // If none of the four heights has room, the step is refused with a message and no cooldown
        // is applied.
        if (spot == null) {
            message(user, net.minecraft.network.chat.Component
                    .translatable("trnightmare.pelios.step.blocked").withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        Vec3 from = user.position();
        user.teleportTo(spot.x, spot.y, spot.z);
        user.setDeltaMovement(Vec3.ZERO);
        user.fallDistance = 0;
        // hurtMarked forces the velocity change to sync to the client right away.
        user.hurtMarked = true;
        PeliosFxPacket.send(user, 11, from.add(0, user.getBbHeight() * 0.5, 0),
                spot.add(0, user.getBbHeight() * 0.5, 0), user.getBbHeight(), 24, 0, user.getRandom().nextLong());
        user.level().playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        user.level().playSound(null, spot.x, spot.y, spot.z, SoundEvents.PORTAL_TRAVEL,
                SoundSource.PLAYERS, 0.15f, 2.0f);
        cooldown(instance, user, cfg.voidStepCooldownSeconds, 4);
    }

    // ---- Banish: root in the void, then ruin ------------------------------

    private static final class Banish {
        /**
         * Tracks one banished target: who cast it, the skill and instance used for the return hit,
         * the deadline in game ticks, and the position it is held at.
         */
        final LivingEntity target, owner;
        final Skill skill;
        final ManasSkillInstance instance;
        final long until;
        final Vec3 pos;

        Banish(LivingEntity target, LivingEntity owner, Skill skill, ManasSkillInstance instance, long until) {
            this.target = target;
            this.owner = owner;
            this.skill = skill;
            this.instance = instance;
            this.until = until;
            // The hold position is taken when the banish is created, which is at cast time.
            this.pos = target.position();
        }
    }

    /**
     * Target UUID → its banish; a target can have at most one at a time.
     */
    private static final Map<UUID, Banish> BANISHES = new HashMap<>();

    private static void banish(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        if (!PeliosSkill.has(user, instance, PeliosSkill.Upgrade.BANISH)) {
            message(user, net.minecraft.network.chat.Component
                    .translatable("trnightmare.chromas.locked").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        PeliosConfig cfg = cfg();
        LivingEntity target = ChromasCombat.pick(user, Math.max(4, cfg.banishRange));
        if (target == null) {
            ChromasCombat.noTarget(user);
            return;
        }
        // Bosses are refused before any state changes or cooldown is applied.
        if (ReprisalCombat.isBoss(target)) {
            message(user, net.minecraft.network.chat.Component
                    .translatable("trnightmare.pelios.banish.boss", target.getDisplayName())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // Recasting on an already banished target silently does nothing, with no cooldown; the
        // original deadline stands.
        if (BANISHES.containsKey(target.getUUID())) return;
        // Duration in ticks, at least 10. For example, 2.5 s rounds to 50 ticks.
        int ticks = Math.max(10, (int) Math.round(cfg.banishSeconds * 20.0));
        Banish banish = new Banish(target, user, skill, instance, now(user) + ticks);
        BANISHES.put(target.getUUID(), banish);
        // Freeze the target and drop its aggression.
        target.setDeltaMovement(Vec3.ZERO);
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        Vec3 at = ChromasCombat.center(target);
        PeliosFxPacket.send(target, 5, at, at, target.getBbHeight(), ticks + 10, 0, 0);
        PeliosFxPacket.send(user, 0, at, user.getEyePosition(),
                Math.max(1f, target.getBbHeight()), 24, 0, user.getRandom().nextLong());
        user.level().playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.0f, 0.4f);
        message(user, net.minecraft.network.chat.Component
                .translatable("trnightmare.pelios.banish.start", target.getDisplayName(),
                        ChromasCombat.fmt(cfg.banishSeconds))
                .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
        cooldown(instance, user, cfg.banishCooldownSeconds, 4);
    }

    /** Server tick: holds banished targets and returns them when time runs out. */
    public static void tickBanishes(net.minecraft.server.MinecraftServer server) {
        // Runs once per server tick over all banishes, whatever level they are in.
        if (BANISHES.isEmpty()) return;
        // Iterates over a copy, because restore and remove change BANISHES during the loop.
        for (Banish banish : new ArrayList<>(BANISHES.values())) {
            LivingEntity target = banish.target;
            // Removed targets (dead or unloaded) are dropped with no return FX or damage.
            if (target.isRemoved()) {
                BANISHES.remove(target.getUUID());
                continue;
            }
            long now = target.level().getGameTime();
            // The return hit lands only at expiry with the owner still present; an owner that is
            // gone ends the banish early and harmlessly.
            if (now >= banish.until || banish.owner.isRemoved()) {
                restore(banish, !banish.owner.isRemoved());
                continue;
            }
            // Hold the target in place; the FX is refreshed every second.
            if (target.position().distanceToSqr(banish.pos) > 0.001) {
                target.teleportTo(banish.pos.x, banish.pos.y, banish.pos.z);
            }
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0;
            target.hurtMarked = true;
            if (target instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            // The hold FX lifetime is the remaining ticks plus 10, at least 10, so each
            // once-a-second refresh lasts past the next.
            if (now % 20L == 0L) {
                Vec3 at = ChromasCombat.center(target);
                PeliosFxPacket.send(target, 5, at, at, target.getBbHeight(),
                        (int) Math.max(10, banish.until - now + 10), 0, 0);
            }
        }
    }

    /**
     * Returns the target to where it was banished; with {@code damage} set,
     * the return hit lands.
     */
    private static void restore(Banish banish, boolean damage) {
        LivingEntity target = banish.target;
        // The entry is removed first, so the target stops being treated as banished by the damage
        // and cast hooks before the return hit below.
        BANISHES.remove(target.getUUID());
        if (target.isRemoved()) return;
        if (target.position().distanceToSqr(banish.pos) > 0.001) {
            target.teleportTo(banish.pos.x, banish.pos.y, banish.pos.z);
        }
        target.setDeltaMovement(Vec3.ZERO);
        Vec3 at = ChromasCombat.center(target);
        PeliosFxPacket.send(target, 6, at, at, 0, 0, 0, 0);
        PeliosFxPacket.send(target, 0, at, at.add(0, 0, 1),
                Math.max(1f, target.getBbHeight()), 20, 0, target.getRandom().nextLong());
        target.level().playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        if (damage && target.isAlive()) {
            PeliosConfig cfg = cfg();
            // Spiritual part of the return hit, as a share of its damage.
            double share = cfg.banishDamage > 0.0 ? cfg.banishSpiritual / cfg.banishDamage : 0.0;
            // Mastery goes to the original caster only when the return hit reports it landed.
            if (ChromasCombat.hit(banish.skill, banish.instance, banish.owner, target,
                    TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg.banishDamage, share,
                    4)) {
                banish.instance.addMasteryPoint(banish.owner);
            }
        }
    }

    /** Returns every banished target and clears all tracked state. */
    public static void restoreAll() {
        // restore already removes each entry; the clears below also wipe domains, curses and
        // pending release suppression, leaving all four maps empty.
        for (Banish banish : new ArrayList<>(BANISHES.values())) restore(banish, false);
        BANISHES.clear();
        DOMAINS.clear();
        CURSED.clear();
        SKIP_RELEASE.clear();
    }

    // ---- Rift Ambush: the whole heap, at once, from everywhere ------------

    /** The seven ambush types in their staggered salvo order. */
    private static final List<ResourceKey<DamageType>> AMBUSH_TYPES = List.of(
            TensuraDamageTypes.GRAVITY_ELEMENTAL,
            TensuraDamageTypes.FIRE_ELEMENTAL,
            TensuraDamageTypes.BULLET_MAGIC,
            TensuraDamageTypes.MAGIC_GENERIC,
            TensuraDamageTypes.WATER_ELEMENTAL,
            TensuraDamageTypes.SEVERER_BLADE,
            TensuraDamageTypes.DARKNESS_ELEMENTAL);

    /**
     * Arrival point of one ambush strike on a ring around the center,
     * rotated by the seed.
     */
    public static Vec3 ambushPoint(Vec3 center, double radius, int index, int count, long seed) {
        // Heights cycle below, level with and above the center.
        double ang = (float) (Math.PI * 2.0) * index / Math.max(1, count) + (seed & 0xF) * 0.3;
        // index % 3 gives -1, 0 or +1 times 0.45 * radius. For example, with radius 10, indices 0,
        // 1 and 2 sit at -4.5, 0 and +4.5.
        double y = ((index % 3) - 1) * radius * 0.45;
        return center.add(Math.cos(ang) * radius, y, Math.sin(ang) * radius);
    }

    private static void ambush(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        if (!PeliosSkill.has(user, instance, PeliosSkill.Upgrade.RIFT_AMBUSH)) {
            message(user, net.minecraft.network.chat.Component
                    .translatable("trnightmare.chromas.locked").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        PeliosConfig cfg = cfg();
        LivingEntity target = ChromasCombat.pick(user, Math.max(4, cfg.ambushRange));
        if (target == null) {
            ChromasCombat.noTarget(user);
            return;
        }
        // The same seed goes to the client FX, so both sides can place the strikes identically.
        long seed = user.getRandom().nextLong();
        double radius = Math.max(1.0, cfg.ambushRadius) + target.getBbWidth() * 0.5;
        Vec3 at = ChromasCombat.center(target);
        PeliosFxPacket.send(target, 7, at, at,
                (float) radius, 24, 7, seed);
        user.level().playSound(null, at.x, at.y, at.z, SoundEvents.PORTAL_TRIGGER,
                SoundSource.PLAYERS, 0.5f, 2.0f);
        // Computed once at cast, so leaving the domain before the strikes land doesn't lower their
        // damage.
        double power = handsPower(instance, user);
        double share = ChromasConfig.get().spiritualShare;
        // Mastery is awarded once, on the first strike that connects.
        boolean[] awarded = new boolean[1];
        for (int i = 0; i < 7; i++) {
            // One strike per type, a tick apart.
            ResourceKey<DamageType> type = AMBUSH_TYPES.get(i);
            // Strikes land 8 to 14 ticks after the cast, one per tick in AMBUSH_TYPES order. A
            // strike is skipped if the target died or changed level, but its sound still plays.
            ChromasCombat.schedule(user, now(user) + 8L + i, () -> {
                if (target.isAlive() && target.level() == user.level()
                        && ChromasCombat.hit(skill, instance, user, target, type,
                                cfg.ambushDamage * power, share, 4)
                        && !awarded[0]) {
                    awarded[0] = true;
                    instance.addMasteryPoint(user);
                }
                user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8f, 0.7f);
            });
        }
        cooldown(instance, user, cfg.ambushCooldownSeconds, 4);
    }

    // ======================================================================
    // Followers
    // ======================================================================

    public static void followers(ManasSkillInstance instance, LivingEntity user) {
        PeliosConfig cfg = cfg();
        if (!PeliosSkill.has(user, instance, PeliosSkill.Upgrade.FOLLOWERS)) {
            message(user, net.minecraft.network.chat.Component
                    .translatable("trnightmare.chromas.locked").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Activating again while they are out dismisses them.
        if (tag.getLong(TAG_FOLLOWERS) > now(user)) {
            endFollowers(instance, user);
            return;
        }
        // The cooldown gate runs only after the dismiss check, so followers can always be
        // dismissed even while cooling.
        if (cooling(instance, user, 5)) return;
        int count = Math.max(1, PeliosSkill.has(user, instance, PeliosSkill.Upgrade.FOLLOWER_CHORUS)
                ? cfg.followerChorusCount : cfg.followerCount);
        // The duration is at least 1 second. For example, 30 s at game time 1000 stores 1600.
        tag.putLong(TAG_FOLLOWERS, now(user) + Math.max(1, cfg.followerSeconds) * 20L);
        tag.putInt(TAG_FOLLOWER_COUNT, count);
        instance.markDirty();
        PeliosFxPacket.send(user, 3, user.position(), user.position(), 0, 35, count, 0);
        message(user, net.minecraft.network.chat.Component
                .translatable("trnightmare.pelios.followers.summon", count)
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    private static void endFollowers(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_FOLLOWERS, 0);
        instance.markDirty();
        // Starts the followers cooldown on both expiry and dismissal, directly rather than through
        // cooldown(), so it applies even inside the domain.
        instance.setCoolDown(Math.max(0, cfg().followerCooldownSeconds), 5);
        PeliosFxPacket.send(user, 4, user.position(), user.position(), 0, 0, 0, 0);
        message(user, net.minecraft.network.chat.Component.translatable("trnightmare.pelios.followers.leave")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
    }

    /**
     * While Followers is active, each follower mirrors a Chromas beam at the
     * target from its formation slot. Colours 3 and 4 are not echoed.
     */
    public static void echo(Skill skill, ManasSkillInstance instance, LivingEntity user,
                            int colour, @org.jetbrains.annotations.Nullable LivingEntity target, double baseDamage) {
        // Skipped unless the instance is Pelios, a target exists, the colour is echoed and
        // followers are still active. There is no cooldown and no mastery here.
        if (!PeliosSkill.is(instance)) return;
        if (target == null) return;
        if (colour == 3 || colour == 4) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_FOLLOWERS) <= now(user)) return;
        PeliosConfig cfg = cfg();
        int count = Math.max(1, tag.getInt(TAG_FOLLOWER_COUNT));
        // Each follower deals base * followerShare * handsPower, so the domain multiplier applies
        // to echoes too.
        double damage = baseDamage * Math.max(0, cfg.followerShare) * handsPower(instance, user);
        double s = ChromasLayout.scale(user);
        int rgb = ChromasLayout.color(colour);
        for (int i = 0; i < count; i++) {
            // Formation slot from the user's position and body yaw, raised 1.5 blocks scaled by
            // the user's size.
            Vec3 from = ChromasLayout.follower(user.position(), user.yBodyRot, s, i, count).add(0, 1.5 * s, 0);
            // Flight time is computed once, from where the target is at echo time.
            int ticks = ChromasCombat.flight(from, ChromasCombat.center(target), 1.2, 1.2);
            // Staggered two ticks apart.
            int delay = 3 + i * 2;
            int slot = i;
            ChromasCombat.schedule(user, now(user) + delay, () -> {
                if (!target.isAlive() || target.level() != user.level()) return;
                ChromasFxPacket.send(user, target.getId(), 8, from,
                        ChromasCombat.center(target), 0.7f, ticks, rgb, slot, user.getRandom().nextLong());
                // Damage is scheduled for when the beam arrives, and this second schedule is
                // relative to when the beam was fired. Only the level is rechecked at impact, not
                // whether the target is alive.
                ChromasCombat.schedule(user, now(user) + ticks, () -> {
                    if (target.level() == user.level()) {
                        ChromasCombat.hit(skill, instance, user, target,
                                TensuraDamageTypes.MAGIC_GENERIC, damage,
                                ChromasConfig.get().spiritualShare, 5);
                    }
                });
            });
        }
    }

    // ======================================================================
    // Darker — blindness & darkness, curse
    // ======================================================================

    public static void darker(ManasSkillInstance instance, LivingEntity user) {
        PeliosConfig cfg = cfg();
        if (!PeliosSkill.has(user, instance, PeliosSkill.Upgrade.DARKER)) {
            message(user, net.minecraft.network.chat.Component
                    .translatable("trnightmare.chromas.locked").withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        // Pressing the key again ends the domain early.
        if (DOMAINS.containsKey(user.getUUID())) {
            endDomain(instance, user);
            return;
        }
        if (cooling(instance, user, 6)) return;
        // Domains need a ServerLevel for the entity scan in tickDomain, so client-side calls stop
        // here.
        if (!(user.level() instanceof ServerLevel level)) return;
        long now = now(user);
        int ticks = Math.max(1, cfg.darkerSeconds) * 20;
        // The center is fixed at the cast position; the user may walk out of it, and then inDomain
        // no longer holds.
        DOMAINS.put(user.getUUID(), new Domain(level, user.position(), now, now + ticks));
        // The tag mirrors the deadline, but DOMAINS is what every check reads.
        instance.getOrCreateTag().putLong(TAG_DARKER, now + ticks);
        instance.markDirty();
        PeliosFxPacket.send(user, 8, user.position(), user.position(),
                (float) Math.max(1, cfg.darkerRadius), ticks + 10,
                (int) Math.round(Math.max(1, cfg.darkerGrowSeconds * 20.0)), now);
        message(user, net.minecraft.network.chat.Component.translatable("trnightmare.pelios.darker.start")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        level.playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.AMBIENT_CAVE.value(), SoundSource.PLAYERS, 1.5f, 0.5f);
    }

    private static void tickDomain(ManasSkillInstance instance, LivingEntity user, long now) {
        Domain domain = DOMAINS.get(user.getUUID());
        if (domain == null) return;
        // The domain ends at its deadline or once the user leaves its level.
        if (now >= domain.until() || domain.level() != user.level()) {
            endDomain(instance, user);
            return;
        }
        // Effects pulse once a second, counted from the domain's start rather than from absolute
        // time.
        if ((now - domain.start()) % 20L != 0L) return;
        double r = radius(domain, now);
        // A box scan followed by an exact sphere test. Allies, the user and entities that fail
        // ElectromasterWorld.valid are left out.
        for (LivingEntity e : domain.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(domain.center(), domain.center()).inflate(r),
                e -> e != user && e.isAlive() && e.position().distanceToSqr(domain.center()) <= r * r
                        && ElectromasterWorld.valid(user, e)
                        && !SoulAllies.isAlly(user, e) && !user.isAlliedTo(e))) {
            // Darkness for everyone inside, blindness for mobs only;
            // refreshed every second while they stay.
            e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false), user);
            // Blindness lasts 40 ticks and darkness 60, so both outlast the 20-tick pulse and
            // don't flicker while the entity stays inside.
            if (e instanceof net.minecraft.world.entity.Mob) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false), user);
            }
            // Cursed for 45 ticks: their skills may misfire.
            CURSED.put(e.getUUID(), now + 45L);
            PeliosFxPacket.send(e, 10, e.position(), e.position(), e.getBbHeight(), 45, 0, 0);
        }
        // Refresh the domain FX with its current timing.
        PeliosFxPacket.send(user, 8, domain.center(), domain.center(),
                (float) Math.max(1, cfg().darkerRadius), (int) (domain.until() - now + 10),
                (int) Math.round(Math.max(1, cfg().darkerGrowSeconds * 20.0)), domain.start());
        // Prune expired curses once the map grows large.
        if (CURSED.size() > 256) CURSED.values().removeIf(until -> until < now);
    }

    private static void endDomain(ManasSkillInstance instance, LivingEntity user) {
        // Returns early with no domain, so a second call sets no extra cooldown and sends no extra
        // message.
        if (DOMAINS.remove(user.getUUID()) == null) return;
        instance.getOrCreateTag().putLong(TAG_DARKER, 0);
        instance.markDirty();
        // The darker cooldown starts when the domain ends, not when it is cast, so a full-length
        // domain delays the next cast by its duration plus the cooldown.
        instance.setCoolDown(Math.max(0, cfg().darkerCooldownSeconds), 6);
        PeliosFxPacket.send(user, 9, user.position(), user.position(), 0, 0, 0, 0);
        message(user, net.minecraft.network.chat.Component.translatable("trnightmare.pelios.darker.end")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
    }
}
