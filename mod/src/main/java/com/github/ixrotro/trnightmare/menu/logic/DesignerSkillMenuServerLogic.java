/*
 * Keeps a per-skill entry point by forwarding the menu action, with the Designer unique skill
 * filled in, to SkillMenuServerLogic, which does every check and effect.
 */
package com.github.ixrotro.trnightmare.menu.logic;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * @deprecated Use {@link SkillMenuServerLogic#execute(ServerPlayer, ManasSkill, int, ResourceLocation)} with Designer.
 */
@Deprecated
public final class DesignerSkillMenuServerLogic {
    private DesignerSkillMenuServerLogic() {
    }

    public static void execute(ServerPlayer player, int menuMode, ResourceLocation skillId) {
        SkillMenuServerLogic.execute(player, UniqueSkills.DESIGNER.get(), menuMode, skillId);
    }
}
