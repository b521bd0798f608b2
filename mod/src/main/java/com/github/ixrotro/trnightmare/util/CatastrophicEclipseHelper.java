/*
 * Applies the Catastrophic Eclipse mode of the Nodens skill to entities it hits or touches, but
 * only while that mode sits in the owner's active preset. Any hit raises the damage source's
 * barrier bypass and strips the target's barrier modifiers. A qualifying melee touch also picks a
 * siphon tier from the target-to-owner max EP ratio, then drains current EP, magicule and aura,
 * lowers maximum magicule and aura, clamps current values to the new caps and blocks regeneration,
 * in that order. Every attribute modifier shares the ECLIPSE id so clearEclipseDebuff can remove
 * them together, on shift removal or when the target dies.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CatastrophicEclipseHelper {

    /**
     * Static-only helper; never instantiated.
     */
    private CatastrophicEclipseHelper() { }

    /** Namespaced modifier id used for every eclipse attribute modifier. */
    public static final ResourceLocation ECLIPSE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "catastrophic_eclipse");

    /**
     * Looked up through ConfigRegistry on every call rather than cached, so each use reads the
     * current config values.
     */
    public static NightmareUltSkillConfig.Nodens cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Nodens;
    }

    /* ------------------------------------------------------------------ */
    /* Common gate                                                         */
    /* ------------------------------------------------------------------ */

    /** Catastrophic Eclipse mode (index 2) chosen in Nodens's active preset slot. */
    public static boolean isInSlot(LivingEntity owner, ManasSkillInstance nodens) {
        return NodensHelper.isModeInActivePreset(owner, nodens, 2);
    }

    /**
     * True only for a physical hit dealt directly by the owner to another
     * living entity.
     */
    public static boolean isMeleeTouch(LivingEntity owner, LivingEntity target, DamageSource source) {
        // Reference equality on the direct entity rejects projectiles and other indirect hits,
        // whose direct entity is not the owner, and the second check rejects self-damage.
        return source.getDirectEntity() == owner && target != owner
                && TensuraDamageHelper.isPhysicalAttack(source);
    }

    /* ------------------------------------------------------------------ */
    /* Barrier bypass                                                      */
    /* ------------------------------------------------------------------ */

    /** Raises the barrier bypass to at least level 2 and marks nightmare sources mystic. */
    public static void elevateBarrierBypass(DamageSource source) {
        if (source instanceof TensuraDamageSource tensura) {
            // Math.max only ever raises the level: an existing 1.0 becomes 2.0, while an existing
            // 3.0 stays 3.0.
            tensura.tensura$setBarrierBypassLevel(
                    Math.max(tensura.tensura$getBarrierBypassLevel(), 2.0f));
        }
        // Checked independently of the Tensura branch, so a source that is both types gets both
        // changes.
        if (source instanceof NightmareDamageSource nightmare) {
            nightmare.nightmare$setMystic();
        }
    }

    /** Shatters the target's barriers by stripping every barrier modifier. */
    public static void stripTargetBarriers(LivingEntity target) {
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        // Returning early keeps the break sound from playing when there is nothing to break.
        if (barrier == null || barrier.getModifiers().isEmpty()) return;
        // Removes every modifier on the barrier attribute, not only ones with the ECLIPSE id.
        barrier.removeModifiers();
        target.level().playSound(null, target.blockPosition(), TensuraSoundEvents.BARRIER_BREAK.get(),
                SoundSource.AMBIENT, 1, 1);
    }

    /* ------------------------------------------------------------------ */
    /* Hooks                                                               */
    /* ------------------------------------------------------------------ */

    /** Every Nodens hit while eclipse mode is in slot: bypass and barrier strip. */
    public static void onDamageEntity(ManasSkillInstance nodens, LivingEntity attacker, LivingEntity target,
                                      DamageSource source) {
        // No melee, cooldown or side check here, so any hit passed in gets the bypass and strip
        // once the mode is slotted.
        if (!isInSlot(attacker, nodens)) return;
        elevateBarrierBypass(source);
        // A null or dead target still gets the bypass raised on the source but skips the barrier
        // strip.
        if (target != null && target.isAlive()) {
            stripTargetBarriers(target);
        }
    }

    /**
     * Siphon on a qualifying melee touch ({@link #isMeleeTouch}) once the mode
     * is learned and off cooldown. The tier follows the live ratio of the
     * target's max EP to the owner's.
     */
    public static void onTouchEntity(ManasSkillInstance nodens, LivingEntity owner, LivingEntity target,
                                     DamageSource source, float damage, boolean modeLearned) {
        // Runs only on the server; the gates are ordered so cheap checks return before the
        // cooldown lookup.
        if (owner.level().isClientSide || !isInSlot(owner, nodens) || !modeLearned) return;
        if (!isMeleeTouch(owner, target, source)) return;
        if (nodens.onCoolDown(2)) return;

        // Bypass and stripping happen before the ratio check, so a target too strong to siphon
        // still loses its barriers, and in that case no cooldown or mastery is applied.
        elevateBarrierBypass(source);
        stripTargetBarriers(target);

        double ownerEp = EnergyHelper.getMaxEP(owner);
        // Guards the division below against a zero or negative owner maximum.
        if (ownerEp <= 0) return;
        // Example: owner max EP 1000, target 500 gives ratio 0.5, which selects the 40% tier.
        double ratio = EnergyHelper.getMaxEP(target) / ownerEp;
        SiphonTier tier = tierForRatio(ratio);
        if (tier == null) return;                // target above 1.4× the owner's max EP

        // Current values are drained first, then maximums lowered, then current values clamped to
        // the lowered caps, so no stat is left above its new maximum.
        applyExistenceSiphon(target, tier);      // EP/MP/AP, scaled by target's current
        applyMaxEnergySiphon(target, tier, damage);
        clampExistenceToCaps(target);
        applyRegenBlock(target);

        // The cooldown and mastery point are only reached after a successful siphon.
        nodens.setCoolDown(1, 2);
        nodens.addMasteryPoint(owner);
        owner.level().playSound(null, target.blockPosition(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(),
                SoundSource.AMBIENT, 0.5f, 1.0f);
        if (owner.level() instanceof ServerLevel sl) {
            // Spawns 12 soul particles at the target's mid-height.
            sl.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 12, 0.2, 0.3, 0.2, 0.02);
        }
    }

    /**
     * Removes the eclipse debuff from the targeted entity within 6 blocks,
     * falling back to the owner, and plays the removal sound.
     *
     * @return true if a max-energy modifier was removed
     */
    public static boolean tryShiftRemove(LivingEntity owner) {
        // Looks up to 6 blocks along the owner's aim.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, 6.0, false);
        // Falling back to the owner lets the owner clear an eclipse debuff on themselves.
        if (target == null || !target.isAlive()) target = owner;
        // A false result skips the sound, though clearEclipseDebuff still removes any regeneration
        // modifiers it finds.
        if (!clearEclipseDebuff(target)) return false;
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    /** Removes this skill's eclipse modifiers; reports whether a max-energy one existed. */
    public static boolean clearEclipseDebuff(LivingEntity target) {
        // Only the two max-energy modifiers set this flag; regeneration modifiers are removed
        // without affecting the result.
        boolean removed = false;
        AttributeInstance maxMp = target.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maxMp != null && maxMp.getModifier(ECLIPSE) != null) {
            maxMp.removeModifier(ECLIPSE);
            removed = true;
        }
        AttributeInstance maxAura = target.getAttribute(TensuraAttributes.MAX_AURA);
        if (maxAura != null && maxAura.getModifier(ECLIPSE) != null) {
            maxAura.removeModifier(ECLIPSE);
            removed = true;
        }
        // Regeneration blocks are removed unconditionally, even when no max-energy modifier
        // existed.
        AttributeHelper.removeAttribute(target, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, ECLIPSE);
        AttributeHelper.removeAttribute(target, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, ECLIPSE);
        return removed;
    }

    /** Sweeps the dead target's eclipse modifiers. */
    @SubscribeEvent
    public static void onTargetDeath(LivingDeathEvent event) {
        // Runs for every living death, so an eclipsed entity keeps no ECLIPSE modifiers after
        // dying.
        clearEclipseDebuff(event.getEntity());
    }

    /** Elevates the barrier bypass before damage for qualifying Nodens melee touches. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPreDamageEclipseBypass(LivingIncomingDamageEvent event) {
        // Uses the causing entity, so indirect attacks reach this point, but isMeleeTouch below
        // filters them out.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof LivingEntity living) || living.level().isClientSide) return;
        // Entities without the Nodens skill yield null and leave at the next check.
        ManasSkillInstance nodens = SkillAPI.getSkillsFrom(living).getSkill(UltimateSkills.NODENS.get())
                .orElse(null);
        if (nodens == null || !isInSlot(living, nodens)) return;
        if (!isMeleeTouch(living, event.getEntity(), event.getSource())) return;
        // HIGH priority runs this before normal-priority listeners, so the raised bypass level is
        // already on the source when they read it.
        elevateBarrierBypass(event.getSource());
    }

    /* ------------------------------------------------------------------ */
    /* Catastrophic Eclipse learning                                       */
    /* ------------------------------------------------------------------ */

    /** The mode counts as learned once its points reach the configured threshold. */
    private static boolean isCatastrophicEclipseLearned(ManasSkillInstance instance) {
        // A missing key reads as 0.0, so the mode counts as unlearned until points are stored,
        // unless the configured threshold is zero or less.
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getDouble("nodens.catastrophic_eclipse")
                >= cfg().catastrophicEclipseLearnPoints;
    }

    /* ------------------------------------------------------------------ */
    /* Internals                                                           */
    /* ------------------------------------------------------------------ */

    private static void applyExistenceSiphon(LivingEntity target, SiphonTier tier) {
        // Current values are read before any write so each is scaled from its own pre-siphon
        // amount.
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        double ep = ex.getEP();
        double mp = ex.getMagicule();
        double ap = ex.getAura();
        // The zero tier empties all three pools regardless of their size.
        if (tier.zero) {
            ex.setEP(0);
            ex.setMagicule(0);
            ex.setAura(0);
        } else {
            double f = tier.fraction;
            // Example: EP 1000 with fraction 0.4 becomes 600; Math.max keeps a value from going
            // negative.
            ex.setEP(Math.max(0, ep * (1 - f)));
            ex.setMagicule(Math.max(0, mp * (1 - f)));
            ex.setAura(Math.max(0, ap * (1 - f)));
        }
        // Flags the storage as changed after the writes.
        ex.markDirty();
    }

    /** Stacks eclipse max-energy reductions by the tier's fraction, with a
     *  damage-based slice of at least 4× the fraction as the floor. */
    private static void applyMaxEnergySiphon(LivingEntity target, SiphonTier tier, float damage) {
        if (tier.zero) {
            zeroMaxAttribute(target, TensuraAttributes.MAX_MAGICULE);
            zeroMaxAttribute(target, TensuraAttributes.MAX_AURA);
            return;
        }
        double mult = cfg().eclipseAttributeSiphonMultiplier;
        // Example: damage 10, multiplier 2, fraction 0.1 gives max(2.0, 0.4) = 2.0; with damage 0
        // the floor 0.4 applies.
        double byDamage = Math.max(damage * mult * tier.fraction, tier.fraction * 4);
        accumulateMaxReduction(target, TensuraAttributes.MAX_MAGICULE, tier.fraction, byDamage);
        accumulateMaxReduction(target, TensuraAttributes.MAX_AURA, tier.fraction, byDamage);
    }

    /** Catastrophic tier: wither maximums straight to zero. */
    private static void zeroMaxAttribute(LivingEntity target, Holder<Attribute> attr) {
        AttributeInstance inst = target.getAttribute(attr);
        if (inst == null) return;
        // Removing the old modifier first makes getValue exclude it, so the new amount is the
        // negative of the value without eclipse; with only additive modifiers this brings the
        // total to zero.
        inst.removeModifier(ECLIPSE);
        double cur = inst.getValue();
        inst.addOrReplacePermanentModifier(new AttributeModifier(ECLIPSE, -cur, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void accumulateMaxReduction(LivingEntity target, Holder<Attribute> attr, double fraction,
                                               double damageFallback) {
        AttributeInstance inst = target.getAttribute(attr);
        if (inst == null) return;
        // Unlike the zeroing path, the existing eclipse modifier stays in place, so the slice is
        // taken from the already-reduced value.
        double base = inst.getValue();                       // current total, mods included
        AttributeModifier existing = inst.getModifier(ECLIPSE);
        double already = existing != null ? -existing.amount() : 0;
        // Example: max 1000, fraction 0.1, fallback 2 gives slice 100 and modifier -100; on the
        // next hit getValue is 900, so the slice is 90 and the modifier becomes -190.
        double slice = Math.max(base * fraction, damageFallback);
        double total = already + slice;
        inst.addOrReplacePermanentModifier(new AttributeModifier(ECLIPSE, -total, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by zero, shutting off both
     * regeneration multipliers until the ECLIPSE modifiers are removed.
     */
    private static void applyRegenBlock(LivingEntity target) {
        AttributeHelper.addPermanentAttribute(target,
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, ECLIPSE, -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeHelper.addPermanentAttribute(target,
                TensuraAttributes.AURA_REGENERATION_MULTIPLIER, ECLIPSE, -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void clampExistenceToCaps(LivingEntity target) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        // Read after the max reductions, so these are the lowered caps.
        double maxMp = target.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        double maxAura = target.getAttributeValue(TensuraAttributes.MAX_AURA);
        if (ex.getMagicule() > maxMp) ex.setMagicule(maxMp);
        if (ex.getAura() > maxAura) ex.setAura(maxAura);
        // EP is clamped after magicule and aura, using the maximum reported by EnergyHelper.
        double maxEp = EnergyHelper.getMaxEP(target);
        if (ex.getEP() > maxEp) ex.setEP(maxEp);
        ex.markDirty();
    }

    /** Siphon tier from the target/owner max EP ratio. */
    private static SiphonTier tierForRatio(double ratio) {
        // Bands: above 1.4 none; below 0.4 zero everything; 0.4 to under 0.6 40%; 0.6 to under 0.8
        // 10%; 0.8 to under 1.1 5%; 1.1 to 1.4 inclusive 2%.
        if (ratio > 1.4) return null;
        if (ratio < 0.4) return SiphonTier.zero();
        if (ratio < 0.6) return SiphonTier.percent(0.4);
        if (ratio < 0.8) return SiphonTier.percent(0.1);
        // Reached only when the ratio is at least 0.8, so this test splits the band between 0.8
        // and 1.4.
        if (ratio >= 1.1) return SiphonTier.percent(0.02);
        return SiphonTier.percent(0.05);
    }

    /**
     * Either a zero flag, which every caller checks first, or a fraction of each current or
     * maximum value to remove.
     */
    private static final class SiphonTier {
        final boolean zero;
        final double fraction;
        private SiphonTier(boolean zero, double fraction) {
            this.zero = zero;
            this.fraction = fraction;
        }
        /**
         * The fraction 1 is never read on the siphon paths, because those check the zero flag
         * first.
         */
        static SiphonTier zero() { return new SiphonTier(true, 1); }
        static SiphonTier percent(double fraction) { return new SiphonTier(false, fraction); }
    }
}
