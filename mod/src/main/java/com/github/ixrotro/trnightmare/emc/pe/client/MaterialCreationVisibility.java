package com.github.ixrotro.trnightmare.emc.pe.client;

import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * EMC/ProjectE tooltip access helper.
 *
 * <p>Despite the method names, this is the general "has EMC tooltip visibility" check,
 * not only the Material Creation skill. Material Creation, Astral Light, or Akashic Records
 * are each accepted as proof that the player should see EMC tooltips.</p>
 */
public final class MaterialCreationVisibility {
    private MaterialCreationVisibility() {
    }

    /**
     * A null player returns false before the skill lookup. Any one of the three skills grants
     * access, and the checks stop at the first match.
     */
    public static boolean playerHasEmcTooltipAccess(Player player) {
        if (player == null) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        return storage.getSkill(IntrinsicSkills.MATERIAL_CREATION.get()).isPresent()
                || storage.getSkill(UltimateSkills.ASTRAL_LIGHT.get()).isPresent()
                || storage.getSkill(UltimateSkills.AKASHIC_RECORDS.get()).isPresent();
    }

    /**
     * Same result as playerHasEmcTooltipAccess, including false for a null player.
     */
    public static boolean playerHasMaterialCreation(Player player) {
        return playerHasEmcTooltipAccess(player);
    }

    /**
     * The client's local player can be null outside a world, and that case returns false.
     */
    public static boolean localPlayerHasMaterialCreation() {
        return playerHasEmcTooltipAccess(Minecraft.getInstance().player);
    }
}
