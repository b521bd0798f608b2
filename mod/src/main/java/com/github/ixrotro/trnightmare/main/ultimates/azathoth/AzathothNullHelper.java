/*
 * Applies the Null effect while the skill instance is toggled on. It uses one shared modifier id
 * to put configured flat amounts on three degradation and dodge-negation attributes of the entity,
 * and remove takes all three off again. apply re-reads the config and replaces the modifiers on
 * every call, so calling it again picks up changed values.
 */
package com.github.ixrotro.trnightmare.main.ultimates.azathoth;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Null of the Azathoth Ult：开启时为
 * {@code RESISTANCE_DEGRADATION} / {@code PHYSICAL_RESIST_DEGRADATION} / {@code DODGE_NEGATE_CHANCE}
 * 挂上按配置取值的常驻 modifier，关闭时移除。
 */
public final class AzathothNullHelper {
    /**
     * The same id is used on all three attributes, each of which holds its own modifier under it,
     * and remove finds them by this id.
     */
    public static final ResourceLocation NULL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth_null");

    /**
     * The config is looked up on every call rather than stored, so a changed value is used at the
     * next apply.
     */
    private static NightmareUltSkillConfig.Azathoth cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Azathoth;
    }

    private AzathothNullHelper() {}

    /** Null 被动是否生效：即技能是否开启。 */
    public static boolean isNullPassiveActive(ManasSkillInstance instance, LivingEntity entity) {
        // The result depends only on the toggle state; the entity is not consulted.
        return instance.isToggled();
    }

    /** 模式关闭时无操作；开启时挂上三项 degrade modifier。 */
    public static void apply(ManasSkillInstance instance, LivingEntity entity) {
        // apply never removes anything, so turning the effect off needs a separate call to remove.
        if (!instance.isToggled()) return;

        NightmareUltSkillConfig.Azathoth c = cfg();

        AttributeInstance resistDegrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (resistDegrade != null) {
            // Replacing rather than adding means repeated apply calls keep one modifier per
            // attribute instead of stacking them.
            resistDegrade.addOrReplacePermanentModifier(new AttributeModifier(NULL,
                    c.nullResistanceDegradation, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance physicalDegrade = entity.getAttribute(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        if (physicalDegrade != null) {
            physicalDegrade.addOrReplacePermanentModifier(new AttributeModifier(NULL,
                    c.nullPhysicalResistDegradation, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodgeNegate != null) {
            dodgeNegate.addOrReplacePermanentModifier(new AttributeModifier(NULL,
                    c.nullDodgeNegateChance, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * The toggle is not checked and attributes the entity lacks are skipped, so this can run
     * whether or not apply ran before.
     */
    public static void remove(LivingEntity entity) {
        AttributeInstance resistDegrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (resistDegrade != null) resistDegrade.removeModifier(NULL);

        AttributeInstance physicalDegrade = entity.getAttribute(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        if (physicalDegrade != null) physicalDegrade.removeModifier(NULL);

        AttributeInstance dodgeNegate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (dodgeNegate != null) dodgeNegate.removeModifier(NULL);
    }

}
