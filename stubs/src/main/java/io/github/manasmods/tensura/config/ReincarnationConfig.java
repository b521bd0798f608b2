// Stand-in for Tensura's ReincarnationConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config;

public class ReincarnationConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
