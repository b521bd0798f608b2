// Stand-in for Tensura's HandCoatGeo: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.layer.template;

public class HandCoatGeo {
}
