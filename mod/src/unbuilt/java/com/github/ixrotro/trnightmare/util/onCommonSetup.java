package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.handler.ManasSkillHandler;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens on the mod event bus for common setup.
 */
@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.MOD)
public class onCommonSetup {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Setup after all registries are done. */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Common Setup");

        // Defer network registration
        event.enqueueWork(NightmareNetwork::register);

        // Unlike network registration, this runs directly inside the setup event rather than as
        // enqueued work.
        ManasSkillHandler.registerAllManas();

        // default config lists with additional entries
        File gameDir = FMLPaths.CONFIGDIR.get().getParent().toFile();
        // gameDir is the parent of the config directory, so both paths resolve under
        // defaultconfigs/tensura-reincarnated in the game folder.
        File markerFile = new File(gameDir, "defaultconfigs/tensura-reincarnated/trnightmare_first_launch_marker");

        // Check if the marker file exists
        if (!markerFile.exists()) {
            // The marker is created only after editTOMLFile has written the TOML file, so a
            // missing TOML file or a failed write is retried on later launches.
            if (editTOMLFile(gameDir)) { // Run it only if the marker file doesn't exist
                markAsEdited(markerFile); // Create the marker file to indicate it has been run
                LOGGER.info("Common setup complete. TOML file edited.");
            }
        } else {
            LOGGER.info("Common setup complete. TOML file was already edited.");
        }
    }

    // Method to create a marker file
    private static void markAsEdited(File markerFile) {
        try {
            // createNewFile returns false if the file already exists and throws if its directory
            // is missing. Either way, setup continues.
            if (markerFile.createNewFile()) {
                LOGGER.info("Marker file created at: {}", markerFile.getAbsolutePath());
            }
        } catch (IOException e) {
            LOGGER.error("Error creating marker file: ", e);
        }
    }

    private static boolean editTOMLFile(File baseDir) {
        File tomlFile = new File(baseDir, "defaultconfigs/tensura-reincarnated/common.toml");
        if (!tomlFile.exists()) {
            LOGGER.warn("TOML file not found: {}", tomlFile.getAbsolutePath());
            return false;
        }

        // Example list items
        List<String> newRaces = List.of("orc", "elf");
        List<String> newSkills = List.of("magic_burst", "healing_light");

        try {
            // readString and writeString use UTF-8. Any IOException is only logged.
            String content = Files.readString(tomlFile.toPath());

            // Example: Edit `startingRaces` and `possibleRandomRaces` lists
            content = addItemsToTOMLList(content, "startingRaces = [", newRaces);
            content = addItemsToTOMLList(content, "possibleRandomRaces = [", newRaces);

            // Example: Edit a standard list
            content = addItemsToTOMLList(content, "reincarnationSkills = [", newSkills);

            // Write the updated content back to the file
            Files.writeString(tomlFile.toPath(), content);
            LOGGER.info("TOML file updated successfully.");
            return true;
        } catch (IOException e) {
            LOGGER.error("Error updating TOML file: ", e);
            return false;
        }
    }

    /**
     * Edits only the first occurrence of key, up to the first ']' after it. Items already present
     * in quotes are skipped, so reruns add no duplicates. For example, startingRaces = [] with orc
     * and elf becomes startingRaces = ["orc", "elf"].
     */
    private static String addItemsToTOMLList(String content, String key, List<String> newItems) {
        // Find the index of the key
        int index = content.indexOf(key);
        if (index == -1) {
            return content; // Key not found, return content unchanged
        }

        // Find the end of the list
        int endIndex = content.indexOf("]", index);
        if (endIndex == -1) {
            return content; // No closing bracket found, return unchanged
        }

        // Extract the list block
        String listBlock = content.substring(index, endIndex + 1);

        // Add new items
        for (String item : newItems) {
            if (!listBlock.contains("\"" + item + "\"")) {
                // an empty list gets no leading separator
                String separator = listBlock.substring(listBlock.indexOf('[') + 1, listBlock.length() - 1).isBlank() ? "" : ", ";
                // The block holds exactly one ']' at its end, so replace rewrites only the closing
                // bracket.
                listBlock = listBlock.replace("]", separator + "\"" + item + "\"]");
            }
        }

        // Replace the updated block back into the content
        return content.substring(0, index) + listBlock + content.substring(endIndex + 1);
    }
}
