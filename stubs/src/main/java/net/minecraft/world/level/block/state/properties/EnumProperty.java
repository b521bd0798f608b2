// Stand-in for Minecraft's EnumProperty: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

/**
 * getValue also accepts the lowercased constant name besides the serialized name; Minecraft's
 * EnumProperty matches the serialized name only.
 */
public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants())); }
    @SafeVarargs public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, T... values) { return new EnumProperty<>(name, clazz, Arrays.asList(values)); }
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) { return new EnumProperty<>(name, clazz, Arrays.stream(clazz.getEnumConstants()).filter(filter).toList()); }
    public Collection<T> getPossibleValues() { return values; }
    public String getName(T v) { return v.getSerializedName(); }
    public Optional<T> getValue(String s) { for (T v : values) if (v.getSerializedName().equals(s) || v.name().toLowerCase(Locale.ROOT).equals(s)) return Optional.of(v); return Optional.empty(); }
}
