// Stand-in for Minecraft's PotionContents: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }
    public Iterable<MobEffectInstance> getAllEffects() { List<MobEffectInstance> l = new ArrayList<>(); potion.ifPresent(p -> l.addAll(p.value().getEffects())); l.addAll(customEffects); return l; }
    public boolean is(Holder<Potion> p) { return potion.isPresent() && potion.get().is(p); }
    /**
     * Without a custom color this is one fixed value; vanilla blends the contained effects'
     * colors.
     */
    public int getColor() { return customColor.orElse(0xF800F8); }
}
