// Stand-in for Tensura's ClientHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.util.client;

public final class ClientHelper {
}
