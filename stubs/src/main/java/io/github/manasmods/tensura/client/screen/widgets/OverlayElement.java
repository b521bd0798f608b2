// Stand-in for Tensura's OverlayElement: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.screen.widgets;

public class OverlayElement {
}
