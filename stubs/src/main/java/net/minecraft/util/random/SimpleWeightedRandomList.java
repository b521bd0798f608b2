// Stand-in for Minecraft's SimpleWeightedRandomList: values with weights, picked at random by weight.
package net.minecraft.util.random;

import net.minecraft.util.RandomSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SimpleWeightedRandomList<E> {
    private final List<WeightedEntry.Wrapper<E>> items;
    private final int totalWeight;
    /**
     * The int sum wraps past Integer.MAX_VALUE without error, whereas Minecraft throws
     * IllegalArgumentException when the total weight exceeds Integer.MAX_VALUE.
     */
    private SimpleWeightedRandomList(List<WeightedEntry.Wrapper<E>> items) { this.items = List.copyOf(items); this.totalWeight = items.stream().mapToInt(WeightedEntry.Wrapper::weight).sum(); }
    public static <E> Builder<E> builder() { return new Builder<>(); }
    public static <E> SimpleWeightedRandomList<E> empty() { return new SimpleWeightedRandomList<>(List.of()); }
    public static <E> SimpleWeightedRandomList<E> single(E value) { return new SimpleWeightedRandomList<>(List.of(WeightedEntry.wrap(value, 1))); }
    public boolean isEmpty() { return items.isEmpty(); }
    public List<WeightedEntry.Wrapper<E>> unwrap() { return items; }
    public Optional<WeightedEntry.Wrapper<E>> getRandom(RandomSource r) {
        if (totalWeight <= 0) return Optional.empty();
        int w = r.nextInt(totalWeight);
        for (WeightedEntry.Wrapper<E> e : items) { w -= e.weight(); if (w < 0) return Optional.of(e); }
        return Optional.empty();
    }
    public static class Builder<E> {
        private final List<WeightedEntry.Wrapper<E>> items = new ArrayList<>();
        public Builder<E> add(E value) { return add(value, 1); }
        public Builder<E> add(E value, int weight) { items.add(WeightedEntry.wrap(value, weight)); return this; }
        public SimpleWeightedRandomList<E> build() { return new SimpleWeightedRandomList<>(items); }
    }
}
