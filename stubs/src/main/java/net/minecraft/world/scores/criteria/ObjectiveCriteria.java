// Stand-in for Minecraft's ObjectiveCriteria: the members this mod calls, plain state, no game engine.
package net.minecraft.world.scores.criteria;

import java.util.HashMap;
import java.util.Map;

public class ObjectiveCriteria {
    private static final Map<String, ObjectiveCriteria> CRITERIA_CACHE = new HashMap<>();
    public static final ObjectiveCriteria DUMMY = registerCustom("dummy"), TRIGGER = registerCustom("trigger"), DEATH_COUNT = registerCustom("deathCount");
    private final String name; private final boolean readOnly; private final RenderType renderType;
    public ObjectiveCriteria(String name) { this(name, false, RenderType.INTEGER); }
    protected ObjectiveCriteria(String name, boolean readOnly, RenderType renderType) { this.name = name; this.readOnly = readOnly; this.renderType = renderType; CRITERIA_CACHE.put(name, this); }
    private static ObjectiveCriteria registerCustom(String name) { return new ObjectiveCriteria(name); }
    /**
     * Only cached names are found here, so stat-based names such as those with a colon give empty.
     * The game resolves those too.
     */
    public static java.util.Optional<ObjectiveCriteria> byName(String name) { return java.util.Optional.ofNullable(CRITERIA_CACHE.get(name)); }
    public String getName() { return name; }
    public enum RenderType { INTEGER, HEARTS }
}
