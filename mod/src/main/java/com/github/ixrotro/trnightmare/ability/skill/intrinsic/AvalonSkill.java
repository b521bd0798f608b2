/*
 * Defines an intrinsic skill that, while toggled on, raises the holder's automatic melee and
 * projectile dodge-chance attributes through modifiers that share one id, and removes them when
 * toggled off. While toggled, each incoming hit may also be refused by a separate random roll.
 * Hits that get past the roll advance a counter that grants mastery. Config values are looked up
 * on every call, with a default instance used when none is registered.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

public class AvalonSkill extends Skill {
    private static final NightmareIntrinsicSkillConfig.Avalon FALLBACK_CONFIG = new NightmareIntrinsicSkillConfig.Avalon();

    /**
     * Returns the registered Avalon section, or the shared default when the registry has no config
     * or the section is null, so callers never get null.
     */
    private static NightmareIntrinsicSkillConfig.Avalon cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.Avalon != null ? root.Avalon : FALLBACK_CONFIG;
    }
    /**
     * One id serves both dodge modifiers, so toggling on again replaces them instead of stacking,
     * and toggling off removes both by this id.
     */
    protected static final ResourceLocation AVALON = ResourceLocation.fromNamespaceAndPath("trnightmare", "avalon_protection");
    public AvalonSkill() {
        super(SkillType.INTRINSIC);
    }
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return cfg().mpAcquirement;
    }
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/intrinsic/avalon.png");
    }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling is allowed only at mastery zero or above.
        return instance.getMastery() >= 0.0;
    }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if (instance.isToggled()) {
            CompoundTag tag = instance.getOrCreateTag();
            // A hit is refused only when the stored Handled flag is set and the source does not
            // bypass invulnerability, with chance dodgeChance divided by 150. Refused hits return
            // before the counter below and earn no mastery.
            if (tag.getBoolean("Handled") && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && entity.getRandom().nextFloat() < cfg().dodgeChance / 150) {
                return false;
            }

            int time = tag.getInt("activatedTimes");
            // Mastery is granted at counts 0, 12, 24 and so on, so the first counted hit earns a
            // point and then every twelfth after it does.
            if (time % 12 == 0) {
                addMasteryPoint(instance, entity);
            }

            tag.putInt("activatedTimes", time + 1);
        }

        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (attribute != null) {
            // The modifier amount is read from config at toggle time, so a config change reaches
            // an already-toggled holder only after toggling off and on again.
            attribute.addOrReplacePermanentModifier(new AttributeModifier(AVALON, cfg().dodgeChance, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance attribute2 = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (attribute2 != null) {
            attribute2.addOrReplacePermanentModifier(new AttributeModifier(AVALON, cfg().projectileChance, AttributeModifier.Operation.ADD_VALUE));
        }

    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (attribute != null) {
            attribute.removeModifier(AVALON);
        }

        AttributeInstance attribute2 = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (attribute2 != null) {
            attribute2.removeModifier(AVALON);
        }

    }

}
