// Stand-in for Tensura's ApplySkillDataFunction: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.data.template.function;

public class ApplySkillDataFunction {
}
