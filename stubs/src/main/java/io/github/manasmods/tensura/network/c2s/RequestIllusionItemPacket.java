// Stand-in for Tensura's RequestIllusionItemPacket: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.network.c2s;

public class RequestIllusionItemPacket {
}
