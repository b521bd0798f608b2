// Stand-in for Minecraft's HolderSet: a list of holders, optionally named by a tag.
package net.minecraft.core;

import net.minecraft.tags.TagKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();
    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default boolean contains(Holder<T> h) { return contents().contains(h); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }
    @SafeVarargs static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    /**
     * Named keeps the list-based contains, so membership follows the bound contents; Minecraft's
     * Named instead asks the holder whether it carries this tag.
     */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = new ArrayList<>();
        public Named(TagKey<T> key) { this.key = key; }
        public TagKey<T> key() { return key; }
        public void bind(List<Holder<T>> c) { contents = c; }
        @Override public List<Holder<T>> contents() { return contents; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
