package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static hooks that turn hits, harmful status effects and mirror counters into stored Vanity
 * sources, traits and component data. This class is never instantiated.
 */
public final class VanityLearner {
    private VanityLearner() {}

    public static boolean accepts(ManasSkill skill, VanityTier tier) {
        // This runs before the Magic and Skill tests, so a Vanity skill is refused whatever else
        // it extends.
        if (skill instanceof AbstractVanitySkill) return false;
        // Magic is tested before Skill, so for magic only the tier flag decides.
        if (skill instanceof Magic) return tier.learnsFromMagic();
        return skill instanceof Skill; // any non-magic skill
    }

    /** Same as {@link #accepts}, but also true when the magic gate is ignored and the skill teaches signatures. */
    public static boolean minable(ManasSkill skill, VanityTier tier) {
        if (accepts(skill, tier)) return true;
        // This is the second path: with ignoreMagicGate, a registered non-Vanity skill qualifies
        // when it teaches at least one signature.
        ResourceLocation id = skill.getRegistryName();
        return !(skill instanceof AbstractVanitySkill) && id != null
                && VanityConfig.get().signatures.ignoreMagicGate
                && !VanitySignatures.taughtBy(id.toString()).isEmpty();
    }

    /**
     * Learn whatever traits this skill TEACHES (signatures + passives) - no components needed.
     */
    public static void learnTraits(LivingEntity user, ManasSkillInstance vanityInstance, ManasSkill skill, VanityTier tier) {
        ResourceLocation loc = skill.getRegistryName();
        // Signatures and passives are keyed by registry id, so an unregistered skill teaches
        // nothing.
        if (loc == null || skill instanceof AbstractVanitySkill) return;
        String skillId = loc.toString();
        VanityData data = VanityData.of(vanityInstance);
        boolean changed = false;

        // With ignoreMagicGate, signatures come even from magic this tier refuses. Passives below
        // are never gated by tier.
        if (VanityConfig.get().signatures.ignoreMagicGate || accepts(skill, tier)) {
            for (VanitySignatures.Adapter a : VanitySignatures.taughtBy(skillId)) {
                if (data.learnSignature(a.id())) {
                    changed = true;
                    VanityEgo.say(user, "signature", a.name());
                }
            }
        }

        boolean ultimateHere = ultimate(skill);
        for (VanityPassives.Handler p : VanityPassives.taughtBy(skillId)) {
            // This is read before learnPassive changes the tag, so a first learn can be told apart
            // from an upgrade.
            boolean fresh = !data.passivesTag().contains(p.id());
            if (data.learnPassive(p.id(), ultimateHere)) {
                changed = true;
                if (fresh || !ultimateHere) VanityEgo.say(user, "passive", p.name());
                // (an ULTIMATE passive being UPGRADED from standard is shown in silence)
            }
        }

        // One sync covers everything learned here. Nothing is sent when nothing changed.
        if (changed) VanityHelper.sync(vanityInstance, user);
    }

    /**
     * After hitting an ENEMY, passively OBSERVE which passives' source skills it holds - and learn what they teach.
     * Probes only the passives' known source skills.
     */
    public static void observe(AbstractVanitySkill vanity, ManasSkillInstance vanityInstance, LivingEntity user, LivingEntity enemy) {
        VanityData data = VanityData.of(vanityInstance);
        for (VanityPassives.Handler p : VanityPassives.all()) {
            // skip if we already hold it, unless it is held as an ultimate passive
            if (data.passivesTag().contains(p.id()) && !data.passiveUltimate(p.id())) continue;
            for (String src : p.sources()) {
                // tryParse gives null for a malformed id. Those ids and unregistered ones are
                // skipped.
                ResourceLocation id = ResourceLocation.tryParse(src);
                ManasSkill sk = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                if (sk != null && TensuraSkillCompat.isSkillInSlot(enemy, sk)) {
                    // This learns everything the matched skill teaches, not only passive p. It may
                    // run several times in one call when several passives share a source.
                    learnTraits(user, vanityInstance, sk, vanity.tier(vanityInstance, user));
                }
            }
        }
    }

    /** Whether a skill is a Tensura ULTIMATE. */
    public static boolean ultimate(ManasSkill skill) {
        return skill instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE;
    }

    /** A mode name for a Tensura {@link TensuraSkill} instance, safely. */
    public static Component modeName(ManasSkillInstance instance, int mode) {
        // Exceptions from getModeName are swallowed. The name then falls back to the skill's name,
        // and after that to its raw id.
        if (instance.getSkill() instanceof TensuraSkill ts) {
            try {
                return ts.getModeName(instance, mode);
            } catch (Exception ignored) {
                // fall through
            }
        }
        return instance.getSkill().getName() != null
                ? instance.getSkill().getName()
                : Component.literal(String.valueOf(instance.getSkillId()));
    }

