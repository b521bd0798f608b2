// Stand-in for Minecraft's KeyMapping: a named key whose presses the host counts.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name, category;
    private InputConstants.Key key;
    private final IKeyConflictContext context;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) { this(name, null, type, keyCode, category); }
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name; this.context = context; this.category = category; this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
    /** The host calls this for each press it makes. */
    public void press() { clickCount++; }
    public static void click(InputConstants.Key key) { for (KeyMapping m : ALL.values()) if (m.key == key) m.clickCount++; }
    public static void set(InputConstants.Key key, boolean down) { for (KeyMapping m : ALL.values()) if (m.key == key) m.down = down; }
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    /**
     * Ignores the conflict context; NeoForge also requires the context to be active and the
     * modifier to match.
     */
    public boolean isActiveAndMatches(InputConstants.Key keyCode) { return keyCode.equals(key); }
    /**
     * Ignores scanCode; Minecraft matches by scan code when keyCode is unknown.
     */
    public boolean matches(int keyCode, int scanCode) { return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode; }
    /**
     * Orders by name only; Minecraft sorts by category first.
     */
    public int compareTo(KeyMapping o) { return name.compareTo(o.name); }
}
