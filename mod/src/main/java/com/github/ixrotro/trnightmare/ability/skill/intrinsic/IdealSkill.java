/*
 * Grants the holder a critical attack chance bonus while the skill is toggled on, and keeps a Luck
 * effect going while it ticks. Toggling on adds a flat modifier to the critical attack chance
 * attribute under the IDEAL id; toggling off removes the modifier with that same id. While
 * toggled, each tick renews Luck unless the instance tag's "Handled" flag is set, and advances an
 * "activatedTimes" counter that awards mastery. The "Handled" flag also switches the crit bonus
 * from the configured value to 100.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

public class IdealSkill extends Skill {
    /**
     * Returns the Ideal section of the registered config, or the shared default instance when the
     * config or its section is absent, so callers never get null.
     */
    private static NightmareIntrinsicSkillConfig.Ideal cfg() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.Ideal != null
                ? root.Ideal
                : FALLBACK_CONFIG;
    }

    protected static final ResourceLocation IDEAL = ResourceLocation.fromNamespaceAndPath("trnightmare", "ideal_attack");

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/intrinsic/ideal.png");
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // Each tick re-applies a 120-tick Luck effect, so Luck lasts as long as the skill keeps
        // ticking. It stops being renewed once "Handled" is true, and it wears off about 6 seconds
        // after the last renewal.
        if (!instance.getOrCreateTag().getBoolean("Handled")) {
            living.addEffect(
                    new MobEffectInstance(MobEffects.LUCK, 120, cfg().luckMultiplier)
            );
        }

        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");

        // The counter starts at 0, so mastery points land on ticks 0, 12, 24 and so on, which is
        // one point per 12 ticks while toggled.
        if (time % 12 == 0) {
            this.addMasteryPoint(instance, living);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    public IdealSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Mastery is checked against 0 with >=, so any non-negative mastery, including 0, allows
        // toggling.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        boolean handled = instance.getOrCreateTag().getBoolean("Handled");

        AttributeInstance critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null) {
            // addOrReplace keyed on IDEAL means toggling on again overwrites the earlier modifier
            // instead of stacking a second one.
            critical.addOrReplacePermanentModifier(
                    new AttributeModifier(IDEAL, handled ? 100D : cfg().critChance, AttributeModifier.Operation.ADD_VALUE)
            );
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null) {
            critical.removeModifier(IDEAL);
        }
    }
    private static final NightmareIntrinsicSkillConfig.Ideal FALLBACK_CONFIG =
            new NightmareIntrinsicSkillConfig.Ideal();

}
