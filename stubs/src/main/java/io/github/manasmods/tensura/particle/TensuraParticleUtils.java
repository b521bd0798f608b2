// Stand-in for Tensura's TensuraParticleUtils: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.particle;

public final class TensuraParticleUtils {
}
