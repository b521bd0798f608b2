// Stand-in for ManasCore's @Comment: the comment written above a config value in its TOML file.
package io.github.manasmods.manascore.config.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Comment {
    String[] value();
}
