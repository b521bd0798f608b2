package com.github.ixrotro.trnightmare.ability.skill.ultimate.grace;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GideonSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.GraceConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Elemental boost and elemental domination granted by the Grace skills, Galatine (flame) and
 * Gideon (earth). For each element the strongest held source supplies the boost, and domination
 * is granted when any held source of that element allows it.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class GraceAuthority {

    /** An element a source can hold, with its boost and degradation attributes and its lesser skills. */
    public enum Element {
        FLAME(TensuraAttributes.FLAME_BOOST, TensuraAttributes.FLAME_RESIST_DEGRADATION,
                TensuraDamageHelper::isFireDamage, List.of(
                () -> ExtraSkills.FLAME_DOMINATION.get(), () -> ExtraSkills.FLAME_MANIPULATION.get())),
        WIND(TensuraAttributes.WIND_BOOST, TensuraAttributes.WIND_RESIST_DEGRADATION,
                TensuraDamageHelper::isWindDamage, List.of(
                () -> ExtraSkills.WIND_DOMINATION.get(), () -> ExtraSkills.WIND_MANIPULATION.get())),
        WATER(TensuraAttributes.WATER_BOOST, TensuraAttributes.WATER_RESIST_DEGRADATION,
                TensuraDamageHelper::isWaterDamage, List.of(
                () -> ExtraSkills.WATER_DOMINATION.get(), () -> ExtraSkills.WATER_MANIPULATION.get())),
        LIGHT(TensuraAttributes.LIGHT_BOOST, TensuraAttributes.LIGHT_RESIST_DEGRADATION,
                TensuraDamageHelper::isLightDamage, List.of()),
        EARTH(TensuraAttributes.EARTH_BOOST, TensuraAttributes.EARTH_RESIST_DEGRADATION,
                TensuraDamageHelper::isEarthDamage, List.of(
                () -> ExtraSkills.EARTH_DOMINATION.get(), () -> ExtraSkills.EARTH_MANIPULATION.get())); // Gideon

        private final Holder<Attribute> boost, degradation;
        private final Predicate<DamageSource> matches;
        private final List<Supplier<ManasSkill>> lesser;

        Element(Holder<Attribute> boost, Holder<Attribute> degradation, Predicate<DamageSource> matches,
                List<Supplier<ManasSkill>> lesser) {
            this.boost = boost;
            this.degradation = degradation;
            this.matches = matches;
            this.lesser = lesser;
        }

        public boolean matches(DamageSource source) {
            return this.matches.test(source);
        }
    }

    /**
     * What a source contributes: the elemental boost {@code multiplier} (never below 1.0), whether it
     * grants domination ({@code degrade}) and the max EP needed for that ({@code degradeMinEp}).
     */
    public record Settings(double multiplier, boolean degrade, double degradeMinEp) {
        public double boost() {
            // Clamps the multiplier so a source never weakens an element: 0.5 gives 1.0 and 2.0
            // stays 2.0. Both the ranking in best() and the modifier match in remove() use this
            // clamped value.
            return Math.max(1.0, this.multiplier);
        }
    }

    /** A skill granting authority over an element, and where its settings come from. */
    public record Source(Supplier<? extends ManasSkill> skill, Element element,
                         Supplier<Settings> settings) {}

    private GraceAuthority() {}

    /** The settings shared by the Grace skills, read from the Grace config. */
    public static Settings graceSettings() {
        var cfg = GraceConfig.get().authority;
        return new Settings(cfg.multiplier, cfg.degradeResistances, cfg.degradeMinEp);
    }

    /** Every skill that grants authority over an element. */
    private static List<Source> sources() {
        // The list order decides ties in best(). A new list is built on each call, so the settings
        // suppliers are read fresh each time.
        return List.of(
                new Source(UltimateSkills.GRACE_SUNSHINE, Element.FLAME, GraceAuthority::graceSettings),
                new Source(UltimateSkills.GRACE_TORNADO, Element.WIND, GraceAuthority::graceSettings),
                new Source(UltimateSkills.GRACE_OCEAN, Element.WATER, GraceAuthority::graceSettings),
                new Source(UltimateSkills.GRACE_FLASH, Element.LIGHT, GraceAuthority::graceSettings),
                new Source(UltimateSkills.GALATINE, Element.FLAME, GalatineHelper::sunAuthority),
                new Source(UltimateSkills.GIDEON, Element.EARTH, GideonSkill::earthAuthority));
    }

    /** Whether the entity has the skill with non-negative mastery. */
    private static boolean held(LivingEntity entity, ManasSkill skill) {
        // A skill the entity has with negative mastery does not count as held.
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .filter(instance -> instance.getMastery() >= 0).isPresent();
    }

    /**
     * The settings with the highest boost among the held sources of {@code element}, other than
     * {@code exclude}; null if there is none.
     */
    @Nullable
    private static Settings best(LivingEntity entity, Element element, @Nullable ManasSkill exclude) {
        Settings best = null;
        for (var source : sources()) {
            ManasSkill skill = source.skill().get();
            // The excluded skill is skipped so that a skill being removed is never picked again,
            // even though the entity still has it.
            if (source.element() != element || skill == exclude || !held(entity, skill)) continue;
            Settings values = source.settings().get();
            // The strict comparison keeps the earlier source on equal boosts. For flame, that is
            // the Grace settings ahead of Galatine's.
            if (best == null || values.boost() > best.boost()) best = values;
        }
        return best;
    }

    /**
     * Whether any held source of {@code element}, other than {@code exclude}, has domination on and
     * its EP requirement met.
     */
    private static boolean degradeGranted(LivingEntity entity, Element element, @Nullable ManasSkill exclude) {
        double ep = EnergyHelper.getMaxEP(entity);
        for (var source : sources()) {
            ManasSkill skill = source.skill().get();
            if (source.element() != element || skill == exclude || !held(entity, skill)) continue;
            Settings values = source.settings().get();
            // A max EP exactly equal to degradeMinEp passes.
            if (values.degrade() && ep >= values.degradeMinEp()) return true;
        }
        return false;
    }

    /** Whether a lesser domination or manipulation skill of {@code element} is toggled on. */
    private static boolean lesserToggled(LivingEntity entity, Element element) {
        // LIGHT has no lesser skills, so this always returns false for light.
        for (var supplier : element.lesser) {
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(supplier.get()).orElse(null);
            if (instance != null && instance.isToggled()) return true;
        }
        return false;
    }

    /** Applies the element with the Grace settings. */
    public static void apply(LivingEntity entity, Element element) {
        apply(entity, element, graceSettings());
    }

    /**
     * Applies the elemental boost, then adds the domination degradation modifier if granted, or
     * removes it unless a lesser skill of the element is toggled.
     */
    public static void apply(LivingEntity entity, Element element, Settings settings) {
        apply(entity, element, settings, null);
    }

    private static void apply(LivingEntity entity, Element element, Settings settings, @Nullable ManasSkill exclude) {
        // Attributes change only on the server.
        if (entity.level().isClientSide()) return;
        AttributeHelper.multiplyElementalBoost(entity, element.boost, settings.boost());

        AttributeInstance degrade = entity.getAttribute(element.degradation);
        if (degrade == null) return;
        // Domination is granted if either these settings or any other held source of the element
        // allow it. Applying a weaker source therefore never takes away domination that another
        // source grants.
        boolean grant = (settings.degrade() && EnergyHelper.getMaxEP(entity) >= settings.degradeMinEp())
                || degradeGranted(entity, element, exclude);
        if (grant) {
            // The modifier is only added when absent, so repeated applies do not rewrite it.
            if (degrade.getModifier(TensuraGlobalAttributeIds.DOMINATION_DEGRADATION) == null) {
                degrade.addOrReplacePermanentModifier(new AttributeModifier(
                        TensuraGlobalAttributeIds.DOMINATION_DEGRADATION, 1.0, AttributeModifier.Operation.ADD_VALUE));
            }
        } else if (!lesserToggled(entity, element)) {
            degrade.removeModifier(TensuraGlobalAttributeIds.DOMINATION_DEGRADATION);
        }
    }

    /**
     * Removes the contribution of {@code leaving}: the boost modifier only if it matches these
     * settings, and the domination degradation. Then the next-best held source is applied and the
     * toggled lesser skills of the element are toggled on again.
     */
    public static void remove(LivingEntity entity, Element element, ManasSkill leaving, Settings settings) {
        if (entity.level().isClientSide()) return;
        AttributeInstance boost = entity.getAttribute(element.boost);
        if (boost != null) {
            AttributeModifier current = boost.getModifier(TensuraGlobalAttributeIds.ELEMENTAL_BOOST);
            // The boost modifier is removed only when its amount equals this source's boost minus
            // 1 (for example 0.5 for a 1.5 boost). A modifier set by a different, stronger source
            // is kept.
            if (current != null && Math.abs(current.amount() - (settings.boost() - 1.0)) < 1.0E-6) {
                boost.removeModifier(TensuraGlobalAttributeIds.ELEMENTAL_BOOST);
            }
        }
        // The degradation is always dropped here. The next-best source and the toggled lesser
        // skills below add it back if they grant it.
        AttributeHelper.removeDominationDegradation(entity, element.degradation);

        // The leaving skill is excluded because it may still be held while it is being removed.
        Settings next = best(entity, element, leaving);
        if (next != null) apply(entity, element, next, leaving);

        // Restore what toggled lesser skills of this element provide, as the degradation was just removed.
        for (var supplier : element.lesser) {
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(supplier.get()).orElse(null);
            if (instance != null && instance.isToggled()) {
                instance.getSkill().onToggleOn(instance, entity);
            }
        }
    }

    /** Whether the entity holds any source of this element. */
    public static boolean holds(LivingEntity entity, Element element) {
        return best(entity, element, null) != null;
    }

    /**
     * Light damage from another entity bypasses resistances fully when the attacker's light
     * resistance degradation is at least 1.0 and a held light source grants domination.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Skips non-Tensura sources, damage with no living attacker, self-damage, client calls,
        // and sources already at full bypass.
        if (!(source instanceof TensuraDamageSource tensuraSource)
                || !(source.getEntity() instanceof LivingEntity attacker)
                || attacker == event.getEntity()
                || attacker.level().isClientSide()
                || tensuraSource.tensura$getResistanceBypassLevel() >= 1.0F) {
            return;
        }

        // Both checks are needed. The attribute alone can be raised by other modifiers, and a
        // granting source alone does not mean the degradation is active.
        if (Element.LIGHT.matches(source)
                && attacker.getAttributeValue(TensuraAttributes.LIGHT_RESIST_DEGRADATION) >= 1.0
                && degradeGranted(attacker, Element.LIGHT, null)) {
            tensuraSource.tensura$setResistanceBypassLevel(1.0F);
            return;
        }

    }
}
