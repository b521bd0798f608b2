// Stand-in for Tensura's DeathHandler: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.handler;

public final class DeathHandler {
}
