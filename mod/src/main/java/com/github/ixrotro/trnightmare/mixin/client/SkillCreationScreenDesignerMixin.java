/*
 * Extends the skill creation screen for abilities that SkillMenuHelper accepts as menu skills, and
 * leaves every other ability to the screen's own behaviour. The tooltip and click hooks run at the
 * head of the original methods and share the 20-by-20 confirm hit box tested by
 * trnightmare$overConfirm. When a skill is selected and the pointer is over that box, they show a
 * mode-specific tooltip or send a RequestDesignerMenuPacket to the server in place of the original
 * code. In mode 4, the text wrapping inside renderBg is redirected so the description panel lists
 * the evolution recipe for the owning ability and the selected skill.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipe;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipeManager;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2server.RequestDesignerMenuPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.SkillCreationScreen;
import io.github.manasmods.tensura.menu.SkillCreationMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillCreationScreen.class, remap = false)
@SuppressWarnings("null")
public class SkillCreationScreenDesignerMixin {
    /**
     * The screen's current selection; every designer hook here does nothing while it is null.
     */
    @Shadow
    private ManasSkill selectedSkill;

    /**
     * The hit box spans offsets 162 to 181 horizontally and 116 to 135 vertically from the GUI
     * origin, with exclusive upper bounds; with guiLeft 100 and guiTop 50, x must lie in 262..281
     * and y in 166..185.
     */
    private static boolean trnightmare$overConfirm(SkillCreationScreen self, int mouseX, int mouseY) {
        int left = self.getGuiLeft();
        int top = self.getGuiTop();
        return mouseX >= left + 162 && mouseX < left + 182 && mouseY >= top + 116 && mouseY < top + 136;
    }

    /**
     * Cancelling after drawing keeps the original tooltip from also being rendered for the confirm
     * button.
     */
    @Inject(method = "renderTooltip", at = @At("HEAD"), cancellable = true)
    private void trnightmare$designerTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, CallbackInfo ci) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!SkillMenuHelper.isMenuSkill(self.getMenu().getAbility())) {
            return;
        }
        if (this.selectedSkill == null || !trnightmare$overConfirm(self, mouseX, mouseY)) {
            return;
        }
        // Modes 2 and 3 get designer-specific keys, and every other mode falls back to the base
        // mod's create-skill key.
        MutableComponent tip = switch (self.getMenu().getMode()) {
            case 2 -> Component.translatable("trnightmare.skill.designer.destroy_skill");
            case 3 -> Component.translatable("trnightmare.skill.designer.create_permanent");
            default -> Component.translatable("tensura.skill_creator.create_skill");
        };
        guiGraphics.renderTooltip(Minecraft.getInstance().font, tip, mouseX, mouseY);
        ci.cancel();
    }

    /**
     * Mouse coordinates are truncated to int for the hit test; on success the hook returns true
     * and cancels, so the original confirm handler does not run as well.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void trnightmare$designerClick(double mouseX, double mouseY, int pButton, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!SkillMenuHelper.isMenuSkill(self.getMenu().getAbility())) {
            return;
        }
        if (this.selectedSkill == null || !trnightmare$overConfirm(self, (int) mouseX, (int) mouseY)) {
            return;
        }
        // The packet carries registry ids, so the selected skill and the menu ability must both
        // resolve; if either is missing, the click falls through to the original handler.
        ResourceLocation selectedId = SkillAPI.getSkillRegistry().getId(this.selectedSkill);
        if (selectedId == null) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        ResourceLocation abilityId = SkillAPI.getSkillRegistry().getId(self.getMenu().getAbility());
        if (abilityId == null) {
            return;
        }
        // The packet sends the owning ability id, the current mode and the selected skill id, and
        // the action itself is carried out on the server.
        NightmareNetwork.sendToServer(new RequestDesignerMenuPacket(abilityId, self.getMenu().getMode(), selectedId));
        cir.setReturnValue(true);
        cir.cancel();
    }

    /**
     * Replaces each Font.split call inside renderBg. Outside menu skills, or outside mode 4 with a
     * selection, it wraps the given text unchanged; otherwise the given text is discarded and
     * replaced by the recipe description.
     */
    @Redirect(method = "renderBg", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;split(Lnet/minecraft/network/chat/FormattedText;I)Ljava/util/List;"), remap = false)
    private List<FormattedCharSequence> trnightmare$renderEvolutionDescriptions(Font instance, FormattedText text, int width) {
        SkillCreationScreen self = (SkillCreationScreen) (Object) this;
        if (!SkillMenuHelper.isMenuSkill(self.getMenu().getAbility())) {
            return instance.split(text, width);
        }
        if (self.getMenu().getMode() != 4 || this.selectedSkill == null) {
            return instance.split(text, width);
        }
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(self.getMenu().getAbility());
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this.selectedSkill);
        // Returning an empty list rather than the original wrap leaves the description area blank
        // when the ids or the recipe cannot be found.
        if (ownerId == null || skillId == null) {
            return Collections.emptyList();
        }
        SkillEvolutionRecipe recipe = SkillEvolutionRecipeManager.INSTANCE.findByOwnerAndInput(ownerId, skillId).orElse(null);
        if (recipe == null) {
            return Collections.emptyList();
        }

        List<Component> description = buildEvolutionDescription(recipe, this.selectedSkill);
        List<FormattedCharSequence> sequences = new ArrayList<>();
        // Each description line is wrapped on its own to the caller's width, so line breaks
        // between entries are kept and long entries wrap.
        for (Component line : description) {
            sequences.addAll(instance.split(line, width));
        }
        return sequences;
    }

    /**
     * Builds the lines in a fixed order: group header with the selected skill's name, blank line,
     * requirements, blank line, weighted results. The skill requirement entry always appears, as a
     * list or as "none", while the item and effect sections appear only when non-empty.
     */
    private static List<Component> buildEvolutionDescription(SkillEvolutionRecipe recipe, ManasSkill selectedSkill) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("trnightmare.skill.evolution.group").append(": ").append(selectedSkill.getName()));
        lines.add(Component.empty());
        lines.add(Component.translatable("trnightmare.skill.evolution.requirements"));
        if (recipe.requiredSkills().isEmpty()) {
            lines.add(Component.literal("- ").append(Component.translatable("trnightmare.skill.evolution.requirements.none")));
        } else {
            lines.add(Component.literal("- ").append(Component.translatable("trnightmare.skill.evolution.requirements.skills")));
            for (ResourceLocation skillId : recipe.requiredSkills()) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
                // Ids that are not in the skill registry are shown as their raw id text.
                lines.add(Component.literal("  • ").append(skill != null ? skill.getName() : Component.literal(skillId.toString())));
            }
        }
        if (!recipe.requiredItems().isEmpty()) {
            lines.add(Component.literal("- ").append(Component.translatable("trnightmare.skill.evolution.requirements.items")));
            for (SkillEvolutionRecipe.ItemRequirement item : recipe.requiredItems()) {
                // Each item shows as count, "x " and the item's string form, so a count of 3
                // starts with "3x ".
                lines.add(Component.literal("  • ").append(Component.literal(item.count() + "x " + item.item())));
            }
        }
        if (!recipe.requiredEffects().isEmpty()) {
            lines.add(Component.literal("- ").append(Component.translatable("trnightmare.skill.evolution.requirements.effects")));
            for (SkillEvolutionRecipe.EffectRequirement effect : recipe.requiredEffects()) {
                // Each effect shows its id, " x" and the amplifier exactly as stored in the
                // recipe.
                lines.add(Component.literal("  • ").append(Component.literal(effect.effect().toString() + " x" + effect.amplifier())));
            }
        }
        lines.add(Component.empty());
        lines.add(Component.translatable("trnightmare.skill.evolution.results"));
        // The weights are summed once so that each result can be shown as a share of the total.
        int totalWeight = recipe.results().stream().mapToInt(SkillEvolutionRecipe.WeightedResult::weight).sum();
        for (SkillEvolutionRecipe.WeightedResult result : recipe.results()) {
            ManasSkill resultSkill = SkillAPI.getSkillRegistry().get(result.skill());
            // For weights 3 and 1 the total is 4, giving 75.0% and 25.0%; Math.max keeps the
            // divisor at least 1, so a zero total shows 0.0% instead of NaN, and Locale.ROOT fixes
            // the decimal point.
            String pct = String.format(Locale.ROOT, "%.1f%%", (result.weight() * 100.0 / Math.max(1, totalWeight)));
            lines.add(Component.literal("  • ").append(resultSkill != null ? resultSkill.getName() : Component.literal(result.skill().toString()))
                    .append(Component.literal(" (" + pct + ")")));
        }
        return lines;
    }
}
