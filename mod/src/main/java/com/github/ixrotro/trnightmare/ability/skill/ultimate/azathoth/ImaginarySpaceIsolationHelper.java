package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Imaginary Space Isolation (mode 8 of Azathoth, also used by Beelzebuth): a toggle between the
 * world and the holder's imaginary space. Outside a session the holder (and whatever stands
 * nearby) is pulled into the space; inside one the holder returns with the nearby entities.
 * Used by the Wise Ego auto-activation; mode 8 then goes on a short cooldown.
 */
public final class ImaginarySpaceIsolationHelper {
    private ImaginarySpaceIsolationHelper() {}

    public static final int MODE = 8;
    /** Cooldown in seconds after an isolation. */
    public static final int COOLDOWN_SECONDS = 10;

    public static void use(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (instance.onCoolDown(MODE) && !instance.canIgnoreCoolDown(player, MODE)) return;
        if (ImaginarySpaceSessionHelper.isInSession(player, instance)) {
            ImaginarySpaceSessionHelper.exit(player, instance, true);
        } else {
            ImaginarySpaceSessionHelper.enter(player, instance, true);
        }
        instance.setCoolDown(COOLDOWN_SECONDS, MODE);
        instance.markDirty();
    }
}
