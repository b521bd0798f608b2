package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SkillAPI.class, remap = false)
public class SkillApiRadialMixin {

    /**
     * Observes key press and release at HEAD without cancelling, so the original methods still
     * run; the radial controller sees the skill id, key number and mode.
     */
    @Inject(method = "skillActivationPacket", at = @At("HEAD"))
    private static void trnightmare$radialKeyDown(ResourceLocation skillId, int keyNumber, int mode, CallbackInfo ci) {
        RadialMenuController.keyDown(skillId, keyNumber, mode);
    }

    @Inject(method = "skillReleasePacket", at = @At("HEAD"))
    private static void trnightmare$radialKeyUp(ResourceLocation skillId, int keyNumber, int mode, CallbackInfo ci) {
        RadialMenuController.keyUp(skillId, keyNumber);
    }
}
