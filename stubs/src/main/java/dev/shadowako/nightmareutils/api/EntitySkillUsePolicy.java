// Stand-in for nightmareutils' EntitySkillUsePolicy: when a mob last cast, and which instances count as learned.
package dev.shadowako.nightmareutils.api;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;

public final class EntitySkillUsePolicy {
    public static final int CAST_COOLDOWN_TICKS = 20;
    private static final Map<LivingEntity, Integer> LAST_CAST = Collections.synchronizedMap(new WeakHashMap<>());

    private EntitySkillUsePolicy() {}

    public static void markCast(LivingEntity entity, int tick) { LAST_CAST.put(entity, tick); }

    public static boolean castCooldownReady(LivingEntity entity, int tick) {
        Integer last = LAST_CAST.get(entity);
        return last == null || tick - last >= CAST_COOLDOWN_TICKS || tick < last;
    }

    public static boolean isLearnedForUse(ManasSkillInstance instance) { return instance != null && instance.getMastery() >= 0 && !instance.shouldRemove(); }
}
