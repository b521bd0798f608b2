/*
 * Sets up the mod when the loader constructs it: it registers three server configs under a shared
 * subfolder, wires registry and capability listeners onto the mod event bus, and queues
 * common-setup work. That setup work registers the skill configs and game rules, builds the
 * evolution condition lists from the ultimate-skill config, and binds the event handlers. It then
 * patches Tensura's common.toml, both the default copy once per game directory and the live copy
 * on every launch. Both patches add this mod's race, skill and engraving ids through plain text
 * edits rather than a TOML parser.
 */
package com.github.ixrotro.trnightmare;

import com.github.ixrotro.trnightmare.capability.ControlCapability;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.ixrotro.trnightmare.capability.OtsutsukiStatsCapability;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismMinionTensuraEvents;
import com.github.ixrotro.trnightmare.compat.vampirism.VampirismTensuraRaceSync;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.config.NightmareRacesConfig;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareCommonSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareResistanceSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.handler.CNPCLockSkillEvents;
import com.github.ixrotro.trnightmare.handler.GenesisGearEventHandler;
import com.github.ixrotro.trnightmare.handler.NightmareRaceResetHooks;
import com.github.ixrotro.trnightmare.handler.UltimateAuthorityHandler;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.registry.NightmareRegistry;
import com.github.ixrotro.trnightmare.util.EvolutionCondition;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/**
 * TR: Nightmare mod entry point.
 */
@Mod(TRNightmare.MODID)
public final class TRNightmare {
    public static final String MODID = "trnightmare";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Subfolder of the config directory that holds this mod's three server TOMLs next to Tensura's
     * own files.
     */
    private static final String CONFIG_SUBDIR = "tensura-reincarnated";
    /**
     * Mutable statics that stay null until the queued setup work assigns them, so code reading
     * them before common setup finishes sees null.
     */
    public static List<EvolutionCondition> LUST_TO_ASMODEUS;
    public static List<EvolutionCondition> PRIDE_TO_LUCIFER;
    public static List<EvolutionCondition> WRATH_TO_SATANAEL;

    /**
     * Creates the config subfolder before registering the configs whose relative paths point into
     * it, then attaches listeners that the bus invokes later during loading.
     */
    public TRNightmare(IEventBus modEventBus, ModContainer container) {
        ensureConfigDir();
        container.registerConfig(ModConfig.Type.SERVER, NightmareRacesConfig.SPEC, configRelPath("trnightmare-races.toml"));
        container.registerConfig(ModConfig.Type.SERVER, NightmareUltimateConfig.SPEC, configRelPath("trnightmare-ultimates.toml"));
        container.registerConfig(ModConfig.Type.SERVER, NightmareMechanicConfig.SPEC, configRelPath("trnightmare-mechanics.toml"));
        NightmareRegistry.register(modEventBus);
        modEventBus.addListener(NightmareCapabilities::register);
        modEventBus.addListener(ControlCapability::registerCapabilities);
        modEventBus.addListener(OtsutsukiStatsCapability::register);
        modEventBus.addListener(TRNightmare::onCommonSetup);
        modEventBus.addListener(NightmareNetwork::registerPayloads);
        LOGGER.info("TR: Nightmare loaded (NeoForge 1.21.1).");
    }

