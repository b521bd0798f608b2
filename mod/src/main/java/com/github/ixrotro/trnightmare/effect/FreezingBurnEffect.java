/*
 * A harmful effect that halves movement speed and, on each of its ticks, puts out fire and renews
 * a short Frost effect. On the server it then deals two hits that ignore dodging, one
 * ice-elemental and one flame-breath. Both hits are credited to the source entity and ability
 * stored on this effect's Tensura instance. White-flame particles are spawned when the effect
 * starts and on some of the later ticks.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.flame.ParadoxFlameHelper;
import com.github.ixrotro.trnightmare.ability.flame.WhiteFlameVisualHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.awt.Color;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FreezingBurnEffect extends TensuraMobEffect {
    /**
     * Identifier of the movement-speed modifier registered in the constructor.
     */
    public static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "freezing_burn/movement_speed");

    /**
     * Amounts passed to hurtSplitElemental on every damage tick, one for the ice source and one
     * for the flame-breath source.
     */
    private static final float ICE_PER_TICK = 10.0F;
    private static final float FLAME_BREATH_PER_TICK = 10.0F;

    public FreezingBurnEffect() {
        super(MobEffectCategory.HARMFUL, new Color(210, 212, 218).getRGB());
        // ADD_MULTIPLIED_TOTAL with -0.5 multiplies the final speed by 0.5, so 0.1 becomes 0.05.
        // Vanilla scales the amount by amplifier + 1, so at amplifier 1 the -1.0 factor brings
        // speed to zero.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, SPEED_ID, -0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        super.onEffectStarted(entity, amplifier);
        // Any fire already on the entity is put out as soon as the effect lands.
        entity.setRemainingFireTicks(0);
        if (entity.level() instanceof ServerLevel) {
            WhiteFlameVisualHelper.addServerParticlesAroundSelf(
                    entity, ParadoxFlameHelper.flameParticle(), 1.2);
        }
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Clearing fire on every tick keeps the target from burning for as long as this effect
        // lasts.
        entity.setRemainingFireTicks(0);

        // The 40-tick Frost is renewed every 20 ticks, so it stays active between damage ticks.
        // Its arguments turn ambient and particles off and the icon on.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FROST),
                40, 0, false, false, true));

        if (entity.level() instanceof ServerLevel server) {
            // The instance is looked up again because only the amplifier is passed in. Its Tensura
            // source UUID and ability give both damage sources their attacker.
            var inst = entity.getEffect(NightmareMobEffects.FREEZING_BURN);
            if (inst != null) {
                TensuraMobEffectInstance tensuraInst = (TensuraMobEffectInstance) inst;
                java.util.UUID sourceId = tensuraInst.tensura$getSource();
                DamageSource ice = TensuraDamageHelper.getUUIDDamageSource(
                        TensuraDamageTypes.ICE_ELEMENTAL, server, sourceId,
                        tensuraInst.tensura$getSourceAbility());
                // The dodge bypass is set only when the helper returns a TensuraDamageSource.
                if (ice instanceof TensuraDamageSource tdsIce) {
                    tdsIce.tensura$setDodgeBypass();
                }
                DamageSource breath = TensuraDamageHelper.getUUIDDamageSource(
                        TensuraDamageTypes.FLAME_BREATH, server, sourceId,
                        tensuraInst.tensura$getSourceAbility());
                if (breath instanceof TensuraDamageSource tdsBreath) {
                    // The flame-breath source is given the FLAME element explicitly before the
                    // dodge bypass is set.
                    tdsBreath.tensura$setElement(Element.FLAME);
                    tdsBreath.tensura$setDodgeBypass();
                }
                TensuraDamageHelper.hurtSplitElemental(entity, ice, 0.9F, ICE_PER_TICK);
                TensuraDamageHelper.hurtSplitElemental(entity, breath, 0.9F, FLAME_BREATH_PER_TICK);
            }

            // This method runs only when the remaining duration is a multiple of 20, so particles
            // appear only on those calls where tickCount is also a multiple of 5.
            if (entity.tickCount % 5 == 0) {
                WhiteFlameVisualHelper.addServerParticlesAroundSelf(
                        entity, ParadoxFlameHelper.flameParticle(), 1.0);
            }
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Ticks when the remaining duration divides by 20, which is once a second at 20 ticks per
        // second.
        return duration % 20 == 0;
    }
}
