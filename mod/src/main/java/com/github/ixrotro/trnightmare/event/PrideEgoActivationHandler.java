/*
 * Shows a gold chat line to a server player who activates or toggles a skill while owning a Pride
 * ego named "kaizo". The name match ignores case and surrounding whitespace. register adds both
 * ManasCore skill listeners once. Each listener hands the event to triggerKaizoSpeech, which finds
 * the ego, picks a speech suffix by keyword matching on the skill, and resolves the text through
 * ManasUtils. Both listeners always return pass, so the skill's own outcome is never changed. The
 * class is not an event bus subscriber, so register must be called for anything to happen.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.PrideEgo;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class PrideEgoActivationHandler {
    /**
     * Guards register so that repeated calls do not attach duplicate listeners, which would print
     * each line more than once.
     */
    private static boolean registered;

    private PrideEgoActivationHandler() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        SkillEvents.ACTIVATE_SKILL.register((skillInstance, entity, keyNumber, mode) -> {
            // Client-side calls and empty skill optionals are passed through untouched.
            if (entity.level().isClientSide() || skillInstance.isEmpty()) {
                return EventResult.pass();
            }
            triggerKaizoSpeech(entity, skillInstance.get());
            return EventResult.pass();
        });

        SkillEvents.TOGGLE_SKILL.register((skillInstance, entity) -> {
            if (entity.level().isClientSide() || skillInstance.isEmpty()) {
                return EventResult.pass();
            }
            triggerKaizoSpeech(entity, skillInstance.get());
            return EventResult.pass();
        });
    }

    private static void triggerKaizoSpeech(LivingEntity entity, ManasSkillInstance skillInstance) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        // The first Pride ego named kaizo wins, and the player gets no message when none exists.
        EgoInstance prideInstance = findKaizoPrideInstance(entity);
        if (prideInstance == null) {
            return;
        }

        String suffix = resolveSpeechSuffix(skillInstance);
        if (suffix == null) {
            return;
        }

        // The fallback key is built from the suffix, for example
        // "trnightmare.ego.pride.speech.predation". The suffix is passed along as well.
        String fallbackKey = "trnightmare.ego.pride.speech." + suffix;
        Component feedback = ManasUtils.resolveSpeech(prideInstance, fallbackKey, suffix)
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
        player.displayClientMessage(feedback, false);
    }

    private static EgoInstance findKaizoPrideInstance(LivingEntity entity) {
        for (EgoInstance egoInstance : EgoAPI.getFrom(entity).getEgos()) {
            if (!(egoInstance.getEgo() instanceof PrideEgo)) {
                continue;
            }
            // The name has to be flagged as present, non-null and non-blank before it is compared.
            if (!egoInstance.hasName() || egoInstance.getName() == null || egoInstance.getName().isBlank()) {
                continue;
            }
            if ("kaizo".equalsIgnoreCase(egoInstance.getName().strip())) {
                return egoInstance;
            }
        }
        return null;
    }

    // Matches the skill's id, display name and class names against keywords to pick a speech line.
    private static String resolveSpeechSuffix(ManasSkillInstance skillInstance) {
        if (skillInstance == null) {
            return null;
        }

        ManasSkill skill = skillInstance.getSkill();
        Component displayName = skill != null ? skill.getName() : null;
        String skillName = normalize(displayName != null ? displayName.getString() : "");
        String skillId = normalize(skillInstance.getSkillId() != null ? skillInstance.getSkillId().getPath() : "");
        String className = normalize(skill != null ? skill.getClass().getSimpleName() : "");
        String classFqn = normalize(skill != null ? skill.getClass().getName() : "");

        // The four normalized strings are joined with spaces, so a keyword can match inside any
        // one of them. The checks below run in order and the first hit wins: a skill whose names
        // contain both "predation" and "absorb" yields "predation". Short keywords such as "cook"
        // also match inside longer words, and no match means no speech.
        String combined = String.join(" ", skillId, skillName, className, classFqn);
        if (containsAny(combined, "infinite_imprisonment", "infinity_prison", "uriel_vow", "imprison")) {
            return "infinite_imprisonment";
        }
        if (containsAny(combined, "predation")) {
            return "predation";
        }
        if (containsAny(combined, "embracing_drain", "embracing")) {
            return "embracing_drain";
        }
        if (containsAny(combined, "flame_breath", "black_flame", "blackflame")) {
            return "flame_breath_black_flame";
        }
        if (containsAny(combined, "absorb")) {
            return "absorb_envy";
        }
        if (containsAny(combined, "enrage", "wrath")) {
            return "enrage_wrath";
        }
        if (containsAny(combined, "fallen_strike")) {
            return "fallen_strike";
        }
        if (containsAny(combined, "chaotic_fate", "cook", "susanoo")) {
            return "chaotic_fate";
        }

        return null;
    }

    /**
     * Keywords go through the same normalize as the skill text, so both sides use the same
     * snake_case form.
     */
    private static boolean containsAny(String source, String... values) {
        for (String value : values) {
            if (source.contains(normalize(value))) {
                return true;
            }
        }
        return false;
    }

    // Converts camelCase and any separators to lower snake_case.
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Example: "BlackFlame-Breath!" becomes "Black_Flame-Breath!", then "black_flame-breath!",
        // then "black_flame_breath_", and finally "black_flame_breath". Dots in a full class name
        // also become underscores.
        return value
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .toLowerCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_')
                .replace('.', '_')
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }
}
