/*
 * Toggle intrinsic that, while on, adds a critical attack chance modifier and each tick refreshes
 * Luck and advances a tick counter in the skill instance tag that grants mastery. A true "Handled"
 * tag flag suppresses the Luck effect and raises the crit modifier to 100.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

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
     * Static final, so the config section is read once when the class loads and not looked up
     * again.
     */
    public static final NightmareIntrinsicSkillConfig.Ideal CONFIG = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class).Ideal;
    protected static final ResourceLocation IDEAL = ResourceLocation.fromNamespaceAndPath("trnightmare", "ideal_attack");

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/intrinsic/ideal.png");
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (!instance.getOrCreateTag().getBoolean("Handled")) {
            // Luck lasts 120 ticks with amplifier luckMultiplier and is reapplied on each tick
            // while the skill is toggled.
            living.addEffect(new MobEffectInstance(MobEffects.LUCK, 120,CONFIG.luckMultiplier));
        }
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        // activatedTimes starts at 0, so mastery is added on ticks 0, 12, 24 and so on; nothing
        // here resets the counter when toggling.
        if (time % 12 == 0) {
            addMasteryPoint(instance, living);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    public IdealSkill() {
        super(SkillType.INTRINSIC);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0.0F;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        boolean handled = instance.getOrCreateTag().getBoolean("Handled");
        AttributeInstance critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null) {
            // The fixed IDEAL id means re-toggling replaces the modifier rather than stacking it,
            // and onToggleOff removes it by that same id.
            critical.addOrReplacePermanentModifier(new AttributeModifier(IDEAL, handled ? 100 : CONFIG.critChance, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
        AttributeInstance critical = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critical != null) {
            critical.removeModifier(IDEAL);
        }

    }
}
