// Stand-in for Tensura's AbilityConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config.ability;

public class AbilityConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
