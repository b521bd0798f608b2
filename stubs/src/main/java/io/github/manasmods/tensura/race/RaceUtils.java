// Stand-in for Tensura's RaceUtils: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.race;

public final class RaceUtils {
}
