/*
 * Decides whether one specific player, identified by a fixed UUID, should get the custom avatar,
 * and holds that UUID and texture locations as constants. The check requires a UUID match. It then
 * accepts the STEEL_STRENGTH skill as toggled through the skill utility. Failing that, it needs
 * the STRENGTHEN effect and a toggled STEEL_STRENGTH instance in the player's skill storage.
 */
package com.github.ixrotro.trnightmare.client.handler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class EndPortalAvatarClient {
    public static final UUID TARGET_PLAYER = UUID.fromString("00000000-0000-4000-8000-000000000000");
    public static final ResourceLocation END_PORTAL_TEXTURE = ResourceLocation.withDefaultNamespace(
        "textures/entity/end_portal.png"
    );
    public static final ResourceLocation ALIENX_TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "trnightmare",
        "textures/humanoids/alienx.png"
    );
    public static final ResourceLocation TRANSPARENT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "trnightmare",
        "textures/misc/transparent.png"
    );
    public static final ResourceLocation EYE_TEXTURE = ResourceLocation.withDefaultNamespace(
        "textures/misc/white.png"
    );

    private EndPortalAvatarClient() {
    }

    public static boolean shouldRender(Player player) {
        // A null player or any other UUID never qualifies.
        if (player == null || !TARGET_PLAYER.equals(player.getUUID())) {
            return false;
        }

        if (SkillUtils.isSkillToggled(player, ExtraSkills.STEEL_STRENGTH.get())) {
            return true;
        }

        // Without the effect, the stored-skill check below is not reached and the result is false.
        if (!player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN))) {
            return false;
        }

        // A player who does not hold the skill yields an empty result, which counts as false.
        return SkillAPI.getSkillsFrom(player)
            .getSkill(ExtraSkills.STEEL_STRENGTH.get())
            .map(ManasSkillInstance::isToggled)
            .orElse(false);
    }
}
