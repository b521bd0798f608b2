/*
 * Gives the carrier flat boosts to armor, attack damage, attack speed, movement, knockback
 * resistance, and swim and lava speed, with amounts taken from the Satanael section of
 * NightmareUltSkillConfig. The modifiers are not built in the constructor: cfg() registers them on
 * its first call. addAttributeModifiers calls cfg() before the inherited logic applies whatever is
 * registered. The modifiers are stored on this effect object, so every entity it is applied to
 * receives the same amounts.
 */
package com.github.ixrotro.trnightmare.effect;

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
     * Stays null until cfg() is first called. After that, the config is read once and later
     * config changes do not alter the modifiers.
     */
    private NightmareUltSkillConfig.Satanael cfg;

    /**
     * The first call fetches the config from ConfigRegistry, keeps the Satanael section and
     * registers seven modifiers; later calls return the kept section and register nothing.
     */
    private NightmareUltSkillConfig.Satanael cfg() {
        if (cfg == null) {
            var full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            cfg = full.Satanael;
            // ADD_VALUE adds the configured number directly: a reactorArmor of 10 raises 5 armor
            // to 15.
            this.addAttributeModifier(
                    Attributes.ARMOR,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_armor"),
                    cfg.reactorArmor, AttributeModifier.Operation.ADD_VALUE
            );
            this.addAttributeModifier(
                    Attributes.ATTACK_DAMAGE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_attack"),
                    cfg.reactorAttack, AttributeModifier.Operation.ADD_VALUE
            );
            this.addAttributeModifier(
                    Attributes.ATTACK_SPEED,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_attack_speed"),
                    cfg.reactorAttackSpeed, AttributeModifier.Operation.ADD_VALUE
            );
            this.addAttributeModifier(
                    Attributes.MOVEMENT_SPEED,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_speed"),
                    cfg.reactorSpeed, AttributeModifier.Operation.ADD_VALUE
            );
            this.addAttributeModifier(
                    Attributes.KNOCKBACK_RESISTANCE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_knockback_resist"),
                    cfg.reactorKnockbackResist, AttributeModifier.Operation.ADD_VALUE
            );
            // The swim and lava speed multipliers both take reactorSwimSpeed.
            this.addAttributeModifier(
                    ManasCoreAttributes.SWIM_SPEED_MULTIPLIER,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_swim_speed"),
                    cfg.reactorSwimSpeed, AttributeModifier.Operation.ADD_VALUE
            );
            this.addAttributeModifier(
                    ManasCoreAttributes.LAVA_SPEED_MULTIPLIER,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "reactor_lava_speed"),
                    cfg.reactorSwimSpeed, AttributeModifier.Operation.ADD_VALUE
            );
        }
        return cfg;
    }

    public MagiculeReactorEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(180, 40, 40).getRGB());
    }

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        // Must run before super, which applies only modifiers already registered; without it the
        // first entity to get the effect would receive none.
        cfg();
        super.addAttributeModifiers(attributeMap, amplifier);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires once every 20 ticks.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // No per-tick work: addAttributeModifiers has already registered the modifiers when the
        // effect was applied, so this cfg() call finds them in place.
        cfg();
        return true;
    }

}
