// Stand-in for Minecraft's SuspiciousEffectHolder: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

public interface SuspiciousEffectHolder {
    record Entry(Holder<MobEffect> effect, int duration) {}
}
