/*
 * Gives a host player a single awaken mode. Pressing it while in the inner world looks up the
 * linked manas player, either from the host's stored "ManasHostManasUUID" or from
 * PlayerManasHelper, and toggles that player between awakened and swapped back. It does nothing if
 * the host is already awakened, and it shows a denial message outside the inner world. Forgetting
 * the skill tells ManasHostSessionHelper that hosting has ended, but only if a manas UUID was
 * stored.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.ManasHostSessionHelper;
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
 * Lets the host, while in the inner world, awaken the linked manas player or swap it back.
 */
public class ManasHostSkill extends Skill {

    /**
     * The only mode. getModes returns 1, and onPressed ignores any other mode value.
     */
    public static final int MODE_AWAKEN = 0;

    public ManasHostSkill() {
        super(SkillType.EXTRA);
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/divine_wisdom_core.png");
    }

    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.manas_host.mode.awaken");
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer host)) return;
        if (mode != MODE_AWAKEN) return;
        // An already awakened host gets no action and no message.
        if (ManasHostSessionHelper.isAwakened(host)) return;
        if (!NightmareDimensions.isInnerWorld(host.level())) {
            host.sendSystemMessage(Component.translatable("trnightmare.skill.manas_host.awaken.denied"));
            return;
        }
        // A UUID stored in the host's persistent data takes precedence over the linked-manas
        // lookup.
        UUID manasId = host.getPersistentData().hasUUID("ManasHostManasUUID")
            ? host.getPersistentData().getUUID("ManasHostManasUUID")
            : PlayerManasHelper.getLinkedPlayerManasUuid(host);
        if (manasId == null) return;
        ServerPlayer manas = host.server.getPlayerList().getPlayer(manasId);
        // If the manas player is not online, the press does nothing.
        if (manas == null) return;
        // Which way the toggle goes depends on the manas player's state, not the host's. The swap
        // back uses false, and the awaken attempt passes null.
        if (ManasHostSessionHelper.isAwakened(manas)) {
            ManasHostSessionHelper.swapBack(manas, false);
        } else {
            ManasHostSessionHelper.tryAwaken(manas, null);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The base forget handling runs before the session cleanup.
        super.onForgetSkill(instance, entity);
        if (entity instanceof ServerPlayer host && host.getPersistentData().hasUUID("ManasHostManasUUID")) {
            UUID manasId = host.getPersistentData().getUUID("ManasHostManasUUID");
            // getPlayer returns null when the manas player is offline, and that null is passed on
            // to onHostingEnded as is.
            ServerPlayer manas = host.server.getPlayerList().getPlayer(manasId);
            ManasHostSessionHelper.onHostingEnded(manas, host);
        }
    }
}
