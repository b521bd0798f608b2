/*
 * Runs at the head of the menu's button handler. For an Astral Light menu on the server, with a
 * valid skill index and a creator instance the player owns, it either lets the click continue
 * after a purge or takes the click over entirely. Cooldown slot 5 of the creator instance carries
 * state between calls: it is read before imprinting and written only after a successful imprint.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstralLightSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Astral Light in the skill creation menu.
 *
 * <ul>
 *   <li>Mode 0: purges stale Astral creates for the chosen skill, then lets the menu handle the
 *       click.</li>
 *   <li>Mode 1: imprints the chosen skill's directive, guarded by its own cooldown.</li>
 * </ul>
 */
@Mixin(value = SkillCreationMenu.class, remap = false)
public class SkillCreationMenuAstralMixin {

    /** Cooldown used when the config isn't available. */
    private static final int FALLBACK_COOLDOWN_SECONDS = 600;

    @Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
    private void trnightmare$astralHead(Player player, int i, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationMenu self = (SkillCreationMenu) (Object) this;
        if (!(self.getAbility() instanceof AstralLightSkill)) return;
        if (player.level().isClientSide()) return;
        // The index selects from the menu's skill list, and out-of-range clicks are left to the
        // menu itself.
        if (i < 0 || i >= self.getSkills().size()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> creatorOpt = storage.getSkill(self.getAbility());
        // If the player's storage has no Astral Light instance, there is nothing to purge or put
        // on cooldown, so the menu handles the click.
        if (creatorOpt.isEmpty() || !(player instanceof ServerPlayer sp)) return;
        ManasSkillInstance creator = creatorOpt.get();

        if (self.getMode() == 0) {
            AstralLightHelper.purgeStaleAstralCreates(sp, creator, self.getSkills().get(i).getRegistryName());
            return;
        }
        if (self.getMode() != 1) return;
        // Imprint the chosen skill's directive; cooldown slot 5 guards it
        AstralLightSkill.ensureModeSlots(creator);
        if (creator.onCoolDown(5)) {
            cir.setReturnValue(false); cir.cancel(); return;
        }
        boolean ok = AstralLightHelper.applyDirectiveImprint(sp, creator, self.getSkills().get(i));
        if (ok) {
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            // Starts from 600 seconds and takes the configured value only when both the config and
            // its AstralLight section are present.
            int cd = FALLBACK_COOLDOWN_SECONDS;
            if (full != null) {
                NightmareUltSkillConfig.AstralLight al = full.AstralLight;
                if (al != null) cd = al.directiveImprintCooldownSeconds;
            }
            creator.setCoolDown(cd, 5);
            creator.markDirty();
            storage.markDirty();
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            player.closeContainer();
        }
        // A failed imprint still cancels the menu's handling and returns false, but it leaves the
        // cooldown unset, so the player can try again at once.
        cir.setReturnValue(ok);
        cir.cancel();
    }
}
