/*
 * Adjusts the render colour of Tensura magic circles. When
 * ManufacturerFusionHelper.getProjectileTint finds a tint for the circle entity,
 * ManufacturerSpellVisualHelper combines it with the colour Tensura computed.
 */
package com.github.ixrotro.trnightmare.mixin.client.tensura;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;
import com.github.ixrotro.trnightmare.client.ManufacturerSpellVisualHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.client.entity.circle.MagicCircleRenderer;
import io.github.manasmods.tensura.entity.magic.MagicCircle;

import java.util.OptionalInt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import software.bernie.geckolib.util.Color;

@Mixin(value = MagicCircleRenderer.class, remap = false)
public abstract class MagicCircleRendererManufacturerTintMixin {

    /**
     * ModifyReturnValue receives Tensura's computed colour along with the target's arguments and
     * must return the colour to use; partialTick and packedLight go unused here.
     */
    @ModifyReturnValue(method = "getRenderColor(Lio/github/manasmods/tensura/entity/magic/MagicCircle;FI)Lsoftware/bernie/geckolib/util/Color;", at = @At("RETURN"), remap = false)
    private Color trnightmare$tintManufacturerMagicCircle(Color original, MagicCircle animatable, float partialTick,
            int packedLight) {
        OptionalInt tint = ManufacturerFusionHelper.getProjectileTint(animatable);
        return tint.isPresent() ? ManufacturerSpellVisualHelper.tintColor(original, tint.getAsInt()) : original;
    }
}
