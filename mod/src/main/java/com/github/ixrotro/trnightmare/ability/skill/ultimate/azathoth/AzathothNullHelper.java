/*
 * Adds three additive attribute modifiers while Azathoth is toggled on and removes them on
 * request. All three share the NULL id, so apply replaces rather than stacks and remove takes out
 * exactly these modifiers. Each apply call reads the config, so the values track the current
 * settings.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** "Null" effect of Azathoth — attribute modifiers applied while the skill is toggled on. */
public final class AzathothNullHelper {
    /**
     * One id used for the modifier on each of the three attributes. Since each attribute holds its
     * own modifiers, the id does not clash between them.
     */
    public static final ResourceLocation NULL = ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth_null");

    private AzathothNullHelper() {}

    private static NightmareUltSkillConfig.Azathoth cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Azathoth;
    }

    public static boolean isNullPassiveActive(ManasSkillInstance instance, LivingEntity entity) {
        // Depends only on the toggle; the entity argument is not read.
        return instance.isToggled();
    }

    public static void apply(ManasSkillInstance instance, LivingEntity entity) {
        // While untoggled, apply adds nothing and leaves any modifiers already there in place.
        if (!instance.isToggled()) return;
        NightmareUltSkillConfig.Azathoth c = cfg();
        AttributeInstance resist = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        // Keyed by NULL, so calling this repeatedly overwrites the value instead of adding a
        // second modifier. Entities without the attribute are skipped.
        if (resist != null) resist.addOrReplacePermanentModifier(new AttributeModifier(NULL, c.nullResistanceDegradation, AttributeModifier.Operation.ADD_VALUE));
        AttributeInstance physical = entity.getAttribute(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        if (physical != null) physical.addOrReplacePermanentModifier(new AttributeModifier(NULL, c.nullPhysicalResistDegradation, AttributeModifier.Operation.ADD_VALUE));
        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodge != null) dodge.addOrReplacePermanentModifier(new AttributeModifier(NULL, c.nullDodgeNegateChance, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Removes the Null modifiers unconditionally (apply() does nothing while untoggled, so it can't clean up). */
    public static void remove(LivingEntity entity) {
        // Each attribute is looked up on its own, and a missing one is simply skipped.
        AttributeInstance resist = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (resist != null) resist.removeModifier(NULL);
        AttributeInstance physical = entity.getAttribute(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        if (physical != null) physical.removeModifier(NULL);
        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodge != null) dodge.removeModifier(NULL);
    }
}
