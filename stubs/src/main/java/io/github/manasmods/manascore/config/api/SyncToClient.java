// Stand-in for ManasCore's @SyncToClient: marks a config class whose values the server sends to clients.
package io.github.manasmods.manascore.config.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SyncToClient {}
