package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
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

/**
 * Akashic Records in the skill creation menu.
 *
 * <ul>
 *   <li>Mode 0: syncs the created queue and purges stale Akashic creates for the chosen skill, then
 *       lets the menu handle the click.</li>
 *   <li>Mode 1: applies a star order for the chosen skill, guarded by its own cooldown.</li>
 * </ul>
 */
@Mixin(value = SkillCreationMenu.class, remap = false)
public class SkillCreationMenuAkashicMixin {

    /**
     * Only server-side clicks on a listed skill in an Akashic Records menu whose skill the player
     * owns are handled here. Anything else reaches the menu unchanged.
     */
    @Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
    private void trnightmare$akashicHead(Player player, int i, CallbackInfoReturnable<Boolean> cir) {
        SkillCreationMenu self = (SkillCreationMenu) (Object) this;
        if (!(self.getAbility() instanceof AkashicRecordsSkill)) return;
        if (player.level().isClientSide()) return;
        // An out-of-range index would fail at getSkills().get(i) below, so it is left to the menu.
        if (i < 0 || i >= self.getSkills().size()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> creatorOpt = storage.getSkill(self.getAbility());
        if (creatorOpt.isEmpty() || !(player instanceof ServerPlayer sp)) return;
        ManasSkillInstance creator = creatorOpt.get();

        // Mode 0 does not cancel. It only tidies state, so the menu's own creation runs against a
        // synced queue.
        if (self.getMode() == 0) {
            AkashicRecordsHelper.syncCreatedQueueFromLearned(sp, creator);
            ResourceLocation chosen = self.getSkills().get(i).getRegistryName();
            AkashicRecordsHelper.purgeStaleAkashicCreates(sp, creator, chosen);
            return;
        }

        if (self.getMode() == 1) {
            // Apply the chosen skill as a star order; cooldown slot 7 guards it
            AkashicRecordsSkill.ensureModeSlots(creator);
            // While on cooldown, the click is consumed with false and the menu's mode-1 handling
            // never runs.
            if (creator.onCoolDown(7)) {
                cir.setReturnValue(false);
                cir.cancel();
                return;
            }
            // On failure no cooldown is set and the menu stays open, but the click is still
            // consumed.
            boolean ok = AkashicRecordsHelper.applyStarOrder(sp, creator, self.getSkills().get(i));
            if (ok) {
                NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
                int cd = full.AkashicRecords.starOrderCooldownSeconds;
                // Slot 7 must match the onCoolDown check above; the value is in seconds from
                // config.
                creator.setCoolDown(cd, 7);
                creator.markDirty();
                storage.markDirty();
                player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                player.closeContainer();
            }
            cir.setReturnValue(ok);
            cir.cancel();
            return;
        }
        // Other modes are left to the menu's own handling.
    }

    /**
     * After a successful mode-0 click, points the creator's {@code CreatedSkill} tag at the latest
     * active created skill, or removes the tag when there is none.
     */
    @Inject(method = "clickMenuButton", at = @At("RETURN"), remap = false)
    private void trnightmare$clearCreatedSkillTag(Player player, int i, CallbackInfoReturnable<Boolean> cir) {
        // This only acts on clicks the menu reports as successful.
        if (!cir.getReturnValue()) return;
        SkillCreationMenu self = (SkillCreationMenu) (Object) this;
        if (!(self.getAbility() instanceof AkashicRecordsSkill) || self.getMode() != 0) return;
        if (player.level().isClientSide()) return;
        SkillAPI.getSkillsFrom(player).getSkill(self.getAbility()).ifPresent(creator -> {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            // The queue is synced again because the menu's handling may have learned a new skill
            // since the HEAD sync.
            AkashicRecordsHelper.syncCreatedQueueFromLearned(serverPlayer, creator);
            ResourceLocation latest = AkashicRecordsHelper.getLatestActiveCreatedId(serverPlayer, creator);
            // With no active created skill left, the tag is removed rather than left pointing at
            // an old id.
            if (latest == null) {
                creator.getOrCreateTag().remove("CreatedSkill");
            } else {
                creator.getOrCreateTag().putString("CreatedSkill", latest.toString());
            }
            creator.markDirty();
        });
    }
}
