// Stand-in for Tensura's TensuraMobEffectInstance: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.effect.template;

public class TensuraMobEffectInstance extends net.minecraft.world.effect.MobEffectInstance {
}
