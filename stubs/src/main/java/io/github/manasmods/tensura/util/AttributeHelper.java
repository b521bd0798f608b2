// Stand-in for Tensura's AttributeHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.util;

public final class AttributeHelper {
}
