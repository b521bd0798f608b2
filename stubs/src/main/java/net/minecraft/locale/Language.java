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
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public boolean has(String key) { return table.containsKey(key); }
}
