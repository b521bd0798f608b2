// Stand-in for Minecraft's StringUtil: chat text helpers.
package net.minecraft.util;

public class StringUtil {
    public static boolean isAllowedChatCharacter(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
    public static String filterText(String s) { StringBuilder b = new StringBuilder(); for (char c : s.toCharArray()) if (isAllowedChatCharacter(c)) b.append(c); return b.toString(); }
    public static String stripColor(String s) { return s == null ? null : s.replaceAll("(?i)\u00a7[0-9A-FK-OR]", ""); }
    public static boolean isBlank(String s) { return s == null || s.isBlank(); }
}
