/*
 * Stores panel geometry in memory, keyed by the player's UUID string ("local" when there is no
 * player) and then by panel id, and writes it to a Gson JSON file in the config directory. The
 * store is loaded from the file on first access; save rewrites the whole file, covering every
 * player. get returns the stored Entry itself, so callers change it in place and call save to
 * persist it. Read or parse errors give an empty store, and write errors are ignored.
 */
package com.github.ixrotro.trnightmare.client.screen.vanitas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Persistent geometry for the panels, kept per player in a JSON file in the config directory.
 */
public final class VanitasLayout {

    public static final class Entry {
        public float fx = -1f, fy = -1f;
        public boolean open = true;
        public boolean collapsed;
        public int order;
    }

    private static final class Data {
        private Map<String, Map<String, Entry>> players = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("trnightmare-vanitas-layout.json");

    private static Data data;

    private VanitasLayout() {
    }

    /**
     * Lazy load: the file is read once, on first access.
     */
    private static Data data() {
        if (data == null) {
            data = load();
        }
        return data;
    }

    private static String player() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getUUID().toString() : "local";
    }

    public static Map<String, Entry> entries() {
        // Creates the current player's map on first use, so it always returns a live map.
        return data().players.computeIfAbsent(player(), k -> new LinkedHashMap<>());
    }

    public static boolean has(String panel) {
        return entries().containsKey(panel);
    }

    public static Entry get(String panel) {
        // Inserts a default Entry if none exists, so has() is true after any get.
        return entries().computeIfAbsent(panel, k -> new Entry());
    }

    /**
     * Drops only the current player's layout, then writes the file.
     */
    public static void reset() {
        data().players.remove(player());
        save();
    }

    public static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE)) {
                GSON.toJson(data(), w);
            }
        } catch (IOException ignored) {
        }
    }

    private static Data load() {
        if (!Files.exists(FILE)) {
            return new Data();
        }
        try (Reader r = Files.newBufferedReader(FILE)) {
            Data d = GSON.fromJson(r, Data.class);
            // Gson returns null for an empty file, and the players map can be absent or null in
            // the JSON; both give an empty store.
            return d == null || d.players == null ? new Data() : d;
        } catch (IOException | JsonParseException e) {
            return new Data();
        }
    }
}
