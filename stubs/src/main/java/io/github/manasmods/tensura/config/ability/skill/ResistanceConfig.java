// Stand-in for Tensura's ResistanceConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config.ability.skill;

public class ResistanceConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
