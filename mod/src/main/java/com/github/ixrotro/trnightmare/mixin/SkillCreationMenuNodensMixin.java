/*
 * Intercepts skill creation menu clicks when the menu's ability is a NodensSkill and the call runs
 * on the server, and routes the clicked skill to a NodensHelper action chosen by the menu mode.
 * Before the action, the player's Nodens instance is synced with LuciferNodensCopyHelper's shared
 * copy stomach, and most actions then work on the canonical copy holder. If the action succeeds,
 * the instances and storage are marked dirty, a cast sound plays and the menu closes. Once every
 * check passes, the original click handling is skipped and the helper's result is returned.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensSkill;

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
public class SkillCreationMenuNodensMixin {
    @Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
    private void trnightmare$nodensHead(Player player, int button_id, CallbackInfoReturnable<Boolean> cir) {
        // Casting through Object lets the mixin reach the accessors of the menu it is applied to.
        SkillCreationMenu self = (SkillCreationMenu) (Object) this;
        // Other abilities, client-side calls, out-of-range buttons and non-server players all fall
        // through to the original clickMenuButton.
        if (!(self.getAbility() instanceof NodensSkill)) return;
        if (player.level().isClientSide()) return;
        // button_id is used directly as an index into getSkills, so it must lie in 0..size-1.
        if (button_id < 0 || button_id >= self.getSkills().size()) return;
        if (!(player instanceof ServerPlayer sp)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(sp);
        Optional<ManasSkillInstance> nOpt = storage.getSkill(self.getAbility());
        // When the player does not own the menu's ability, the original method handles the click.
        if (nOpt.isEmpty()) {
            return;
        }

        ManasSkillInstance n = nOpt.get();
        // The sync with n runs before the canonical holder is looked up. If no canonical holder
        // exists, n itself acts as the holder.
        LuciferNodensCopyHelper.syncSharedCopyStomach(sp, n);
        ManasSkillInstance holder = LuciferNodensCopyHelper.getCanonicalCopyHolder(sp).orElse(n);

        ResourceLocation skillId = self.getSkills().get(button_id).getRegistryName();
        if (skillId == null) return;

        boolean result;
        // Modes 0, 1 and 2 act on the holder, while mode 4 acts on n itself. Mode 3 and any other
        // value give false, so the click is consumed with no effect.
        switch (self.getMode()) {
            case 0 -> result = NodensHelper.destroyFromStorage(sp, holder, skillId);
            case 1 -> result = NodensHelper.createFromStorage(sp, holder, skillId);
            case 2 -> result = NodensHelper.duplicateFromStorage(sp, holder, skillId);
            case 4 -> result = NodensHelper.commitAlterationFromStorage(sp, n, skillId);
            default -> result = false;
        }

        // When the holder fell back to n, the holder and n are the same instance and it is simply
        // marked twice.
        if (result) {
            holder.markDirty();
            n.markDirty();
            storage.markDirty();
            // This second sync starts from the holder, after the action has changed it.
            LuciferNodensCopyHelper.syncSharedCopyStomach(sp, holder);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1, 1);
            player.closeContainer();
        }
        // Even a false result replaces clickMenuButton's return value, and the original body does
        // not run.
        cir.setReturnValue(result);
        cir.cancel();
    }
}
