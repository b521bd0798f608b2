/*
 * Stores an invasion skill's selected sub-effect, emotion stack count and last gain time in the
 * skill instance's NBT tag, and shortens cooldowns as stacks grow. Readers return defaults when
 * the tag is missing, while writers create it. Stack cap and cooldown reduction are read from the
 * InvasionConfig passives on every call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;

/** Track subs, simple emotion, and shared cooldown helpers. */
public final class InvasionData {
    public static final int PUPPET = 0, REWRITE = 1, FEAR = 2, RAGE = 3, CALM = 4;
    private static final int EFFECTS = 5;
    private static final String SUB = "sub", STACKS = "emotion", LAST_GAIN = "emotion_gain";

    private InvasionData() {}

    public static int sub(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        int sub = tag == null ? PUPPET : tag.getInt(SUB);
        // floorMod keeps any stored value in 0..4, so a stored 7 reads as 2 (FEAR).
        return Math.floorMod(sub, EFFECTS);
    }

    public static int cycle(ManasSkillInstance instance, double delta) {
        // A negative delta steps forward and any other delta steps back, so from PUPPET with delta
        // 1 the index wraps to 4 (CALM).
        int next = Math.floorMod(sub(instance) + (delta < 0 ? 1 : -1), EFFECTS);
        instance.getOrCreateTag().putInt(SUB, next);
        instance.markDirty();
        return next;
    }

    public static String subId(int sub) {
        return switch (sub) {
            case PUPPET -> "puppet";
            case REWRITE -> "rewrite";
            case FEAR -> "fear";
            case RAGE -> "rage";
            // Any value outside 0..3, not just CALM, maps to "calm".
            default -> "calm";
        };
    }

    public static double stacks(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag == null ? 0.0D : tag.getDouble(STACKS);
    }

    public static int maxStacks() {
        // The config value is floored at 1, so full and setStacks keep a positive cap even if the
        // config holds 0 or less.
        return Math.max(1, InvasionConfig.get().passives.maxStacks);
    }

    public static boolean full(ManasSkillInstance instance) {
        return stacks(instance) >= maxStacks();
    }

    public static void setStacks(ManasSkillInstance instance, double value) {
        instance.getOrCreateTag().putDouble(STACKS, Math.max(0.0D, Math.min(maxStacks(), value)));
    }

    public static long lastGain(ManasSkillInstance instance) {
        CompoundTag tag = instance.getTag();
        return tag == null ? 0L : tag.getLong(LAST_GAIN);
    }

    public static void setLastGain(ManasSkillInstance instance, long time) {
        instance.getOrCreateTag().putLong(LAST_GAIN, time);
    }

    /** Emotion stacks reduce shared cooldowns up to the configured cap. */
    public static int cooldown(ManasSkillInstance instance, int seconds) {
        InvasionConfig.PassiveSettings cfg = InvasionConfig.get().passives;
        double reduction = Math.min(
                Math.max(0.0D, cfg.maxCooldownReduction),
                stacks(instance) * Math.max(0.0D, cfg.cooldownReductionPerStack)
        );
        // With 4 stacks, 0.05 per stack and a 0.3 cap, the reduction is 0.2, so 10 seconds becomes
        // round(8.0) = 8. Negative seconds count as 0.
        return Math.max(0, (int) Math.round(Math.max(0, seconds) * (1.0D - Math.min(1.0D, reduction))));
    }
}