    /**
     * Respond to struck damage. Reads the source straight from the {@link TensuraDamageSource}'s mixed-in
     * ability instance + mode; only hits at or above the configured minimum damage count.
     */
    public static void onHit(AbstractVanitySkill vanity, ManasSkillInstance vanityInstance,
                             LivingEntity user, DamageSource source, float damage) {
        // Only Tensura damage sources carry the ability instance and mode. Any other damage is
        // ignored.
        if (!(source instanceof TensuraDamageSource tds)) return;
        ManasSkillInstance src = tds.tensura$getAbilityInstance();
        int mode = tds.tensura$getAbilityMode();
        // Hits with no mode, from temporary skills, or dealt by the user are not learned from.
        if (src == null || mode < 0 || src.isTemporarySkill() || source.getEntity() == user) return;
        if (damage < VanityConfig.get().minimumDamage) return; // only big hits are worth emulating

        VanityTier tier = vanity.tier(vanityInstance, user);
        // This comes before the accepts gate, so a skill this tier refuses can still teach
        // signatures and passives.
        learnTraits(user, vanityInstance, src.getSkill(), tier); // traits from ANY source, any rank

        if (!accepts(src.getSkill(), tier)) return; // component-mining only from skills this tier accepts

        ResourceLocation loc = src.getSkill().getRegistryName();
        if (loc == null) return;
        VanityData data = VanityData.of(vanityInstance);
        // The key is skill id plus mode, so each mode of a skill fills its own component set.
        String key = VanityData.sourceKey(loc.toString(), mode);

        VanityData.Source s = data.source(key);
        if (s == null) {
            // Components are inferred once, from the first qualifying hit. Later hits only add
            // data.
            VanityComponents.Set5 inferred = VanityInference.fromHit(source, src, mode, user, damage);
            Component name = modeName(src, mode);
            data.createSource(loc.toString(), mode, name, ultimate(src.getSkill()), src.getSkill() instanceof Magic, inferred);
            s = data.source(key);
            if (s == null) return;
        }

        // diminish also counts this hit, even when the hit ends up giving nothing.
        double dim = diminish(user, s);
        // Below 2% a hit gives nothing. For example, with factor 0.5 the seventh hit in a window
        // gets 0.5^6 ≈ 0.0156.
        if (dim < 0.02) { maybeWarnFarming(user, s); return; }

        double base = tier.hitData() * dim;
        gain(user, vanityInstance, data, s, base, VanityComponents.Category.values(), true);
        // Between 2% and 20% the reduced gain still lands, together with a farming warning.
        if (dim < 0.2) maybeWarnFarming(user, s);
    }

    /**
     * Respond to harmful STATUS EFFECTS applied by a skill.
     *
     * <ul>
     *   <li><b>Known source:</b> if its EFFECT component is still NONE, it takes the mapped effect.</li>
     *   <li><b>Unknown source:</b> a new source is created from the applying entity's own instance of the
     *       skill, with the mapped effect as its EFFECT component; if that entity no longer has the skill,
     *       the effect is ignored.</li>
     * </ul>
     * Either way, the EFFECT component gains data.
     */
    public static void onEffect(AbstractVanitySkill vanity, ManasSkillInstance vanityInstance,
                                LivingEntity user, Entity sourceEntity, MobEffectInstance effect) {
        if (!(effect instanceof TensuraMobEffectInstance tmei)) return;
        AbilitySlot slot = tmei.tensura$getSourceAbility();
        if (slot == null || slot.getSkill() == null || slot.getMode() < 0) return; // no source skill recorded
        if (effect.getEffect().value().isBeneficial()) return;       // beneficial effects aren't taken as components

        VanityTier tier = vanity.tier(vanityInstance, user);
        ManasSkill referenced = slot.getSkill();
        if (!accepts(referenced, tier)) return; // component-mining only from skills this tier accepts
        if (referenced.getRegistryName() == null) return;

        VanityComponents.Effect statusTag =
                VanityInference.fromEffect(effect.getEffect().value());
        if (statusTag == null) return; // the effect maps to no component
        VanityData data = VanityData.of(vanityInstance);
        String key = VanityData.sourceKey(referenced.getRegistryName().toString(), slot.getMode());

        VanityData.Source src = data.source(key);
        if (src == null) {
            // nothing from this skill before (maybe it gave no damage yet) — create it from the effect source + referenced skill
            if (!(sourceEntity instanceof LivingEntity le)) return;
            ManasSkillInstance ref = SkillAPI.getSkillsFrom(le).getSkill(referenced).orElse(null);
            if (ref == null) return; // the source skill is gone — skip
            // The other four components are inferred from the skill. EFFECT is overridden by the
            // mapped status.
            VanityComponents.Set5 set = VanityInference.fromSkill(ref, slot.getMode(), le)
                    .with(VanityComponents.Category.EFFECT, statusTag.id);
            data.createSource(referenced.getRegistryName().toString(), slot.getMode(),
                    modeName(ref, slot.getMode()), ultimate(referenced), referenced instanceof Magic, set);
            src = data.source(key);
            if (src == null) return;
        } else {
            // fill in the EFFECT component if it was still NONE
            if (src.set().effectValue() == VanityComponents.Effect.NONE
                    && statusTag != VanityComponents.Effect.NONE) {
                src.setSet(src.set().with(VanityComponents.Category.EFFECT, statusTag.id));
            }
        }
        // half of a hit's data, to the EFFECT component only
        gain(user, vanityInstance, data, src, tier.hitData() * 0.5,
                new VanityComponents.Category[]{VanityComponents.Category.EFFECT}, true);
    }

