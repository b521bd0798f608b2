// Stand-in for Tensura's OpenSpatialStorageMenuPayload: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.network.s2c;

public class OpenSpatialStorageMenuPayload {
}
