// Stand-in for Minecraft's Potion: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name; private final List<MobEffectInstance> effects;
    public Potion(String name, MobEffectInstance... effects) { this.name = name; this.effects = List.of(effects); }
    public Potion(MobEffectInstance... effects) { this(null, effects); }
    public List<MobEffectInstance> getEffects() { return effects; }
    public String name() { return name; }
}
