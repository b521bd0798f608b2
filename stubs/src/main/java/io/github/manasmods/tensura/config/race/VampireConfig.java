// Stand-in for Tensura's VampireConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config.race;

public class VampireConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
