// Stand-in for Tensura's HumanConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config.race;

public class HumanConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
