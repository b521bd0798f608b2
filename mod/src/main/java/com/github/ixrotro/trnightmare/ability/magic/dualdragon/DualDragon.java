/*
 * Keeps the server-side state of the two fused dragon modes in four static maps keyed by entity
 * UUID: live activations, per-mode cooldown end ticks, a short absorb window and a dash gate.
 * start registers an activation, syncs it to clients and plays its entry effects, while tick
 * expires or closes activations (with cooldown), re-sends the state, toggles the Iron Shadow reach
 * modifier and prunes stale map entries every 400 server ticks. The static hooks read the caster's
 * current mode to scale outgoing fire or lightning damage, add ignite or arc follow-ups, cut
 * incoming damage and gate dashes. eat and struckByLightning let a sneaking slayer with the
 * matching appetite enter a short burst of a mode by swallowing matching damage, and clear wipes
 * all four maps at once.
 */
package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.AbstractFireDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.dragon.WhiteDragonRoarMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.AbstractLightningDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.AbstractShadowDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.shadow.dragon.ShadowDragonRoarMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDualDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerAdvancements;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.network.play2client.DualDragonFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.DualDragonMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * The shared engine behind both fused dragon modes: active state + sync, per-mode cooldowns,
 * eat-your-element, and the mode effect hooks ({@link #strikeBonus}, {@link #afterStrike}, {@link #reach},
 * {@link #damageTaken}, spikes, dash gating).
 */
public final class DualDragon {
    /**
     * ID of the transient modifier on entity interaction range; reach looks it up by this ID, so
     * it is added at most once and removed by the same key.
     */
    public static final ResourceLocation SHADOW_REACH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dual_dragon_shadow_reach");

    /**
     * Looked up by UUID, but active() also compares the stored entity reference, so a different
     * entity object with the same UUID never sees this activation.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();
    /**
     * Cooldown end times in game ticks, one slot per Mode indexed by ordinal; close creates each
     * array with Mode.values().length slots.
     */
    private static final Map<UUID, long[]> COOLDOWNS = new HashMap<>();
    /**
     * Stored end is inclusive: absorbing() is true while end >= now, and eat stores now + 2, so
     * the eating tick and the next two ticks count.
     */
    private static final Map<UUID, Long> ABSORBING = new HashMap<>();   // "being actively eaten" flash window
    /**
     * Earliest game time at which another dash is allowed; a missing entry means the dash is
     * ready.
     */
    private static final Map<UUID, Long> DASH_READY = new HashMap<>();  // dash anti-spam gate

    private DualDragon() {
    }

    /** The two fused dragon modes. */
    public enum Mode {
        LIGHTNING_FLAME(1),
        IRON_SHADOW(2);

        /**
         * Value sent through DualDragonFxPacket.state while the mode runs; close sends 0 instead,
         * and sync compares it with Active.sent.
         */
        final int bit;

        Mode(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }

        /**
         * Registered mode skill for this mode; start, onCooldown and close check isBound() before
         * calling get().
         */
        DeferredHolder<io.github.manasmods.manascore.skill.api.ManasSkill, ? extends DualDragonModeMagic> holder() {
            return this == LIGHTNING_FLAME ? DualDragonMagics.LIGHTNING_FLAME_DRAGON_MODE
                    : DualDragonMagics.IRON_SHADOW_DRAGON_MODE;
        }

        /**
         * Seconds, negatives clamped to 0; close multiplies by 20 to get ticks, e.g. 30 s becomes
         * 600 ticks.
         */
        int cooldown() {
            NightmareDualDragonMagicConfig cfg = DualDragon.cfg();
            return Math.max(0, this == LIGHTNING_FLAME ? cfg.LightningFlame.cooldown : cfg.IronShadow.cooldown);
        }
    }

    /** Per-activation state: who, which mode, when it ends, and the skill/instance for modifiers. */
    public static final class Active {
        final LivingEntity entity;
        final Mode mode;
        /**
         * Absolute game time, exclusive: active() needs until > now, and tick closes the
         * activation once now >= until.
         */
        final long until;
        final Magic magic;
        final ManasSkillInstance instance;
        /**
         * Last state bit sent to clients; -1 makes the first sync after start send at once.
         */
        int sent = -1;

        Active(LivingEntity entity, Mode mode, long until, Magic magic, ManasSkillInstance instance) {
            this.entity = entity;
            this.mode = mode;
            this.until = until;
            this.magic = magic;
            this.instance = instance;
        }

        /** Mastery damage multiplier for this activation. */
        public float scale() {
            // Result comes entirely from DragonSlayerKit.mastered, given this activation's
            // instance, caster and the configured mastered multiplier.
            return DragonSlayerKit.mastered(instance, entity, cfg().General.masteredDamageMultiplier);
        }

        /**
         * Deal {@code total} as {@code element} damage through this activation's magic. Zeroes i-frames
         * first so multi-hit stacks never cancel; does nothing for non-positive totals or dead targets.
         */
        public boolean hurt(LivingEntity target, ResourceKey<DamageType> element, float total) {
            if (total <= 0.0F || !target.isAlive()) {
                return false;
            }
            target.invulnerableTime = 0;
            return SplitMagicDamage.hurt(magic, instance, entity, 0, target, element, total);
        }
    }

    static NightmareDualDragonMagicConfig cfg() {
        return NightmareDualDragonMagicConfig.get();
    }

    // --- state ----------------------------------------------------------------------------

    @Nullable
    public static Active active(LivingEntity entity) {
        // Quick exit when nothing is active anywhere, which is the common case for every hook
        // below.
        if (ACTIVE.isEmpty()) return null;
        Active a = ACTIVE.get(entity.getUUID());
        // Null unless the entry exists, belongs to this exact entity object and has not yet
        // reached its end tick; an expired entry stays in the map until tick removes it.
        return a != null && a.entity == entity && a.until > entity.level().getGameTime() ? a : null;
    }

    @Nullable
    public static Mode mode(LivingEntity entity) {
        Active a = active(entity);
        return a == null ? null : a.mode;
    }

    public static boolean isActive(LivingEntity entity, Mode mode) {
        Active a = active(entity);
        return a != null && a.mode == mode;
    }

    /** Whether the caster knows both pair elements (the modes require both). */
    public static boolean knowsBoth(LivingEntity entity, Mode mode) {
        return mode == Mode.LIGHTNING_FLAME
                ? DragonSlayerOrigin.knowsPair(entity, DragonElement.FIRE, DragonElement.LIGHTNING)
                : DragonSlayerOrigin.knowsPair(entity, DragonElement.IRON, DragonElement.SHADOW);
    }

    public static boolean knowsHolyShadow(LivingEntity entity) {
        return DragonSlayerOrigin.knowsPair(entity, DragonElement.WHITE, DragonElement.SHADOW);
    }

    /** Per-mode cooldown gate: the local cooldown table, then the mode skill's own cooldown. */
    public static boolean onCooldown(LivingEntity entity, Mode mode) {
        long[] ends = COOLDOWNS.get(entity.getUUID());
        // The local table is checked first; a slot still in the future is enough to report a
        // cooldown.
        if (ends != null && ends[mode.ordinal()] > entity.level().getGameTime()) {
            return true;
        }
        // Otherwise the mode skill's own instance decides via onCoolDown(0); with the skill
        // unbound or not learned, only the local table counts.
        return mode.holder().isBound()
                && SkillAPI.getSkillsFrom(entity)
                .getSkill((ManasSkill) mode.holder().get())
                .map(inst -> inst.onCoolDown(0))
                .orElse(false);
    }

    // --- lifecycle ------------------------------------------------------------------------

    public static void start(LivingEntity entity, Mode mode, int ticks, @Nullable ManasSkillInstance held) {
        // Client calls and an unbound mode skill return with no activation, which is why eat and
        // struckByLightning re-check active() afterwards.
        if (!(entity.level() instanceof ServerLevel level) || !mode.holder().isBound()) return;
        DualDragonModeMagic magic = (DualDragonModeMagic) mode.holder().get();
        // Instance order: the one passed in, then the caster's learned instance, then a fresh
        // default instance, so an activation always has one.
        ManasSkillInstance instance = held;
        if (instance == null) {
            instance = SkillAPI.getSkillsFrom(entity).getSkill(magic).orElse(null);
        }
        if (instance == null) {
            instance = magic.createDefaultInstance();
        }
        // The old activation is replaced without close: no cooldown and no state-0 packet. Reach
        // is removed only when the mode changes; for the same mode, tick re-checks it.
        Active previous = ACTIVE.remove(entity.getUUID());
        if (previous != null && previous.mode != mode) {
            reach(previous.entity, false);
        }
        // Duration is at least one tick; ticks = 0 at game time 500 gives until = 501, so active()
        // holds for tick 500 only.
        Active active = new Active(entity, mode, level.getGameTime() + Math.max(1, ticks), magic, instance);
        ACTIVE.put(entity.getUUID(), active);
        // sent is still -1 here, so this sends the state immediately rather than waiting for the
        // 10-tick resend.
        sync(active);

        // Effects centre on the caster's mid-height; the packet carries the mode ordinal, the
        // bounding-box height and a random seed.
        Vec3 pos = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        DualDragonAttacks.fx(level, pos, new DualDragonFxPacket(1, entity.getId(),
                -1, pos, pos, pos, mode.ordinal(), entity.getBbHeight(), entity.getRandom().nextLong()));
        // Both modes share the growl, with a higher pitch for Lightning Flame; each mode then adds
        // two sounds of its own.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.6F,
                mode == Mode.LIGHTNING_FLAME ? 1.1F : 0.7F);
        if (mode == Mode.LIGHTNING_FLAME) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.0F, 1.6F);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.4F, 0.5F);
        } else {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0F, 0.5F);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    public static void end(LivingEntity entity, boolean applyCooldown) {
        // Does nothing when no activation is stored, so a second call cannot apply a cooldown
        // twice.
        Active active = ACTIVE.remove(entity.getUUID());
        if (active == null) return;
        close(active, applyCooldown);
    }

    private static void close(Active active, boolean applyCooldown) {
        LivingEntity e = active.entity;
        // Reach is removed whatever the mode, since only Iron Shadow ever adds it.
        reach(e, false);
        DualDragonFxPacket.state(e, 0);
        if (applyCooldown) {
            int seconds = active.mode.cooldown();
            // Example: a 30 s cooldown closed at game time 1000 stores 1000 + 30 * 20 = 1600 in
            // this mode's slot.
            long[] ends = COOLDOWNS.computeIfAbsent(e.getUUID(), k -> new long[Mode.values().length]);
            ends[active.mode.ordinal()] = e.level().getGameTime() + (long) seconds * 20L;
            if (active.mode.holder().isBound()) {
                // The same seconds are mirrored into the skill instance so the second check in
                // onCooldown agrees; both the instance and the skill storage are marked dirty.
                SkillAPI.getSkillsFrom(e).getSkill((ManasSkill) active.mode.holder().get()).ifPresent(i -> {
                    i.setCoolDown(seconds, 0);
                    i.markDirty();
                });
                SkillAPI.getSkillsFrom(e).markDirty();
            }
        }
        // close also runs from tick for dead or removed entities, so the closing sound plays only
        // for living ones.
        if (e.isAlive()) {
            e.level().playSound(null, e.getX(), e.getY(), e.getZ(),
                    active.mode == Mode.LIGHTNING_FLAME ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.PLAYERS, 1.0F, 0.7F);
        }
    }

    /** Cancel the active mode of this type without a cooldown. */
    public static void forget(LivingEntity entity, Mode mode) {
        // Only the matching mode is cancelled; another active mode is left running.
        Active active = ACTIVE.get(entity.getUUID());
        if (active != null && active.mode == mode) {
            ACTIVE.remove(entity.getUUID());
            close(active, false);
        }
    }

    /**
     * Fully cancel the active dragon mode: ends whichever mode is up and starts its cooldown, and
     * clears the eat-absorb and dash state.
     */
    public static void drop(LivingEntity entity) {
        // Unlike forget, this ends either mode and starts its cooldown, then drops the absorb and
        // dash entries.
        end(entity, true);
        ABSORBING.remove(entity.getUUID());
        DASH_READY.remove(entity.getUUID());
    }

    // --- sync ---------------------------------------------------------------------------

    private static void sync(Active active) {
        int bit = active.mode.bit();
        // Skips only when this bit was already sent and the game time is not a multiple of 10:
        // with sent = 2, tick 1005 skips and tick 1010 resends.
        if (active.sent == bit && active.entity.level().getGameTime() % 10L != 0L) return;
        DualDragonFxPacket.state(active.entity, bit);
        active.sent = bit;
    }

    // --- effect hooks (gated on the caster's own mode) -------------------------------------

    private static void reach(LivingEntity entity, boolean on) {
        // Entities without the interaction-range attribute get no reach change.
        AttributeInstance attribute = entity.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attribute == null) return;
        boolean has = attribute.getModifier(SHADOW_REACH) != null;
        // A non-positive configured reach stops the modifier from being added but still lets an
        // existing one be removed.
        double extra = Math.max(0.0, cfg().IronShadow.extraReach);
        // Adds only when missing and removes only when present, so calling this every tick is
        // idempotent.
        if (on && !has && extra > 0.0) {
            attribute.addTransientModifier(new AttributeModifier(SHADOW_REACH, extra, AttributeModifier.Operation.ADD_VALUE));
        } else if (!on && has) {
            attribute.removeModifier(SHADOW_REACH);
        }
    }

    /** Per-tick housekeeping: expiry, reach attach, sync, ambient sound, and pruning of expired map entries. */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Active> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Active active = it.next();
            LivingEntity entity = active.entity;
            // Activations whose level belongs to another server instance are left for that
            // server's tick.
            if (entity.level().getServer() != server) continue;
            // The iterator removes the entry so the map is not changed behind it; close itself
            // never touches ACTIVE.
            if (entity.isRemoved() || !entity.isAlive()) {
                it.remove();
                close(active, true);
                continue;
            }
            long now = entity.level().getGameTime();
            // Expiry closes with cooldown, the same path as death.
            if (now >= active.until) {
                it.remove();
                close(active, true);
                continue;
            }
            sync(active);
            if (active.mode == Mode.IRON_SHADOW) {
                // Re-evaluated each tick: reach is on only while SteelMagic reports a sword
                // multiplier and the main hand is empty, so holding any item removes it.
                boolean steel = SteelMagic.swordMultiplier(entity) != null;
                reach(entity, steel && entity.getMainHandItem().isEmpty());
            }
            // Ambient loop sound every 24 game ticks while the mode runs.
            if (now % 24L == 0L) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        active.mode == Mode.LIGHTNING_FLAME ? SoundEvents.BEEHIVE_WORK : SoundEvents.SCULK_CLICKING,
                        SoundSource.PLAYERS, 0.5F, active.mode == Mode.LIGHTNING_FLAME ? 1.8F : 0.5F);
            }
        }
        // Every 400 server ticks, stale entries are pruned against overworld game time.
        if (server.getTickCount() % 400 == 0) {
            long now = server.overworld().getGameTime();
            // Only entries strictly before now go; an entry ending exactly now survives until the
            // next pass.
            ABSORBING.values().removeIf(until -> until < now);
            DASH_READY.values().removeIf(until -> until < now);
            // A cooldown array is dropped only once every mode slot has passed.
            COOLDOWNS.values().removeIf(ends -> {
                for (long e : ends) if (e > now) return false;
                return true;
            });
        }
    }

    /**
     * Wipes the maps without calling close, so no reach removal, state packet or cooldown happens.
     */
    public static void clear() {
        ACTIVE.clear();
        COOLDOWNS.clear();
        ABSORBING.clear();
        DASH_READY.clear();
    }

    // --- per-magic dragonHurt hooks ---------------------------------------------------------

    /** Outgoing {@code dragonHurt} bonus per shot (fire/lightning only). */
    public static float strikeBonus(DragonSlayerKit.Striker striker) {
        // Only fire and lightning dragon magic is boosted; any other magic always gets 1.
        boolean firey = striker.magic() instanceof AbstractFireDragonMagic
                || striker.magic() instanceof AbstractLightningDragonMagic;
        if (!firey) return 1.0F;
        // Example: a configured multiplier of 1.5 returns 1.5 during Lightning Flame; a negative
        // one is clamped to 0.
        return isActive(striker.caster(), Mode.LIGHTNING_FLAME)
                ? Math.max(0.0F, cfg().LightningFlame.damageMultiplier) : 1.0F;
    }

    /** After a shot lands: the mode's secondary effect — ignite (Bolt) / arc (Flame). */
    public static void afterStrike(DragonSlayerKit.Striker striker, LivingEntity target, float dealt) {
        LivingEntity caster = striker.caster();
        if (!(caster.level() instanceof ServerLevel level) || !isActive(caster, Mode.LIGHTNING_FLAME)) return;
        NightmareDualDragonMagicConfig.LightningFlame cfg = cfg().LightningFlame;

        // Lightning dragon magic ignites the target and stops here; only fire dragon magic goes on
        // to arc.
        if (striker.magic() instanceof AbstractLightningDragonMagic) {
            if (cfg.igniteSeconds > 0.0F && target.isAlive()) {
                target.igniteForSeconds(cfg.igniteSeconds);
            }
            return;
        }
        // A non-positive arc share turns the arc off entirely.
        if (!(striker.magic() instanceof AbstractFireDragonMagic) || cfg.arcShare <= 0.0F) {
            return;
        }
        LivingEntity arc = arcTarget(level, caster, target, cfg);
        if (arc == null) return;
        // Cleared i-frames let the arc land even when the arc target was just hit.
        arc.invulnerableTime = 0;
        // The arc deals a share of what the shot dealt as lightning elemental damage, e.g. dealt
        // 20 with arcShare 0.25 gives 5, and keeps the striker's magic, instance and mode.
        SplitMagicDamage.hurt(striker.magic(), striker.instance(), caster, striker.mode(), arc,
                TensuraDamageTypes.LIGHTNING_ELEMENTAL, dealt * cfg.arcShare);
        // arc bolt from target to arc target
        Vec3 from = target.getBoundingBox().getCenter();
        Vec3 to = arc.getBoundingBox().getCenter();
        // Arc visual from the struck target's centre to the arc target's centre; the seed mixes
        // game time with the arc target's ID.
        DualDragonAttacks.fx(level, from, new DualDragonFxPacket(2, caster.getId(),
                arc.getId(), from, to, to, 0, 0.5F, level.getGameTime() * 31L + arc.getId()));
        // The impact sound plays only on every third game tick, so rapid strikes do not stack it.
        if (level.getGameTime() % 3L == 0L) {
            level.playSound(null, to.x, to.y, to.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.PLAYERS, 0.5F, 1.7F);
        }
    }

    @Nullable
    private static LivingEntity arcTarget(ServerLevel level, LivingEntity caster, LivingEntity from,
                                          NightmareDualDragonMagicConfig.LightningFlame cfg) {
        // Searches a box inflated by range + 1 around the struck target's centre, then keeps the
        // nearest enemy whose centre lies within range.
        Vec3 c = from.getBoundingBox().getCenter();
        double range = Math.max(0.0, cfg.arcRange);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(range + 1.0),
                e -> e != from && DragonSlayerKit.enemy(caster, e))) {
            double d = e.getBoundingBox().getCenter().distanceTo(c);
            if (d <= range && d < bestD) {
                bestD = d;
                best = e;
            }
        }
        // With no other enemy in range, the configured fallback returns the struck target itself
        // if it is still alive; otherwise there is no arc.
        return best != null ? best : (cfg.arcFallbackToTarget && from.isAlive() ? from : null);
    }

    // --- engine-facing modifiers (read off the magic classes) -------------------------------

    /** Extra melee reach while Iron Shadow is active. */
    public static double steelReach(LivingEntity entity) {
        // Unlike the reach modifier set in tick, this ignores what the caster is holding and only
        // needs Iron Shadow to be active.
        return isActive(entity, Mode.IRON_SHADOW) ? Math.max(0.0, cfg().IronShadow.extraReach) : 0.0;
    }

    /** Damage actually applied while Iron Shadow is active (flat % reduction). */
    public static float damageTaken(LivingEntity victim, float amount) {
        if (!isActive(victim, Mode.IRON_SHADOW)) return amount;
        // Reduction is clamped to 0..1; with 0.3, an incoming 10 becomes 7, and 1 cancels all
        // damage.
        float ri = Math.max(0.0F, Math.min(1.0F, cfg().IronShadow.damageReduction));
        return amount * (1.0F - ri);
    }

    public static float spikeChance() {
        // Configured chance clamped to 0..1; this does not check whether any mode is active.
        return Math.max(0.0F, Math.min(1.0F, cfg().IronShadow.spikeChance));
    }

    public static boolean dashReady(LivingEntity entity) {
        Long ready = DASH_READY.get(entity.getUUID());
        // Ready when no gate is stored or its time has been reached.
        return ready == null || ready <= entity.level().getGameTime();
    }

    public static void dashUsed(LivingEntity entity) {
        // Next allowed dash time; a negative configured delay is clamped to 0, which leaves dashes
        // ungated.
        DASH_READY.put(entity.getUUID(), entity.level().getGameTime()
                + Math.max(0, cfg().IronShadow.dashCooldownTicks));
    }

    // --- friendlies ---------------------------------------------------------------------------

    /** True when the victim is targeting the attacker or was recently hurt by it. */
    private static boolean hostile(LivingEntity victim, LivingEntity attacker) {
        // A mob whose current target is the attacker counts as hostile at once.
        if (victim instanceof Mob mob && mob.getTarget() == attacker) {
            return true;
        }
        // Otherwise the victim must have been hurt last by the attacker within the memory window;
        // with 100 ticks, a hit 40 ticks ago still counts.
        return victim.getLastHurtByMob() == attacker
                && victim.tickCount - victim.getLastHurtByMobTimestamp() < Math.max(0, cfg().General.hostileMemoryTicks);
    }

    /**
     * Whether the two entities count as friendly: always if they are allies ({@link ExplosionBlasts#ally}),
     * otherwise only two players that have not recently fought each other.
     */
    public static boolean friendly(LivingEntity victim, LivingEntity attacker) {
        // An entity is never friendly to itself.
        if (victim == attacker) return false;
        // Allies are friendly before any aggro check, even if they are fighting.
        if (ExplosionBlasts.ally(victim, attacker)) return true;
        // Aggro-aware: either side targeting or recently hurt by the other is not friendly.
        if (hostile(victim, attacker) || hostile(attacker, victim)) return false;
        // Two players who have not fought each other recently count as friendly.
        return victim instanceof Player && attacker instanceof Player;
    }

    // --- Eat Your Element + the eat-facing ability gates -------------------------------------

    /** The user's ability instance for a damage source, or null. */
    @Nullable
    static ManasSkillInstance abilityOf(DamageSource source) {
        // Null for any source that is not a Tensura damage source, which is what lightningStrike
        // tests for.
        return source instanceof TensuraDamageSource ts ? ts.tensura$getAbilityInstance() : null;
    }

    /** Ability mode of a Tensura damage source; {@code 0} on anything else. */
    static int abilityMode(DamageSource source) {
        return source instanceof TensuraDamageSource ts ? ts.tensura$getAbilityMode() : 0;
    }

    /** True for a vanilla lightning bolt, or lightning-tagged damage that carries no ability instance. */
    private static boolean lightningStrike(DamageSource source) {
        // && binds tighter than ||, so a LIGHTNING_BOLT type always counts, while a
        // lightning-tagged source counts only without an ability instance.
        return source.is(DamageTypes.LIGHTNING_BOLT) || source.is(DamageTypeTags.IS_LIGHTNING)
                && abilityOf(source) == null;
    }

    private static boolean absorbing(LivingEntity victim) {
        Long end = ABSORBING.get(victim.getUUID());
        // Inclusive end: with end = 102, ticks 100, 101 and 102 all count as absorbing.
        return end != null && end >= victim.level().getGameTime();
    }

    /**
     * Eat Your Element: a sneaking dragon slayer with the matching appetite swallows a lightning strike or a
     * friendly lightning dragon's ability (Lightning Flame), or a friendly shadow dragon's ability (Iron Shadow),
     * and enters a short burst of that mode. Returns true to swallow the hit.
     */
    public static boolean eat(LivingEntity victim, DamageSource source) {
        // Only a living, sneaking victim on the server can eat anything.
        if (!(victim.level() instanceof ServerLevel level) || !victim.isShiftKeyDown() || !victim.isAlive()) return false;

        ManasSkillInstance ability = abilityOf(source);
        // The ally is the source's causing entity; a friendly-caster check makes an enemy's
        // ability never edible.
        LivingEntity ally = source.getEntity() instanceof LivingEntity living ? living : null;
        boolean allyBolt = ability != null && ability.getSkill() instanceof AbstractLightningDragonMagic
                && ally != null && friendly(victim, ally);
        boolean allyShadow = ability != null && ability.getSkill() instanceof AbstractShadowDragonMagic
                && ally != null && friendly(victim, ally);

        // The lightning appetite takes precedence over the shadow one.
        Mode mode;
        // Lightning is tried first, so a source matching both appetites always enters Lightning
        // Flame.
        if ((allyBolt || lightningStrike(source)) && FireDragonMagic.knowsAppetite(victim)) {
            mode = Mode.LIGHTNING_FLAME;
        } else if (allyShadow && NightmareSteelMagicConfig.get().Appetite.enabled && SteelMagic.knowsAppetite(victim)) {
            mode = Mode.IRON_SHADOW;
        } else {
            return false;
        }

        // Within the absorb window of the same mode, further hits are swallowed without restarting
        // the mode.
        if (isActive(victim, mode) && absorbing(victim)) {
            // Within the brief absorb window after an eat, further hits are swallowed too.
            return true;
        }
        // Any running mode blocks a new one, so hits of the other element go through as damage.
        if (mode(victim) != null || onCooldown(victim, mode)) {
            return false;
        }

        NightmareDualDragonMagicConfig cfg = cfg();
        // Example: 3 configured seconds gives 60 ticks; 0 or less is raised to 1 second.
        int seconds = mode == Mode.LIGHTNING_FLAME ? cfg.LightningFlame.eatenDurationSeconds
                : cfg.IronShadow.eatenDurationSeconds;
        start(victim, mode, Math.max(1, seconds) * 20, null);
        // start can return without activating, and then the hit is not swallowed.
        if (active(victim) == null) {
            return false;
        }
        ABSORBING.put(victim.getUUID(), level.getGameTime() + 2L);
        DualDragonAttacks.eatFx(level, victim, mode);
        DragonSlayerAdvancements.award(victim, "eat_your_element");
        return true;
    }

    /**
     * The lightning appetite for a bolt strike reported outside the damage path: a sneaking slayer with the
     * fire appetite enters a short Lightning Flame burst.
     */
    public static void struckByLightning(LivingEntity victim) {
        // Same appetite and sneak rule as eat, but this path has no damage to swallow and no
        // absorb-window shortcut.
        if (!(victim.level() instanceof ServerLevel level) || !victim.isShiftKeyDown()
                || !FireDragonMagic.knowsAppetite(victim)) return;
        // A running mode or a Lightning Flame cooldown makes the strike do nothing here.
        if (mode(victim) != null || onCooldown(victim, Mode.LIGHTNING_FLAME)) {
            return;
        }
        // The absorb window, effects and advancement follow only if start actually activated the
        // mode.
        start(victim, Mode.LIGHTNING_FLAME, Math.max(1, cfg().LightningFlame.eatenDurationSeconds) * 20, null);
        if (active(victim) != null) {
            ABSORBING.put(victim.getUUID(), level.getGameTime() + 2L);
            DualDragonAttacks.eatFx(level, victim, Mode.LIGHTNING_FLAME);
            DragonSlayerAdvancements.award(victim, "eat_your_element");
        }
    }

    /** Whether the ability is the White Dragon's Roar. */
    static boolean whiteRoar(@Nullable ManasSkillInstance ability) {
        // A null ability is never the roar.
        return ability != null && ability.getSkill() instanceof WhiteDragonRoarMagic;
    }

    static boolean shadowRoar(@Nullable ManasSkillInstance ability) {
        return ability != null && ability.getSkill() instanceof ShadowDragonRoarMagic;
    }
}
