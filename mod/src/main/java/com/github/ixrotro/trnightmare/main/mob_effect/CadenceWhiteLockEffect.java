/*
 * Harmful effect that holds its target in place. Its attribute modifiers reduce movement, flight,
 * swimming, lava and glide speed, attack, reach, follow range and both energy regeneration
 * multipliers to zero. Every tenth tick of remaining duration, the server side also turns off
 * active flight for players and for flying Tensura entities, since the speed modifiers alone do
 * not end flight. Every modifier shares one id, which works because each id belongs to a single
 * attribute.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.IFlying;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.awt.Color;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class CadenceWhiteLockEffect extends TensuraMobEffect {
    private static final ResourceLocation MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "cadence_white_lock");

    public CadenceWhiteLockEffect() {
        super(MobEffectCategory.HARMFUL, new Color(240, 248, 255).getRGB());
        // 速度等を極限まで下げて動かなくさせる
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.FLYING_SPEED, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.JUMP_STRENGTH, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Zeroing block interaction range keeps the target from reaching blocks, and zeroing
        // follow range gives mobs no tracking distance.
        this.addAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.FOLLOW_RANGE, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        
        // ManasCore attributes
        this.addAttributeModifier(ManasCoreAttributes.SWIM_SPEED_MULTIPLIER, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(ManasCoreAttributes.LAVA_SPEED_MULTIPLIER, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(ManasCoreAttributes.GLIDE_SPEED_MULTIPLIER, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Tensura attributes
        this.addAttributeModifier(TensuraAttributes.AURA_REGENERATION_MULTIPLIER, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // With both regeneration multipliers at zero, no aura or magicule comes back while the
        // effect lasts.
        this.addAttributeModifier(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MODIFIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The check uses the remaining duration, so an effect started at 200 ticks fires at 200,
        // 190, 180 and so on, down to 0. Durations that are not multiples of 10 are skipped.
        return duration % 10 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (!(entity.level() instanceof ServerLevel)) {
            // On the client nothing is changed. Returning true keeps the effect active.
            return true;
        }
        if (entity instanceof Player player && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            // onUpdateAbilities sends the changed ability flags to the player, so flight actually
            // stops on their side too.
            player.onUpdateAbilities();
        }
        if (entity instanceof IFlying flyingEntity && flyingEntity.isFlying()) {
            // Mobs that fly through IFlying are grounded through their own flag rather than the
            // player abilities.
            flyingEntity.setFlying(false);
        }
        return true;
    }
}
