package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.util.UltimateDeepStorageHelper;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.TensuraKeybinds;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Handles the deep ability slots (3-5) on top of Tensura's keybind handling:
//   - Ordinary Tensura slots 0-2 are left untouched.
//   - Presses and releases are dropped entirely if the player has no deep storage.
//   - Once a slot fires a press packet it is marked held; further presses while held
//     are dropped, so key repeats send only one activation.
//   - On release of a held slot, the held flag is cleared and the release packet is sent
//     for the skill and mode that the press activated.
@Mixin(value = TensuraKeybinds.class, remap = false)
public class TensuraKeybindsDeepSlotsMixin {

    /**
     * Indexed directly by Tensura slot number, so only entries 3-5 are ever used; slots below 3
     * return before touching it.
     */
    @Unique
    private static final boolean[] TRN_DEEP_HELD = new boolean[6];

    /** Release packet sender recorded at press time for each held deep slot. */
    @Unique
    private static final Runnable[] TRN_DEEP_RELEASE = new Runnable[6];

    @Unique
    private static void trnightmare$clearHeld(int slot) {
        // Callers clear the flag before checking the slot against the array length, so
        // out-of-range slots must be ignored here.
        if (slot >= 0 && slot < TRN_DEEP_HELD.length) {
            TRN_DEEP_HELD[slot] = false;
        }
    }

    @Unique
    private static AbilitySlot trnightmare$getDeepSlot(LocalPlayer player, int slot) {
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        if (ability == null) return null;
        // Deep slots are read from the preset after the active one.
        int nextPreset = (ability.getActivePreset() + 1) % 9;
        // Maps deep slots 3, 4, 5 to sub-slots 0, 1, 2 of that preset.
        int subSlot = slot - 3;
        return ability.getAbilitySlot(nextPreset, subSlot);
    }

    @Inject(method = "onAbilityPressed", at = @At("HEAD"), cancellable = true)
    private static void trnightmare$gateDeepPress(int slot, CallbackInfo ci) {
        // Ordinary slots fall through uncancelled, so Tensura's own handler runs.
        if (slot < 3) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // Clearing here stops a stale held flag from swallowing the first press once a player
            // or deep storage is back.
            trnightmare$clearHeld(slot);
            ci.cancel();
            return;
        }
        boolean hasDeep = UltimateDeepStorageHelper.hasDeepStorage(player);
        if (!hasDeep) {
            trnightmare$clearHeld(slot);
            ci.cancel();
            return;
        }
        // Slots past 5 have no held flag; they are cancelled without any packet.
        if (slot >= TRN_DEEP_HELD.length) {
            ci.cancel();
            return;
        }
        // Key-hold auto-repress guard: if already fired for this hold cycle, drop silently.
        if (TRN_DEEP_HELD[slot]) {
            ci.cancel();
            return;
        }
        // Fire the press only if this deep slot has an ability. Unbound deep slots are no-ops.
        AbilitySlot abilitySlot = trnightmare$getDeepSlot(player, slot);
        if (abilitySlot != null && abilitySlot.getSkill() != null) {
            // The flag is set only when a press packet goes out, so the release path can send at
            // most one release per activation.
            TRN_DEEP_HELD[slot] = true;
            final var skillName = abilitySlot.getSkill().getRegistryName();
            final var skillMode = abilitySlot.getMode();
            TRN_DEEP_RELEASE[slot] = () -> SkillAPI.skillReleasePacket(skillName, slot, skillMode);
            SkillAPI.skillActivationPacket(skillName, slot, skillMode);
            ci.cancel();
            return;
        }
        trnightmare$clearHeld(slot);
        ci.cancel();
    }

    @Inject(method = "onAbilityReleased", at = @At("HEAD"), cancellable = true)
    private static void trnightmare$gateDeepRelease(int slot, CallbackInfo ci) {
        if (slot < 3) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            trnightmare$clearHeld(slot);
            ci.cancel();
            return;
        }
        boolean hasDeep = UltimateDeepStorageHelper.hasDeepStorage(player);
        if (!hasDeep) {
            trnightmare$clearHeld(slot);
            ci.cancel();
            return;
        }
        if (slot >= TRN_DEEP_HELD.length) {
            ci.cancel();
            return;
        }
        // A release with no matching press packet is dropped, so the server never receives an
        // unpaired release.
        if (!TRN_DEEP_HELD[slot]) {
            ci.cancel();
            return;
        }
        // Clear the held flag before sending the release.
        TRN_DEEP_HELD[slot] = false;
        // The release names the skill and mode recorded at press time, even if the preset or
        // slot contents changed while held.
        Runnable release = TRN_DEEP_RELEASE[slot];
        TRN_DEEP_RELEASE[slot] = null;
        if (release != null) {
            release.run();
            ci.cancel();
            return;
        }
        // No recorded release; held flag was cleared above, Tensura's own handling is skipped.
        ci.cancel();
    }
}
