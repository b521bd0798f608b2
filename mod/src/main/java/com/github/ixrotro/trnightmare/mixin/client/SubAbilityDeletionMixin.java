/*
 * Stops a click on the sub-ability mode selection screen when it lands on the 20 by 20 px area at
 * (197, 11) from the GUI origin and the selected ability is the registered LUCIFER skill. The
 * check runs at HEAD and cancels, so the screen's own click code does not run for that case. Any
 * other click, or a click with no ability selected, passes through untouched.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.client.screen.SubAbilityModeSelectionScreen;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SubAbilityModeSelectionScreen.class, priority = 917, remap = false)
public class SubAbilityDeletionMixin<S extends ManasSkill & ISubAbilityModeHolder> extends SimpleScreen {
    /**
     * Shadowed so the hook can read which slot the screen currently has selected.
     */
    @Shadow protected AbilitySlot selectedAbility;
    @Shadow protected final List<AbilitySlot> abilities = new ArrayList<>();

    protected SubAbilityDeletionMixin(Component title, int width, int height, S parentAbility) {
        super(title, width, height);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void trnightmare$mouseClicked(double mX, double mY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Arguments are x minimum, x maximum, y minimum, y maximum; no mouse button is checked.
        if(RenderHelper.mouseOver(mX, mY, this.guiLeft + 197, this.guiLeft + 197 + 20,
                this.guiTop + 11, this.guiTop + 11 + 20)) {
            if(selectedAbility != null) {
                // Compared by identity with the registered LUCIFER instance, so only that exact
                // skill object blocks the click.
                if(selectedAbility.getSkill() == UltimateSkills.LUCIFER.get())
                    cir.cancel();
            }
        }
    }
}
