// Stand-in for Tensura's TensuraKeybinds: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client;

public final class TensuraKeybinds {
}
