// Stand-in for Tensura's DefaultArmorRenderer: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.client.armor;

public class DefaultArmorRenderer {
}
