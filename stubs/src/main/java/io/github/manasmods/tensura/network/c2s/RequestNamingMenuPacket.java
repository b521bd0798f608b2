// Stand-in for Tensura's RequestNamingMenuPacket: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.network.c2s;

public class RequestNamingMenuPacket {
}
