/*
 * Declares the mod's NeoForge config values: a universal damage cap, two god-skill limits,
 * skill-id lists for Demon and Holy Essence, ultimate and Virtue lists, a copy blacklist, and
 * Vampirism minion allowlist settings. The static initializer builds the spec once, when the class
 * loads, by running the constructor against a fresh builder. The constructor opens one named
 * section per setting group and defines the values inside it. Callers read settings through the
 * public final fields of INSTANCE, and SPEC is the finished spec those fields belong to.
 */
package com.github.ixrotro.trnightmare.config;

import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds settings built with NeoForge's ModConfigSpec instead of the Manas config classes. Values
 * are read through INSTANCE and backed by SPEC.
 */
public class NightmareMechanicConfig {
    /**
     * Assigned only in the static block below, so any static access to the class sees both the
     * filled instance and its spec.
     */
    public static final NightmareMechanicConfig INSTANCE;
    public static final ModConfigSpec SPEC;

    /**
     * Every list setting stores skill ids as plain strings in modid:path form. Each element's
     * validator only checks that it is a String, so nothing here checks an id against a skill
     * registry.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> DemonicSkillsConfig;
    public final ModConfigSpec.ConfigValue<List<? extends String>> AngelicSkillsConfig;
    public final ModConfigSpec.ConfigValue<List<? extends String>> DemonicUltConfig;
    public final ModConfigSpec.ConfigValue<List<? extends String>> AngelicUltConfig;
    public final ModConfigSpec.ConfigValue<List<? extends String>> VirtueSkillsConfig;
    /**
     * Stored at damageCapSettings.UniversalDamageCap, with a default of 20000.
     */
    public final ModConfigSpec.ConfigValue<Integer> UNIVERSAL_DAMAGE_CAP;
    public final ModConfigSpec.ConfigValue<List<? extends String>> BlacklistedSkills;
    public final ModConfigSpec.ConfigValue<Integer> GodOwnerAmount;
    public final ModConfigSpec.ConfigValue<Integer> GodSkillsOwned;
    /**
     * define with a boolean default yields a BooleanValue, so callers get a primitive-friendly
     * boolean getter instead of a boxed ConfigValue.
     */
    public final ModConfigSpec.BooleanValue StrictMinionSkillAllowlist;
    public final ModConfigSpec.BooleanValue StrictMinionAllowlistIncludesResistances;
    public final ModConfigSpec.ConfigValue<List<? extends String>> MinionSkillAllowlist;

    static {
        // configure runs the constructor once against a new builder and returns both the filled
        // instance and the finished spec, so INSTANCE's values always belong to SPEC.
        Pair<NightmareMechanicConfig, ModConfigSpec> pair =
                new ModConfigSpec.Builder().configure(NightmareMechanicConfig::new);
        // The left half of the pair is the instance the constructor filled.
        INSTANCE = pair.getLeft();
        // The right half is the spec built from that same builder once the constructor returned.
        SPEC = pair.getRight();
    }

