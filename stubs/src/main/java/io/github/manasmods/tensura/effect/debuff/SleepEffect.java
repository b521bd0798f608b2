// Stand-in for Tensura's SleepEffect: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.effect.debuff;

import net.minecraft.world.effect.MobEffectCategory;

public class SleepEffect extends io.github.manasmods.tensura.effect.template.TensuraMobEffect {
    public SleepEffect(MobEffectCategory category, int color) { super(category, color); }
}
