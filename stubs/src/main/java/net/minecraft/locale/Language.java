// Stand-in for Minecraft's Language: the translation table (keys the host loads; unknown keys answer themselves).
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance = new Language();
    private final Map<String, String> table = new HashMap<>();
    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }
    public Map<String, String> table() { return table; }
    /** Reads a JSON language file (key to text) into the given sink, e.g. {@code table()::put}. */
    public static void loadFromJson(java.io.InputStream in, java.util.function.BiConsumer<String, String> sink) {
        com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        for (var e : o.entrySet()) sink.accept(e.getKey(), e.getValue().getAsString());
    }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public boolean has(String key) { return table.containsKey(key); }
}
