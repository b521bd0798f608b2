// Stand-in for nightmareutils' SkillUseChatLogService: debug lines about mob skill use, logged while enabled.
package dev.shadowako.nightmareutils.service;

import net.minecraft.world.entity.LivingEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SkillUseChatLogService {
    private static final Logger LOG = LogManager.getLogger("nightmareutils skill use");
    private static boolean enabled;

    private SkillUseChatLogService() {}

    public static void setEnabled(boolean on) { enabled = on; }

    public static void logDebug(LivingEntity entity, String message) {
        if (enabled) LOG.info("[{}] {}", entity.getName().getString(), message);
    }
}