    private static void ensureConfigDir() {
        try {
            // createDirectories also succeeds when the folder already exists, so a failure here
            // means it truly could not be made; it is only logged and loading continues.
            Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve(CONFIG_SUBDIR));
        } catch (IOException e) {
            LOGGER.warn("Could not create {}", CONFIG_SUBDIR, e);
        }
    }

    private static String configRelPath(String fileName) {
        // Forward slash is used as the separator, e.g.
        // "tensura-reincarnated/trnightmare-races.toml", which registerConfig resolves against the
        // config directory.
        return CONFIG_SUBDIR + "/" + fileName;
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // The six skill configs are registered before the inner work item below calls
            // getConfig for NightmareUltSkillConfig, which depends on that registration.
            ConfigRegistry.registerConfig(new NightmareUniqueSkillConfig(new ModConfigSpec.Builder()));
            ConfigRegistry.registerConfig(new NightmareResistanceSkillConfig());
            ConfigRegistry.registerConfig(new NightmareIntrinsicSkillConfig());
            ConfigRegistry.registerConfig(new NightmareExtraSkillConfig());
            ConfigRegistry.registerConfig(new NightmareCommonSkillConfig());
            ConfigRegistry.registerConfig(new NightmareUltSkillConfig());
            TRNightmareGamerules.registryGameRules();
            LOGGER.info("TR: Nightmare common setup (gamerules).");

            // Queued from inside the outer work item, so it is scheduled only after the configs
            // above have been registered.
            event.enqueueWork(() -> {
                NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);

                NightmareUltSkillConfig.Asmodeus asmo = full.Asmodeus;
                // Three conditions: subordinate count and bred-animal count come from the Asmodeus
                // config section, while the HP threshold is fixed at 30.
                LUST_TO_ASMODEUS = List.of(
                        new EvolutionCondition.SubordinateCountCondition(
                                ResourceLocation.fromNamespaceAndPath(MODID, "asmo_subordinates"), asmo.AsmodeusSubordinates),
                        new EvolutionCondition.AnimalBreedCountCondition(
                                ResourceLocation.fromNamespaceAndPath(MODID, "asmo_breed"), asmo.AsmodeusAnimalsBreed),
                        new EvolutionCondition.HPPercentCondition(
                                ResourceLocation.fromNamespaceAndPath(MODID, "asmo_hp_below_30"), 30)
                );

                NightmareUltSkillConfig.Lucifer luci = full.Lucifer;
                // Both the mastered-skill count and the HP percentage come from the Lucifer config
                // section.
                PRIDE_TO_LUCIFER = List.of(
                        new EvolutionCondition.MasteredSkillCountCondition(
                                ResourceLocation.fromNamespaceAndPath(MODID, "lucifer_master"), luci.LuciferMastered),
                        new EvolutionCondition.HPPercentCondition(
                                ResourceLocation.fromNamespaceAndPath(MODID, "lucifer_hp_below"), luci.LuciferHPPercentage)
                );

                NightmareUltSkillConfig.Satanael sata = full.Satanael;
                // Both thresholds here are literals, 2.5e8 magicules and 200 attack damage, rather
                // than config values.
                WRATH_TO_SATANAEL = List.of(
                        new EvolutionCondition.UsingMagiculesCondition(
                                ResourceLocation.fromNamespaceAndPath(MODID, "satanael_mp_250_percent"), 2.5e8),
                        new EvolutionCondition.AttributeValueCondition(
                                ResourceLocation.fromNamespaceAndPath(MODID, "satanael_200_attack"),
                                Attributes.ATTACK_DAMAGE.value(), 200)
                );
            });
        });
        // Handler bindings are a separate work item from the config and game-rule registration
        // above.
        event.enqueueWork(() -> {
            CNPCLockSkillEvents.register();
            UltimateAuthorityHandler.register();
            GenesisGearEventHandler.bootstrap();
            VampirismMinionTensuraEvents.bootstrap();
            VampirismTensuraRaceSync.bootstrap();
            VampirismTensuraRaceSync.registerSkillPointBonus();
            NightmareRaceResetHooks.register();
            LOGGER.info("TR: Nightmare Manas bindings registered (payloads via RegisterPayloadHandlersEvent).");
        });
        // The default-config patch is queued ahead of the live patch.
        event.enqueueWork(TRNightmare::maybePatchDefaultTensuraConfigs);
        // Also patch the existing config TOML of this instance.
        event.enqueueWork(TRNightmare::maybePatchLiveTensuraConfigs);
    }

    /**
     * Runs the patch at most once per game directory, guarded by a marker file next to
     * defaultconfigs/tensura-reincarnated/common.toml.
     */
    private static void maybePatchDefaultTensuraConfigs() {
        Path gameDir = FMLPaths.GAMEDIR.get();
        Path base = gameDir.resolve("defaultconfigs/tensura-reincarnated");
        Path marker = base.resolve("trnightmare_footprint");
        Path commonToml = base.resolve("common.toml");

        try {
            Files.createDirectories(base);
        } catch (IOException e) {
            LOGGER.warn("Could not create defaultconfigs/tensura-reincarnated", e);
            // Without the directory the marker cannot be written, so the method stops and the
            // whole attempt repeats on the next launch.
            return;
        }

        if (Files.exists(marker)) {
            return;
        }
        if (!Files.isRegularFile(commonToml)) {
            LOGGER.info("Skipping Tensura common.toml patch (file missing).");
            try {
                // The marker is written even when common.toml is missing, so later launches skip
                // this step instead of checking again; a failure to write it is ignored.
                Files.createFile(marker);
            } catch (IOException ignored) {
            }
            return;
        }
        try {
            editTomlAndEngravings(commonToml);
            // The marker is created only after a successful edit, so an IOException leaves no
            // marker and the patch is retried next launch.
            Files.createFile(marker);
            LOGGER.info("Patched default tensura-reincarnated/common.toml (first launch).");
        } catch (IOException e) {
            LOGGER.warn("Could not patch default common.toml", e);
        }
    }

    /** Patches the live instance {@code config/tensura-reincarnated/common.toml}. */
    private static void maybePatchLiveTensuraConfigs() {
        // Unlike the default patch, this one has no marker and runs on every launch; it relies on
        // both edit helpers skipping ids that are already present.
        Path commonToml = FMLPaths.CONFIGDIR.get().resolve("tensura-reincarnated/common.toml");
        if (!Files.isRegularFile(commonToml)) {
            return;
        }
        try {
            editTomlAndEngravings(commonToml);
            LOGGER.info("Patched active tensura-reincarnated/common.toml with TRNightmare engravings.");
        } catch (IOException e) {
            LOGGER.warn("Could not patch active common.toml", e);
        }
    }

    /**
     * Runs two read-modify-write passes on the same file: first the race and skill arrays, then
     * the engraving sections, each built from a fresh read.
     */
    private static void editTomlAndEngravings(Path toml) throws IOException {
        String content = readAll(toml);

        // These race ids are added only where missing, so rerunning the patch leaves the list
        // unchanged.
        String[] newStarting = {
                "trnightmare:lower_class_demon", "trnightmare:lesser_fairy_race", "trnightmare:lesser_giant_clan",
                "trnightmare:lower_class_goddess", "trnightmare:fiend_drake", "trnightmare:sage_beast",
                "trnightmare:lesser_harpy", "trnightmare:pitch_elf_race", "trnightmare:vivid_elf_race",
                "trnightmare:giant", "trnightmare:apewolf"
        };
        String[] newRandom = {
                "trnightmare:lower_class_demon", "trnightmare:lesser_fairy_race", "trnightmare:lesser_giant_clan",
                "trnightmare:lower_class_goddess", "trnightmare:fiend_drake", "trnightmare:sage_beast",
                "trnightmare:lesser_harpy", "trnightmare:pitch_elf_race", "trnightmare:vivid_elf_race",
                "trnightmare:giant", "trnightmare:apewolf"
        };
        String[] newSkills = {
                "trnightmare:stasis", "trnightmare:snatch", "trnightmare:coffin_of_darkness", "trnightmare:creation",
                "trnightmare:divide", "trnightmare:sunshine", "trnightmare:infinity", "trnightmare:elegy",
                "trnightmare:deluge", "trnightmare:dice_dice_dice", "trnightmare:disaster", "trnightmare:elementalist",
                "trnightmare:spatial_anomaly", "trnightmare:pure_heart", "trnightmare:tyrant", "trnightmare:umbra",
                "trnightmare:stray_archer", "trnightmare:cultist", "trnightmare:decipherer", "trnightmare:dominator",
                "trnightmare:holy_demonic_inversion", "trnightmare:inversion", "trnightmare:gift",
                "trnightmare:lost_from_light", "trnightmare:lunatic", "trnightmare:rigor", "trnightmare:ultimate_eye",
                "trnightmare:ultimate_shield"
        };

        // Each call edits only the first occurrence of its key; a key absent from the file leaves
        // the content untouched.
        content = addListItems(content, "startingRaces = [", newStarting);
        content = addListItems(content, "possibleRandomRaces = [", newRandom);
        content = addListItems(content, "reincarnationSkills = [", newSkills);
        writeAll(toml, content);

        // Re-reads the file just written, so the engraving pass starts from the content that
        // includes the race and skill additions.
        content = readAll(toml);
        String[] commonEngraves = {
                "trnightmare:life_eater", "trnightmare:aegis", "trnightmare:drill_tip", "trnightmare:reaver"
        };
        String[] uncommonEngraves = {
                "trnightmare:elemental_pierce", "trnightmare:armor_breaker", "trnightmare:ice_weapon",
                "trnightmare:flame_weapon", "trnightmare:wind_weapon", "trnightmare:light_weapon",
                "trnightmare:darkness_weapon", "trnightmare:storm_weapon", "trnightmare:gravity_weapon",
                "trnightmare:corrosive_weapon"
        };
        String[] rareEngraves = {
                "trnightmare:black_blade", "trnightmare:soul_bind", "trnightmare:stormbringer"
        };
        String[] veryRareEngraves = {
                "trnightmare:godly", "trnightmare:pride", "trnightmare:envy", "trnightmare:gluttony", "trnightmare:sloth",
                "trnightmare:lust", "trnightmare:wrath", "trnightmare:boon_of_the_worker", "trnightmare:vows",
                "trnightmare:knowledge", "trnightmare:purity", "trnightmare:charity", "trnightmare:patience",
                "trnightmare:justice", "trnightmare:hope", "trnightmare:greedy"
        };

        // Section names are given without brackets; addEngraveList wraps them to match a TOML
        // table header such as [enchantments.commonEngrave].
        content = addEngraveList(content, "enchantments.commonEngrave", commonEngraves);
        content = addEngraveList(content, "enchantments.uncommonEngrave", uncommonEngraves);
        content = addEngraveList(content, "enchantments.rareEngrave", rareEngraves);
        content = addEngraveList(content, "enchantments.veryRareEngrave", veryRareEngraves);
        writeAll(toml, content);
    }

    /**
     * Rebuilds the text line by line, so each line ends with System.lineSeparator() and a final
     * line break is always added, whatever endings the file had.
     */
    private static String readAll(Path path) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = Files.newBufferedReader(path)) {
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    private static void writeAll(Path path, String content) throws IOException {
        // newBufferedWriter with no options truncates the existing file, so content must hold the
        // whole document.
        try (BufferedWriter w = Files.newBufferedWriter(path)) {
            w.write(content);
        }
    }

    /**
     * Edits a single-line array that starts at listKey and runs to the first following "]",
     * appending each item in double quotes when its text does not already appear inside that span.
     */
    private static String addListItems(String content, String listKey, String[] items) {
        int index = content.indexOf(listKey);
        if (index == -1) {
            return content;
        }
        // When no "]" follows the key, indexOf gives -1 and end becomes 0, which the next check
        // treats as a malformed list.
        int end = content.indexOf("]", index) + 1;
        if (end == 0) {
            return content;
        }
        String list = content.substring(index, end);
        for (String item : items) {
            if (!list.contains(item)) {
                // No leading comma when the list is still empty
                String separator = list.substring(listKey.length(), list.length() - 1).trim().isEmpty() ? "" : ", ";
                // The span holds only one "]", the one at its end, so replace adds the new item
                // just before the closing bracket.
                list = list.replace("]", separator + "\"" + item + "\"]");
            }
        }
        // Splices the grown array back between the untouched text before the key and after the
        // original closing bracket.
        return content.substring(0, index) + list + content.substring(end);
    }

    /**
     * Finds the table header for the section, then the first "enchantments = [" after it, merges
     * the existing and new ids in a set and rewrites that array as one line.
     */
    private static String addEngraveList(String content, String section, String[] items) {
        int si = content.indexOf("[" + section + "]");
        if (si == -1) {
            return content;
        }
        int start = content.indexOf("enchantments = [", si);
        if (start == -1) {
            return content;
        }
        int end = content.indexOf("]", start);
        if (end == -1) {
            return content;
        }
        // Takes everything between the brackets; for enchantments = ["a:x", "a:y"] the split below
        // yields a:x and a:y once the spaces and quotes are removed.
        String raw = content.substring(start + "enchantments = [".length(), end).trim();
        // Because a HashSet is used, duplicates collapse, and the rewritten entries follow the
        // set's iteration order rather than the file's original order.
        Set<String> set = new HashSet<>();
        if (!raw.isEmpty()) {
            for (String p : raw.split(",")) {
                set.add(p.trim().replace("\"", ""));
            }
        }
        for (String it : items) {
            // Only ids in this mod's namespace are merged in; every entry in the arrays passed by
            // this class meets that.
            if (it.startsWith("trnightmare:")) {
                set.add(it);
            }
        }
        StringBuilder line = new StringBuilder("enchantments = [");
        boolean first = true;
        for (String e : set) {
            if (!first) {
                line.append(", ");
            }
            line.append('"').append(e).append('"');
            first = false;
        }
        line.append("]");
        // Replaces the text from "enchantments = [" through its "]" with the rebuilt line and
        // keeps everything after it.
        return content.substring(0, start) + line + content.substring(end + 1);
    }
}
