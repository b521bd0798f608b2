/*
 * Transformation effect that, while active, adds flat attack damage, armor and movement speed and
 * raises max magicule and max aura by 150% of their base, all through modifiers registered in the
 * constructor. It does no per-tick work. On removal it first undoes any energy boost recorded
 * under two persistent-data keys, then strips the shapeshift size modifier and refreshes the
 * hitbox, and last applies paralysis, fragility and weakness.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.skill.extra.UniversalShapeshiftSkill;

import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ChimeraFormEffect extends TensuraMobEffect implements ITransformation {

    /**
     * One id serves all three flat modifiers, which works because each targets a different
     * attribute.
     */
    private static final ResourceLocation CHIMERA_FORM =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chimera_form");
    private static final ResourceLocation CHIMERA_ENERGY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chimera_energy");

    /**
     * Equals 1 + 1.5, the factor the base-multiplied energy modifiers give when nothing else
     * applies (base 1000 becomes 2500). Here it only sets the floor in legacyRestored.
     */
    private static final double ENERGY_MULTIPLIER = 2.5;
    /**
     * Persistent-data keys holding pre-boost max values. Their presence alone triggers the revert.
     */
    private static final String LEGACY_ORIG_MP = "ChimeraOrigMp";
    private static final String LEGACY_ORIG_AP = "ChimeraOrigAp";

    public ChimeraFormEffect(MobEffectCategory category, int color) {
        super(category, color);
        // ADD_VALUE adds these amounts on top of whatever the attributes already total.
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, CHIMERA_FORM, 30.0, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ARMOR, CHIMERA_FORM, 25.0, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, CHIMERA_FORM, 0.7, AttributeModifier.Operation.ADD_VALUE);

        // +150% of the base max magicule and max aura.
        this.addAttributeModifier(TensuraAttributes.MAX_MAGICULE, CHIMERA_ENERGY, 1.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        this.addAttributeModifier(TensuraAttributes.MAX_AURA, CHIMERA_ENERGY, 1.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The game does not call this each tick, because shouldApplyEffectTickThisTick returns
        // false.
        return false;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance effect) {
        // Clean up a legacy energy boost recorded on the entity, if any.
        revertLegacyBaseBoost(entity);

        // Entities without a scale attribute skip the size reset but still get the debuffs.
        AttributeInstance scaleAttr = entity.getAttribute(Attributes.SCALE);
        if (scaleAttr != null) {
            scaleAttr.removeModifier(UniversalShapeshiftSkill.UNIVERSAL_SHAPESHIFT_SIZE);
            // Recomputes the bounding box so it matches the restored scale.
            entity.refreshDimensions();
        }

        // 12000 ticks is ten minutes at 20 ticks per second. Amplifier 1 is level II, with no
        // ambient flag and no particles.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12000, 1, false, false));
    }

    /**
     * Reverts a legacy max-energy boost whose original values were recorded in the entity's
     * persistent data, and drops the recorded values so the revert happens only once.
     */
    private static void revertLegacyBaseBoost(LivingEntity entity) {
        var data = entity.getPersistentData();
        // If only one key exists, getDouble returns 0 for the other, and the origX > 0 checks skip
        // it.
        if (!data.contains(LEGACY_ORIG_MP) && !data.contains(LEGACY_ORIG_AP)) {
            return;
        }
        double origMp = data.getDouble(LEGACY_ORIG_MP);
        double origAp = data.getDouble(LEGACY_ORIG_AP);

        // Keys are dropped before any attribute change, so the revert runs once even when an
        // attribute is missing.
        data.remove(LEGACY_ORIG_MP);
        data.remove(LEGACY_ORIG_AP);

        AttributeInstance mp = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (mp != null && origMp > 0) {
            // Works from the base value, so the effect's own multiplier modifier is not counted.
            EnergyHelper.setMaxMagicule(entity, legacyRestored(mp.getBaseValue(), origMp));
        }

        AttributeInstance ap = entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (ap != null && origAp > 0) {
            EnergyHelper.setMaxAura(entity, legacyRestored(ap.getBaseValue(), origAp));
        }
    }

    /**
     * Subtracts {@code orig * 1.5} from the current base, never going below the current base
     * divided by {@link #ENERGY_MULTIPLIER}.
     */
    private static double legacyRestored(double currentBase, double orig) {
        // Example: base 2500 and orig 1000 give max(1000, 1000) = 1000. If the base has dropped to
        // 2000, max(800, 500) = 800, so the floor applies.
        return Math.max(currentBase / ENERGY_MULTIPLIER, currentBase - orig * 1.5);
    }
}
