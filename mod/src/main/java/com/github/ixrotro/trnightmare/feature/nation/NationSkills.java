package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.ability.skill.extra.NationOfficeSkill;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Syncs the two office skills with the nation rank: whoever holds the office has the skill,
 * whoever doesn't loses it. Membership is the source of truth; skills are the projection.
 */
public final class NationSkills {
    private NationSkills() {}

    /** Force the player's skill set into line with their current rank. */
    public static void sync(ServerPlayer player) {
        Nation nation = NationService.nationOf(player);
        NationRole role = nation == null ? null : nation.roleOf(player.getUUID());
        // Each office skill is granted or removed on its own, by comparing the player's rank to
        // the skill's role.
        for (NationOfficeSkill skill : List.of((NationOfficeSkill) ExtraSkills.PRESIDENT.get(),
                (NationOfficeSkill) ExtraSkills.OFFICER.get())) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            boolean has = storage.getSkill(skill).isPresent();
            boolean should = role == skill.role();
            if (should && !has) {
                // The gain message is sent only if learning actually succeeded.
                if (SkillHelper.learnSkill(player, skill)) {
                    player.sendSystemMessage(Component.translatable(
                            "trnightmare.nation.msg.office_gained", skill.getName(), nation.name())
                            .withStyle(ChatFormatting.GOLD));
                }
            } else if (!should && has) {
                // Losing an office removes the skill at once, whatever its state.
                storage.forgetSkill(skill);
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.nation.msg.office_lost", skill.getName())
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** By id; players who are not online are skipped. */
    public static void sync(MinecraftServer server, UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) sync(player);
    }

    /** Syncs every member of the nation. */
    public static void syncAll(MinecraftServer server, Nation nation) {
        // The member ids are copied, so syncing iterates a fixed list rather than the live map.
        for (UUID member : List.copyOf(nation.members().keySet())) sync(server, member);
    }
}
