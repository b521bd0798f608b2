/*
 * Adds a confirm-button tooltip and click action to the skill creation screen when the menu's
 * ability is a NodensSkill or an UltimateArroganzSkill. Both hooks run at the head of the original
 * methods, need a selected skill and use trnightmare$overConfirmButton to test the pointer. Only
 * then do they cancel the original code, either drawing a mode-specific tooltip or sending a
 * RequestNodensSkillMenuPacket with the mode and the selected skill's id.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.ability.skill.extra.UltimateArroganzSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensSkill;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestNodensSkillMenuPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.SkillCreationScreen;
import io.github.manasmods.tensura.menu.SkillCreationMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillCreationScreen.class, remap = false)
@SuppressWarnings("null")
public class SkillCreationScreenNodensMixin {
    @Shadow
    private ManasSkill selectedSkill;

    /**
     * The 20-by-20 box starts at offset 162,116 from the GUI origin, with exclusive far edges; a
     * null screen counts as not hovered.
     */
    private static boolean trnightmare$overConfirmButton(SkillCreationScreen self, int mouseX, int mouseY) {
        if (self == null) {
            return false;
        }
        int left = self.getGuiLeft();
        int top = self.getGuiTop();
        return mouseX >= left + 162 && mouseX < (left + 162 + 20) && mouseY >= top + 116 && mouseY < (top + 116 + 20);
    }

    @Inject(method = "renderTooltip", at = @At("HEAD"), cancellable = true)
    private void trnightmare$nodensButtonTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, CallbackInfo ci) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!(self.getMenu().getAbility() instanceof NodensSkill) && !(self.getMenu().getAbility() instanceof UltimateArroganzSkill)) {
            return;
        }

        if (this.selectedSkill == null || !trnightmare$overConfirmButton(self, mouseX, mouseY)) {
            return;
        }

        // Modes 0, 2 and 4 each get their own key, and any other mode shows the base create-skill
        // text.
        MutableComponent tooltip = switch (self.getMenu().getMode()) {
            case 0 -> Component.translatable("trnightmare.skill.shub.destroy_skill");
            case 2 -> Component.translatable("trnightmare.skill.shub.duplicate_skill");
            case 4 -> Component.translatable("trnightmare.raphael.alteration.confirm");
            default -> Component.translatable("tensura.skill_creator.create_skill");
        };

        // Cancelling after drawing stops the screen's own tooltip from being drawn on top.
        guiGraphics.renderTooltip(Minecraft.getInstance().font, tooltip, mouseX, mouseY);
        ci.cancel();
    }

    /**
     * Returning true and cancelling marks the click as handled, so the screen's own confirm logic
     * is skipped for these abilities.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void trnightmare$nodensConfirmClick(double mouseX, double mouseY, int pButton, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!(self.getMenu().getAbility() instanceof NodensSkill) && !(self.getMenu().getAbility() instanceof UltimateArroganzSkill)) {
            return;
        }
        if (this.selectedSkill == null) {
            return;
        }

        if (!trnightmare$overConfirmButton(self, (int) mouseX, (int) mouseY)) {
            return;
        }

        // Without a registry id there is nothing to send, so the click is left to the original
        // handler.
        ResourceLocation selectedId = SkillAPI.getSkillRegistry().getId(this.selectedSkill);
        if (selectedId == null) {
            return;
        }

        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        // The packet carries only the mode and the selected skill id and no ability id; the sound
        // above plays only after every check has passed.
        NightmareNetwork.sendToServer(new RequestNodensSkillMenuPacket(self.getMenu().getMode(), selectedId));
        cir.setReturnValue(true);
        cir.cancel();
    }
}
