/*
 * Intercepts skill creation menu clicks when the menu's ability is a ShubNiggurathSkill and the
 * call runs on the server. The clicked skill's id and the player's Shub instance go to the
 * ShubNiggurathHelper action chosen by the menu mode. If the action succeeds, the instance and
 * storage are marked dirty, a cast sound plays and the menu closes. Once the checks pass, the
 * helper's result replaces the original return value and the original body is skipped.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillCreationMenu.class, remap = false)
public class SkillCreationMenuShubMixin {
    @Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
    private void trnightmare$shubHead(Player player, int button_id, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationMenu self = (SkillCreationMenu) (Object) this;
        // A non-Shub ability, a client-side call, a bad button index or a non-server player lets
        // the original clickMenuButton run.
        if (!(self.getAbility() instanceof ShubNiggurathSkill)) return;
        if (player.level().isClientSide()) return;
        if (button_id < 0 || button_id >= self.getSkills().size()) return;
        if (!(player instanceof ServerPlayer sp)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(sp);
        Optional<ManasSkillInstance> s = storage.getSkill(self.getAbility());
        // If the player lacks the instance, the click is left to the original method.
        if (s.isEmpty()) return;
        ManasSkillInstance shub = s.get();

        ResourceLocation skillId = self.getSkills().get(button_id).getRegistryName();
        // An entry with no registry name also falls through to the original handling.
        if (skillId == null) return;

        boolean result;
        // Modes 0 to 4 each map to one helper call; for example, mode 3 on button 0 duplicates the
        // first listed skill. Any other mode yields false.
        switch (self.getMode()) {
            case 0 -> result = ShubNiggurathHelper.destroyMemory(sp, shub, skillId);
            case 1 -> result = ShubNiggurathHelper.createFromStorage(sp, shub, skillId);
            case 2 -> result = ShubNiggurathHelper.recreateFromMemory(sp, shub, skillId);
            case 3 -> result = ShubNiggurathHelper.duplicateSkill(sp, shub, skillId);
            case 4 -> result = ShubNiggurathHelper.giftStoredSkill(sp, shub, skillId);
            default -> result = false;
        }

        // State is persisted and the menu is closed only when the helper reports success.
        if (result) {
            shub.markDirty();
            storage.markDirty();
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1, 1);
            player.closeContainer();
        }
        // A failed action still cancels the original, so it returns false instead of running the
        // base behaviour.
        cir.setReturnValue(result);
        cir.cancel();
    }
}
