package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Extra skill held by the host of a manas. It cannot be learned normally.
 *
 * <p>Its single mode is an "Awaken / Swap back" toggle: inside an Inner World, pressing it
 * swaps the linked manas into the host's body, or swaps an awakened manas back.</p>
 */
public class ManasHostSkill extends Skill {
    public ManasHostSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/divine_wisdom_core.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // It can never be learned the normal way; the session helper grants it when hosting
        // starts.
        return false;
    }

    // ---- Modes: a single "Awaken / Swap back" toggle -----------------------
    public static final int MODE_AWAKEN = 0;

    @Override
    public int getModes(ManasSkillInstance instance) {
        // There is only one mode, so mode is always MODE_AWAKEN.
        return 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.manas_host.mode.awaken");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer host)) return;
        if (mode != MODE_AWAKEN) return;

        if (ManasHostSessionHelper.isAwakened(host)) return; // manas already swapped in — no-op.

        // Only works while the host is inside an Inner World.
        if (!NightmareDimensions.isInnerWorld(host.level())) {
            host.sendSystemMessage(
                    Component.translatable("trnightmare.skill.manas_host.awaken.denied"));
            return;
        }

        // Prefer the linked manas via PD (host side), else the player-manas link.
        java.util.UUID manasId = host.getPersistentData().hasUUID(
                ManasHostSessionHelper.PD_MANAS)
                ? host.getPersistentData().getUUID(ManasHostSessionHelper.PD_MANAS)
                : PlayerManasHelper.getLinkedPlayerManasUuid(host);
        // The host-side link wins, and the player-manas link is tried only when the host data has
        // none. With neither, the press does nothing.
        if (manasId == null) return;

        ServerPlayer manas = host.server.getPlayerList().getPlayer(manasId);
        // An offline manas also makes the press a no-op.
        if (manas == null) return;

        // tryAwaken gets no name, so the swap-in only proceeds when the manas is itself hosting.
        // canAwaken then checks its binding to this host.
        if (ManasHostSessionHelper.isAwakened(manas)) {
            // Swap back.
            ManasHostSessionHelper.swapBack(manas, /*forced*/ false);
        } else {
            // Swap in.
            ManasHostSessionHelper.tryAwaken(manas, null);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // super runs first. Hosting is ended only for a host that holds a link. An offline manas
        // arrives as null, and onHostingEnded then clears only the host side.
        if (entity instanceof ServerPlayer host
                && host.getPersistentData().hasUUID(ManasHostSessionHelper.PD_MANAS)) {
            java.util.UUID manasId = host.getPersistentData().getUUID(
                    ManasHostSessionHelper.PD_MANAS);
            ServerPlayer manas = host.server.getPlayerList().getPlayer(manasId);
            ManasHostSessionHelper.onHostingEnded(manas, host);
        }
    }
}
