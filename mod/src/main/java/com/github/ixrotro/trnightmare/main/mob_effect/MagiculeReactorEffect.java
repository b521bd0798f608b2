/*
 * Buffs armor, attack, attack speed, movement speed, knockback resistance, and swim and lava speed
 * by flat amounts read from the Satanael section of the ultimate-skill config. The constructor
 * registers no modifiers; cfg() loads the config on its first call and registers them then.
 * addAttributeModifiers calls cfg() before the base class applies them, so even the first
 * application sees every modifier. The once-per-second tick only repeats the cached cfg() call.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MagiculeReactorEffect extends TensuraMobEffect {
    /**
     * Stays null until cfg() is first called.
     */
    private NightmareUltSkillConfig.Satanael cfg;

    public MagiculeReactorEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(180, 40, 40).getRGB());
    }

    // Loads the config once and registers the attribute modifiers from its values
    private NightmareUltSkillConfig.Satanael cfg() {
        // The null check means the config read and the modifier registration happen once per
        // effect instance. Later config edits reach neither this cached copy nor the amounts
        // already registered.
        if (this.cfg == null) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            this.cfg = full.Satanael;

            this.addAttributeModifier(Attributes.ARMOR,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_armor"),
                    this.cfg.reactorArmor,
                    AttributeModifier.Operation.ADD_VALUE);

            this.addAttributeModifier(Attributes.ATTACK_DAMAGE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_attack"),
                    this.cfg.reactorAttack,
                    AttributeModifier.Operation.ADD_VALUE);

            this.addAttributeModifier(Attributes.ATTACK_SPEED,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_attack_speed"),
                    this.cfg.reactorAttackSpeed,
                    AttributeModifier.Operation.ADD_VALUE);

            this.addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_speed"),
                    this.cfg.reactorSpeed,
                    AttributeModifier.Operation.ADD_VALUE);

            this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_knockback_resist"),
                    this.cfg.reactorKnockbackResist,
                    AttributeModifier.Operation.ADD_VALUE);

            this.addAttributeModifier(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_swim_speed"),
                    this.cfg.reactorSwimSpeed,
                    AttributeModifier.Operation.ADD_VALUE);
            // Lava speed takes the same config value, reactorSwimSpeed, as swim speed.
            this.addAttributeModifier(ManasCoreAttributes.LAVA_SPEED_MULTIPLIER,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_lava_speed"),
                    this.cfg.reactorSwimSpeed,
                    AttributeModifier.Operation.ADD_VALUE);
        }
        return this.cfg;
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        // This call must come before super, because the base method can only apply modifiers that
        // this effect has already registered, and on the first application cfg() is what registers
        // them.
        cfg();
        super.addAttributeModifiers(attributeMap, amplifier);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // No per-tick work: addAttributeModifiers has already loaded the config and registered the
        // modifiers when the effect was applied, so this cfg() call finds them in place.
        cfg();
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs when the remaining duration is a multiple of 20, once per second. Returning true
        // from applyEffectTick keeps the effect active.
        return duration % 20 == 0;
    }
}
