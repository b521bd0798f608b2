// Stand-in for Tensura's RequestNamingKeyPacket: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.network.c2s;

public class RequestNamingKeyPacket {
}
