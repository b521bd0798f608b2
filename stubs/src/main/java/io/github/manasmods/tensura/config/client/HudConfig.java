// Stand-in for Tensura's HudConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config.client;

public class HudConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
