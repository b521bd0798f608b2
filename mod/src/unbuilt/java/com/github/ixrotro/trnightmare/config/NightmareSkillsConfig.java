/*
 * Declares the mod's skill settings as a Forge config spec. A static initializer passes the
 * constructor to a ForgeConfigSpec.Builder, which calls it once and returns both the filled-in
 * instance and the finished spec. The constructor defines boolean switches, lists of skill
 * registry names and bounded damage multipliers. Each group sits in its own named section, opened
 * with push and closed with pop before the next group starts, so every section is at the top level
 * of the file. Other code reads the public final handles through INSTANCE; the builder reads
 * nothing else from this class.
 */
package com.github.ixrotro.trnightmare.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Configuration for Nightmare skill-related settings.
 */
public class NightmareSkillsConfig {
    
    /**
     * The one shared instance whose handles are bound to SPEC. It is assigned in the static
     * initializer, so it is ready as soon as the class is loaded.
     */
    public static final NightmareSkillsConfig INSTANCE;
    /**
     * Each handle below is set exactly once in the constructor. Read the live value with get();
     * Forge throws if get() is called before the config file has been loaded.
     */
    public final BooleanValue infinityObtainable;
    /**
     * List handles use the wildcard element type because the builder's list methods are typed that
     * way. The element validators only check that each entry is a String; they do not check its
     * modid:skill_name format.
     */
    public final ConfigValue<List<? extends String>> goddessAllowedUniqueSkills;
    public final ConfigValue<List<? extends String>> LuciferCopyList;
    public final ConfigValue<List<? extends String>> NodensCopyList;
    public final ConfigValue<List<? extends String>> LuciferBlacklist;
    public final ConfigValue<List<? extends String>> NodensBlacklist;
    /**
     * Multiplier handles return doubles in the range given at their definition, 1.0 to 100.0 for
     * all six.
     */
    public final DoubleValue ElementalistMulti;
    public final DoubleValue ElementalistMasteredMulti;
    public final DoubleValue ElementalistToggledMulti;
    public final DoubleValue KamiMulti;
    public final DoubleValue KamiMasteredMulti;
    public final DoubleValue KamiToggledMulti;
    /**
     * Boolean toggles default as defined below: ultimates allowed, Shizu possession not allowed.
     */
    public final BooleanValue AllowUltimateObtainment;
    public final BooleanValue allowShizuPossession;
    public final ConfigValue<List<? extends String>> velesPermCopy;
    public final ConfigValue<List<? extends String>> OverhaulMergeConfig;
    public final ConfigValue<List<? extends String>> bannedMods;
    public final ConfigValue<List<? extends String>> AdonaiSkillConfig;
    public final ConfigValue<List<? extends String>> LagunaBannedConfig;
    public final ConfigValue<List<? extends String>> LagunaKeepConfig;
    public final ConfigValue<List<? extends String>> HUBRIS_UNIQUES;
    public final ConfigValue<List<? extends String>> HUBRIS_ULTIMATES;
    public final ConfigValue<List<? extends String>> MammonWhitelist;


    static {
        // configure creates the builder's instance by calling the constructor, then builds the
        // spec from every value that constructor defined. The instance and its spec therefore
        // always describe the same set of keys.
        Pair<NightmareSkillsConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(NightmareSkillsConfig::new);
        INSTANCE = pair.getLeft();
        // SPEC is declared further down. Java allows a plain assignment to a static field before
        // its declaration, and the final field is still set exactly once here.
        SPEC = pair.getRight();
    }
    
