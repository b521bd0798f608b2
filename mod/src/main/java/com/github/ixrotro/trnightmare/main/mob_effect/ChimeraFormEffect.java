/*
 * Transformation effect that adds fixed bonuses to attack, armor and movement speed. For players
 * it also raises maximum magicule and aura to 2.5 times their values. onEffectAdded stores the
 * original maximums in the entity's persistent data, and onEffectRemoved reads them back, restores
 * them and deletes the keys, so the two calls depend on each other. Removal also clears the
 * universal shapeshift size modifier and applies long-lasting paralysis, fragility and weakness as
 * the cost of the form. The effect has no per-tick behaviour.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.main.extras.UniversalShapeshiftSkill;

import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class ChimeraFormEffect extends TensuraMobEffect implements ITransformation {
    private static final ResourceLocation CHIMERA_FORM = ResourceLocation.fromNamespaceAndPath("trnightmare", "chimera_form");

    public ChimeraFormEffect(MobEffectCategory category, int color) {
        super(category, color);
        // ADD_VALUE adds flat amounts: attack damage 5 becomes 35, and movement speed 0.1 becomes
        // 0.8.
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, CHIMERA_FORM, 30.0, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ARMOR, CHIMERA_FORM, 25.0, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, CHIMERA_FORM, 0.7, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier)
    {
        // Returning false would end the effect, but shouldApplyEffectTickThisTick never allows
        // this method to be called.
        return false;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier)
    {
        return false;
    }

    @Override
    public void onEffectAdded(LivingEntity entity, int amplifier) {
        // Only players get the energy scaling, and a player with no existence data is left
        // unscaled.
        if (entity instanceof Player player) {
            IExistence ex = TensuraExistenceCompat.get(entity);
            if (ex == null) {
                return;
            }
            
            double origMp = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            double origAp = entity.getAttributeValue(TensuraAttributes.MAX_AURA);
            
            // These keys are the only record of the pre-form maximums. onEffectRemoved needs them
            // to undo the scaling.
            entity.getPersistentData().putDouble("ChimeraOrigMp", origMp);
            entity.getPersistentData().putDouble("ChimeraOrigAp", origAp);
            
            // With origMp 1000, the maximum becomes 2500. updateEP then recomputes the player's EP
            // from the new values.
            EnergyHelper.setMaxMagicule(entity, origMp * 2.5);
            EnergyHelper.setMaxAura(entity, origAp * 2.5);
            
            TensuraExistenceCompat.updateEP(player);
        }
    }

    @Override
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        if (entity instanceof Player player) {
            IExistence ex = TensuraExistenceCompat.get(entity);
            if (ex != null) {
                double origMp = entity.getPersistentData().getDouble("ChimeraOrigMp");
                double origAp = entity.getPersistentData().getDouble("ChimeraOrigAp");
                
                // getDouble gives 0 for a missing key, so the > 0 checks leave the maximums as
                // they are when nothing was saved.
                if (origMp > 0) EnergyHelper.setMaxMagicule(entity, origMp);
                if (origAp > 0) EnergyHelper.setMaxAura(entity, origAp);
                
                entity.getPersistentData().remove("ChimeraOrigMp");
                entity.getPersistentData().remove("ChimeraOrigAp");
                
                TensuraExistenceCompat.updateEP(player);
            }
        }

        // This part runs for every entity, not only players, so the size set by universal
        // shapeshift is always removed when the form ends.
        AttributeInstance scaleAttr = entity.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            scaleAttr.removeModifier(UniversalShapeshiftSkill.UNIVERSAL_SHAPESHIFT_SIZE);
            // refreshDimensions recomputes the hitbox from the restored scale right away.
            entity.refreshDimensions();
        }

        // 12000 ticks at amplifier 1, which is level II. The two false arguments mark the effects
        // as not ambient and hide their particles.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12000, 1, false, false));
    }
}
