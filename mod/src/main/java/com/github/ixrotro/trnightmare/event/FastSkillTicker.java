package com.github.ixrotro.trnightmare.event;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ticks opted-in skills once per SERVER TICK while active, rather than once per player tick like
 * {@link EveryTickSkillEvents}.
 *
 * <p>Strict opt-in: only skills implementing {@link FastTicking} and explicitly {@link #start start}ed
 * run here.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class FastSkillTicker {
    /** While active, return {@code true} to keep ticking or {@code false} to stop. */
    public interface FastTicking {
        /**
         * Called every server tick with the owner's instance of the skill. Returning false removes
         * the skill from the registry after this tick.
         */
        boolean onFastTick(ManasSkillInstance instance, LivingEntity owner);
    }

    /**
     * Entries are weakly keyed by entity. Each set keeps skills in start order and holds each
     * skill only once.
     */
    private static final Map<LivingEntity, Set<ManasSkill>> ACTIVE = new WeakHashMap<>();

    private FastSkillTicker() {
    }

    /** Begin fast-ticking {@code skill} for {@code entity}; ignored unless it implements {@link FastTicking}. */
    public static void start(LivingEntity entity, ManasSkill skill) {
        // Server side only. Starting a skill that is already running changes nothing, because the
        // set ignores duplicates.
        if (entity == null || entity.level().isClientSide() || !(skill instanceof FastTicking)) return;
        ACTIVE.computeIfAbsent(entity, e -> new LinkedHashSet<>()).add(skill);
    }

    /** Whether {@code skill} is currently fast-ticking for {@code entity}. */
    public static boolean isRunning(LivingEntity entity, ManasSkill skill) {
        Set<ManasSkill> skills = ACTIVE.get(entity);
        return skills != null && skills.contains(skill);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // eager copy: onFastTick may start/stop skills (mutating the registry) mid-iteration.
        for (var entry : new ArrayList<>(ACTIVE.entrySet())) {
            LivingEntity entity = entry.getKey();
            if (entity == null || entity.isRemoved() || !entity.isAlive()) {
                ACTIVE.remove(entity); // drop dead or removed entities
                continue;
            }
            List<ManasSkill> finished = new ArrayList<>();
            // Iterates a copy, so onFastTick may start more skills on this entity without breaking
            // the loop.
            for (ManasSkill skill : List.copyOf(entry.getValue())) {
                // A skill the entity no longer has is marked finished without being ticked.
                ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
                if (instance == null || !((FastTicking) skill).onFastTick(instance, entity)) {
                    finished.add(skill);
                }
            }
            // Re-reads the live set, because the entity may have been dropped meanwhile. Skills
            // started during the loop stay registered.
            Set<ManasSkill> live = ACTIVE.get(entity);
            if (live != null) {
                live.removeAll(finished);
                if (live.isEmpty()) ACTIVE.remove(entity);
            }
        }
    }

}
