// Stand-in for ManasCore's ManasSubConfig: a group of config values (public fields) stored as one TOML table.
package io.github.manasmods.manascore.config.api;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManasSubConfig {
    /** The public value fields each class declares, the class's own first; a field a subclass declares again hides its parent's. */
    static List<Field> valueFields(Object owner) {
        List<Field> out = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isFinal(m) && names.add(f.getName())) out.add(f);
            }
        }
        return out;
    }

    /** Reads the values found in the table into this object's fields (nested groups recurse). */
    public void applySubConfigFields(Config values) { apply(this, values); }

    /** Writes the group's fields, with their comments, into the table. */
    public void saveSubConfigFields(ManasSubConfig subConfig, Config values) { write(subConfig, values); }

    static void apply(Object owner, Config values) {
        for (Field f : valueFields(owner)) {
            try {
                Object v = values.get(f.getName());
                if (v == null) continue;
                Object current = f.get(owner);
                if (current instanceof ManasSubConfig sub) {
                    if (v instanceof Config c) sub.applySubConfigFields(c);
                } else {
                    f.set(owner, ManasConfig.getFieldValueConverted(f, v));
                }
            } catch (IllegalAccessException | RuntimeException e) {
                ManasConfig.LOG.warn("Config value {} could not be read: {}", f.getName(), e.toString());
            }
        }
    }

    static void write(Object owner, Config values) {
        for (Field f : valueFields(owner)) {
            try {
                Object v = f.get(owner);
                if (v == null) continue;
                if (v instanceof ManasSubConfig sub) {
                    Config table = values.get(f.getName()) instanceof Config c ? c : values.createSubConfig();
                    sub.saveSubConfigFields(sub, table);
                    values.set(f.getName(), table);
                } else {
                    values.set(f.getName(), ManasConfig.toStored(v));
                }
                Comment comment = f.getAnnotation(Comment.class);
                if (comment == null && v instanceof ManasSubConfig) comment = v.getClass().getAnnotation(Comment.class);
                if (comment != null && values instanceof CommentedConfig cc) cc.setComment(f.getName(), " " + String.join("\n ", comment.value()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
