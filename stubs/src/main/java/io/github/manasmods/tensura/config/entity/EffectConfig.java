// Stand-in for Tensura's EffectConfig: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.config.entity;

public class EffectConfig extends io.github.manasmods.manascore.config.api.ManasConfig {
}
