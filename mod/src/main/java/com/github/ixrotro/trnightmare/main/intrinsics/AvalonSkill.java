/*
 * Implements an intrinsic skill whose toggle adds two dodge-chance attribute modifiers and whose
 * damage hook can turn hits away. onToggleOn adds flat modifiers from config to the melee and
 * projectile auto-dodge attributes under one shared id, and onToggleOff removes them by that id.
 * While the skill is toggled, onBeingDamaged reads a Handled flag from the skill tag and may
 * refuse the hit. Hits that pass increment an activation counter in the same tag, which paces
 * mastery gains.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

/**
 * Intrinsic skill that adds auto-dodge chance for melee and projectiles while toggled.
 */
public class AvalonSkill extends Skill {
    /**
     * The config section is fetched once when the class is initialized, and every method reads its
     * fields from this one object.
     */
    public static final NightmareIntrinsicSkillConfig.Avalon CONFIG = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class).Avalon;
    protected static final ResourceLocation AVALON = ResourceLocation.fromNamespaceAndPath("trnightmare", "avalon_protection");

    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    public AvalonSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/intrinsic/avalon.png");
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only negative mastery blocks toggling.
        return instance.getMastery() >= 0.0F;
    }

    /**
     * Returns false only when the skill is toggled, Handled is set and the random roll fails.
     * Every other path returns true, and only a passing toggled hit advances the counter.
     */
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity livingEntity, DamageSource source, float amount) {
        if (instance.isToggled()){
            CompoundTag tag = instance.getOrCreateTag();
            boolean handled = tag.getBoolean("Handled");
            // With Handled set, the hit passes (returns true) only with probability
            // dodgeChance/150; e.g. dodgeChance 30 gives 0.2.
            if (handled && livingEntity.getRandom().nextFloat() >= CONFIG.dodgeChance/150f) return false;

            int time = tag.getInt("activatedTimes");
            // The counter starts at 0, so the first activation grants mastery, then every 12th
            // after it.
            if (time % 12 == 0) {
                addMasteryPoint(instance, livingEntity);
            }

            // The counter is written after the check, so the modulo sees the pre-increment value:
            // stored counts 0, 12 and 24 award points. The counter is never reset here.
            tag.putInt("activatedTimes", time + 1);

            return true;
        } else {
            return true;
        }
    }



    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // An entity without this attribute returns null and simply skips that modifier.
        AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (melee != null) {
            // The fixed AVALON id makes repeated toggles replace the modifier instead of stacking
            // it. onToggleOff removes it by the same id.
            melee.addOrReplacePermanentModifier(new AttributeModifier(AVALON, CONFIG.dodgeChance, AttributeModifier.Operation.ADD_VALUE));
        }

        AttributeInstance projectile = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (projectile != null) {
            // Projectile dodge uses projectileChance rather than dodgeChance. The shared id does
            // not clash because each modifier sits on a different attribute.
            projectile.addOrReplacePermanentModifier(new AttributeModifier(AVALON, CONFIG.projectileChance, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (melee != null) {
            // Removing by id is a no-op when the modifier is absent, so toggling off twice is
            // harmless.
            melee.removeModifier(AVALON);
        }

        AttributeInstance projectile = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (projectile != null) {
            projectile.removeModifier(AVALON);
        }
    }
}
