/*
 * Runs Shub Niggurath skill menu actions that may cover several skills at once. After dropping
 * null and repeated ids, it hands requests from a Skill Storage creation menu to
 * SkillStorageMenuServerLogic. Otherwise it applies the menu mode to each id through
 * ShubNiggurathHelper on the player's Shub Niggurath instance. If any step succeeds, the instance
 * and storage are marked dirty, a cast sound plays and the menu closes.
 */
package com.github.ixrotro.trnightmare.menu.logic;

import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class ShubSkillMenuServerLogic {

    private ShubSkillMenuServerLogic() {
    }

    public static void execute(ServerPlayer player, int menuMode, List<ResourceLocation> skillIds) {
        if (player.level().isClientSide() || skillIds == null || skillIds.isEmpty()) {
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

        // Requests coming from a Skill Storage menu are handled by SkillStorageMenuServerLogic.
        if (player.containerMenu instanceof SkillCreationMenu menu
                && menu.getAbility() instanceof SkillStorageSkill) {
            // Runs before the Shub Niggurath lookup, so players without that skill still reach the
            // storage handler; the deduplicated list and the unchanged mode value are passed on.
            SkillStorageMenuServerLogic.execute(player, menuMode, requested);
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> shubOpt = storage.getSkill(UltimateSkills.SHUB_NIGGURATH.get());
        if (shubOpt.isEmpty()) {
            return;
        }
        ManasSkillInstance shub = shubOpt.get();
        boolean ok = false;
        // Every id is processed even after a failure, and ok turns true if any step succeeds, e.g.
        // three ids where only the second works still count as success. Modes are 0 destroy
        // memory, 1 create from storage, 2 recreate from memory, 3 duplicate and 4 gift a stored
        // skill.
        for (ResourceLocation skillId : requested) {
            boolean step;
            switch (menuMode) {
                case 0 ->
                        step = ShubNiggurathHelper.destroyMemory(player, shub, skillId);
                case 1 ->
                        step = ShubNiggurathHelper.createFromStorage(player, shub, skillId);
                case 2 ->
                        step = ShubNiggurathHelper.recreateFromMemory(player, shub, skillId);
                case 3 ->
                        step = ShubNiggurathHelper.duplicateSkill(player, shub, skillId);
                case 4 ->
                        step = ShubNiggurathHelper.giftStoredSkill(player, shub, skillId);
                default ->
                        step = false;
            }
            ok = ok || step;
        }
        if (ok) {
            shub.markDirty();
            storage.markDirty();
            player.playNotifySound(
                    TensuraSoundEvents.GENERIC_CAST.get(),
                    SoundSource.PLAYERS,
                    1.0f,
                    1.0f);
            player.closeContainer();
        }
    }
}
