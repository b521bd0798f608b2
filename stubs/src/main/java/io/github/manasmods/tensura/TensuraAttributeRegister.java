// Stand-in for Tensura's TensuraAttributeRegister: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura;

public final class TensuraAttributeRegister {
}
