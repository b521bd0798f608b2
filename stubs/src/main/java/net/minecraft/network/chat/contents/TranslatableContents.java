// Stand-in for Minecraft's TranslatableContents: a translation key with its arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key, fallback;
    private final Object[] args;
    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }
    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    /** The translated text; with no translation and no fallback, the key followed by its arguments, e.g. {@code key[a|b]}. */
    @Override public String text() {
        if (fallback == null && !Language.getInstance().has(key)) {
            // Minecraft instead uses the key itself as the pattern here, filling its placeholders,
            // so it never appends the arguments in brackets.
            if (args.length == 0) return key;
            StringBuilder b = new StringBuilder(key).append('[');
            for (int i = 0; i < args.length; i++) b.append(i > 0 ? "|" : "").append(arg(args[i]));
            return b.append(']').toString();
        }
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder b = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char d = pattern.charAt(i + 1);
                if (d == '%') { b.append('%'); i++; continue; }
                int j = i + 1, idx = -1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 1 < pattern.length() + 1 && j < pattern.length() && pattern.charAt(j) == '$') { idx = Integer.parseInt(pattern.substring(i + 1, j)) - 1; j++; }
                if (j < pattern.length() && (pattern.charAt(j) == 's' || pattern.charAt(j) == 'd')) {
                    int a = idx >= 0 ? idx : next++;
                    b.append(a < args.length ? arg(args[a]) : "");
                    i = j; continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }
    private static String arg(Object o) { return o instanceof Component c ? c.getString() : String.valueOf(o); }
}
