// Stand-in for Minecraft's GlStateManager: texture parameters kept in a map, no GL.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class GlStateManager {
    private static final Map<Long, Integer> PARAMS = new HashMap<>();
    private static long key(int target, int level, int name) { return ((long) target << 40) ^ ((long) level << 20) ^ name; }
    public static void _texParameter(int target, int name, int value) { PARAMS.put(key(target, 0, name), value); }
    public static int _getTexLevelParameter(int target, int level, int name) { return PARAMS.getOrDefault(key(target, level, name), 0); }
}
