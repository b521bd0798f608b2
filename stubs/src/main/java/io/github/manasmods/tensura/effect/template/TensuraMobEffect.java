// Stand-in for Tensura's TensuraMobEffect: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.effect.template;

import net.minecraft.world.effect.MobEffectCategory;

public class TensuraMobEffect extends net.minecraft.world.effect.MobEffect {
    public TensuraMobEffect(MobEffectCategory category, int color) { super(category, color); }
}
