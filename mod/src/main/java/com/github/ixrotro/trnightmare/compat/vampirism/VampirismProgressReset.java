/*
 * Removes a player's Vampirism progress on the server side only: faction skills, then faction
 * membership and level, then two of this mod's skills learned through the Manas skill storage.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;

public final class VampirismProgressReset {
    private VampirismProgressReset() {}

    /**
     * Strips Vampirism faction rank, skill tree progress, our faction-skill wheel and the lord command skill.
     * Does <b>not</b> remove Tensura ranks/abilities or other mod content.
     */
    public static void apply(ServerPlayer player) {
        if (player.level().isClientSide()) {
            return;
        }
        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        // Skills are reset first, because the faction player is looked up through the current
        // faction and is no longer found once the faction has been cleared.
        h.getCurrentFactionPlayer().ifPresent(fp -> fp.getSkillHandler().resetSkills());
        // setFactionAndLevel returns false when the change is refused, and leaveFaction is then
        // used as the fallback.
        if (!h.setFactionAndLevel(null, 0)) {
            h.leaveFaction(false);
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Each skill is forgotten only if the player has learned it; otherwise the Optional is
        // empty and nothing happens.
        storage.getSkill(UniqueSkills.VAMPIRISM_FACTION_WHEEL.get()).ifPresent(i -> storage.forgetSkill(i.getSkill()));
        storage.getSkill(UltimateSkills.VAMPIRISM_LORD_COMMAND.get()).ifPresent(i -> storage.forgetSkill(i.getSkill()));
    }
}