    /**
     * Every push must be matched by a pop before the next section opens, or later keys nest inside
     * the earlier section. The stored path is section then key, e.g.
     * damageCapSettings.UniversalDamageCap.
     */
    public NightmareMechanicConfig(ModConfigSpec.Builder builder) {
        // Section names become the table names in the config file. Each push here is paired with
        // the pop a few lines later.
        builder.push("damageCapSettings");
        // A plain int define sets no range, so any integer passes validation, including negatives.
        // Only 0 is documented as off.
        UNIVERSAL_DAMAGE_CAP = builder
                .comment("Maximum damage any entity can receive at once. Set to 0 to disable.")
                .define("UniversalDamageCap", 20000);
        builder.pop();

        // This section holds GodOwnerAmount, so the full key is godOwnerAmount.GodOwnerAmount.
        builder.push("godOwnerAmount");
        // Both god limits are unbounded integers like the cap, so 0 and negative values are
        // accepted as written.
        GodOwnerAmount = builder
                .comment("How many people may own a God-Class Ultimate..")
                .define("GodOwnerAmount", 1);
        builder.pop();

        // This section holds GodSkillsOwned, so the full key is godSkillsOwned.GodSkillsOwned,
        // with a default of 1.
        builder.push("godSkillsOwned");
        GodSkillsOwned = builder
                .comment("How many God-Skills you may have.")
                .define("GodSkillsOwned", 1);
        builder.pop();

        builder.push("demonicSkillsConfig");
        // The key is given as a path list, so it resolves to
        // demonicSkillsConfig.DemonicSkillsList. defineListAllowEmpty lets an empty list pass
        // validation, and an entry that is not a String fails its element check. The default is
        // supplied lazily through a lambda.
        DemonicSkillsConfig = builder
                .comment("List of Demonic skills registry names that can be created via Demon Essence consumption. Format: modid:skill_name")
                .defineListAllowEmpty(List.of("DemonicSkillsList"), () -> List.of(
                        "tensura:pride", "tensura:wrath", "tensura:gluttony", "tensura:sloth",
                        "tensura:lust", "tensura:greed", "tensura:envy", "tensura:reaper", "tensura:thrower",
                        "trnightmare:fallen_one"), obj -> obj instanceof String);
        builder.pop();

        builder.push("angelicSkillsConfig");
        // Same shape as the demonic list. The eight defaults mix ids from the tensura and
        // trnightmare namespaces.
        AngelicSkillsConfig = builder
                .comment("List of Angelic skills registry names that can be created via Holy Essence consumption. Format: modid:skill_name")
                .defineListAllowEmpty(List.of("AngelicSkillsList"), () -> List.of(
                        "trnightmare:inversion", "trnightmare:rigor", "tensura:murderer", "tensura:infinity_prison",
                        "tensura:great_sage", "tensura:degenerate", "tensura:unyielding", "trnightmare:stasis"), obj -> obj instanceof String);
        builder.pop();

        builder.push("angelicUltconfig");
        // Resolves to angelicUltconfig.AngelicSkillsList, because the key path is joined onto the
        // section pushed just above it.
        AngelicUltConfig = builder
                .comment("List of Angelic ultimate skills registry names. Format: modid:skill_name")
                .defineListAllowEmpty(List.of("AngelicSkillsList"), () -> List.of(""), obj -> obj instanceof String);
        builder.pop();

        builder.push("demonicUltconfig");
        // Resolves to demonicUltconfig.AngelicSkillsList. Its five defaults are all trnightmare
        // ids.
        DemonicUltConfig = builder
                .comment("List of Angelic skills registry names that can be created via Holy Essence consumption. Format: modid:skill_name")
                .defineListAllowEmpty(List.of("AngelicSkillsList"), () -> List.of(
                        "trnightmare:lucifer", "trnightmare:asmodeus", "trnightmare:mammon", "trnightmare:leviathan", "trnightmare:bael"), obj ->
                        obj instanceof String);
        builder.pop();

        builder.push("virtueSkillsConfig");
        // Read beside each Virtue skill's own list; an id in either counts as a Virtue skill.
        VirtueSkillsConfig = builder
                .comment("List of extra skill registry names that count as Virtue skills. Format: modid:skill_name")
                .defineListAllowEmpty(List.of("VirtueSkillsList"), () -> List.of(), obj -> obj instanceof String);
        builder.pop();

        builder.push("globalSkillsBlacklist");
        // The default blocks copying of trnightmare:lore_hunter. An empty list leaves this setting
        // blocking nothing.
        BlacklistedSkills = builder.comment("List of Skill registry names that cannot be copied. Format: modid:skill_name")
                .defineListAllowEmpty(List.of("globalSkillsBlacklist"), () -> List.of(
                        "trnightmare:lore_hunter"), obj -> obj instanceof String);
        builder.pop();

        builder.push("vampirismMinionTensuraSkills");
        // The three values below share the vampirismMinionTensuraSkills section, so their keys sit
        // together in one table.
        StrictMinionSkillAllowlist = builder
                .comment("When true, Vampirism minions only receive skills from MinionSkillAllowlist on kill-steal and lord instruct (vampire + hunter). "
                        + "The built-in blocklist and UNIQUE/ULTIMATE rules still apply. If the allowlist is empty while this is true, no skills copy.")
                .define("StrictMinionSkillAllowlist", false);
        // Full key vampirismMinionTensuraSkills.StrictMinionAllowlistIncludesResistances, with a
        // default of true.
        StrictMinionAllowlistIncludesResistances = builder
                .comment("When StrictMinionSkillAllowlist is true, also allow every Tensura resistance skill without listing each id.")
                .define("StrictMinionAllowlistIncludesResistances", true);
        // The default is given as a method reference, so the spec calls
        // defaultMinionSkillAllowlist whenever it needs the default, and each call builds a new
        // list.
        MinionSkillAllowlist = builder
                .comment("Registry ids (modid:path) allowed for Vampirism minion skill copy / instruct when strict mode is on.")
                .defineListAllowEmpty(List.of("MinionSkillAllowlist"), NightmareMechanicConfig::defaultMinionSkillAllowlist, obj -> obj instanceof String);
        // Closes the last open section, so the constructor returns with no section left pushed and
        // configure can finish building SPEC.
        builder.pop();
    }

