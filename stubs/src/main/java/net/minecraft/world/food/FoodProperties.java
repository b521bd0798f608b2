// Stand-in for Minecraft's FoodProperties: the members this mod calls, plain state, no game engine.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, Optional<ItemStack> usingConvertsTo, List<PossibleEffect> effects) {
    public int eatDurationTicks() { return (int) (eatSeconds * 20f); }
    public record PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
        public MobEffectInstance effect() { return effectSupplier.get(); }
    }
    public static class Builder {
        private int nutrition; private float saturationModifier; private boolean canAlwaysEat; private float eatSeconds = 1.6f;
        private Optional<ItemStack> usingConvertsTo = Optional.empty(); private final List<PossibleEffect> effects = new ArrayList<>();
        public Builder nutrition(int n) { nutrition = n; return this; }
        public Builder saturationModifier(float s) { saturationModifier = s; return this; }
        public Builder alwaysEdible() { canAlwaysEat = true; return this; }
        public Builder fast() { eatSeconds = 0.8f; return this; }
        public Builder effect(Supplier<MobEffectInstance> e, float probability) { effects.add(new PossibleEffect(e, probability)); return this; }
        public Builder effect(MobEffectInstance e, float probability) { return effect(() -> e, probability); }
        public Builder usingConvertsTo(net.minecraft.world.level.ItemLike item) { usingConvertsTo = Optional.of(new ItemStack(item)); return this; }
        public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2f, canAlwaysEat, eatSeconds, usingConvertsTo, List.copyOf(effects)); }
    }
}
