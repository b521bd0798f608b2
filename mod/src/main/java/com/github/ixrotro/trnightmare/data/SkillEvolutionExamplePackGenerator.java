/*
 * Writes a one-time reference datapack to nightmare/examplepacks/example_astarte_pack under the
 * config folder. The pack holds a pack.mcmeta, copies of skill evolution recipe JSONs bundled in
 * the mod jar, and a README. ensureExamplePack is the entry point. It skips all work once a marker
 * file exists, and it writes that marker only after every other step succeeds.
 */
package com.github.ixrotro.trnightmare.data;

import com.github.ixrotro.trnightmare.TRNightmare;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Writes example skill-evolution recipes for Astarte / Astaroth lines.
 */
public final class SkillEvolutionExamplePackGenerator {
    private static final String PACK_FOLDER = "example_astarte_pack";
    /**
     * This file's presence in the pack folder means generation finished; deleting it makes the
     * next call rewrite the pack.
     */
    private static final String MARKER = ".generated";

    private SkillEvolutionExamplePackGenerator() {
    }

    public static void ensureExamplePack() {
        Path root = FMLPaths.CONFIGDIR.get().resolve("nightmare/examplepacks").resolve(PACK_FOLDER);
        Path marker = root.resolve(MARKER);
        if (Files.exists(marker)) {
            return;
        }
        try {
            Files.createDirectories(root);
            writePackMeta(root);
            copyBundledRecipes(root);
            // Written last, so an IOException in any earlier step leaves no marker and the next
            // call retries from the start; REPLACE_EXISTING on the copies and the overwriting
            // writes let that rerun replace partial files.
            Files.writeString(marker, "Example only. Copy this folder into a datapack to customize skill evolution recipes.\n");
            TRNightmare.LOGGER.info("Wrote skill evolution example pack to {}", root.toAbsolutePath());
        } catch (IOException e) {
            // Failures are logged, not rethrown, so an unwritable config directory does not stop
            // the caller.
            TRNightmare.LOGGER.warn("Could not write skill evolution example pack", e);
        }
    }

    private static void writePackMeta(Path root) throws IOException {
        Files.writeString(root.resolve("pack.mcmeta"), """
                {
                  "pack": {
                    "description": "TR Nightmare example Astarte/Astaroth skill evolution recipes (reference only)",
                    "pack_format": 48
                  }
                }
                """);
    }

    private static void copyBundledRecipes(Path root) throws IOException {
        // The leading slash makes getResourceAsStream resolve from the classpath root rather than
        // relative to this class's package.
        String prefix = "/data/trnightmare/skill_evolution/";
        String[] files = {
                "spatial_law_line.json",
                "sage_line.json",
                "berserk_line.json",
                "charm_line.json",
                "chef_line.json",
                "degenerate_line.json",
                "gluttony_line.json",
                "healer_line.json",
                "martial_line.json",
                "suppressor_line.json"
        };
        Path destDir = root.resolve("data/trnightmare/skill_evolution");
        Files.createDirectories(destDir);
        for (String file : files) {
            String resourcePath = prefix + file;
            try (InputStream in = SkillEvolutionExamplePackGenerator.class.getResourceAsStream(resourcePath)) {
                // A recipe missing from the jar is skipped with a warning, and the marker is still
                // written afterward, so it is not retried later.
                if (in == null) {
                    TRNightmare.LOGGER.warn("Missing bundled skill evolution example {}", resourcePath);
                    continue;
                }
                Files.copy(in, destDir.resolve(file), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.writeString(root.resolve("README.txt"), """
                Example Astarte / Astaroth skill evolution pack (reference only).

                Editing files here does NOT affect gameplay. Copy this entire folder into:
                  <world>/datapacks/<your_pack_name>/
                or merge data/trnightmare/skill_evolution into your modpack datapack.

                Recipe format: data/<namespace>/skill_evolution/<recipe_id>.json
                """);
    }
}