    /**
     * Default minion allowlist. Arrays.asList returns a fixed-size list, so add or remove calls on
     * it throw UnsupportedOperationException.
     */
    private static List<String> defaultMinionSkillAllowlist() {
        // Every default entry uses the tensura namespace. Adding an id here only changes the
        // default written for a missing or invalid list; a list already in a config file is kept
        // as written.
        return Arrays.asList(
                "tensura:strength",
                "tensura:self_regeneration",
                "tensura:paralysis",
                "tensura:poison",
                "tensura:coercion",
                "tensura:corrosion",
                "tensura:voice_cannon",
                "tensura:water_blade",
                "tensura:ranged_barrier",
                "tensura:hydraulic_propulsion",
                "tensura:gravity_field",
                "tensura:blood_mist",
                "tensura:dragon_skin",
                "tensura:scale_armor",
                "tensura:flame_breath",
                "tensura:ice_breath",
                "tensura:thunder_breath",
                "tensura:paralysing_breath",
                "tensura:poisonous_breath",
                "tensura:ultrasonic_waves",
                "tensura:drain",
                "tensura:danger_sense",
                "tensura:haki",
                "tensura:shadow_motion",
                "tensura:steel_strength",
                "tensura:strengthen_body",
                "tensura:heat_wave",
                "tensura:magic_sense",
                "tensura:multilayer_barrier",
                "tensura:mortal_fear",
                "tensura:black_lightning",
                "tensura:lightning_manipulation",
                "tensura:explosion",
                "tensura:fire_ball",
                "tensura:thunder",
                "tensura:thunder_orb",
                "tensura:wind_cutter",
                "tensura:stone_shot",
                "tensura:icicle_lance",
                "tensura:reinforcement",
                "tensura:protection",
                "tensura:barrier",
                "tensura:fire_bolt",
                "tensura:wind_blade",
                "tensura:sniper",
                "tensura:fighter",
                "tensura:merciless",
                "tensura:aura_slash",
                "tensura:aura_sword",
                "tensura:heavy_slash",
                "tensura:earthshatter_kick",
                "tensura:roaring_lion_punch",
                "tensura:ogre_sword_guillotine",
                "tensura:five_petals_thrust",
                "tensura:eight_petals_flash",
                "tensura:magic_bullet",
                "tensura:maximum_magic_bullet",
                "tensura:ogre_flame",
                "tensura:ogre_sword_cannon",
                "tensura:dark_eight_palms",
                "tensura:death_march_dance",
                "tensura:elephant_stampede",
                "tensura:aura_shield",
                "tensura:haze",
                "tensura:violent_break",
                "tensura:diamond_path",
                "tensura:formhide",
                "tensura:instant_move",
                "tensura:battlewill"
        );
    }
}
