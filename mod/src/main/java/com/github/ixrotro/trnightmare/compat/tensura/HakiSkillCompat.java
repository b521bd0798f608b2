/*
 * Works out once, at class load, which public hakiPush signature HakiSkill offers, preferring the
 * one with a skill instance, and records the choice in FOUR_ARG. Each call then passes its
 * arguments on to the chosen method, dropping the skill instance when only the three-argument form
 * exists. If neither form exists, class initialisation fails.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Calls {@code HakiSkill.hakiPush(...)} reflectively, using the form with a skill instance
 * when present and the three-argument form otherwise.
 */
public final class HakiSkillCompat {
    private static final Method HAKI_PUSH;
    private static final boolean FOUR_ARG;

    static {
        Method m = null;
        boolean four = false;
        try {
            // getMethod finds public methods only. Because the methods are later invoked with a
            // null receiver, the chosen method must be static.
            m = HakiSkill.class.getMethod("hakiPush", LivingEntity.class, Entity.class, ManasSkillInstance.class, int.class);
            four = true;
        } catch (NoSuchMethodException ignored) {
            try {
                m = HakiSkill.class.getMethod("hakiPush", LivingEntity.class, Entity.class, int.class);
            } catch (NoSuchMethodException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
        HAKI_PUSH = m;
        FOUR_ARG = four;
    }

    private HakiSkillCompat() {
    }

    public static void hakiPush(LivingEntity target, Entity source, @Nullable ManasSkillInstance skillInstance, int fearLevel) {
        try {
            if (FOUR_ARG) {
                HAKI_PUSH.invoke(null, target, source, skillInstance, fearLevel);
            } else {
                // The skill instance is discarded here, even when it is not null.
                HAKI_PUSH.invoke(null, target, source, fearLevel);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Exceptions thrown by hakiPush itself arrive as InvocationTargetException and are
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
