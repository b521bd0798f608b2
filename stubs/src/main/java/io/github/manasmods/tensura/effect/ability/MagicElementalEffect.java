// Stand-in for Tensura's MagicElementalEffect: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.effect.ability;

import net.minecraft.world.effect.MobEffectCategory;

public class MagicElementalEffect extends io.github.manasmods.tensura.effect.template.TensuraMobEffect {
    public MagicElementalEffect(MobEffectCategory category, int color) { super(category, color); }
}
