// Stand-in for Minecraft's LootParams: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level; private final Map<LootContextParam<?>, Object> params; private final float luck;
    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) { this.level = level; this.params = params; this.luck = luck; }
    public ServerLevel getLevel() { return level; }
    public boolean hasParam(LootContextParam<?> p) { return params.containsKey(p); }
    @SuppressWarnings("unchecked") public <T> T getParameter(LootContextParam<T> p) { T t = (T) params.get(p); if (t == null) throw new java.util.NoSuchElementException(p.toString()); return t; }
    @SuppressWarnings("unchecked") public <T> T getParamOrNull(LootContextParam<T> p) { return (T) params.get(p); }
    public float getLuck() { return luck; }
    public static class Builder {
        private final ServerLevel level; private final Map<LootContextParam<?>, Object> params = new HashMap<>(); private float luck;
        public Builder(ServerLevel level) { this.level = level; }
        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(LootContextParam<T> p, T v) { params.put(p, v); return this; }
        public <T> T getParameter(LootContextParam<T> p) { @SuppressWarnings("unchecked") T t = (T) params.get(p); return t; }
        public Builder withLuck(float l) { luck = l; return this; }
        /**
         * The parameter set is ignored, while Minecraft throws when a required parameter is
         * missing or a parameter is not allowed by the set.
         */
        public LootParams create(LootContextParamSet set) { return new LootParams(level, new HashMap<>(params), luck); }
    }
}
