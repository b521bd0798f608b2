// Stand-in for Tensura's SkillClientUtils: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability;

public final class SkillClientUtils {
}
