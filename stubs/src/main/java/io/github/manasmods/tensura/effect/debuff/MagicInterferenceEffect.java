// Stand-in for Tensura's MagicInterferenceEffect: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.effect.debuff;

import net.minecraft.world.effect.MobEffectCategory;

public class MagicInterferenceEffect extends io.github.manasmods.tensura.effect.template.TensuraMobEffect {
    public MagicInterferenceEffect(MobEffectCategory category, int color) { super(category, color); }
}
