// Stand-in for NeoForge's ModConfigSpec: values with defaults, ranges and comments, read from and written to TOML with night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.*;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Values are read only after load(Path) is called on a file, whereas in NeoForge the mod loader
 * loads and corrects config files for a registered spec.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values; this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() { return config != null; }
    public List<ConfigValue<?>> getValues() { return values; }

    /** Reads the file (or starts empty), puts defaults where a value is missing or invalid, and writes the file back. */
    public void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
            if (Files.exists(file)) cfg.load();
            for (ConfigValue<?> v : values) {
                Object cur = cfg.get(v.path);
                if (cur == null || !v.accepts(cur)) cfg.set(v.path, v.defaultValue);
                else if (v.defaultValue instanceof Double && cur instanceof Number n) cfg.set(v.path, n.doubleValue());
                if (v.comment != null) cfg.setComment(v.path, v.comment);
            }
            sectionComments.forEach((p, c) -> { if (cfg.contains(p)) cfg.setComment(p, c); });
            cfg.save();
            this.config = cfg;
            values.forEach(ConfigValue::clearCache);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void save() { if (config instanceof CommentedFileConfig f) f.save(); }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final Predicate<Object> validator;
        final String comment;
        ModConfigSpec spec;
        private T cached;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            this.path = path; this.defaultValue = defaultValue; this.validator = validator; this.comment = comment;
        }

        boolean accepts(Object o) { return validator.test(o); }
        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue; }

        @SuppressWarnings("unchecked")
        public T get() {
            if (cached != null) return cached;
            // Before load, this stub returns the default, whereas NeoForge throws an
            // IllegalStateException when a value is read before its config is loaded.
            if (spec == null || spec.config == null) return defaultValue;

            Object raw = spec.config.get(path);
            T v = raw == null || !accepts(raw) ? defaultValue : (T) convert(raw);
            return cached = v;
        }

        Object convert(Object raw) { return raw; }

        public void set(T value) {
            cached = value;
            // Before load, only the cache is set here, whereas NeoForge throws an
            // IllegalStateException when setting a value with no loaded config.
            if (spec != null && spec.config != null) spec.config.set(path, value);
        }

        public void save() { if (spec != null) spec.save(); }
        public void clearCache() { cached = null; }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> p, int d, Predicate<Object> v, String c) { super(p, d, v, c); }
        @Override Object convert(Object raw) { return ((Number) raw).intValue(); }
        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> implements LongSupplier {
        LongValue(List<String> p, long d, Predicate<Object> v, String c) { super(p, d, v, c); }
        @Override Object convert(Object raw) { return ((Number) raw).longValue(); }
        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(List<String> p, double d, Predicate<Object> v, String c) { super(p, d, v, c); }
        @Override Object convert(Object raw) { return ((Number) raw).doubleValue(); }
        public double getAsDouble() { return get(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> p, boolean d, Predicate<Object> v, String c) { super(p, d, v, c); }
        public boolean getAsBoolean() { return get(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;
        EnumValue(List<String> p, T d, Class<T> type, String c) {
            super(p, d, o -> o instanceof Enum<?> || (o instanceof String s && Arrays.stream(type.getEnumConstants()).anyMatch(e -> e.name().equalsIgnoreCase(s))), c);
            this.type = type;
        }
        @Override Object convert(Object raw) {
            if (type.isInstance(raw)) return raw;
            String s = raw.toString();
            return Arrays.stream(type.getEnumConstants()).filter(e -> e.name().equalsIgnoreCase(s)).findFirst().orElse(getDefault());
        }
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        private List<String> path(List<String> name) { List<String> p = new ArrayList<>(current); p.addAll(name); return List.copyOf(p); }
        private List<String> path(String name) { return path(Arrays.asList(name.split("\\."))); }
        private String takeComment() { String c = comment; comment = null; return c; }
        private <V extends ConfigValue<?>> V add(V v) { values.add(v); return v; }

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }
        /**
         * The key is dropped here, whereas NeoForge stores it as the entry's translation key for
         * its config screen.
         */
        public Builder translation(String key) { return this; }

        public Builder push(String name) { return push(Arrays.asList(name.split("\\."))); }
        public Builder push(List<String> names) {
            current.addAll(names);
            String c = takeComment();
            if (c != null) sectionComments.put(List.copyOf(current), c);
            return this;
        }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            if (count > current.size()) throw new IllegalStateException("pop past the root");
            for (int i = 0; i < count; i++) current.remove(current.size() - 1);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(name, defaultValue, o -> o != null && (type.isInstance(o) || (o instanceof Number && Number.class.isAssignableFrom(type))));
        }
        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(name), defaultValue, validator, takeComment()));
        }
        public <T> ConfigValue<T> define(String name, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            // The supplier is called once, at definition time, whereas NeoForge keeps the supplier
            // and calls it whenever the default is needed.
            return define(name, defaultSupplier.get(), validator);
        }
        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, o -> o instanceof Boolean, takeComment()));
        }
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max && n.doubleValue() == n.longValue(), takeComment()));
        }
        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), defaultValue, o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max, takeComment()));
        }
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max, takeComment()));
        }
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), defaultValue, o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator), takeComment()));
        }
        public <T> ConfigValue<List<? extends T>> defineList(String name, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(name, defaultSupplier.get(), elementValidator);
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(List.of(name.split("\\.")), () -> defaultValue, elementValidator);
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> name, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), defaultSupplier.get(), o -> o instanceof List<?> l && l.stream().allMatch(elementValidator), takeComment()));
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(List.of(name.split("\\.")), defaultSupplier, elementValidator);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, build());
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("push without pop: " + current);
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }
    }
}
