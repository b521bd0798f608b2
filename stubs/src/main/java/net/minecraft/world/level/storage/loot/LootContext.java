// Stand-in for Minecraft's LootContext: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/**
 * Only wraps parameters and randomness, while Minecraft's context also resolves other tables and
 * tracks visited elements.
 */
public class LootContext {
    private final LootParams params; private final RandomSource random;
    public LootContext(LootParams params, RandomSource random) { this.params = params; this.random = random; }
    public boolean hasParam(LootContextParam<?> p) { return params.hasParam(p); }
    public <T> T getParamOrNull(LootContextParam<T> p) { return params.getParamOrNull(p); }
    public RandomSource getRandom() { return random; }
    public float getLuck() { return params.getLuck(); }
    public ServerLevel getLevel() { return params.getLevel(); }
}
