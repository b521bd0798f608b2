// Stand-in for Tensura's GiantConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config.race;

public class GiantConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
