/*
 * Post-processes the component returned by TensuraSkill.getColoredName: it looks up the skill's
 * registry id, passes the id and Tensura's component to TextAnimatorCompat, and keeps the result
 * only when a different object comes back.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Replaces a skill's coloured name with its animated variant from TextAnimatorCompat
// when text animation is enabled on the client.
@Mixin(value = TensuraSkill.class, remap = false)
public class TensuraSkillAnimatedNameMixin {

    @Inject(method = "getColoredName",
            at = @At("RETURN"), cancellable = true)
    private void trnightmare$animatedSkillName(CallbackInfoReturnable<MutableComponent> cir) {
        // Checked first, so nothing else runs when animation is off.
        if (!TextAnimatorCompat.useOnClient()) return;
        MutableComponent base = cir.getReturnValue();
        if (base == null) return;
        // The double cast lets this mixin treat itself as the skill it is merged into.
        ManasSkill self = (ManasSkill) (Object) this;
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(self);
        if (id == null) return;
        MutableComponent animated = TextAnimatorCompat.skillAnimatedDisplayName(base, id);
        // Getting the same instance back means there is no animated variant, so Tensura's value
        // stays.
        if (animated != base) cir.setReturnValue(animated);
    }
}