    /**
     * Describes the file layout, defaults and validation for every key defined in the constructor.
     * It is separate from INSTANCE, which only holds the handles.
     */
    public static final ForgeConfigSpec SPEC;

    
    /**
     * Every push must be matched by a pop. An unmatched push would nest all later sections inside
     * the open one and change every key path after it. A comment call applies only to the next
     * define.
     */
    public NightmareSkillsConfig(ForgeConfigSpec.Builder builder) {
        builder.push("allowedSkills"); 
        // The key resolves to allowedSkills.infinityAllowed because of the push just above.
        this.infinityObtainable = builder.comment("Allow Infinity to be obtained, if false will automatically delete the skill on obtainment").define("infinityAllowed", true);
        builder.pop();
        builder.push("goddessAllowedSkills");
        // The one-element path list is resolved relative to the open section, giving the key
        // goddessAllowedSkills.goddessAllowedUniqueSkills. The default is built by a supplier and
        // holds eleven tensura ids. Because the list may be empty, a user can clear it without the
        // value being treated as invalid.
        this.goddessAllowedUniqueSkills = builder
            .comment("List of UNIQUE skill registry names that Goddess Incarnation can permanently copy. Format: modid:skill_name")
            .defineListAllowEmpty(java.util.List.of("goddessAllowedUniqueSkills"), 
                () -> java.util.List.of(
                    "tensura:spearhead",
                    "tensura:usurper", 
                    "tensura:bewilder",
                    "tensura:severer",
                    "tensura:traveler",
                    "tensura:thrower",
                    "tensura:healer",
                    "tensura:observer",
                    "tensura:degenerate",
                    "tensura:berserker",
                    "tensura:survivor"
                ), 
                obj -> obj instanceof String);
        builder.pop();
        builder.push("luciferAllowedSkills");
        // The key becomes luciferAllowedSkills.LuciferCopyList. The default mixes tensura ids with
        // one trnightmare id, so lists may name skills from more than one mod.
        this.LuciferCopyList = builder.comment("List of UNIQUE skill registry names that Lucifer can permanently copy. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("LuciferCopyList"),
                () -> List.of(
                        "tensura:absolute_severance",
                        "tensura:creator",
                        "tensura:berserk",
                        "tensura:bewilder",
                        "tensura:engorger",
                        "tensura:fusionist",
                        "tensura:predator",
                        "tensura:gluttony",
                        "tensura:gourmet",
                        "tensura:lust",
                        "tensura:martial_master",
                        "tensura:musician",
                        "tensura:oppressor",
                        "tensura:reflector",
                        "tensura:severer",
                        "tensura:shadow_striker",
                        "tensura:sniper",
                        "tensura:starved",
                        "tensura:traveler",
                        "tensura:envy",
                        "trnightmare:stasis"
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("luciferBlacklistedSkills");
        // The key path is written as LuciferBlackList, with a capital L in List. It differs in
        // case from the field name LuciferBlacklist, and keys are matched exactly as written.
        // Entries come from trnightmare and trmysticism.
        this.LuciferBlacklist = builder.comment("List of Skill registry names that Lucifer cannot produce via Perfect Reproduction. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("LuciferBlackList"),
                () -> List.of(
                        "trnightmare:nodens",
                        "trnightmare:cthulhu",
                        "trnightmare:mammon",
                        "trnightmare:asmodeus",
                        "trnightmare:leviathan",
                        "trmysticism:satanael",
                        "trmysticism:belphegor",
                        "trmysticism:laverna",
                        "trmysticism:oizys",
                        "trnightmare:gabriel",
                        "trmysticism:uriel",
                        "trmysticism:sariel"
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("nodensBlacklistedSkills");
        // Pushed under nodensBlacklistedSkills even though it is the copy list. Its key is
        // nodensBlacklistedSkills.NodensCopyList.
        this.NodensCopyList = builder.comment("List of UNIQUE skill registry names that Nodens can permanently copy. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("NodensCopyList"),
                () -> List.of(
                        "tensura:absolute_severance",
                        "tensura:berserk",
                        "tensura:bewilder",
                        "tensura:engorger",
                        "tensura:fusionist",
                        "tensura:predator",
                        "tensura:gluttony",
                        "tensura:gourmet",
                        "tensura:lust",
                        "tensura:martial_master",
                        "tensura:musician",
                        "tensura:oppressor",
                        "tensura:reflector",
                        "tensura:severer",
                        "tensura:shadow_striker",
                        "tensura:sniper",
                        "tensura:starved",
                        "tensura:traveler",
                        "tensura:envy",
                        "trnightmare:stasis"
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        // The same section name is opened a second time, so NodensBlackList lands in the same
        // table as NodensCopyList. The two keys differ, so both values stay separate.
        builder.push("nodensBlacklistedSkills");
        this.NodensBlacklist = builder.comment("List of Skill registry names that Nodens cannot produce via Perfect Reproduction. Format: modid:skill_name")
                .defineListAllowEmpty(
                        List.of("NodensBlackList"),
                        () -> List.of(
                                "trnightmare:cthulhu"
                        ),
                        obj -> obj instanceof String
                );
        builder.pop();
        builder.push("lagunaBannedSkills");
        // The key is lagunaBannedSkills.LagunaBanList. It is read through LagunaBannedConfig.
        this.LagunaBannedConfig = builder.comment("List of Extra skill registry names that Laguna has a higher chance to perm copy. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("LagunaBanList"),
                () -> List.of(
                        ""
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("lagunaAllowedSkills");
        // The key is lagunaAllowedSkills.LagunaKeepList, with three tensura ids by default. It is
        // read through LagunaKeepConfig.
        this.LagunaKeepConfig = builder.comment("List of Extra skill registry names that Laguna can't permanently copy. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("LagunaKeepList"),
                () -> List.of(
                        "tensura:black_flame",
                        "tensura:infinite_regeneration",
                        "tensura:chant_annulment"
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("velesAllowedSkills");
        // The key path spells the word as VelesRecieveList, and this spelling must be kept for
        // existing config files to keep matching. The default holds thirty-seven tensura ids.
        this.velesPermCopy = builder.comment("List of UNIQUE / Ultimate skill registry names that Veles can perm copy. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("VelesRecieveList"),
                () -> List.of(
                        "tensura:anti_skill", "tensura:absolute_severance", "tensura:berserk", "tensura:berserker", "tensura:bewilder", "tensura:chef", "tensura:commander", "tensura:cook", "tensura:falsifier", "tensura:fighter", "tensura:fusionist", "tensura:gourmand", "tensura:guardian", "tensura:healer", "tensura:martial_master", "tensura:mathematician", "tensura:murderer", "tensura:musician", "tensura:observer", "tensura:oppressor", "tensura:reflector", "tensura:researcher", "tensura:royal_beast", "tensura:reaper", "tensura:reverser", "tensura:seer", "tensura:severer", "tensura:shadow_striker", "tensura:sniper", "tensura:spearhead", "tensura:suppressor", "tensura:survivor", "tensura:traveler", "tensura:thrower", "tensura:tuner", "tensura:usurper", "tensura:villain"
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("adonaiAllowedSkills");
        // The default is the same thirty-seven ids as the Veles list, but it is its own value
        // under adonaiAllowedSkills.AdonaiRecieveList. Changing one list leaves the other
        // unchanged.
        this.AdonaiSkillConfig = builder.comment("List of UNIQUE / Ultimate skill registry names that Adonai can create. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("AdonaiRecieveList"),
                () -> List.of(
                        "tensura:anti_skill", "tensura:absolute_severance", "tensura:berserk", "tensura:berserker", "tensura:bewilder", "tensura:chef", "tensura:commander", "tensura:cook", "tensura:falsifier", "tensura:fighter", "tensura:fusionist", "tensura:gourmand", "tensura:guardian", "tensura:healer", "tensura:martial_master", "tensura:mathematician", "tensura:murderer", "tensura:musician", "tensura:observer", "tensura:oppressor", "tensura:reflector", "tensura:researcher", "tensura:royal_beast", "tensura:reaper", "tensura:reverser", "tensura:seer", "tensura:severer", "tensura:shadow_striker", "tensura:sniper", "tensura:spearhead", "tensura:suppressor", "tensura:survivor", "tensura:traveler", "tensura:thrower", "tensura:tuner", "tensura:usurper", "tensura:villain"
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("overhaulMergeSkills");
        // The key is overhaulMergeSkills.OverhaulMergeConfig, the same name as the field.
        this.OverhaulMergeConfig= builder.comment("List of OPTIMIZED skill registry names that Overhaul can create. Format: modid:skill_name")
        .defineListAllowEmpty(
                List.of("OverhaulMergeConfig"),
                () -> List.of(
                        ""
                ), 
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("elementalistMultipliers");
        // defineInRange takes the key, the default, the minimum and the maximum in that order.
        // Here the default is 3.0 and accepted values run from 1.0 to 100.0, so a file value of
        // 150.0 fails the range check on load.
        this.ElementalistMulti = builder.comment("Damage multiplier for elements effected by Elementalist when in-slot")
        .defineInRange("elementalistSlotted", 3.0, 1.0, 100.0);
        this.ElementalistMasteredMulti = builder.comment("Damage multiplier for elements effected by Elementalist when mastered and in-slot")
        .defineInRange("elementalistMastered", 6.0, 1.0, 100.0);
        this.ElementalistToggledMulti = builder.comment("Damage multiplier for elements effected by Elementalist when toggled and not in-slot")
        .defineInRange("elementalistToggled", 1.75, 1.0, 100.0);
        builder.pop();
        builder.push("kamiMultipliers");
        // These use the same bounds as the Elementalist values. The defaults are 12.0 slotted,
        // 16.0 mastered and 7.5 toggled, and all three lie inside the range.
        this.KamiMulti = builder.comment("Damage multiplier for elements effected by Kami when in-slot")
        .defineInRange("kamiSlotted", 12.0, 1.0, 100.0);
        this.KamiMasteredMulti = builder.comment("Damage multiplier for elements effected by Kami when mastered and in-slot")
        .defineInRange("kamiMastered", 16.0, 1.0, 100.0);
        this.KamiToggledMulti = builder.comment("Damage multiplier for elements effected by Kami when toggled and not in-slot")
        .defineInRange("kamiToggled", 7.5, 1.0, 100.0);
        builder.pop();
        builder.push("allowUltimates");
        // The key is allowUltimates.allow; the section name is what tells it apart in the file.
        this.AllowUltimateObtainment = builder.comment("Allow the obtainment of Ultimate Skills?")
        .define("allow", true);
        builder.pop();
        builder.push("possessionSettings");
        // The key is possessionSettings.allowShizuPossession. Unlike the other switches, it
        // defaults to false.
        this.allowShizuPossession = builder.comment("Allow possession of Shizu ignoring no_possession tag?")
        .define("allowShizuPossession", false);
        builder.pop();
        builder.push("bannedEnchantedMods");
        // This is the only list set up with defineList and a plain key string rather than
        // defineListAllowEmpty and a path list. Its default is passed directly as a list instead
        // of through a supplier. The entries are mod IDs rather than modid:skill_name ids.
        this.bannedMods = builder.comment("List of mod IDs banned from being enchanted")
        .defineList(
                "bannedMods",
                List.of("example_mod_1", "example_mod_2"),
                obj -> obj instanceof String
        );
        builder.pop();
        builder.push("HubrisSkills");
        // Two lists share this section: HubrisSkills.HubrisUniques here and
        // HubrisSkills.HubrisUltimates below. The unique default is the same set of twenty-one ids
        // as the Lucifer copy list.
        this.HUBRIS_UNIQUES = builder
            .comment("List of UNIQUE skill registry names that can be copied on death. Format: modid:skill_name")
            .defineListAllowEmpty(java.util.List.of("HubrisUniques"), 
                () -> java.util.List.of(
                    "tensura:absolute_severance",
                    "tensura:creator", 
                    "tensura:berserk",
                    "tensura:bewilder",
                    "tensura:engorger",
                    "tensura:fusionist",
                    "tensura:predator",
                    "tensura:gluttony",
                    "tensura:gourmet",
                    "tensura:lust",
                    "tensura:martial_master",
                    "tensura:musician",
                    "tensura:oppressor",
                    "tensura:reflector",
                    "tensura:severer",
                    "tensura:shadow_striker",
                    "tensura:sniper",
                    "tensura:starved",
                    "tensura:traveler",
                    "tensura:envy",
                    "trnightmare:stasis"
                ), 
                obj -> obj instanceof String);
        // This is defined before the pop, so it stays inside HubrisSkills. The comment call above
        // applies only to this define, not to the uniques list.
        this.HUBRIS_ULTIMATES = builder
                .comment("List of ULTIMATE skill registry names that can be copied on death. Format: modid:skill_name")
                .defineListAllowEmpty(java.util.List.of("HubrisUltimates"),
                        () -> java.util.List.of(
                                "trnightmare:none"
                        ),
                        obj -> obj instanceof String);
        builder.pop();
        builder.push("mammonAllowedSkills");
        // The key is mammonAllowedSkills.MammonWhitelist. The default is again the thirty-seven id
        // set used for Veles and Adonai.
        this.MammonWhitelist = builder.comment("List of UNIQUE / ULTIMATE skill registry names that Mammon can permanently copy. Format: modid:skill_name")
                .defineListAllowEmpty(
                        List.of("MammonWhitelist"),
                        () -> List.of(
                                "tensura:anti_skill", "tensura:absolute_severance", "tensura:berserk", "tensura:berserker", "tensura:bewilder", "tensura:chef", "tensura:commander", "tensura:cook", "tensura:falsifier", "tensura:fighter", "tensura:fusionist", "tensura:gourmand", "tensura:guardian", "tensura:healer", "tensura:martial_master", "tensura:mathematician", "tensura:murderer", "tensura:musician", "tensura:observer", "tensura:oppressor", "tensura:reflector", "tensura:researcher", "tensura:royal_beast", "tensura:reaper", "tensura:reverser", "tensura:seer", "tensura:severer", "tensura:shadow_striker", "tensura:sniper", "tensura:spearhead", "tensura:suppressor", "tensura:survivor", "tensura:traveler", "tensura:thrower", "tensura:tuner", "tensura:usurper", "tensura:villain"
                        ),
                        obj -> obj instanceof String
                );
        // This final pop returns the builder to the root. configure then builds SPEC from that
        // state.
        builder.pop();
    }
}
