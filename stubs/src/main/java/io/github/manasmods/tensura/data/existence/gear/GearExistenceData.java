// Stand-in for Tensura's GearExistenceData: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.data.existence.gear;

public class GearExistenceData {
}
