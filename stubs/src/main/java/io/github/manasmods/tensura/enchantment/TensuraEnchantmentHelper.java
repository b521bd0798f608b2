// Stand-in for Tensura's TensuraEnchantmentHelper: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.enchantment;

public final class TensuraEnchantmentHelper {
}
