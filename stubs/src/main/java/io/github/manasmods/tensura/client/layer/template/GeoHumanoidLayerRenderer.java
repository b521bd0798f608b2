// Stand-in for Tensura's GeoHumanoidLayerRenderer: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.layer.template;

public class GeoHumanoidLayerRenderer {
}
