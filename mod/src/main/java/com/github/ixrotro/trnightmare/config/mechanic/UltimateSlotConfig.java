/*
 * Defines the ultimate slot settings as a NeoForge ModConfigSpec. The constructor registers each
 * entry with its default and allowed range under one section. The static block runs that
 * constructor once through a fresh builder, which yields the shared INSTANCE holding the
 * ConfigValue handles and the SPEC that must be registered with the mod loader. The handles hold
 * no values of their own; they read from SPEC once it is loaded. The entries cover the starting
 * slot count, an optional random start, and slots earned from reset counters, boss kills,
 * self-naming and awakening.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class UltimateSlotConfig
{
    /**
     * Both are assigned only in the static block, from the same configure call, so INSTANCE's
     * handles belong to SPEC; an instance built from another builder would be tied to a different
     * spec.
     */
    public static final UltimateSlotConfig INSTANCE;
    public static final ModConfigSpec SPEC;

    public final ModConfigSpec.ConfigValue<Integer> DefaultUltimateSlots;
    public final ModConfigSpec.ConfigValue<Boolean> UltimateSlotRandomizer;
    public final ModConfigSpec.ConfigValue<Integer> UltimateSlotRandomizerMaxValue;
    public final ModConfigSpec.ConfigValue<Boolean> UltimateSlotResetGain;
    public final ModConfigSpec.ConfigValue<Integer> UltimateSlotResetEarn;
    public final ModConfigSpec.ConfigValue<Integer> UltimateSlotResetMaxEarned;
    public final ModConfigSpec.ConfigValue<Integer> UltimateSlotResetEarnRate;
    public final ModConfigSpec.ConfigValue<Boolean> EnableUltimateSlotRewards;
    public final ModConfigSpec.ConfigValue<Double> UltimateSlotRewardChance;
    public final ModConfigSpec.ConfigValue<List<? extends String>> UltimateSlotRewardBosses;
    public final ModConfigSpec.ConfigValue<Boolean> EnableSelfNamingSlot;
    public final ModConfigSpec.ConfigValue<Integer> SelfNamingSlotAmount;
    public final ModConfigSpec.ConfigValue<Boolean> EnableAwakeningSlot;
    public final ModConfigSpec.ConfigValue<Integer> AwakeningSlotAmount;

    public UltimateSlotConfig(ModConfigSpec.Builder builder)
    {
        // Every entry defined before pop sits under the ultimateSlotSettings section of the file,
        // so push and pop must stay paired.
        builder.push("ultimateSlotSettings");

        // The file key is DefaultUltimateSlot, singular, unlike the field name. Renaming the key
        // makes existing files fall back to the default of 1. Zero is within range.
        DefaultUltimateSlots = builder
            .comment("Default amount of ultimate slots each player starts with.")
            .defineInRange("DefaultUltimateSlot", 1, 0, Integer.MAX_VALUE);

        UltimateSlotRandomizer = builder
            .comment("If true, the initial slot count is randomized instead of the default value.")
            .define("UltimateSlotRandomizer", false);

        // The lower bound here is 1, while DefaultUltimateSlots allows 0, and the spec does not
        // check one entry against another.
        UltimateSlotRandomizerMaxValue = builder
            .comment("Maximum value for randomized initial ultimate slots.")
            .defineInRange("UltimateSlotRandomizerMaxValue", 4, 1, Integer.MAX_VALUE);

        UltimateSlotResetGain = builder
            .comment("If true, reset counters can grant additional ultimate slots.")
            .define("UltimateSlotResetGain", true);

        UltimateSlotResetEarn = builder
            .comment("How many ultimate slots are granted by each reset counter reward.")
            .defineInRange("UltimateSlotResetEarn", 1, 0, Integer.MAX_VALUE);

        UltimateSlotResetMaxEarned = builder
            .comment("Maximum ultimate slots that can be earned through reset counters.")
            .defineInRange("UltimateSlotResetMaxEarned", 4, 0, Integer.MAX_VALUE);

        // The lower bound of 1 means this count can never be zero.
        UltimateSlotResetEarnRate = builder
            .comment("How many reset counters are needed before an extra slot reward is granted.")
            .defineInRange("UltimateSlotResetEarnRate", 1, 1, Integer.MAX_VALUE);

        EnableUltimateSlotRewards = builder
            .comment("If true, bosses can grant additional ultimate slots on defeat.")
            .define("EnableUltimateSlotRewards", true);

        // A probability from 0.0 to 1.0 inclusive; the default of 0.25 is one chance in four.
        UltimateSlotRewardChance = builder
            .comment("Chance for a boss reward to grant an additional ultimate slot.")
            .defineInRange("UltimateSlotRewardChance", 0.25, 0.0, 1.0);

        // The path is passed as a one-element list, so the key name is used as given rather than
        // split on dots. The supplier provides the default entries, the validator accepts any
        // String element, and an empty list is valid.
        UltimateSlotRewardBosses = builder
            .comment("Boss entity IDs that can grant an extra ultimate slot.")
            .defineListAllowEmpty(
                List.of("UltimateSlotRewardBosses"),
                () -> List.of(
                    "trnightmare:sentient_boss_veldora",
                    "trnightmare:sentient_boss_veldora_against",
                    "trnightmare:sentient_boss_velgrynd",
                    "trnightmare:sentient_boss_velzard",
                    "trnightmare:sentient_boss_yuuki_desire",
                    "trnightmare:sentient_boss_milim_wrath",
                    "trnightmare:sentient_boss_rimuru_demon_lord",
                    "trnightmare:sentient_boss_primordial_daemon",
                    "trnightmare:sentient_boss_masayuuki"
                ),
                obj -> obj instanceof String
            );

        EnableSelfNamingSlot = builder
            .comment("If true, completing self-naming grants an extra ultimate slot.")
            .define("EnableSelfNamingSlot", true);

        SelfNamingSlotAmount = builder
            .comment("How many ultimate slots self-naming grants.")
            .defineInRange("SelfNamingSlotAmount", 1, 0, Integer.MAX_VALUE);

        EnableAwakeningSlot = builder
            .comment("If true, awakening grants an extra ultimate slot.")
            .define("EnableAwakeningSlot", true);

        AwakeningSlotAmount = builder
            .comment("How many ultimate slots awakening grants.")
            .defineInRange("AwakeningSlotAmount", 1, 0, Integer.MAX_VALUE);

        builder.pop();
    }

    static
    {
        // configure calls the constructor with this builder, builds the spec and returns both as a
        // pair, so INSTANCE and SPEC are created together exactly once.
        Pair<UltimateSlotConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(UltimateSlotConfig::new);
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }
}
