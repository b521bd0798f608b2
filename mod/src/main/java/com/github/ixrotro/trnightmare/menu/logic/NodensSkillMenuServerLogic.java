/*
 * Runs skill menu actions backed by Nodens, or by Ultimate Arroganz when the player lacks Nodens.
 * It syncs the shared copy stomach through LuciferNodensCopyHelper, then takes the canonical copy
 * holder, falling back to the found instance. The menu mode then goes to a NodensHelper call. On
 * success it marks the holder, the found instance and the storage dirty, syncs the stomach again
 * from the holder, plays a cast sound and closes the menu.
 */
package com.github.ixrotro.trnightmare.menu.logic;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class NodensSkillMenuServerLogic {
    private NodensSkillMenuServerLogic() {
    }

    public static void execute(ServerPlayer player, int menuMode, ResourceLocation skillId) {
        if (player.level().isClientSide() || skillId == null) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> nodensOpt = storage.getSkill(UltimateSkills.NODENS.get());
        Optional<ManasSkillInstance> arroOpt = storage.getSkill(ExtraSkills.ULTIMATE_ARROGANZ.get());
        if (nodensOpt.isEmpty() && arroOpt.isEmpty()) {
            return;
        }
        // Nodens wins when both are held; arroOpt::get runs only when Nodens is absent, and the
        // check above ensures one of them is present.
        ManasSkillInstance nodens = nodensOpt.orElseGet(arroOpt::get);
        LuciferNodensCopyHelper.syncSharedCopyStomach(player, nodens);
        ManasSkillInstance holder = LuciferNodensCopyHelper.getCanonicalCopyHolder(player).orElse(nodens);
        boolean ok;
        // Modes 0, 1 and 2 act on the canonical holder, but mode 4 acts on the found Nodens or
        // Arroganz instance; mode 3 and any other value do nothing.
        switch (menuMode) {
            case 0 ->
                    ok = NodensHelper.destroyFromStorage(player, holder, skillId);
            case 1 ->
                    ok = NodensHelper.createFromStorage(player, holder, skillId);
            case 2 ->
                    ok = NodensHelper.duplicateFromStorage(player, holder, skillId);
            case 4 ->
                    ok = NodensHelper.commitAlterationFromStorage(player, nodens, skillId);
            default ->
                    ok = false;
        }
        if (ok) {
            holder.markDirty();
            nodens.markDirty();
            storage.markDirty();
            LuciferNodensCopyHelper.syncSharedCopyStomach(player, holder);
            player.playNotifySound(
                    TensuraSoundEvents.GENERIC_CAST.get(),
                    SoundSource.PLAYERS,
                    1.0f,
                    1.0f);
            player.closeContainer();
        }
    }
}
