// Stand-in for Tensura's InstantRegenerationEffect: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.effect.ability;

import net.minecraft.world.effect.MobEffectCategory;

public class InstantRegenerationEffect extends io.github.manasmods.tensura.effect.template.TensuraMobEffect {
    public InstantRegenerationEffect(MobEffectCategory category, int color) { super(category, color); }
}
