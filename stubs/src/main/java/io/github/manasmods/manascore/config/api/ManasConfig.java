// Stand-in for ManasCore's ManasConfig: a config class whose public fields are read from and written to one TOML file.
package io.github.manasmods.manascore.config.api;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.neoforged.fml.loading.FMLPaths;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ManasConfig {
    static final Logger LOG = LogManager.getLogger("ManasCore Config");

    /** The file's path under the config folder, without ".toml". */
    public String getFileName() { return getClass().getSimpleName().toLowerCase(Locale.ROOT); }

    public Path getConfigPath() { return FMLPaths.CONFIGDIR.get().resolve(getFileName() + ".toml"); }

    /** Reads the file (when it exists) into the fields, then writes every field back, so new keys appear. */
    public void load() {
        Path path = getConfigPath();
        if (Files.exists(path)) {
            try (CommentedFileConfig file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build()) {
                file.load();
                ManasSubConfig.apply(this, file);
            } catch (RuntimeException e) {
                LOG.warn("Config file {} could not be read: {}", path, e.toString());
            }
        }
        save();
    }

    public void save() {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            try (CommentedFileConfig file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build()) {
                if (Files.exists(path)) file.load();
                ManasSubConfig.write(this, file);
                file.save();
            }
        } catch (java.io.IOException | RuntimeException e) {
            LOG.warn("Config file {} could not be written: {}", path, e.toString());
        }
    }

    /** The form a field's value takes in a TOML file: floats as doubles, ids and enums as strings, lists item by item. */
    static Object toStored(Object v) {
        if (v instanceof Float x) return Double.valueOf(x);
        if (v instanceof net.minecraft.resources.ResourceLocation || v instanceof Enum<?>) return v instanceof Enum<?> e ? e.name() : v.toString();
        if (v instanceof List<?> l) return l.stream().map(ManasConfig::toStored).collect(java.util.stream.Collectors.toList());
        return v;
    }

    /** Converts a value read from TOML to the field's type (numbers widen or narrow, lists copy); a value of another type gives the field's default. */
    public static Object getFieldValueConverted(Field field, Object value) {
        Class<?> t = field.getType();
        if (value instanceof Number n) {
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
        }
        if (t == net.minecraft.resources.ResourceLocation.class && value instanceof String s) return net.minecraft.resources.ResourceLocation.parse(s);
        if (t.isEnum() && value instanceof String s) {
            for (Object c : t.getEnumConstants()) if (((Enum<?>) c).name().equalsIgnoreCase(s)) return c;
        }
        if (value instanceof List<?> l && List.class.isAssignableFrom(t)) return new ArrayList<>(l);
        if (value == null || com.google.common.primitives.Primitives.wrap(t).isInstance(value)) return value;
        // The default as a fresh config holds it, as the loader keeps the default.
        LOG.warn("Config value {} could not be read: {} is no {}", field.getName(), value, t.getSimpleName());
        try {
            var ctor = field.getDeclaringClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            return field.get(ctor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No default for config value " + field.getName(), e);
        }
    }
}
