package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.KingInYellowHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.WitchsGluttonyHelper;

import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a player is Forgotten (Witch's Gluttony), their Tensura-tamed entities stop
 * following them, no longer count as allied, and ignore their commands. Forgotten or
 * maddened (King in Yellow) entities are never allied either.
 */
@Mixin(value = TensuraTamableEntity.class, remap = false)
public abstract class TensuraTamableForgottenMixin {

    /** Stop trying to follow a forgotten owner. */
    @Inject(method = "shouldFollowOwner", at = @At("HEAD"), cancellable = true)
    private void trnightmare$forgottenFollow(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the original method, so the normal follow check
        // never runs for a forgotten owner.
        if (WitchsGluttonyHelper.isForgotten(((TensuraTamableEntity) (Object) this).getOwner())) cir.setReturnValue(false);
    }

    /** Forgotten or maddened entities on either side are never allied. */
    @Inject(method = "isAlliedTo(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void trnightmare$forgottenAlly(Entity other, CallbackInfoReturnable<Boolean> cir) {
        // Both branches return false, so their order only decides which helper is asked first; if
        // neither matches, the original isAlliedTo runs unchanged.
        if (WitchsGluttonyHelper.isForgotten((Entity) (Object) this)
                || WitchsGluttonyHelper.isForgotten(other))
            cir.setReturnValue(false);
        else if (KingInYellowHelper.isMaddened((Entity) (Object) this)
                || KingInYellowHelper.isMaddened(other))
            cir.setReturnValue(false);
    }

    /** A forgotten player can't command their pets. */
    @Inject(method = "handleCommanding", at = @At("HEAD"), cancellable = true)
    private void trnightmare$forgottenCommand(Player player, InteractionHand hand, ItemStack stack,
                                              CallbackInfoReturnable<InteractionResult> cir) {
        // This checks the interacting player, not the pet's owner; PASS leaves the interaction
        // unhandled rather than consuming it.
        if (WitchsGluttonyHelper.isForgotten(player)) cir.setReturnValue(InteractionResult.PASS);
    }
}
