package com.github.ixrotro.trnightmare.client.event;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * The <b>wings cosmetic</b>: shown for one account while <i>Steel Strength</i> is toggled,
 * or while the {@code Strengthen} effect is active and the skill instance reports itself toggled.
 */
public final class DevWingsCosmetic {
    /** The one account the cosmetic shows on. */
    public static final UUID TARGET_PLAYER = UUID.fromString("11111111-2222-4333-8444-555555555555");

    private DevWingsCosmetic() {}

    /** Whether the wings render for this player right now (see class doc). */
    public static boolean shouldRender(final Player player) {
        // An absent player or any other account is rejected before any skill lookup.
        if (player == null || !TARGET_PLAYER.equals(player.getUUID())) return false;
        if (SkillUtils.isSkillToggled(player, ExtraSkills.STEEL_STRENGTH.get())) return true;
        // The effect alone is not enough. The skill instance must exist and report itself toggled,
        // and a missing instance counts as false.
        return player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN))
                && SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.STEEL_STRENGTH.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }
}
