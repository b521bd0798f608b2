/*
 * Passes clicks in a menu-skill creation screen to SkillMenuServerLogic on the server, together
 * with the ability, the current mode and the clicked skill's registry id. Once every guard passes,
 * the click is reported as handled (true) and the menu's own handling never runs, whatever the
 * logic did; if any guard fails, the click is left to the menu.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.menu.logic.SkillMenuServerLogic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.menu.SkillCreationMenu;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skill Designer: for menu skills, a server-side click on a listed skill is passed to
 * {@link SkillMenuServerLogic} with the current mode, and the menu's own handling is skipped.
 */
@Mixin(value = SkillCreationMenu.class, remap = false)
public class SkillCreationMenuDesignerMixin {

    @Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
    private void trnightmare$designerHead(Player player, int i, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationMenu self = (SkillCreationMenu) (Object) this;
        if (!SkillMenuHelper.isMenuSkill(self.getAbility())) return;
        if (player.level().isClientSide()) return;
        if (!(player instanceof ServerPlayer sp)) return;
        // Client-side calls, players that are not server players and indices outside the skill
        // list return early without cancelling.
        if (i < 0 || i >= self.getSkills().size()) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(sp);
        Optional<ManasSkillInstance> opt = storage.getSkill(self.getAbility());
        // The player must own the menu's ability; otherwise the click is not intercepted.
        if (opt.isEmpty()) return;
        ManasSkillInstance designer = opt.get();
        ResourceLocation skillId = self.getSkills().get(i).getRegistryName();
        // A listed skill without a registry id cannot be passed on, so the menu handles it
        // instead.
        if (skillId == null) return;
        SkillMenuServerLogic.execute(sp, self.getAbility(), self.getMode(), skillId);
        cir.setReturnValue(true);
        cir.cancel();
    }
}
