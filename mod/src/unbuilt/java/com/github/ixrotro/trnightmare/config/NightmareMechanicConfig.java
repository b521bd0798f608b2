/*
 * Declares the server-wide tuning values: a damage cap, God-Class ownership limits, and skill
 * lists for Demonic and Angelic essences and copy blacklisting. The static block builds a
 * ForgeConfigSpec by running the constructor against a builder. INSTANCE exposes the typed
 * ConfigValue handles, and SPEC describes the file layout. Each push/pop pair in the constructor
 * opens one named section, so every value lives under its own table.
 */
package com.github.ixrotro.trnightmare.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class NightmareMechanicConfig {
    /**
     * Holds the ConfigValue handles read at runtime through get().
     */
    public static final NightmareMechanicConfig INSTANCE;
    /**
     * Schema paired with INSTANCE; both come from the same configure call, so they always describe
     * the same entries.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // configure passes the builder into the constructor and returns the built object alongside
        // the finished spec.
        Pair<NightmareMechanicConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder()
                .configure(NightmareMechanicConfig::new);
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }

    /**
     * Each list field holds registry names in modid:skill_name form, as the defaults show.
     */
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> DemonicSkillsConfig;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> AngelicSkillsConfig;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> DemonicUltConfig;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> AngelicUltConfig;
    /**
     * Integer value, default 20000, stored at damageCapSettings.UniversalDamageCap.
     */
    public final ForgeConfigSpec.ConfigValue<Integer> UNIVERSAL_DAMAGE_CAP;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> BlacklistedSkills;
    /**
     * Default 1, stored at godOwnerAmount.GodOwnerAmount.
     */
    public final ForgeConfigSpec.ConfigValue<Integer> GodOwnerAmount;
    /**
     * Default 1, stored at godSkillsOwned.GodSkillsOwned.
     */
    public final ForgeConfigSpec.ConfigValue<Integer> GodSkillsOwned;



    /**
     * Every push must be matched by a pop before the next section. Otherwise later entries nest
     * inside the previous table and their paths change.
     */
    public NightmareMechanicConfig(ForgeConfigSpec.Builder builder) {

        // Damage Cap section
        builder.push("damageCapSettings");
        UNIVERSAL_DAMAGE_CAP = builder
                .comment("Maximum damage any entity can receive at once. Set to 0 to disable.")
                .define("UniversalDamageCap", 20000);
        builder.pop();

        // God-Class owner limit section
        builder.push("godOwnerAmount");
        GodOwnerAmount = builder
                .comment("How many people may own a God-Class Ultimate..")
                .define("GodOwnerAmount", 1);
        builder.pop();

        // God-Skills per player section
        builder.push("godSkillsOwned");
        GodSkillsOwned = builder
                .comment("How many God-Skills you may have.")
                .define("GodSkillsOwned", 1);
        builder.pop();


       builder.push("demonicSkillsConfig");
        // The path List.of("DemonicSkillsList") is relative to the pushed section, giving
        // demonicSkillsConfig.DemonicSkillsList. An empty list is accepted, and each element must
        // pass the instanceof String validator.
        DemonicSkillsConfig = builder
                .comment("List of Demonic skills registry names that can be created via Demon Essence consumption. Format: modid:skill_name")
                .defineListAllowEmpty(
                        List.of("DemonicSkillsList"),
                        () -> List.of(
                                "tensura:pride",
                                "tensura:wrath",
                                "tensura:gluttony",
                                "tensura:sloth",
                                "tensura:lust",
                                "tensura:greed",
                                "tensura:envy",
                                "tensura:reaper",
                                "tensura:thrower",
                                "trmysticism:melancholy",
                                "trmysticism:plunderer",
                                "trmysticism:vainglory",
                                "trnightmare:fallen_one"
                        ),
                        obj -> obj instanceof String
                );
        builder.pop();

        builder.push("angelicSkillsConfig");
        // Stored at angelicSkillsConfig.AngelicSkillsList, with eight default entries drawn from
        // several mods.
        AngelicSkillsConfig = builder
                .comment("List of Angelic skills registry names that can be created via Holy Essence consumption. Format: modid:skill_name")
                .defineListAllowEmpty(
                        List.of("AngelicSkillsList"),
                        () -> List.of(
                                "trnightmare:inversion",
                                "trnightmare:rigor",
                                "tensura:murderer",
                                "tensura:infinity_prison",
                                "tensura:great_sage",
                                "tensura:degenerate",
                                "tensura:unyielding",
                                "trnightmare:stasis"
                        ),
                        obj -> obj instanceof String
                );
        builder.pop();

        builder.push("angelicUltconfig");
        // Stored at angelicUltconfig.AngelicSkillsList. The section name keeps its path distinct
        // from the other AngelicSkillsList entries.
        AngelicUltConfig = builder
                .comment("List of Demonic skills registry names that can be created via Demon Essence consumption. Format: modid:skill_name")
                .defineListAllowEmpty(
                        List.of("AngelicSkillsList"),
                        () -> List.of(
                                ""
                        ),
                        obj -> obj instanceof String
                );
        builder.pop();

        builder.push("demonicUltconfig");
        // Stored at demonicUltconfig.AngelicSkillsList, defaulting to ten registry names.
        DemonicUltConfig = builder
                .comment("List of Angelic skills registry names that can be created via Holy Essence consumption. Format: modid:skill_name")
                .defineListAllowEmpty(
                        List.of("AngelicSkillsList"),
                        () -> List.of(
                                "trnightmare:lucifer",
                                "trmysticism:satanael",
                                "trmysticism:belphegor",
                                "trnightmare:asmodeus",
                                "trnightmare:mammon",
                                "trnightmare:leviathan",
                                "trmysticism:hades",
                                "trmysticism:laverna",
                                "trmysticism:oziys",
                                "trnightmare:bael"
                        ),
                        obj -> obj instanceof String
                );
        builder.pop();

        builder.push("globalSkillsBlacklist");
        // Stored at globalSkillsBlacklist.globalSkillsBlacklist. It defaults to one entry, and an
        // empty list is allowed, so a server can clear it.
        BlacklistedSkills = builder
                .comment("List of Skill registry names that cannot be copied. Format: modid:skill_name")
                .defineListAllowEmpty(
                        List.of("globalSkillsBlacklist"),
                        () -> List.of("trnightmare:lore_hunter"),
                        obj -> obj instanceof String
                );
        builder.pop();
    }
};
