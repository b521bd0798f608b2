package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerCategory;
import com.github.ixrotro.trnightmare.feature.weather.Sandstorm;
import com.github.ixrotro.trnightmare.network.play2client.ArcaneSlayerFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared machinery for the Slayer Arts tree: resolving the learned
 * {@link ManasSkillInstance} for a caster, the striker that deals split magic damage, toggle/mode
 * mapping, burns, freezes, the Zeroth Longsword, and the server tick that keeps the client
 * {@link ArcaneSlayerFxPacket} state in sync.
 */
public final class SlayerArts {
    private SlayerArts() {}

    /** Reach modifier id for the Zeroth Longsword. */
    public static final net.minecraft.resources.ResourceLocation BLADE_REACH =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "zeroth_long_sword");

    /** A charge lapses this many ticks after the last refresh. */
    private static final long CHARGE_GRACE = 3L;

    /** Entities whose effect bitmask is synced to clients (entity UUID → last sent bits). */
    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();
    /** Active charge: caster UUID → {@code {effect-bit, lastChargeTick}}. */
    private static final Map<UUID, long[]> CHARGING = new HashMap<>();
    /** Black Burn: target UUID → burn state. */
    private static final Map<UUID, Burn> BURNS = new HashMap<>();
    /** Healing seal: entity UUID → game time the seal ends. */
    private static final Map<UUID, Long> FROZEN = new HashMap<>();
    /** Zeroth Longsword: wielder UUID → blade state. */
    private static final Map<UUID, Blade> BLADES = new HashMap<>();
    /** Extra hits delivered on the next server tick. */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * Holds the entity together with the bits last sent for it, so tick can tell when its state
     * changes.
     */
    private static final class Tracked {
        final LivingEntity entity;
        long bits;
        Tracked(LivingEntity e) { this.entity = e; }
    }

    /** A hit delivered next tick (from the {@link #PENDING} queue); {@code burnSeconds <= 0} = no burn. */
    private record Pending(Striker striker, LivingEntity target, float amount, float burnSeconds) {}

    /** An active Black Burn; {@code striker} is replaced by the latest {@link #blackBurn} call. */
    private static final class Burn {
        final LivingEntity target;
        Striker striker;
        long until;
        long next;
        Burn(LivingEntity target, Striker striker, long until, long next) {
            this.target = target;
            this.striker = striker;
            this.until = until;
            this.next = next;
        }
    }

    /** Zeroth Longsword bound to its wielder until {@code until}; {@code striker} deals its ice share. */
    private record Blade(LivingEntity owner, Striker striker, long until) {}

    /**
     * The striker that fires an Arcane Slayer spell's magical hit. {@link #hit} splits the damage
     * into an elemental and a magical source and then notifies {@link SlayerWards#onHit}.
     */
    public record Striker(Magic magic, ManasSkillInstance instance, LivingEntity caster, int mode,
                          ArcaneSpell spell, float scale) {

        public ArcaneSlayerElement element() { return spell.element(); }

        /**
         * Deal {@code total} scaled by {@code scale}: {@code elementShare} of it as elemental damage
         * and the rest as magical damage. Returns whether the target was damaged.
         */
        public boolean hit(LivingEntity target, float total) {
            // Non-positive totals, dead targets and the caster itself are never damaged.
            if (total <= 0.0f || !target.isAlive() || target == this.caster) return false;
            NightmareSlayerArtsMagicConfig.General cfg = cfg().General;
            float dmg = total * this.scale;
            // The share is clamped to 0..1 so the two parts always add up to the scaled total. For
            // example, total 10 with scale 1.5 gives 15; a share of 0.4 then splits into 6
            // elemental and 9 magical.
            float elementShare = Mth.clamp(cfg.elementShare, 0.0f, 1.0f);
            boolean apex = this.element().category() == SlayerCategory.GOD;
            net.minecraft.resources.ResourceKey<DamageType> elemental = this.element().damageType();
            // God-category fire against fire-immune targets is dealt as generic magic instead.
            if (apex && cfg.blackElementBypass && elemental
                    == io.github.manasmods.tensura.damage.TensuraDamageTypes.FIRE_ELEMENTAL
                    && target.fireImmune()) elemental = io.github.manasmods.tensura.damage.TensuraDamageTypes.MAGIC_GENERIC;
            io.github.manasmods.tensura.damage.TensuraDamageSource elemSrc =
                    (io.github.manasmods.tensura.damage.TensuraDamageSource) SplitMagicDamage.elementSource(
                            this.magic, this.instance, this.caster, this.mode, elemental);
            // Only God-category elements with the bypass option on get this. Math.max lifts the
            // resistance bypass to at least 2 and never lowers a higher level the source already
            // has.
            if (apex && cfg.blackElementBypass) elemSrc.tensura$setResistanceBypassLevel(
                    Math.max(2.0f, elemSrc.tensura$getResistanceBypassLevel()));
            if (this.element() == ArcaneSlayerElement.SAND_DEVIL) {
                // Only the elemental source is empowered; the magical share is built afterwards
                // and is not affected.
                Sandstorm.empower(this.caster, (DamageSource) elemSrc);
            }
            io.github.manasmods.tensura.damage.TensuraDamageSource magicSrc =
                    (io.github.manasmods.tensura.damage.TensuraDamageSource) SplitMagicDamage.magicSource(
                            this.magic, this.instance, this.caster, this.mode);
            // Apex elements raise resistance and barrier bypass on both sources.
            if (this.element().apex()) {
                for (io.github.manasmods.tensura.damage.TensuraDamageSource s : new io.github.manasmods.tensura.damage.TensuraDamageSource[]{elemSrc, magicSrc}) {
                    // Math.max keeps whichever level is higher, so apex settings never weaken a
                    // source's own bypass.
                    s.tensura$setResistanceBypassLevel(Math.max(cfg.apexResistanceBypass, s.tensura$getResistanceBypassLevel()));
                    s.tensura$setBarrierBypassLevel(Math.max(cfg.apexBarrierBypass, s.tensura$getBarrierBypassLevel()));
                }
            }
            float elemDmg = dmg * elementShare;
            float magicDmg = dmg - elemDmg;
            boolean hit;
            // When one part comes to zero, only the other source is used. A share of 1 gives
            // elemental damage only, and a share of 0 gives magical damage only.
            if (magicDmg <= 0.0f) {
                hit = target.hurt((DamageSource) elemSrc, elemDmg);
            } else if (elemDmg <= 0.0f) {
                hit = target.hurt((DamageSource) magicSrc, magicDmg);
            } else {
                hit = TensuraDamageHelper.hurtDouble(target, (DamageSource) elemSrc, elemDmg, (DamageSource) magicSrc, magicDmg);
            }
            // The wards receive the unscaled total, not the scaled damage that was actually dealt.
            if (hit) SlayerWards.onHit(this, target, total);
            // Landing a secret art grants its advancement.
            if (hit && this.spell.secretArt() && this.caster instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerAdvancements.award(sp, "secret_art");
            }
            return hit;
        }

        /** A repeated hit on the same entity: target iframes are cleared so it lands, then
         *  it goes through {@link #hit}. */
        public boolean pulse(LivingEntity target, float total) {
            if (!target.isAlive()) return false;
            // Clearing the hurt cooldown lets damage land on consecutive ticks against the same
            // entity.
            target.invulnerableTime = 0;
            return this.hit(target, total);
        }
    }

    public static NightmareSlayerArtsMagicConfig cfg() {
        return NightmareSlayerArtsMagicConfig.get();
    }

    /** The learned instance of {@code spell} on {@code entity}, or null when not learned. */
    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity, ArcaneSpell spell) {
        io.github.manasmods.manascore.skill.api.ManasSkill skill =
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().get(spell.location());
        // Null also when the spell's skill isn't registered at all.
        return skill == null ? null : io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
    }

    public static boolean learned(LivingEntity entity, ArcaneSpell spell) {
        return instance(entity, spell) != null;
    }

    public static boolean toggled(LivingEntity entity, ArcaneSpell spell) {
        ManasSkillInstance inst = instance(entity, spell);
        return inst != null && inst.isToggled();
    }

    /** The mode spell paired with {@code e}, or null when it has none. */
    @Nullable
    public static ArcaneSpell modeSpell(ArcaneSlayerElement e) {
        return ArcaneSpell.of(e.mode());
    }

    /** Whether {@code e}'s mode spell is toggled on. */
    public static boolean moded(LivingEntity entity, ArcaneSlayerElement e) {
        ArcaneSpell mode = modeSpell(e);
        return mode != null && toggled(entity, mode);
    }

    /** The damage multiplier for {@code element} when its mode is on — {@code DragonForce} for a
     *  dragon element, {@code DevilMode} for a devil element, otherwise {@code DivineAura} — or
     *  1.0 when the mode is off. */
    public static float modeMultiplier(LivingEntity entity, ArcaneSlayerElement element) {
        if (!moded(entity, element)) return 1.0f;
        double bonus = element.dragon() ? cfg().DragonForce.damageBonus
                : element.category() == SlayerCategory.DEVIL ? cfg().DevilMode.damageBonus
                : cfg().DivineAura.damageBonus;
        // The Arcane Dragon adds its own force bonus.
        if (element == ArcaneSlayerElement.ARCANE_DRAGON) {
            bonus += com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneDragon.forceBonus(entity);
        }
        // Negative bonuses are floored at zero, so the multiplier never drops below 1. A bonus of
        // 0.5 gives 1.5.
        return 1.0f + (float) Math.max(0.0, bonus);
    }

    /** Build the magic striker for {@code spell} from the caster's learned instance, or null when
     *  the caster doesn't know it. Delegates to the skill's own striker. */
    @Nullable
    public static Striker striker(LivingEntity entity, ArcaneSpell spell) {
        ManasSkillInstance inst = instance(entity, spell);
        if (inst == null || !(inst.getSkill() instanceof ArcaneSlayerMagicBase base)) return null;
        // The striker is always built with mode 0.
        return base.striker(inst, entity, 0);
    }

    /** Send a one-shot FX packet to players near {@code at}. */
    public static void fx(ServerLevel level, Vec3 at, ArcaneSlayerFxPacket packet) {
        ArcaneSlayerFxPacket.send(level, at, packet);
    }

    /**
     * The aim point for a look-targeted spell: the entity the caster is facing (within
     * {@code range}) if any, else the first solid block along the crosshair up to {@code range},
     * snapped down to the ground below it.
     */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
        LivingEntity target = com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit.lookTarget(caster, range);
        if (target != null) return target.position();
        Vec3 start = caster.getEyePosition();
        Vec3 end = start.add(caster.getLookAngle().normalize().scale(range));
        BlockHitResult hit = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a miss the full-range endpoint in the air becomes the aim.
        Vec3 aim = (hit.getType() == HitResult.Type.MISS) ? end : hit.getLocation();
        // Clip down up to 24 blocks to find the ground under the aim point.
        BlockHitResult down = level.clip(new ClipContext(aim.add(0, 0.5, 0), aim.add(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The downward ray starts 0.5 above the aim point, so a point lying on a surface still
        // finds that surface. With no ground within 24 blocks, the unsnapped point is used.
        return (down.getType() == HitResult.Type.MISS) ? aim : down.getLocation();
    }

    /**
     * Put {@code target} on black burn: until the timer lapses it takes {@code BlackBurn}
     * damage each second through {@link Striker#pulse}. Re-burning a burning target takes the new
     * striker and only extends the burn; a shorter duration never cuts a longer running burn.
     */
    public static void blackBurn(Striker striker, LivingEntity target, float seconds) {
        if (seconds <= 0.0f || !target.isAlive()) return;
        if (!(target.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Seconds become ticks at 20 per second, so 2.5 s is 50 ticks. A fresh burn's first tick
        // lands 20 ticks from now, not immediately.
        long until = now + Math.round(seconds * 20.0f);
        Burn burn = BURNS.get(target.getUUID());
        // The identity check catches a different entity instance now holding this UUID. That
        // entity gets a fresh burn instead of inheriting the old one.
        if (burn == null || burn.target != target) {
            BURNS.put(target.getUUID(), new Burn(target, striker, until, now + 20L));
        } else {
            burn.striker = striker;
            // Returning here skips the visual when the new duration doesn't outlast the running
            // burn, but the striker above has still been replaced.
            if (until <= burn.until) return;
            burn.until = until;
            // Don't touch `next`: extending the duration must not reset the DoT's tick timer,
            // or repeated refreshes would keep delaying the next tick so the DoT never fires.
        }
        // Burn visual on the target for the remaining duration.
        fx(level, target.position(), new ArcaneSlayerFxPacket(
                7, striker.caster().getId(), target.getId(),
                target.position(), target.position(), (int) (until - now),
                target.getBbHeight(), target.getBbWidth(), target.getId()));
    }

    /** Whether {@code target} is currently on an active black burn. */
    public static boolean burning(LivingEntity target) {
        Burn burn = BURNS.get(target.getUUID());
        // The identity check keeps a stale entry under a reused UUID from reporting a burn.
        return burn != null && burn.target == target
                && burn.until >= target.level().getGameTime();
    }

    /**
     * Freeze {@code target} for {@code ticks}: seals its healing, applies the frost effect, fills
     * the vanilla freeze meter past the freeze threshold where the target can freeze, and sends a
     * one-shot packet for the ice visual.
     */
    public static void freeze(LivingEntity target, int ticks) {
        if (ticks <= 0 || !target.isAlive() || !(target.level() instanceof ServerLevel level)) return;
        long until = level.getGameTime() + ticks;
        // merge with Math.max keeps the later end time, so a short freeze never shortens a longer
        // seal.
        FROZEN.merge(target.getUUID(), until, Math::max);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), ticks, 0, false, false, true));
        if (target.canFreeze()) {
            // Math.max never lowers a meter that is already higher. Otherwise the meter is set to
            // `ticks` past the freeze threshold.
            target.setTicksFrozen(Math.max(target.getTicksFrozen(), target.getTicksRequiredToFreeze() + ticks));
        }
        fx(level, target.position(), new ArcaneSlayerFxPacket(
                65, -1, target.getId(), target.position(),
                target.position(), ticks, target.getBbHeight(), target.getBbWidth(),
                target.getId()));
    }

    /** Apply the chill effect for {@code ticks} at amplifier {@code level} (at least 0). */
    public static void chill(LivingEntity target, int ticks, int level) {
        if (ticks <= 0 || !target.isAlive()) return;
        // Negative amplifiers are raised to 0.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL),
                ticks, Math.max(0, level), false, true, true));
    }

    /** Seal {@code target}'s healing for {@code ticks}; a longer running seal is kept. */
    public static void sealHealing(LivingEntity target, int ticks) {
        if (ticks <= 0 || !target.isAlive()) return;
        // Same rule as freeze: the later end time wins.
        FROZEN.merge(target.getUUID(), target.level().getGameTime() + ticks, Math::max);
    }

    /**
     * Encase {@code target} in ice for {@code ticks}: seals its healing, applies the
     * ICE_ENCASED effect, and sends a one-shot packet for the ice shell visual.
     */
    public static void encase(LivingEntity target, int ticks) {
        if (ticks <= 0 || !target.isAlive() || !(target.level() instanceof ServerLevel level)) return;
        sealHealing(target, ticks);
        target.addEffect(new MobEffectInstance(com.github.ixrotro.trnightmare.registry.NightmareMobEffects.ICE_ENCASED,
                ticks, 0, false, false, false));
        fx(level, target.position(), new ArcaneSlayerFxPacket(
                135, -1, target.getId(), target.position(),
                target.position(), ticks, target.getBbHeight(), target.getBbWidth(),
                target.getId()));
    }

    /** Queue an extra magical hit for the next tick. */
    public static void queueHit(Striker striker, LivingEntity target, float amount) {
        // Non-positive amounts are dropped. Hits queued here never carry a burn.
        if (amount > 0.0f) PENDING.add(new Pending(striker, target, amount, 0.0f));
    }

    /** {@code entity} is currently under a healing seal from {@link #freeze}, {@link #encase}
     *  or {@link #sealHealing}. */
    public static boolean frozen(LivingEntity entity) {
        Long until = FROZEN.get(entity.getUUID());
        // The end tick itself still counts as sealed. Expired entries stay in the map until the
        // periodic prune.
        return until != null && until >= entity.level().getGameTime();
    }

    /** Forge the Zeroth Longsword on the striker's caster for {@code seconds} (at least 1;
     *  re-forging refreshes), granting {@code reachBonus} blocks of interaction range. */
    public static void forgeBlade(Striker striker, int seconds, double reachBonus) {
        LivingEntity owner = striker.caster();
        // Seconds are clamped to at least 1 and counted at 20 ticks each, so 5 s is 100 ticks.
        // Re-forging replaces the blade and its striker.
        long until = owner.level().getGameTime() + Math.max(1, seconds) * 20L;
        BLADES.put(owner.getUUID(), new Blade(owner, striker, until));
        applyReach(owner, reachBonus);
        // Tracking makes the blade bit reach clients.
        track(owner);
    }

    /** {@code entity} is wielding the Zeroth Longsword right now. */
    public static boolean bladed(LivingEntity entity) {
        Blade blade = BLADES.get(entity.getUUID());
        // The owner identity check keeps a stale entry under a reused UUID from counting as a
        // blade.
        return blade != null && blade.owner == entity
                && blade.until >= entity.level().getGameTime();
    }

    private static void applyReach(LivingEntity entity, double bonus) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance ai =
                entity.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE);
        if (ai == null) return;
        // The old modifier is removed first, because an attribute instance won't take a second
        // modifier with the same id. A bonus of zero or less just clears the reach.
        if (ai.getModifier(BLADE_REACH) != null) ai.removeModifier(BLADE_REACH);
        if (bonus > 0.0) ai.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                BLADE_REACH, bonus,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
    }

    /** Remove the blade and its reach early. */
    public static void dropBlade(LivingEntity entity) {
        BLADES.remove(entity.getUUID());
        applyReach(entity, 0.0);
    }

    /**
     * Hook for a landed melee hit: runs the form hooks, queues the Black Flame Arms share
     * (with its burn) and the Zeroth Longsword's ice share for the next tick.
     */
    public static void onMelee(LivingEntity attacker, LivingEntity target, float amount) {
        // Zero damage and self-hits trigger no hooks.
        if (amount <= 0.0f || attacker == target) return;
        com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerForms.onMelee(attacker, target, amount);
        if (toggled(attacker, ArcaneSpell.BLACK_FLAME_ARMS)) {
            Striker s = striker(attacker, ArcaneSpell.BLACK_FLAME_ARMS);
            NightmareSlayerArtsMagicConfig.BlackFlameArms cfg = cfg().BlackFlameArms;
            // The Black Flame share is a fraction of the melee amount, so 8 damage at a share of
            // 0.25 queues 2. It carries the configured burn.
            if (s != null && cfg.bonusShare > 0.0) PENDING.add(new Pending(s, target,
                    (float) (amount * cfg.bonusShare), cfg.burnSeconds));
        }
        if (bladed(attacker)) {
            // Non-null here, since bladed just found a current blade for this UUID.
            Blade blade = BLADES.get(attacker.getUUID());
            double share = cfg().LongSword.iceShare;
            if (share > 0.0) PENDING.add(new Pending(blade.striker(), target,
                    (float) (amount * share), 0.0f));
        }
    }

    /** Register {@code entity} for the per-tick state sync. */
    public static void track(LivingEntity entity) {
        // An entity already tracked keeps its existing entry and last-sent bits.
        TRACKED.computeIfAbsent(entity.getUUID(), u -> new Tracked(entity));
    }

    /**
     * Mark an active charge with {@code effectBit}. Each call refreshes it; the bit is synced in
     * {@link #bits} until {@link #CHARGE_GRACE} ticks pass without a refresh.
     */
    public static void charge(LivingEntity caster, long effectBit) {
        long[] cur = CHARGING.get(caster.getUUID());
        // A different effect bit replaces the charge outright. Only the same bit counts as
        // continuing.
        if (cur == null || cur[0] != effectBit) {
            CHARGING.put(caster.getUUID(), new long[]{effectBit, caster.level().getGameTime()});
        } else {
            cur[1] = caster.level().getGameTime();             // continuing charge refreshes
        }
        track(caster);
    }

    /** End the caster's charge immediately. */
    public static void stopCharge(LivingEntity caster) {
        CHARGING.remove(caster.getUUID());
    }

    /**
     * The entity's client state as a bitmask: toggled auras/modes, the blade, carapace,
     * mode and shield school bits, plus the active charge bit.
     */
    private static long bits(LivingEntity e) {
        long b = 0L;
        if (toggled(e, ArcaneSpell.FIRE_GOD_DIVINE_AURA)) b |= 1L;
        if (toggled(e, ArcaneSpell.LIGHTNING_GOD_DIVINE_AURA)) b |= 2L;
        if (toggled(e, ArcaneSpell.SKY_GOD_DIVINE_AURA)) b |= 4L;
        if (toggled(e, ArcaneSpell.DEVIL_SLAYER_MODE)) b |= 8L;
        if (toggled(e, ArcaneSpell.BLACK_FLAME_ARMS)) b |= 0x20L;
        if (bladed(e)) b |= 0x10L;
        if (toggled(e, ArcaneSpell.LIGHT_GOD_DIVINE_AURA)) b |= 0x2000L;
        if (toggled(e, ArcaneSpell.DARK_GOD_DIVINE_AURA)) b |= 0x4000L;
        if (toggled(e, ArcaneSpell.HOLY_DEVIL_SLAYER_MODE)) b |= 0x8000L;
        if (toggled(e, ArcaneSpell.CRYSTAL_DEVIL_SLAYER_MODE)) b |= 0x10000L;
        if (com.github.ixrotro.trnightmare.ability.magic.slayer.SchoolSlayerArts.carapaced(e)) {
            b |= 0x20000L;
        }
        // Elements from Blood Devil onward set their school's mode bit while their mode is on.
        for (ArcaneSlayerElement el : ArcaneSlayerElement.values()) {
            // This depends on enum order. Inserting or reordering elements around BLOOD_DEVIL
            // changes which elements set a mode bit here.
            if (el.ordinal() >= ArcaneSlayerElement.BLOOD_DEVIL.ordinal() && moded(e, el)) {
                b |= ArcaneSlayerFxPacket.modeBit(com.github.ixrotro.trnightmare.ability.magic.slayer
                        .SlayerForms.school(el));
            }
        }
        // Active shield school, if any.
        int shieldSch = com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerForms.shieldSchool(e);
        // A negative school means no shield is active.
        if (shieldSch >= 0) b |= ArcaneSlayerFxPacket.shieldBit(shieldSch);
        long[] ch = CHARGING.get(e.getUUID());
        if (ch != null) {
            // The charge bit survives CHARGE_GRACE ticks after the last refresh. A refresh at tick
            // 100 keeps it through tick 103, and it is dropped at 104.
            if (e.level().getGameTime() - ch[1] <= CHARGE_GRACE) {
                b |= ch[0];
            } else {
                CHARGING.remove(e.getUUID());   // expired — drop so it stops syncing
            }
        }
        return b;
    }

    /**
     * Server tick: resolve {@link #PENDING} strikes, run Black Burns, expire blades, prune healing
     * seals, and sync tracked entities' state.
     */
    public static void tick(MinecraftServer server) {
        // Pending hits run before burns, so a burn started by a queued hit is already in BURNS
        // this tick. Its first damage is still 20 ticks away.
        tickPending();
        tickBurns(server);
        tickBlades(server);
        // Prune long-expired healing seals every 40 ticks.
        if (!FROZEN.isEmpty() && server.getTickCount() % 40 == 0) {
            long now = server.overworld().getGameTime();
            // Seals are kept for 1200 ticks past their end before removal. frozen() already
            // reports false once the end passes, so this only bounds the map size.
            FROZEN.values().removeIf(until -> until + 1200L < now);
        }
        if (TRACKED.isEmpty()) return;
        Iterator<Tracked> it = TRACKED.values().iterator();
        while (it.hasNext()) {
            Tracked t = it.next();
            LivingEntity e = t.entity;
            // Skip entities belonging to a different server.
            if (e.level().getServer() != server) continue;
            if (e.isRemoved() || !e.isAlive()) {
                // A zero state is sent only if something non-zero went out before, so the client
                // drops its visuals.
                if (t.bits != 0L) ArcaneSlayerFxPacket.state(e, 0L);
                CHARGING.remove(e.getUUID());
                it.remove(); continue;
            }
            long bits = bits(e);
            // Send on change, and re-send non-empty state every 10 ticks.
            long now = e.level().getGameTime();
            // A changed state is sent at once. Unchanged non-zero state is re-sent when game time
            // is a multiple of 10.
            if (bits != t.bits || (bits != 0L && now % 10L == 0L)) {
                ArcaneSlayerFxPacket.state(e, bits);
            }
            t.bits = bits;
            // An entity with no active state leaves the sync. charge and forgeBlade register it
            // again through track.
            if (bits == 0L) it.remove();   // nothing active — stop tracking
        }
    }

    private static void tickPending() {
        if (PENDING.isEmpty()) return;
        // Snapshot first: a pending hit can queue more hits, and appending to PENDING
        // while it's being iterated would throw.
        List<Pending> due = new ArrayList<>(PENDING);
        // PENDING is cleared before the loop, so anything queued while resolving lands on the next
        // tick rather than this one.
        PENDING.clear();
        for (Pending p : due) {
            // Hits for a dead target, or from a dead caster, are dropped without retry.
            if (!p.target.isAlive() || !p.striker.caster().isAlive()) continue;
            // Going through pulse clears the target's hurt cooldown, so the queued share lands
            // right after the melee hit that caused it.
            p.striker.pulse(p.target, p.amount);
            if (p.burnSeconds > 0.0f) blackBurn(p.striker, p.target, p.burnSeconds);
        }
    }

    private static void tickBurns(MinecraftServer server) {
        if (BURNS.isEmpty()) return;
        // The config is read once per tick, so every burn this tick uses the same damage.
        float dps = cfg().BlackBurn.damagePerSecond;
        java.util.Iterator<Burn> it = BURNS.values().iterator();
        while (it.hasNext()) {
            Burn burn = it.next();
            LivingEntity t = burn.target;
            // Skip entities belonging to a different server.
            if (t.level().getServer() != server) continue;
            long now = t.level().getGameTime();
            // The burn still ticks on its end tick and is dropped on the first tick after it.
            if (t.isRemoved() || !t.isAlive() || now > burn.until) {
                it.remove(); continue;
            }
            if (now >= burn.next) {
                // The next tick is scheduled from now, so each burn pulses at most once every 20
                // ticks.
                burn.next = now + 20L;
                burn.striker.pulse(t, dps);
            }
        }
    }

    /** Remove expired or dead wielders' blades along with their reach. */
    private static void tickBlades(MinecraftServer server) {
        if (BLADES.isEmpty()) return;
        java.util.Iterator<Blade> it = BLADES.values().iterator();
        while (it.hasNext()) {
            Blade blade = it.next();
            LivingEntity owner = blade.owner();
            if (owner.level().getServer() != server) continue;
            // Reach is removed before the entry, so an expired or dead wielder keeps no leftover
            // range.
            if (owner.isRemoved() || !owner.isAlive() || owner.level().getGameTime() > blade.until()) {
                applyReach(owner, 0.0);
                it.remove();
            }
        }
    }

    /** Drop all tracked entities, charges, burns, seals, blades and pending hits. */
    public static void clear() {
        TRACKED.clear();
        CHARGING.clear();
        BURNS.clear();
        FROZEN.clear();
        BLADES.clear();
        PENDING.clear();
    }
}
