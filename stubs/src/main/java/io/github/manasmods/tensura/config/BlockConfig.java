// Stand-in for Tensura's BlockConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config;

public class BlockConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
