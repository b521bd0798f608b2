// Stand-in for Minecraft's I18n: client translations through the current Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        // With no arguments the pattern is returned unformatted, unlike Minecraft, which formats
        // it anyway.
        try { return args.length == 0 ? pattern : String.format(pattern, args); }
        catch (java.util.IllegalFormatException e) { return "Format error: " + pattern; }
    }
    public static boolean exists(String key) { return Language.getInstance().has(key); }
}
