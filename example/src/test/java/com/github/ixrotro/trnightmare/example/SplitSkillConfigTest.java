/*
 * Checks skill config migration on disk under config/nightmare/ability/skill. One case is the
 * legacy combined file filling the per-section files; the other is moveStandaloneConfigs moving
 * loose files into their section folder. Each test touches Game.HOST first so the game and its
 * config registry are loaded. It then writes files directly, triggers a load or a move, and
 * asserts on both the loaded values and which files exist. Finally blocks restore or delete
 * everything written.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;
import io.github.manasmods.manascore.config.ConfigRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** Config migration: the old single skill file split into per-section files, and standalone files moved into their folder. */
class SplitSkillConfigTest {
    /**
     * A relative path, so it resolves against the working directory the game runs in.
     */
    private static final Path SKILLS = Path.of("config", "nightmare", "ability", "skill");

    @Test
    void legacyFileFillsOnlyMissingKeysAndIsRetired() throws Exception {
        Game.HOST.hashCode(); // the game loads once, on first use
        Path legacy = SKILLS.resolve("nightmare_unique.toml");
        Path split = SKILLS.resolve("nightmare_unique").resolve("sunshine.toml");
        try {
            // Deleting the split file leaves the Sunshine keys missing, so the legacy file is the
            // only place epAcquirement can come from.
            Files.deleteIfExists(split);
            Files.writeString(legacy, "[Sunshine]\nepAcquirement = 7.0\n");
            NightmareUniqueSkillConfig config = new NightmareUniqueSkillConfig();
            config.load();
            assertEquals(7.0, config.Sunshine.epAcquirement);
            // The legacy file is renamed with a .migrated suffix rather than left in place, so
            // later loads don't read it again.
            assertFalse(Files.exists(legacy));
            assertTrue(Files.exists(SKILLS.resolve("nightmare_unique.toml.migrated")));
            assertTrue(Files.readString(split).contains("7.0"));

            // A second legacy file with 9.0 must be ignored, because the split file now already
            // holds 7.0 for that key.
            Files.writeString(legacy, "[Sunshine]\nepAcquirement = 9.0\n");
            NightmareUniqueSkillConfig again = new NightmareUniqueSkillConfig();
            again.load();
            assertEquals(7.0, again.Sunshine.epAcquirement, "the split file must win over the old file");
        } finally {
            Files.deleteIfExists(legacy);
            Files.deleteIfExists(SKILLS.resolve("nightmare_unique.toml.migrated"));
            // Saving the registry's own config instance rewrites the split file from its values,
            // replacing the 7.0 the test left there.
            ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).save();
        }
    }

    @Test
    void standaloneFileMovesIntoItsFolderUnlessOneIsThere() throws Exception {
        Game.HOST.hashCode(); // the game loads once, on first use
        Path standalone = SKILLS.resolve("disaster.toml");
        Path target = SKILLS.resolve("nightmare_intrinsic").resolve("disaster.toml");
        // null records that no target existed, so the finally block deletes the file instead of
        // writing old contents back.
        String original = Files.exists(target) ? Files.readString(target) : null;
        try {
            Files.deleteIfExists(target);
            Files.writeString(standalone, "moved = true\n");
            SplitSkillConfig.moveStandaloneConfigs();
            assertFalse(Files.exists(standalone));
            assertEquals("moved = true\n", Files.readString(target));

            // With the target already present, a second move must leave the standalone file where
            // it is and keep the target's contents unchanged.
            Files.writeString(standalone, "moved = false\n");
            SplitSkillConfig.moveStandaloneConfigs();
            assertTrue(Files.exists(standalone));
            assertEquals("moved = true\n", Files.readString(target));
        } finally {
            Files.deleteIfExists(standalone);
            if (original != null) Files.writeString(target, original); else Files.deleteIfExists(target);
        }
    }

    @Test
    void standaloneFileMovedAtStartIsTheOneItsConfigReads() throws Exception {
        Game.HOST.hashCode(); // the game loads once, on first use
        Path standalone = SKILLS.resolve("alchemist.toml");
        Path moved = SKILLS.resolve("nightmare_unique").resolve("alchemist.toml");
        String oldStandalone = Files.exists(standalone) ? Files.readString(standalone) : null;
        String oldMoved = Files.exists(moved) ? Files.readString(moved) : null;
        try {
            // Removing any earlier moved copy makes sure the move actually takes place instead of
            // being skipped because the folder file exists.
            Files.deleteIfExists(moved);
            Files.writeString(standalone, "magiculeAcquirement = 7.0\n");
            SplitSkillConfig.moveStandaloneConfigs();
            AlchemistConfig config = new AlchemistConfig();
            config.load();
            // The value written to the standalone file must come back through the config's load,
            // so the move has to land at nightmare_unique/alchemist.toml, the file the config
            // reads.
            assertEquals(7.0, config.magiculeAcquirement, "the edited value was moved away from the file the config reads");
        } finally {
            if (oldStandalone != null) Files.writeString(standalone, oldStandalone); else Files.deleteIfExists(standalone);
            if (oldMoved != null) Files.writeString(moved, oldMoved); else Files.deleteIfExists(moved);
        }
    }
}
