// Stand-in for Tensura's IScrollBar: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.screen.templates;

public interface IScrollBar {
}
