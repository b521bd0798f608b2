// Stand-in for Minecraft's ArmorTrim: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;

public class ArmorTrim {
    private final Holder<TrimMaterial> material; private final Holder<TrimPattern> pattern;
    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) { this.material = material; this.pattern = pattern; }
    public Holder<TrimMaterial> material() { return material; }
    public Holder<TrimPattern> pattern() { return pattern; }
}
