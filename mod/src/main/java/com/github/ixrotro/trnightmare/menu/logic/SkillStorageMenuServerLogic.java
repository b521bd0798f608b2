/*
 * Runs Skill Storage menu actions, which use negative action ids and may cover several skills. It
 * acts only while the player has a SkillStorageMenu open. It drops null and repeated ids, finds
 * the storage instance through SkillStorageHelper and applies the action to each id. If any step
 * succeeds, the instance and the player's storage are marked dirty and the storage menu is
 * reopened instead of closed.
 */
package com.github.ixrotro.trnightmare.menu.logic;

import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageSkill;
import com.github.ixrotro.trnightmare.menu.SkillStorageMenu;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SkillStorageMenuServerLogic {
    private SkillStorageMenuServerLogic() {
    }

    public static void execute(ServerPlayer player, int actionId, List<ResourceLocation> skillIds) {
        if (player.level().isClientSide() || skillIds == null || skillIds.isEmpty()) {
            return;
        }
        // Requests forwarded from ShubSkillMenuServerLogic face this check too, so they act only
        // when the open container is a SkillStorageMenu.
        if (!(player.containerMenu instanceof SkillStorageMenu)) {
            return;
        }
        List<ResourceLocation> requested = new ArrayList<>();
        for (ResourceLocation id : skillIds) {
            if (id != null && !requested.contains(id)) {
                requested.add(id);
            }
        }
        if (requested.isEmpty()) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance storageInst =
                SkillStorageHelper.findStorageInstance(player);
        if (storageInst == null) {
            return;
        }
        boolean ok = false;
        for (ResourceLocation skillId : requested) {
            boolean step;
            // -101 creates from storage, -100 destroys a memory, -103 duplicates and -102 updates
            // a stored skill's mastery; any other id fails every step, and a single success is
            // enough for ok.
            switch (actionId) {
                case -101 ->
                        step = SkillStorageHelper.createFromStorage(player, storageInst, skillId);
                case -100 ->
                        step = SkillStorageHelper.destroyMemory(player, storageInst, skillId);
                case -103 ->
                        step = SkillStorageHelper.duplicateSkill(player, storageInst, skillId);
                case -102 ->
                        step = SkillStorageHelper.updateStoredSkillMastery(player, storageInst, skillId);
                default ->
                        step = false;
            }
            ok = ok || step;
        }
        if (ok) {
            storageInst.markDirty();
            storage.markDirty();
            // Reopens the storage menu on this instance rather than closing the container as the
            // other handlers do; nothing reopens if the instance's skill is not a
            // SkillStorageSkill.
            if (storageInst.getSkill() instanceof SkillStorageSkill storageSkill) {
                storageSkill.openStorageMenu(storageInst, player);
            }
        }
    }
}
