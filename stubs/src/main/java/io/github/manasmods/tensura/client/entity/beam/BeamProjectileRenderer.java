// Stand-in for Tensura's BeamProjectileRenderer: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.entity.beam;

public class BeamProjectileRenderer {
}