    /** Full credit toward mastering a skill/mode. */
    public static void master(LivingEntity user, ManasSkillInstance vanityInstance,
                              ManasSkillInstance src, int mode, VanityComponents.Set5 inferred) {
        ResourceLocation loc = src.getSkill().getRegistryName();
        if (loc == null || src.isTemporarySkill()) return;
        VanityData data = VanityData.of(vanityInstance);
        String key = VanityData.sourceKey(loc.toString(), mode);
        // The inferred set is used only when the source is new. An existing source keeps its
        // components.
        if (data.source(key) == null) {
            Component name = modeName(src, mode);
            data.createSource(loc.toString(), mode, name, ultimate(src.getSkill()), src.getSkill() instanceof Magic, inferred);
        }
        VanityData.Source s = data.source(key);
        // Credit is fixed at 300, with no tier scaling or diminishing. It is skipped once the
        // source is complete, so mastery is never announced twice.
        if (s != null && !s.complete()) {
            gain(user, vanityInstance, data, s, 300.0, VanityComponents.Category.values(), true);
        }
    }

    /**
     * Apply gained data to a source's components and chat. Each given category gets the amount with a
     * little per-category variance so some land/level faster than others; @return true if it MASTERED the set.
     */
    public static boolean gain(LivingEntity user, ManasSkillInstance vanityInstance, VanityData data,
                               VanityData.Source s, double amount,
                               VanityComponents.Category[] categories, boolean announce) {
        // Spread is clamped to 0..0.95 so every jittered amount stays positive. For example,
        // amount 100 with spread 0.2 gives 80 to 120 per category.
        double spread = Math.max(0.0, Math.min(0.95, VanityConfig.get().componentSpread));
        // This is read before adding, so mastery is reported only on the gain that completes the
        // set.
        boolean wasComplete = s.complete();
        List<VanityComponents.Category> filled = new ArrayList<>();
        for (VanityComponents.Category cat : categories) {
            double jitter = amount * (1.0 + spread * (user.getRandom().nextDouble() * 2.0 - 1.0)); // amount +/- spread%
            if (data.addData(s, cat, jitter)) filled.add(cat);
        }
        boolean mastered = !wasComplete && s.complete();
        if (announce && !filled.isEmpty()) {
            // Only the first filled category is announced, giving one chat line per gain.
            VanityComponents.Category c = filled.get(0);
            VanityComponents.Set5 set = s.set();
            if (mastered) {
                VanityEgo.say(user, "complete", s.name());
                VanityEgo.admire(user);
            } else {
                VanityEgo.say(user, "unlock", c.display(set.get(c)), s.name());
            }
        }
        // The sync runs even when no category filled.
        VanityHelper.sync(vanityInstance, user);
        return mastered;
    }

    private static double diminish(LivingEntity user, VanityData.Source s) {
        long now = user.level().getGameTime();
        // The window is in ticks at 20 per second, at least one second. For example, 5 s gives 100
        // ticks.
        long window = Math.max(1, VanityConfig.get().diminishWindowSeconds) * 20L;
        int hits = s.tag.getInt("hits");
        long last = s.tag.getLong("last");
        // A pause longer than the window resets the streak to full value.
        if (now - last > window) hits = 0;
        // The multiplier is factor^hits with the factor clamped to 0..1. For example, 0.7 after
        // two recent hits gives 0.49.
        double mult = Math.pow(Math.max(0.0, Math.min(1.0, VanityConfig.get().diminishFactor)), hits);
        s.tag.putInt("hits", hits + 1);
        s.tag.putLong("last", now);
        return mult;
    }

    private static void maybeWarnFarming(LivingEntity user, VanityData.Source s) {
        long now = user.level().getGameTime();
        if (now - s.tag.getLong("warned") > 1200L) { // warn at most once a minute
            s.tag.putLong("warned", now);
            VanityEgo.say(user, "farming", s.name());
        }
    }
}
