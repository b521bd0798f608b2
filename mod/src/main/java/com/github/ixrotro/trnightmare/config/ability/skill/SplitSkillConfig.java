package com.github.ixrotro.trnightmare.config.ability.skill;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps a skill's config in several files inside its own folder.
 * <p>
 * Every {@link ManasSubConfig} field is a section with a file of its own, named after the field.
 * All other fields are general config, grouped into files by {@link #fileFor(String)}.
 * <p>
 * On load, values from the old single-file layout are copied only for keys a split file does not
 * have yet, so a value already on disk always wins over the migrated one.
 */
public abstract class SplitSkillConfig extends ManasConfig {
    private static final String SKILL_ROOT = "nightmare/ability/skill/";

    /** The directory, relative to {@code config}, holding this skill's files. */
    protected String folder() {
        // Defaults to the old file name, so the split files live in a folder named like the old
        // file, beside it.
        return getFileName();
    }

    /** Where the old single-file layout kept this skill's values; read on load to migrate them. */
    protected Path legacySource() {
        return getConfigPath();
    }

    /** Whether the old file is renamed to {@code .migrated} once it has been migrated. */
    protected boolean retiresLegacy() {
        return true;
    }

    /**
     * For example, sermon_of_swords.toml becomes sermon_of_swords.toml.migrated next to it.
     */
    protected static Path retired(Path path) {
        return path.resolveSibling(path.getFileName() + ".migrated");
    }

    @Override
    public void load() {
        // Loading reads each file into the fields, then writes the fields back. Only loading
        // migrates the old file.
        sync(true);
    }

    @Override
    public void save() {
        sync(false);
    }

    /**
     * Applies TOML text to the sections by table name and to the general fields by key.
     * Null or empty text is ignored.
     */
    public void loadFromString(String tomlData) {
        if (tomlData == null || tomlData.isEmpty()) {
            return;
        }
        // Sections are matched by their field name, not by their file name. Keys that match no
        // section or field are ignored.
        var parsed = new TomlParser().parse(new StringReader(tomlData));
        sections().forEach((name, section) -> {
            Object value = parsed.get(name);
            if (value instanceof Config values) {
                section.applySubConfigFields(values);
            }
        });
        for (Field field : generalFields()) {
            if (parsed.contains(field.getName())) {
                try {
                    field.set(this, ManasConfig.getFieldValueConverted(field, parsed.get(field.getName())));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to apply configuration for field: " + field.getName(), e);
                }
            }
        }
    }

    /**
     * Merges the sections, as sub-tables, and the general fields into one in-memory view.
     * The view is not saved.
     */
    public CommentedFileConfig getConfig() {
        // Built on the old single-file path only as a holder; nothing here writes to it. Null
        // general fields are left out.
        var merged = CommentedFileConfig.of(getConfigPath());
        sections().forEach((name, section) -> {
            CommentedConfig values = merged.createSubConfig();
            section.saveSubConfigFields(section, values);
            merged.set(name, values);
        });
        for (Field field : generalFields()) {
            try {
                Object value = field.get(this);
                if (value != null) {
                    merged.set(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to read configuration field: " + field.getName(), e);
            }
        }
        return merged;
    }

    private Map<String, ManasSubConfig> sections() {
        var sections = new LinkedHashMap<String, ManasSubConfig>();
        // Only fields declared on the concrete subclass are seen, not those of its superclasses. A
        // sub-config field that is null is neither a section nor a general field.
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                // Needed to read private fields of the subclass.
                field.setAccessible(true);
                if (field.get(this) instanceof ManasSubConfig section) {
                    sections.put(field.getName(), section);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to read configuration field: " + field.getName(), e);
            }
        }
        return sections;
    }

    private void sync(boolean read) {
        var legacyPath = legacySource();
        // Migration runs only on load and only while the old file still exists.
        boolean migrating = read && Files.exists(legacyPath);
        CommentedFileConfig legacy = null;
        if (migrating) {
            legacy = CommentedFileConfig.builder(legacyPath, TomlFormat.instance())
                .sync()
                .build();
            legacy.load();
        }
        // The lambda below needs an effectively final copy of legacy.
        var old = legacy;
        sections().forEach((name, section) -> syncSection(name, section, read, old));
        syncGeneral(read, old);
        // The old file is retired only after every split file has been written. If any write
        // throws, it stays in place and the next load migrates it again.
        if (migrating) {
            legacy.close();
            if (retiresLegacy()) {
                try {
                    // Replaces any .migrated file left by an earlier migration.
                    Files.move(legacyPath, retired(legacyPath), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to retire old config file " + legacyPath, e);
                }
            }
        }
    }

    /** The instance fields that are not sub-config sections. */
    private List<Field> generalFields() {
        var fields = new ArrayList<Field>();
        for (Field field : getClass().getDeclaredFields()) {
            // Excluded by declared type, so a sub-config field stays out even when its value is
            // null.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                    || ManasSubConfig.class.isAssignableFrom(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    /**
     * The file, without extension, a general field is written to. By default every general
     * field goes to {@code general}.
     */
    protected String fileFor(String field) {
        return "general";
    }

    /**
     * Returns the file paired with the first prefix that starts the field name as a whole
     * camel-case word (the prefix must be followed by an upper-case letter), or the fallback.
     * The arguments alternate prefix, file, prefix, file.
     */
    protected static String byPrefix(final String field, final String fallback, final String... prefixThenFile) {
        // First match wins, so a longer prefix must come before a shorter prefix it starts with. A
        // trailing prefix with no file is ignored. Example: "sermonCooldown" matches "sermon", but
        // neither "sermonize" nor "sermon" itself does.
        for (int i = 0; i + 1 < prefixThenFile.length; i += 2) {
            final String prefix = prefixThenFile[i];
            if (field.length() > prefix.length()
                    && field.startsWith(prefix)
                    && Character.isUpperCase(field.charAt(prefix.length()))) {
                return prefixThenFile[i + 1];
            }
        }
        return fallback;
    }

    private void syncGeneral(boolean read, CommentedFileConfig legacy) {
        // Files are synced in the order their first field appears.
        var groups = new LinkedHashMap<String, List<Field>>();
        for (Field field : generalFields()) {
            groups.computeIfAbsent(fileFor(field.getName()), file -> new ArrayList<>()).add(field);
        }
        groups.forEach((file, fields) -> syncFlat(file, fields, read, legacy));
    }

    /**
     * Syncs one group of general fields with its flat file: legacy values fill missing keys,
     * file values are read into the fields when loading, then the current values and their
     * comments are written back. Skipped when there is nothing to write and no file yet.
     */
    private void syncFlat(String fileName, List<Field> fields, boolean read, CommentedFileConfig legacy) {
        // Relative to the working directory.
        var path = Paths.get("config", folder() + "/" + fileName + ".toml");
        boolean anyValue = false;
        for (Field field : fields) {
            try {
                // && binds tighter than ||. A field counts if it has a value or the old file has
                // its key.
                anyValue |= field.get(this) != null || legacy != null && legacy.contains(field.getName());
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to read configuration field: " + field.getName(), e);
            }
        }
        // Avoids creating an empty file for a group with no values and nothing to migrate.
        if (!anyValue && !Files.exists(path)) {
            return;
        }
        ensureExists(path);
        try (CommentedFileConfig file = CommentedFileConfig.builder(path)
                .sync()
                .build()) {
            file.load();
            for (Field field : fields) {
                String name = field.getName();
                // A key already in the split file always beats the old file.
                if (legacy != null && !file.contains(name) && legacy.contains(name)) {
                    file.set(name, legacy.get(name));
                }
                // When saving, the file value is not read, so the field below overwrites it.
                if (read && file.contains(name)) {
                    field.set(this, ManasConfig.getFieldValueConverted(field, file.get(name)));
                }
                Object value = field.get(this);
                // A null field leaves the key's current value on disk. Keys of removed fields are
                // never deleted.
                if (value != null) {
                    file.set(name, value);
                }
                var comment = field.getAnnotation(Comment.class);
                if (comment != null) {
                    file.setComment(name, String.join("\n", comment.value()));
                }
            }
            file.save();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to sync general configuration in " + path, e);
        }
    }

    /** Creates the file and its parent directories if they are missing. */
    private static void ensureExists(Path path) {
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                Files.createFile(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create config file " + path, e);
        }
    }

    private void syncSection(String name, ManasSubConfig section, boolean read, CommentedFileConfig legacy) {
        // The file name is derived, but the old table is still looked up by the raw field name.
        // For example, field attackSettings reads [attackSettings] from the old file and writes
        // attack.toml.
        var path = Paths.get("config", folder() + "/" + fileName(name) + ".toml");
        // Unlike general groups, every section always gets a file, even an empty one.
        ensureExists(path);
        try (CommentedFileConfig file = CommentedFileConfig.builder(path)
                .sync()
                .build()) {
            file.load();
            // Legacy values only fill keys the section file does not have yet.
            if (legacy != null && legacy.get(name) instanceof Config old) {
                old.valueMap().forEach((key, value) -> {
                    if (!file.valueMap().containsKey(key)) {
                        // Copied raw, without conversion; a nested table is copied whole.
                        file.valueMap().put(key, value);
                    }
                });
            }
            if (read) {
                section.applySubConfigFields(file);
            }
            section.saveSubConfigFields(section, file);
            file.save();
        }
    }

    /** Turns a camelCase field name into a snake_case file name without a trailing _settings or _config. */
    private static String fileName(String field) {
        // The second pattern splits acronyms. Example: "xmlHTTPSettings" becomes
        // "xml_HTTP_Settings", then "xml_http_settings", then "xml_http". A field named just
        // "settings" stays "settings", since the suffix needs a leading underscore.
        String snake = field.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toLowerCase(Locale.ROOT);
        return snake.replaceAll("_(settings|config)$", "");
    }

    /**
     * Moves standalone skill config files from {@code nightmare/ability/skill/} into their
     * category folder ("nightmare_unique", "nightmare_ultimate", "nightmare_extra" or
     * "nightmare_intrinsic"), unless a file is already at the target.
     */
    public static void moveStandaloneConfigs() {
        // Map.ofEntries throws on a duplicate name, so each name may appear only once.
        Map<String, String> folders = Map.ofEntries(
                unique("deliverer"),
                unique("accelerator"),
                unique("alchemist"),
                unique("alchemist_client"),
                unique("basquias"),
                unique("chaos"),
                unique("chastiefol"),
                unique("chromas"),
                unique("zinthos"),
                unique("concerto"),
                unique("creation"),
                unique("darrenheart"),
                unique("divine_lightning"),
                unique("draco"),
                unique("electromaster"),
                unique("flame_alchemist"),
                unique("forest_guardian"),
                unique("huntress"),
                unique("invasion"),
                unique("karma"),
                unique("meltdowner"),
                unique("nemesis"),
                unique("pacifism"),
                unique("patience"),
                unique("piety"),
                unique("reprisal"),
                unique("sermon_of_swords"),
                unique("trace"),
                unique("triskelion"),
                unique("truth"),
                unique("tusk"),
                unique("vanity"),
                unique("ventriloquist"),

                // Ultimates
                Map.entry("graces", "nightmare_ultimate"),
                Map.entry("herritt_lord_of_the_mind", "nightmare_ultimate"),
                Map.entry("maat", "nightmare_ultimate"),
                Map.entry("pelios", "nightmare_ultimate"),

                Map.entry("persephone", "nightmare_ultimate"),

                Map.entry("golemancer", "nightmare_extra"),

                Map.entry("disaster", "nightmare_intrinsic")

        );
        folders.forEach((name, folder) -> {
            var from = Paths.get("config", "nightmare/ability/skill/" + name + ".toml");
            var to = Paths.get("config", "nightmare/ability/skill/" + folder + "/" + name + ".toml");
            // An existing file at the target wins, and the standalone file is then left where it
            // is.
            if (Files.exists(from) && !Files.exists(to)) {
                try {
                    Files.createDirectories(to.getParent());
                    Files.move(from, to);
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to move config file " + from, e);
                }
            }
        });
    }

    private static Map.Entry<String, String> unique(String name) {
        return Map.entry(name, "nightmare_unique");
    }
}
